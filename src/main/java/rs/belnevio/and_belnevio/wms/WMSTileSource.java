package rs.belnevio.and_belnevio.wms;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.ProjCoordinate;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * WMS tiles. The url ends in "&BBOX=" and each tile appends its own box, minx,miny,maxx,maxy: in
 * EPSG:3857 when the url asks for it, otherwise reprojected to EPSG:32634. A source given a user
 * name and password answers its server's Basic authentication challenge with them.
 */
public class WMSTileSource extends OnlineTileSourceBase {

    /** Half the width of the spherical Mercator world, in metres. */
    private static final double HALF_WORLD = Math.PI * 6378137.0;
    private static final Map<String, PasswordAuthentication> CREDENTIALS = new ConcurrentHashMap<>();

    private final BasicCoordinateTransform transformFromMercator;

    public WMSTileSource(String name, String[] urls, String layername, String version, String srs, String style, int size,
                         BasicCoordinateTransform transformToEPSG, BasicCoordinateTransform transformFromMercator,
                         String username, String password) {
        super(name, 0, 22, size, "", urls);
        this.transformFromMercator = transformFromMercator;
        if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
            for (String url : urls) {
                CREDENTIALS.put(url, new PasswordAuthentication(username, password.toCharArray()));
            }
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    String requested = getRequestingURL() == null ? "" : getRequestingURL().toString();
                    for (Map.Entry<String, PasswordAuthentication> entry : CREDENTIALS.entrySet()) {
                        if (requested.startsWith(entry.getKey())) {
                            return entry.getValue();
                        }
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        int zoom = MapTileIndex.getZoom(pMapTileIndex);
        double tile = 2 * HALF_WORLD / (1 << zoom);
        double minX = -HALF_WORLD + MapTileIndex.getX(pMapTileIndex) * tile;
        double maxY = HALF_WORLD - MapTileIndex.getY(pMapTileIndex) * tile;
        double maxX = minX + tile;
        double minY = maxY - tile;
        String url = getBaseUrl();
        if (url.contains("EPSG:3857")) {
            return url + minX + "," + minY + "," + maxX + "," + maxY;
        }
        // The four corners are reprojected, and their extent is the tile's box in EPSG:32634.
        double[][] corners = {{minX, minY}, {minX, maxY}, {maxX, minY}, {maxX, maxY}};
        double west = Double.MAX_VALUE, south = Double.MAX_VALUE, east = -Double.MAX_VALUE, north = -Double.MAX_VALUE;
        for (double[] corner : corners) {
            ProjCoordinate projected = new ProjCoordinate();
            transformFromMercator.transform(new ProjCoordinate(corner[0], corner[1]), projected);
            west = Math.min(west, projected.x);
            east = Math.max(east, projected.x);
            south = Math.min(south, projected.y);
            north = Math.max(north, projected.y);
        }
        return url + west + "," + south + "," + east + "," + north;
    }
}
