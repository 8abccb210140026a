package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends MapRun {

    private MapActivity map;
    private FloatingSearchView search;

    private void openSearch() {
        FloatingSearchView bar = map.findViewById(R.id.mSearchView2);
        bar.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text).requestFocus();
        device.step();
        search = map.findViewById(R.id.mSearchView);
        assertEquals(View.VISIBLE, search.getVisibility());
    }

    /** Taps in the search field and types. */
    private void type(String text) {
        EditText input = search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        input.requestFocus();
        device.step();
        input.setText(text);
        device.step();
    }

    /** Types in a list field and taps the first item of its drop-down, as a user would. */
    private void choose(int field, String text) throws Exception {
        AutoCompleteTextView list = map.findViewById(field);
        list.requestFocus();
        list.setText(text);
        waitFor(list::isPopupShowing);
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView items = ((ListPopupWindow) popup.get(list)).getListView();
        waitFor(() -> items.getChildCount() > 0);
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        device.step();
    }

    private List<String> suggestions() {
        RecyclerView list = search.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(com.arlib.floatingsearchview.R.id.body)).getText().toString());
        }
        return texts;
    }

    private void pick(String suggestion) {
        waitFor(() -> suggestions().contains(suggestion));
        RecyclerView list = search.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        list.getChildAt(suggestions().indexOf(suggestion)).performClick();
        device.step();
    }

    private static void assertNear(double latitude, double longitude, GeoPoint point) {
        assertEquals(latitude, point.getLatitude(), 2e-6);
        assertEquals(longitude, point.getLongitude(), 2e-6);
    }

    @Test
    public void addressSearchDrawsTheStreetAndMarksTheNumber() throws Exception {
        map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        openSearch();
        int from = StandIn.requests().size();
        type("Kneza");
        assertEquals("Morate izabrati opštinu!", ShadowToast.getTextOfLatestToast());
        choose(R.id.acOpstine, "Sav");
        assertEquals("Savski venac", UserLocalStore.userLocalStore.getSelectedOpstinu());
        type("Kne");
        assertEquals("Morate uneti minimum 4 karaktera.", ShadowToast.getTextOfLatestToast());
        assertTrue(requestsSince(from).isEmpty());

        // Without diacritics, in the municipality and its settlement.
        type("Milos");
        pick("Kneza Miloša");
        assertTrue(requestsSince(from).contains("GET /api/getStreatName?string=Milos&opstina=70181&naselje=&naselje=703303"));
        assertEquals(1, map.multiPolygon.size());
        Polygon street = map.multiPolygon.get(0);
        assertTrue(mapView.getOverlays().contains(street));
        assertNear(44.8020, 20.4600, street.getPoints().get(0));
        assertTrue(mapView.getBoundingBox().contains(street.getBounds().getCenterWithDateLine()));

        // Its house numbers are offered; a picked one gets a marker.
        pick("Kneza Miloša 12a");
        assertTrue(requestsSince(from).contains("GET /api/getStreatNumbers?id_ulice=1101"));
        assertTrue(mapView.getOverlays().contains(map.markerStreetNumber));
        assertNear(44.8031, 20.4606, map.markerStreetNumber.getPosition());
        assertEquals(View.GONE, search.getVisibility());
        screen("address-search");

        // A street of two polygons is drawn as two, each with its label.
        openSearch();
        type("Nemanjina");
        pick("Nemanjina");
        assertEquals(2, map.multiPolygon.size());
        assertFalse(mapView.getOverlays().contains(street));

        // Clearing the search removes what it drew.
        search.findViewById(com.arlib.floatingsearchview.R.id.clear_btn).performClick();
        device.step();
        assertFalse(mapView.getOverlays().contains(map.multiPolygon.get(0)));
        assertFalse(mapView.getOverlays().contains(map.markerStreetNumber));
        for (Marker label : map.multiMarkers) {
            assertFalse(mapView.getOverlays().contains(label));
        }

        // The municipality is remembered for the next start.
        MapActivity next = startMap();
        waitFor(() -> ((AutoCompleteTextView) next.findViewById(R.id.acOpstine)).getText().toString().equals("Savski venac"));
    }

    @Test
    public void streetAnswerForAnEarlierQueryIsDropped() throws Exception {
        map = startMap();
        openSearch();
        choose(R.id.acOpstine, "Sav");
        type("Nemanjina");
        waitFor(() -> suggestions().contains("Nemanjina"));
        // The answer echoes "Kneza", which is no longer the query.
        map.new SearchAddress("Kneza", 70181, "").execute();
        device.settle();
        assertEquals(List.of("Nemanjina"), suggestions());
    }

    @Test
    public void parcelSearchDrawsTheParcelAndShowsItsDetails() throws Exception {
        map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        openSearch();
        choose(R.id.acOpstine, "Sav");
        ((Switch) map.findViewById(R.id.switchSearch)).performClick();
        waitFor(() -> StandIn.requests().contains("GET /api/getKatOpstinu/70181"));
        int from = StandIn.requests().size();
        type("1234");
        assertEquals("Morate izabrati katastarsku opštinu!", ShadowToast.getTextOfLatestToast());
        assertTrue(requestsSince(from).isEmpty());

        choose(R.id.acKatastarskeOpstine, "Sav");
        type("123");
        type("1234");
        waitFor(() -> suggestions().size() == 3);
        assertTrue(suggestions().containsAll(List.of("1234/1 (Objekat)", "1234/1 (Parcela)", "1234/2 (Parcela)")));
        assertTrue(requestsSince(from).contains("GET /api/getParceleIObjekte/702781?string=1234"));

        // A Polygon geometry in EPSG:32634, drawn in latitude and longitude.
        pick("1234/1 (Parcela)");
        Polygon parcel = map.polygonKatastar;
        assertTrue(mapView.getOverlays().contains(parcel));
        assertNear(44.8023, 20.4407, parcel.getPoints().get(0));
        assertNear(44.8029, 20.4415, parcel.getPoints().get(2));
        assertEquals(parcel.getBounds().getCenterWithDateLine(), map.markerKatastar.getPosition());
        screen("parcel-search");

        // A tap on it shows its attributes, without the geometry.
        tapMap(new GeoPoint(44.80245, 20.4409));
        assertTrue(map.dialogDetal.isShowing());
        assertEquals("1234/1", ((TextView) map.dialogDetal.findViewById(R.id.title)).getText().toString());
        TableLayout table = map.dialogDetal.findViewById(R.id.tableDialog);
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            keys.add(((TextView) ((TableRow) table.getChildAt(i)).findViewById(R.id.rowLabel)).getText().toString());
        }
        assertTrue(keys.contains("povrsina"));
        assertFalse(keys.contains("geometrija"));
        map.dialogDetal.findViewById(R.id.imageBtnClose).performClick();

        // A MultiPolygon geometry: its first ring is drawn.
        openSearch();
        pick("1234/2 (Parcela)");
        assertNear(44.8023, 20.4416, map.polygonKatastar.getPoints().get(0));

        // A result without its parcel flag is listed as a building.
        View row = new KatastarAdapter(map, List.of(new KatastarObj(new JSONObject("{\"brparcele\": \"7\"}"), null))).getView(0, null, null);
        assertEquals("7 (Objekat)", row.getTag());
    }
}
