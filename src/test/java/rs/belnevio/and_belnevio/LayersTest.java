package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LayersTest extends MapRun {

    /** The GetMap requests for one WMS layer since the first `from` requests. */
    private static List<String> getMaps(int from, String layer) {
        return requestsSince(from).stream().filter(r -> r.contains("REQUEST=GetMap") && r.contains("&LAYERS=" + layer + "&"))
                .collect(Collectors.toList());
    }

    private CheckBox checkBoxOf(String name) {
        ExpandableListView list = device.top().findViewById(R.id.expandableListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.expandedListItem);
            if (label != null && label.getText().toString().equals(name)) {
                return list.getChildAt(i).findViewById(R.id.itemCheckBox);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void wmsLayerImageFollowsTheMapAndGoesOffAgain() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        int from = StandIn.requests().size();
        tapLayer("Parcele");
        waitFor(() -> map.groundOverlayLayers.containsKey("Parcele"));
        assertTrue(mapView.getOverlays().contains(map.groundOverlayLayers.get("Parcele")));
        screen("layer-parcele");
        assertTrue(checkBoxOf("Parcele").isChecked());
        // Rows show the layer names in the stored language.
        assertEquals(View.VISIBLE, checkBoxOf("Parcele").getRootView().findViewById(R.id.expandedListItem).getVisibility());
        String request = getMaps(from, "parcele").get(0);
        assertTrue(request, request.contains("&SRS=EPSG:32634&WIDTH=" + mapView.getWidth() + "&HEIGHT=" + mapView.getHeight() + "&"));
        assertTrue(request, boxHolds(request, "EPSG:32634", mapView.getMapCenter()));

        // After a pan the image is fetched for the new box.
        GeoPoint east = new GeoPoint(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude() + 0.03);
        int beforePan = StandIn.requests().size();
        mapView.getController().setCenter(east);
        waitFor(() -> getMaps(beforePan, "parcele").stream().anyMatch(r -> boxHolds(r, "EPSG:32634", east)));

        tapLayer("Parcele");
        assertFalse(map.layersMap.containsKey("Parcele"));
        assertFalse(map.groundOverlayLayers.containsKey("Parcele"));
        assertFalse(checkBoxOf("Parcele").isChecked());

        // Zoomed out over the northern border, the image is asked for the box clamped to the
        // layers' area, and lies on it: when loaded, and after a pan west over the border too.
        mapView.getController().setZoom(10.5);
        mapView.getController().setCenter(new GeoPoint(46.19, 20.0));
        device.step();
        tapLayer("Parcele");
        waitFor(() -> map.groundOverlayLayers.containsKey("Parcele"));
        assertEquals(46.1979, map.groundOverlayLayers.get("Parcele").getTopLeft().getLatitude(), 1e-9);
        mapView.getController().setCenter(new GeoPoint(46.19, 18.82));
        waitFor(() -> Math.abs(map.groundOverlayLayers.get("Parcele").getTopLeft().getLongitude() - 18.8044) < 1e-9);
        assertEquals(46.1979, map.groundOverlayLayers.get("Parcele").getTopLeft().getLatitude(), 1e-9);
    }

    @Test
    public void layerWithUserAndPasswordGetsItsImage() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        int from = StandIn.requests().size();
        tapLayer("Vodovod");
        waitFor(() -> map.groundOverlayLayers.containsKey("Vodovod"));
        assertTrue(mapView.getOverlays().contains(map.groundOverlayLayers.get("Vodovod")));
        String request = getMaps(from, "vodovod").get(0);
        assertTrue(request, request.endsWith("Authorization: Basic d21zdXNlcjp3bXNwYXNz"));
        // Its crs is EPSG:3857, so the box is in Web Mercator metres.
        assertTrue(request, boxHolds(request, "EPSG:3857", mapView.getMapCenter()));
    }

    @Test
    public void xyzLayerAddsTiles() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        int from = StandIn.requests().size();
        tapLayer("Ortofoto 2023");
        TilesOverlay tiles = map.tileOverlayLayers.get("Ortofoto 2023");
        assertTrue(mapView.getOverlays().contains(tiles));
        int zoom = (int) mapView.getZoomLevelDouble();
        waitFor(() -> requestsSince(from).stream().anyMatch(r -> r.startsWith("GET /tiles/ortofoto/" + zoom + "/")));
    }

    @Test
    public void priceRegisterLayerLimitsTheZoom() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        mapView.getController().setZoom(19.5);
        tapLayer("Cene nepokretnosti");
        assertEquals(18.0, mapView.getMaxZoomLevel(), 0);
        assertEquals(12.0, mapView.getMinZoomLevel(), 0);
        assertEquals(18.0, mapView.getZoomLevelDouble(), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.dialogText)).getText().toString().startsWith("Zum je sada ograničen."));

        // Off again, the zoom range is the map's own.
        dialog.findViewById(R.id.btnDialogYes).performClick();
        tapLayer("Cene nepokretnosti");
        assertEquals(20.0, mapView.getMaxZoomLevel(), 0);
        assertEquals(7.5, mapView.getMinZoomLevel(), 0);
    }

    @Test
    public void layerWhoseImageFailsIsUncheckedWithAnError() throws Exception {
        MapActivity map = startMap();
        int from = StandIn.requests().size();
        tapLayer("Arhivski plan");
        assertTrue(checkBoxOf("Arhivski plan").isChecked());
        waitFor(() -> !checkBoxOf("Arhivski plan").isChecked());
        assertEquals(5, getMaps(from, "arhiva").size());
        assertFalse(map.groundOverlayLayers.containsKey("Arhivski plan"));
        waitFor(() -> shows(map.getString(R.string.error_connection)));
    }
}
