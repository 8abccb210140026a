package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the phone itself brings: a location fix, the back key, the browser. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest extends MapRun {

    private static boolean near(IGeoPoint point, double latitude, double longitude) {
        return Math.abs(point.getLatitude() - latitude) < 1e-5 && Math.abs(point.getLongitude() - longitude) < 1e-5;
    }

    @Test
    public void centreButtonMovesTheMapToTheDevicesFix() {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        // No stored place and no fix: the default place.
        assertTrue(near(mapView.getMapCenter(), 44.802596, 20.441099));
        assertEquals(17.0, mapView.getZoomLevelDouble(), 0);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.7866);
        fix.setLongitude(20.4489);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> near(mapView.getMapCenter(), 44.7866, 20.4489));

        // The user drags the map away, then presses the centre button.
        Point middle = new Point(mapView.getWidth() / 2, mapView.getHeight() / 2);
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, middle.x, middle.y, 0));
        for (int step = 1; step <= 5; step++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, MotionEvent.ACTION_MOVE, middle.x + 30 * step, middle.y, 0));
        }
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, middle.x + 150, middle.y, 0));
        device.settle();
        assertTrue(!near(mapView.getMapCenter(), 44.7866, 20.4489));
        click(R.id.ic_center_map);
        waitFor(() -> near(mapView.getMapCenter(), 44.7866, 20.4489));
    }

    /** Starts the map and moves it to a place at zoom 15. */
    private MapActivity startAtPlace() {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        mapView.getController().setZoom(15.0);
        mapView.getController().setCenter(new GeoPoint(44.7770, 20.4181));
        device.step();
        return map;
    }

    @Test
    public void placeAndZoomAreKeptForTheNextStart() {
        startAtPlace();

        MapActivity next = startMap();
        MapView nextView = next.findViewById(R.id.mapView);
        assertTrue(near(nextView.getMapCenter(), 44.7770, 20.4181));
        assertEquals(15.0, nextView.getZoomLevelDouble(), 1e-9);
    }

    @Test
    public void backTwiceLeavesTheApp() {
        MapActivity map = startAtPlace();
        device.back();
        assertEquals("Kako bi napustili aplikaciju kliknite dva puta nazad dugme na telefonu.", ShadowToast.getTextOfLatestToast());
        assertTrue(device.outside.isEmpty());
        // After two seconds the first press is forgotten.
        device.waitFor(() -> false, 2100);
        device.back();
        assertTrue(device.outside.isEmpty());
        device.back();
        Intent home = device.outside.get(0);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The home screen comes to the front: the map is stopped and its place is stored.
        assertEquals(Lifecycle.State.CREATED, map.getLifecycle().getCurrentState());
        assertEquals(44.7770, Double.parseDouble(UserLocalStore.userLocalStore.getLatitude()), 1e-5);
        assertEquals(20.4181, Double.parseDouble(UserLocalStore.userLocalStore.getLongitude()), 1e-5);
        assertEquals("15.0", UserLocalStore.userLocalStore.getZoom());
    }

    @Test
    public void developerLinkOpensTheBrowser() {
        startMap();
        click(R.id.exetext);
        Intent browse = device.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse("http://developer.example/"), browse.getData());
    }
}
