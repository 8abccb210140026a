/*
 * Stand-in for the KmlDocument of the osmbonuspack library, which no registry serves here. It has
 * only what MapActivity.showKmlFile calls: parseKMLFile reads the Point, LineString and Polygon
 * placemarks (name, description, coordinates) that MapActivity.kmlFileExec writes, and
 * mKmlRoot.buildOverlay turns them into a FolderOverlay of Marker, Polyline and Polygon overlays
 * whose bounds cover them. Styles are not read.
 */
package rs.belnevio.and_belnevio.bonuspack.kml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KmlDocument {

    public KmlFolder mKmlRoot = new KmlFolder();

    /** Reads the placemarks of a KML file into mKmlRoot; false when the file can't be parsed. */
    public boolean parseKMLFile(File file) {
        try {
            NodeList placemarks = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("Placemark");
            for (int i = 0; i < placemarks.getLength(); i++) {
                Element placemark = (Element) placemarks.item(i);
                for (String kind : new String[]{"Point", "LineString", "Polygon"}) {
                    NodeList geometry = placemark.getElementsByTagName(kind);
                    if (geometry.getLength() > 0) {
                        // A polygon's first coordinates are those of its outer ring.
                        String coordinates = text((Element) geometry.item(0), "coordinates");
                        mKmlRoot.placemarks.add(new KmlPlacemark(kind, text(placemark, "name"),
                                text(placemark, "description"), points(coordinates)));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /** "lon,lat[,alt]" tuples separated by white space. */
    private static List<GeoPoint> points(String coordinates) {
        List<GeoPoint> points = new ArrayList<>();
        for (String tuple : coordinates.trim().split("\\s+")) {
            String[] values = tuple.split(",");
            if (values.length > 1) {
                points.add(new GeoPoint(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
            }
        }
        return points;
    }

    static class KmlPlacemark {
        final String kind, name, description;
        final List<GeoPoint> points;

        KmlPlacemark(String kind, String name, String description, List<GeoPoint> points) {
            this.kind = kind;
            this.name = name;
            this.description = description;
            this.points = points;
        }
    }

    public static class KmlFolder {
        final List<KmlPlacemark> placemarks = new ArrayList<>();

        /** The style and styler arguments are not used: the overlays keep osmdroid's look. */
        public Overlay buildOverlay(MapView map, Object defaultStyle, Object styler, KmlDocument kmlDocument) {
            final List<GeoPoint> all = new ArrayList<>();
            FolderOverlay folder = new FolderOverlay() {
                @Override
                public BoundingBox getBounds() {
                    return BoundingBox.fromGeoPointsSafe(all);
                }
            };
            for (KmlPlacemark placemark : placemarks) {
                if (placemark.points.isEmpty()) {
                    continue;
                }
                OverlayWithIW overlay;
                if (placemark.kind.equals("Point")) {
                    Marker marker = new Marker(map);
                    marker.setPosition(placemark.points.get(0));
                    overlay = marker;
                } else if (placemark.kind.equals("LineString")) {
                    Polyline polyline = new Polyline(map);
                    polyline.setPoints(placemark.points);
                    overlay = polyline;
                } else {
                    Polygon polygon = new Polygon(map);
                    polygon.setPoints(placemark.points);
                    overlay = polygon;
                }
                overlay.setTitle(placemark.name);
                overlay.setSnippet(placemark.description);
                folder.add(overlay);
                all.addAll(placemark.points);
            }
            return folder;
        }
    }
}
