package rs.belnevio.and_belnevio.osmdroid.tileprovider.tilesource;

import org.osgeo.proj4j.BasicCoordinateTransform;

/**
 * XYZ tiles: each tile is fetched from the base url followed by zoom/x/y and the file ending. The
 * app hands every tile source its coordinate transform; XYZ tiles are already in the map's own
 * projection, so this one needs none.
 */
public class XYTileSource extends org.osmdroid.tileprovider.tilesource.XYTileSource {

    public XYTileSource(String name, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding, String[] baseUrl, BasicCoordinateTransform transform) {
        super(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, baseUrl);
    }
}
