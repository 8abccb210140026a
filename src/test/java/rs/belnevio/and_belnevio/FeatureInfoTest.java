package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FeatureInfoTest extends MapRun {

    @Test
    public void tapOnAParcelListsTheLayerAndShowsItsTable() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        tapLayer("Parcele");
        waitFor(() -> map.groundOverlayLayers.containsKey("Parcele"));

        // The map opens on parcel 1234/1 of the stand-in's data.
        int from = StandIn.requests().size();
        tapMap(mapView.getMapCenter());
        waitFor(() -> map.dialogFeatureInfo.isShowing());
        assertTrue(requestsSince(from).stream().anyMatch(r -> r.contains("REQUEST=GetFeatureInfo") && r.contains("&query_layers=parcele&")));
        LinearLayout rows = map.dialogFeatureInfo.findViewById(R.id.linearDialog);
        assertEquals(1, rows.getChildCount());
        TextView row = rows.getChildAt(0).findViewById(R.id.feature_label_tv);
        assertEquals("Parcele", row.getText().toString());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.progressBarLoading).getVisibility());

        row.performClick();
        waitFor(() -> map.dialogFeatureFields.isShowing());
        assertEquals("Parcele", ((TextView) map.dialogFeatureFields.findViewById(R.id.title)).getText().toString());
        screen("feature-info");
        WebView page = map.dialogFeatureFields.findViewById(R.id.webView);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<td>Broj parcele</td><td>1234/1</td>"));
        // The number of previous requests becomes a link to the cadastre's notes.
        assertTrue(html, html.contains("<a href='http://katastar.rgz.gov.rs/napomene/952-02/2020'>952-02/2020</a>"));

        map.dialogFeatureFields.findViewById(R.id.imageBtnClose).performClick();
        map.dialogFeatureInfo.findViewById(R.id.imageBtnClose).performClick();
        device.step();

        // Where no parcel is, the server answers no table and no dialog opens.
        int nowhere = StandIn.requests().size();
        tapMap(new GeoPoint(mapView.getMapCenter().getLatitude() + 0.002, mapView.getMapCenter().getLongitude()));
        waitFor(() -> requestsSince(nowhere).stream().anyMatch(r -> r.contains("REQUEST=GetFeatureInfo")));
        waitFor(() -> map.findViewById(R.id.progressBarLoading).getVisibility() == View.INVISIBLE);
        device.settle();
        assertFalse(map.dialogFeatureInfo.isShowing());

        // An error answer is asked for again three times at most.
        int failing = StandIn.requests().size();
        assertEquals("", map.getFeatureInfoHtmlData(StandIn.url() + "wms/parcele?REQUEST=GetLegendGraphic", "", 0));
        assertEquals(4, requestsSince(failing).stream().filter(r -> r.contains("REQUEST=GetLegendGraphic")).count());
    }
}
