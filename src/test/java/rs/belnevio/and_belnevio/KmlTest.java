package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KmlTest extends MapRun {

    /** Draws a line and saves it, then opens the history screen from the drawer. */
    private HistoryActivity saveAndOpenHistory(String name) {
        startMap();
        startDrawing(R.id.btnDialogPolyline);
        addPoint(new GeoPoint(44.790, 20.430));
        addPoint(new GeoPoint(44.792, 20.436));
        assertTrue(save(name).exists());
        click(R.id.linData);
        assertTrue(device.top() instanceof HistoryActivity);
        HistoryActivity history = (HistoryActivity) device.top();
        assertEquals(history.getString(R.string.kmlHistory), ((TextView) history.findViewById(R.id.tvToolbar)).getText().toString());
        return history;
    }

    private static FolderOverlay loadedKml(MapView mapView) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof FolderOverlay) {
                return (FolderOverlay) overlay;
            }
        }
        return null;
    }

    @Test
    public void historyListsSharesAndLoadsASavedFileThatBackClosesAfterAsking() throws Exception {
        HistoryActivity history = saveAndOpenHistory("ruta");
        ListView rows = history.findViewById(R.id.lvData);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("ruta.kml", ((TextView) rows.getChildAt(0).findViewById(R.id.fileName)).getText().toString());
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.filePath)).getText().toString().endsWith("/kml/ruta.kml"));
        assertFalse(((TextView) rows.getChildAt(0).findViewById(R.id.textViewDate)).getText().toString().isEmpty());
        assertEquals("Prikaži", ((TextView) rows.getChildAt(0).findViewById(R.id.btnSee)).getText().toString());
        screen("history");

        rows.getChildAt(0).findViewById(R.id.btnShare).performClick();
        device.step();
        Intent send = device.outside.get(device.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://rs.belnevio.and_belnevio.rs.belnevio.and_belnevio.provider/kml/ruta.kml"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        rows.getChildAt(0).findViewById(R.id.btnSee).performClick();
        waitFor(() -> device.top() instanceof MapActivity && device.top() != history);
        MapActivity map = (MapActivity) device.top();
        MapView mapView = map.findViewById(R.id.mapView);
        FolderOverlay kml = loadedKml(mapView);
        assertEquals(2, ((org.osmdroid.views.overlay.Polyline) kml.getItems().get(0)).getActualPoints().size());
        BoundingBox bounds = kml.getBounds();
        waitFor(() -> Math.abs(mapView.getMapCenter().getLatitude() - bounds.getCenterLatitude()) < 1e-5);
        screen("kml-loaded");

        // Back asks before closing it; no keeps it.
        device.back();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Zatvoriti KML fajl?", ((TextView) ask.findViewById(R.id.dialogText)).getText().toString());
        ask.findViewById(R.id.btnDialogNo).performClick();
        assertTrue(mapView.getOverlays().contains(kml));
        // A second back within two seconds would leave the app.
        device.waitFor(() -> false, 2100);
        device.back();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        assertFalse(mapView.getOverlays().contains(kml));
        assertEquals(map, device.top());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndItsRow() {
        HistoryActivity history = saveAndOpenHistory("brisanje");
        ListView rows = history.findViewById(R.id.lvData);
        waitFor(() -> rows.getChildCount() == 1);
        File file = new File(((TextView) rows.getChildAt(0).findViewById(R.id.filePath)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(file.exists());
        ask.findViewById(R.id.btnDialogYes).performClick();
        device.step();
        assertFalse(file.exists());
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(history.getString(R.string.kml_file_delete), ShadowToast.getTextOfLatestToast());
    }
}
