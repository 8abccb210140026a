package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.ProjCoordinate;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

import rs.belnevio.and_belnevio.osmdroid.tileprovider.tilesource.XYTileSource;
import rs.belnevio.and_belnevio.wms.WMSTileSource;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class BaseMapTest extends MapRun {

    private ImageView thumbnail(MapActivity map, int index) {
        RecyclerView strip = map.findViewById(R.id.themesRecycleView);
        waitFor(() -> strip.getChildCount() == 3 && strip.getChildAt(2).hasOnClickListeners());
        return (ImageView) strip.getChildAt(index);
    }

    private boolean highlighted(MapActivity map, int index) {
        Drawable background = thumbnail(map, index).getBackground();
        return background != null && shadowOf(background).getCreatedFromResId() == R.drawable.basemap_selected;
    }

    private ITileSource choose(MapActivity map, int index) {
        thumbnail(map, index).performClick();
        device.step();
        waitFor(() -> highlighted(map, index));
        return ((MapView) map.findViewById(R.id.mapView)).getTileProvider().getTileSource();
    }

    @Test
    public void tapOnAThumbnailSwitchesTheTilesAndIsRemembered() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        int zoom = (int) mapView.getZoomLevelDouble();

        int from = StandIn.requests().size();
        ITileSource xyz = choose(map, 0);
        assertTrue(xyz instanceof XYTileSource);
        assertEquals("Osnovna karta", xyz.name());
        waitFor(() -> requestsSince(from).stream().anyMatch(r -> r.startsWith("GET /tiles/osnovna/" + zoom + "/")));

        int wmsFrom = StandIn.requests().size();
        ITileSource utm = choose(map, 1);
        assertTrue(utm instanceof WMSTileSource);
        // Asked for with its format, and with the base map's WMS user and password.
        waitFor(() -> requestsSince(wmsFrom).stream().anyMatch(r -> r.startsWith("GET /wms/ortofoto?LAYERS=ortofoto&")
                && r.contains("&SRS=EPSG:32634&FORMAT=image/png&") && boxHolds(r, "EPSG:32634", mapView.getMapCenter())
                && r.endsWith(" Authorization: Basic cG9kbG9nYTpzbmltYWsyMDIz")));

        int mercatorFrom = StandIn.requests().size();
        ITileSource mercator = choose(map, 2);
        assertEquals("Topografska karta", mercator.name());
        waitFor(() -> requestsSince(mercatorFrom).stream().anyMatch(r -> r.startsWith("GET /wms/podloga?LAYERS=topo&")
                && r.contains("&CRS=EPSG:3857&") && boxHolds(r, "EPSG:3857", mapView.getMapCenter())));
        assertTrue(!highlighted(map, 0) && !highlighted(map, 1));
        screen("base-map-topo");

        // The next start opens with the chosen base map, highlighted.
        MapActivity next = startMap();
        ITileSource remembered = ((MapView) next.findViewById(R.id.mapView)).getTileProvider().getTileSource();
        assertTrue(remembered instanceof WMSTileSource);
        assertEquals("Topografska karta", remembered.name());
        waitFor(() -> highlighted(next, 2));
    }

    @Test
    public void aThumbnailRowRecycledDuringItsDownloadKeepsItsNewBaseMap() throws Exception {
        MapActivity map = startMap();
        RecyclerView strip = map.findViewById(R.id.themesRecycleView);
        RecyclerView.ViewHolder holder = strip.getChildViewHolder(thumbnail(map, 0));
        Field field = BaseMapAdapter.class.getDeclaredField("mDataset");
        field.setAccessible(true);
        JSONObject[] themes = (JSONObject[]) field.get(strip.getAdapter());
        // The first base map's download starts, and is slow.
        CountDownLatch slow = new CountDownLatch(1);
        Thread[] download = new Thread[1];
        themes[0] = new JSONObject(themes[0].toString()) {
            @Override
            public String getString(String name) throws JSONException {
                if (download[0] == null) {
                    download[0] = Thread.currentThread();
                    try {
                        slow.await();
                    } catch (InterruptedException e) {
                        throw new JSONException(e.toString());
                    }
                }
                return super.getString(name);
            }
        };
        strip.getAdapter().bindViewHolder(holder, 0);
        // The row is scrolled away and shows the second base map before that download ends.
        holder.itemView.setOnClickListener(null);
        strip.getAdapter().bindViewHolder(holder, 1);
        waitFor(holder.itemView::hasOnClickListeners);
        slow.countDown();
        download[0].join(10000);
        device.settle();

        holder.itemView.performClick();
        device.step();
        assertEquals(themes[1].getString("name"), ((MapView) map.findViewById(R.id.mapView)).getTileProvider().getTileSource().name());
    }

    @Test
    public void wmsTilesAskForTheirOwnBox() {
        CRSFactory factory = new CRSFactory();
        BasicCoordinateTransform toUtm = new BasicCoordinateTransform(factory.createFromName("EPSG:3857"), factory.createFromName("EPSG:32634"));
        String[] url = {"https://example.test/wms?CRS=EPSG:3857&BBOX="};
        // Zoom 1, x 1, y 0 is the north-east quarter of the Mercator world.
        long tile = MapTileIndex.getTileIndex(1, 1, 0);
        double half = Math.PI * 6378137.0;
        assertEquals(url[0] + "0.0,0.0," + half + "," + half,
                new WMSTileSource("m", url, null, null, null, null, 512, null, toUtm, null, null).getTileURLString(tile));

        // Other systems get the extent of the tile's four corners, reprojected.
        String[] utmUrl = {"https://example.test/wms?SRS=EPSG:32634&BBOX="};
        String[] box = new WMSTileSource("u", utmUrl, null, null, null, null, 512, null, toUtm, null, null)
                .getTileURLString(MapTileIndex.getTileIndex(17, 72978, 47251)).substring(utmUrl[0].length()).split(",");
        double size = 2 * half / (1 << 17);
        double west = -half + 72978 * size, north = half - 47251 * size;
        double[] xs = new double[4], ys = new double[4];
        double[][] corners = {{west, north}, {west + size, north}, {west, north - size}, {west + size, north - size}};
        for (int i = 0; i < 4; i++) {
            ProjCoordinate corner = new ProjCoordinate();
            toUtm.transform(new ProjCoordinate(corners[i][0], corners[i][1]), corner);
            xs[i] = corner.x;
            ys[i] = corner.y;
        }
        assertEquals(Arrays.stream(xs).min().getAsDouble(), Double.parseDouble(box[0]), 1e-6);
        assertEquals(Arrays.stream(ys).min().getAsDouble(), Double.parseDouble(box[1]), 1e-6);
        assertEquals(Arrays.stream(xs).max().getAsDouble(), Double.parseDouble(box[2]), 1e-6);
        assertEquals(Arrays.stream(ys).max().getAsDouble(), Double.parseDouble(box[3]), 1e-6);
    }
}
