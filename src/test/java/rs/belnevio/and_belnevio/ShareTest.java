package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends MapRun {

    private static final String DKP = "Digitalni katastarski plan";

    private static final String LINE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">"
            + "<Document id=\"root_doc\"><Folder><name>sql_statement</name><Placemark><styleUrl>#green-5px</styleUrl>"
            + "<LineString><coordinates>20.4170,44.7765 20.4190,44.7772 </coordinates></LineString>"
            + "<name>Polyline</name><description>Distanca : 175m</description></Placemark></Folder></Document></kml>";

    @Test
    public void shareSendsALinkToTheView() throws Exception {
        MapActivity map = logIn();
        MapView mapView = map.findViewById(R.id.mapView);
        RecyclerView strip = map.findViewById(R.id.themesRecycleView);
        waitFor(() -> strip.getChildCount() == 3 && strip.getChildAt(1).hasOnClickListeners());
        strip.getChildAt(1).performClick();
        tapLayer("Parcele");
        // A line of two points.
        click(R.id.linDraw);
        ((Switch) map.findViewById(R.id.enableDrawBtnShow)).performClick();
        click(R.id.enableDrawBtn);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPolyline).performClick();
        click(R.id.addMarker);
        mapView.getController().setCenter(new GeoPoint(mapView.getMapCenter().getLatitude() + 0.001, mapView.getMapCenter().getLongitude()));
        click(R.id.addMarker);

        // The plan's entry is in the map's layers from the start, but off: the link leaves it out.
        assertTrue(map.layersMap.containsKey(DKP));
        JSONObject view = share();

        JSONObject box = view.getJSONObject("bounding_box");
        assertEquals(mapView.getMapCenter().getLatitude(), box.getDouble("latitude"), 1e-9);
        assertEquals(mapView.getMapCenter().getLongitude(), box.getDouble("longitude"), 1e-9);
        assertEquals(mapView.getZoomLevelDouble(), box.getDouble("zoom"), 1e-9);
        JSONArray layers = view.getJSONArray("layers");
        assertEquals("[\"Parcele\"]", layers.toString());
        assertEquals("Ortofoto", view.getString("basemap"));
        assertEquals("korisnik@example.com", view.getString("user"));
        assertTrue(view.getString("kml").contains("<LineString><coordinates>"));
        // Without a device fix the link has no position.
        assertFalse(view.has("latitude"));

        // The DKP button on: the plan is in the link too.
        click(R.id.ic_dkp);
        layers = share().getJSONArray("layers");
        assertEquals(2, layers.length());
        assertTrue(layers.toString(), layers.toString().contains("\"Parcele\"") && layers.toString().contains("\"" + DKP + "\""));
    }

    /** Presses "Podeli prikaz" and reads the view back from the link sent to the share chooser. */
    private JSONObject share() throws Exception {
        click(R.id.linShare);
        Intent chooser = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://share.example/api/share?data="));
        return new JSONObject(URLDecoder.decode(link.substring(link.indexOf("data=") + 5), "UTF-8"));
    }

    @Test
    public void sharedLinkOpensTheMapOnItsView() throws Exception {
        JSONObject view = new JSONObject()
                .put("bounding_box", new JSONObject().put("latitude", 44.7770).put("longitude", 20.4181).put("zoom", 16.0))
                .put("layers", new JSONArray().put("Parcele").put(DKP))
                .put("user", "korisnik@example.com")
                .put("latitude", 44.7768).put("longitude", 20.4181)
                .put("basemap", "Ortofoto")
                .put("kml", LINE);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://share.example/api/share?data=" + URLEncoder.encode(view.toString(), "UTF-8")));
        link.putExtra("com.android.browser.application_id", "browser");
        int from = StandIn.requests().size();
        device.open(link);
        waitFor(() -> device.top() instanceof MapActivity && ((MapActivity) device.top()).groundOverlayLayers.containsKey("Parcele"));
        MapActivity map = (MapActivity) device.top();
        MapView mapView = map.findViewById(R.id.mapView);

        waitFor(() -> Math.abs(mapView.getMapCenter().getLatitude() - 44.7770) < 1e-4
                && Math.abs(mapView.getMapCenter().getLongitude() - 20.4181) < 1e-4);
        assertEquals(16.0, mapView.getZoomLevelDouble(), 1e-9);
        assertEquals("Ortofoto", mapView.getTileProvider().getTileSource().name());
        // Its tiles are asked for with their format, and with the base map's WMS user and password.
        waitFor(() -> requestsSince(from).stream().anyMatch(r -> r.startsWith("GET /wms/ortofoto?") && r.contains("&FORMAT=image/png&")
                && r.endsWith(" Authorization: Basic cG9kbG9nYTpzbmltYWsyMDIz")));
        assertTrue(map.layersMap.containsKey("Parcele"));
        // Both images, the plan's too, lie over the shared view, asked for at the map's size.
        waitFor(() -> map.groundOverlayLayers.containsKey(DKP));
        for (String layer : new String[] {"Parcele", DKP}) {
            assertTrue(mapView.getOverlays().contains(map.groundOverlayLayers.get(layer)));
            assertTrue(layer, map.groundOverlayLayers.get(layer).getBounds().contains(mapView.getMapCenter()));
        }
        for (String request : requestsSince(from)) {
            assertFalse(request, request.contains("WIDTH=0"));
        }
        screen("shared-link");

        Polyline line = null;
        Marker user = null;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof FolderOverlay && ((FolderOverlay) overlay).getItems().get(0) instanceof Polyline) {
                line = (Polyline) ((FolderOverlay) overlay).getItems().get(0);
            } else if (overlay instanceof Marker && "korisnik@example.com".equals(((Marker) overlay).getTitle())) {
                user = (Marker) overlay;
            }
        }
        assertEquals(2, line.getPoints().size());
        assertEquals(20.4190, line.getPoints().get(1).getLongitude(), 1e-9);
        assertEquals(44.7768, user.getPosition().getLatitude(), 1e-9);
    }
}
