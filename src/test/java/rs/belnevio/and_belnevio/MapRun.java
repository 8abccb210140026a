package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.ProjCoordinate;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Device;
import standin.StandIn;

/**
 * Runs the app as a user would: from the launcher, on the stand-in device, against the stand-in
 * server. Graphics are native, as on a phone: bitmaps decode for real and screens draw pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MapRun {

    Device device;

    @Before
    public void startServerAndDevice() throws Exception {
        StandIn.url();
        // osmdroid keeps its tile cache and FileProvider its roots in static state across the
        // tests, which each have their own storage: each test starts without them.
        new SqlTileWriter().purgeCache();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Nor with the WMS credentials a base map gave the JVM's authenticator.
        Authenticator.setDefault(null);
        device = new Device();
    }

    /** The top map's tile downloads end with the test: none lands in the next test's tile cache. */
    @After
    public void endTileDownloads() {
        if (device.top() instanceof MapActivity) {
            MapView mapView = device.top().findViewById(R.id.mapView);
            device.waitFor(() -> mapView.getTileProvider().getQueueSize() == 0, 10000);
        }
    }

    /** Taps the launcher icon and waits until the map has its layers from the server. */
    MapActivity startMap() {
        device.launch();
        assertTrue(device.waitFor(() -> device.top() instanceof MapActivity
                && ((ExpandableListView) device.top().findViewById(R.id.expandableListView)).getExpandableListAdapter() != null, 15000));
        return (MapActivity) device.top();
    }

    void waitFor(BooleanSupplier condition) {
        assertTrue(device.waitFor(condition, 10000));
    }

    void click(int id) {
        View view = device.top().findViewById(id);
        assertTrue(view.performClick());
        device.step();
    }

    LoginActivity openLogin() {
        startMap();
        click(R.id.linLogin);
        assertTrue(device.top() instanceof LoginActivity);
        return (LoginActivity) device.top();
    }

    void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        click(R.id.btnLogin);
    }

    /** Signs in, and waits until the server has answered the fresh map's session check. */
    MapActivity logIn() {
        LoginActivity login = openLogin();
        int requests = StandIn.requests().size();
        signIn(login, "korisnik@example.com", "lozinka123");
        waitFor(() -> device.top() instanceof MapActivity && UserLocalStore.userLocalStore.getUserLoggedIn()
                && requestsSince(requests).stream().anyMatch(r -> r.startsWith("GET /api/user ")));
        device.settle();
        return (MapActivity) device.top();
    }

    /** Turns drawing on in the drawer, presses the pencil and picks the shape's button. */
    void startDrawing(int shapeButton) {
        click(R.id.linDraw);
        Switch show = device.top().findViewById(R.id.enableDrawBtnShow);
        if (!show.isChecked()) {
            show.performClick();
        }
        click(R.id.enableDrawBtn);
        ShadowDialog.getLatestDialog().findViewById(shapeButton).performClick();
        device.step();
    }

    /** Moves the map so the cross is over the place, and presses "+". */
    void addPoint(GeoPoint place) {
        ((MapView) device.top().findViewById(R.id.mapView)).getController().setCenter(place);
        click(R.id.addMarker);
    }

    /** Writes the drawing under a name through the save button and its dialog. */
    File save(String name) {
        click(R.id.btnSaveKml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextFileName)).setText(name);
        dialog.findViewById(R.id.btnDialogYes).performClick();
        device.step();
        return new File(device.top().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "kml/" + name + ".kml");
    }

    /** Opens the layer list in the drawer if needed, expands the layer's category and taps its row. */
    void tapLayer(String name) throws Exception {
        ExpandableListView list = device.top().findViewById(R.id.expandableListView);
        if (list.getVisibility() != View.VISIBLE) {
            click(R.id.linLayers);
        }
        ExpendableListViewAdapter adapter = (ExpendableListViewAdapter) list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (((org.json.JSONObject) adapter.getChild(group, child)).getString("name").equals(name)) {
                    if (!list.isGroupExpanded(group)) {
                        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
                        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
                        device.step();
                    }
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                    View row = list.getChildAt(flat - list.getFirstVisiblePosition());
                    assertTrue(row != null);
                    list.performItemClick(row, flat, child);
                    device.step();
                    return;
                }
            }
        }
        throw new AssertionError("no layer " + name);
    }

    /** Taps the map, on the top screen, at a place. */
    void tapMap(IGeoPoint place) {
        MapView mapView = device.top().findViewById(R.id.mapView);
        Point at = mapView.getProjection().toPixels(place, null);
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // The tap counts once no second one follows.
        device.waitFor(() -> false, 500);
    }

    /** Whether the request's BBOX, in the given system, holds the point. */
    static boolean boxHolds(String request, String crs, IGeoPoint point) {
        CRSFactory factory = new CRSFactory();
        ProjCoordinate projected = new ProjCoordinate();
        new BasicCoordinateTransform(factory.createFromName("EPSG:4326"), factory.createFromName(crs))
                .transform(new ProjCoordinate(point.getLongitude(), point.getLatitude()), projected);
        String[] box = request.replaceAll(".*&BBOX=([^& ]*).*", "$1").split(",");
        return Double.parseDouble(box[0]) < projected.x && projected.x < Double.parseDouble(box[2])
                && Double.parseDouble(box[1]) < projected.y && projected.y < Double.parseDouble(box[3]);
    }

    /** Saves the screen as target/screens/NAME.png, to look at after the run. */
    void screen(String name) throws Exception {
        device.screenshot(new java.io.File("target/screens/" + name + ".png"));
    }

    /** The colour a view draws at one of its pixels. */
    static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** Whether some view of the top screen shows this text (a snackbar, a label). */
    boolean shows(String text) {
        return shows(device.top().getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The requests the stand-in received after the first `from` ones. */
    static List<String> requestsSince(int from) {
        List<String> all = StandIn.requests();
        return all.subList(from, all.size());
    }
}
