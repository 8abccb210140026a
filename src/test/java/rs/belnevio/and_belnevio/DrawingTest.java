package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rs.belnevio.and_belnevio.bonuspack.kml.KmlDocument;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest extends MapRun {

    /** A square of 0.01 degrees at Belgrade. */
    static final GeoPoint[] SQUARE = {new GeoPoint(44.80, 20.44), new GeoPoint(44.80, 20.45),
            new GeoPoint(44.81, 20.45), new GeoPoint(44.81, 20.44)};

    /** What the KmlDocument replacement reads back from a saved file. */
    List<?> readBack(File file) {
        MapView mapView = device.top().findViewById(R.id.mapView);
        KmlDocument kml = new KmlDocument();
        assertTrue(kml.parseKMLFile(file));
        return ((FolderOverlay) kml.mKmlRoot.buildOverlay(mapView, null, null, kml)).getItems();
    }

    static double text(MapActivity map, int id) {
        return Double.parseDouble(((TextView) map.findViewById(id)).getText().toString().replaceAll(" m2?$", ""));
    }

    @Test
    public void polygonShowsLengthAndAreaAndIsSavedAsKml() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        ImageButton pencil = map.findViewById(R.id.enableDrawBtn);
        startDrawing(R.id.btnDialogPolygon);
        // Drawing: the pencil on a white circle, the tools shown.
        assertEquals(Color.WHITE, pixel(pencil, pencil.getWidth() / 2, pencil.getHeight() - 8));
        assertEquals(View.VISIBLE, map.findViewById(R.id.addMarker).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.linArea).getVisibility());
        for (GeoPoint corner : SQUARE) {
            addPoint(corner);
        }
        Polygon polygon = map.polygon;
        assertTrue(mapView.getOverlays().contains(polygon));
        assertEquals(4, polygon.getActualPoints().size());
        // Great-circle sides of 1113.19, 789.75 and 789.89 m; the area on a sphere of 6371 km.
        assertEquals(3806.03, text(map, R.id.distance), 1);
        assertEquals(877259, text(map, R.id.area), 1000);
        screen("drawing-polygon");

        File file = save("kvadrat");
        String kml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(kml, kml.contains("<styleUrl>#red-5px</styleUrl>\n      <Polygon><outerBoundaryIs><LinearRing><coordinates>20.4"));
        assertTrue(kml, kml.contains("<description>Distanca : " + ((TextView) map.findViewById(R.id.distance)).getText().toString().replace(" m", "m")));
        Polygon read = (Polygon) readBack(file).get(0);
        assertEquals(SQUARE[2].getLatitude(), read.getActualPoints().get(2).getLatitude(), 1e-5);
        assertEquals("Polygon", read.getTitle());
        // Saved: the tools go, the pencil is back on its red circle.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.addMarker).getVisibility());
        assertEquals(0xFFC62828, pixel(pencil, pencil.getWidth() / 2, pencil.getHeight() - 8));
        waitFor(() -> shows(map.getString(R.string.kml_file_save)));
    }

    @Test
    public void polylineFollowsItsPointsAndUndoAndStop() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        startDrawing(R.id.btnDialogPolyline);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.linArea).getVisibility());
        addPoint(SQUARE[0]);
        addPoint(SQUARE[1]);
        addPoint(SQUARE[2]);
        Polyline line = map.polyline;
        assertEquals(3, line.getActualPoints().size());
        assertEquals(789.89 + 1113.19, text(map, R.id.distance), 1);

        // Undo takes the last point off.
        click(R.id.removeMarker);
        assertEquals(2, map.markers.size());
        assertEquals(2, line.getActualPoints().size());
        assertEquals(789.89, text(map, R.id.distance), 1);

        // Dragging the second point, once in view, moves the line's end.
        mapView.getController().setCenter(map.markers.get(1).getPosition());
        device.step();
        GeoPoint to = new GeoPoint(44.8004, 20.4504);
        Point from = mapView.getProjection().toPixels(map.markers.get(1).getPosition(), null);
        Point target = mapView.getProjection().toPixels(to, null);
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from.x, from.y - 10, 0));
        device.waitFor(() -> false, 800);
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_MOVE, target.x, target.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 950, MotionEvent.ACTION_UP, target.x, target.y, 0));
        device.step();
        assertEquals(to.getLatitude(), line.getActualPoints().get(1).getLatitude(), 1e-4);
        assertEquals(to.getLongitude(), line.getActualPoints().get(1).getLongitude(), 1e-4);

        // Stop takes the drawing off and hides the tools.
        click(R.id.disableDrawBtn);
        assertFalse(mapView.getOverlays().contains(line));
        for (Marker point : map.markers) {
            assertFalse(mapView.getOverlays().contains(point));
        }
        assertEquals(View.INVISIBLE, map.findViewById(R.id.addMarker).getVisibility());
        assertFalse(((Switch) map.findViewById(R.id.enableDraw)).isChecked());
    }

    @Test
    public void lineAndPointAreSavedAsKmlAndAnEmptyNameIsRefused() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        startDrawing(R.id.btnDialogPolyline);
        addPoint(SQUARE[0]);
        addPoint(SQUARE[2]);
        click(R.id.btnSaveKml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnDialogYes).performClick();
        EditText name = dialog.findViewById(R.id.editTextFileName);
        assertEquals(map.getString(R.string.error_field_required), name.getError().toString());
        File kmlDir = new File(map.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "kml");
        assertFalse(kmlDir.exists() && kmlDir.list().length > 0);
        name.setText("linija");
        dialog.findViewById(R.id.btnDialogYes).performClick();
        Polyline line = (Polyline) readBack(new File(kmlDir, "linija.kml")).get(0);
        assertEquals(SQUARE[2].getLongitude(), line.getActualPoints().get(1).getLongitude(), 1e-5);

        // A line of one point: stop takes the point off too.
        startDrawing(R.id.btnDialogPolyline);
        addPoint(SQUARE[3]);
        Marker lone = map.markers.get(0);
        click(R.id.disableDrawBtn);
        assertFalse(mapView.getOverlays().contains(lone));

        // Marker mode keeps one marker: "+" again moves it, and stop takes it off the map.
        startDrawing(R.id.btnDialogMarker);
        addPoint(SQUARE[0]);
        addPoint(SQUARE[1]);
        Marker drawn = map.marker;
        assertEquals(1, Collections.frequency(mapView.getOverlays(), drawn));
        assertEquals(SQUARE[1].getLongitude(), drawn.getPosition().getLongitude(), 1e-5);
        click(R.id.disableDrawBtn);
        assertFalse(mapView.getOverlays().contains(drawn));

        startDrawing(R.id.btnDialogMarker);
        addPoint(SQUARE[1]);
        Marker point = (Marker) readBack(save("tacka")).get(0);
        assertEquals(SQUARE[1].getLatitude(), point.getPosition().getLatitude(), 1e-5);
    }
}
