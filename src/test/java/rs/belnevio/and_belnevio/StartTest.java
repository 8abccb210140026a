package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends MapRun {

    @Test
    public void launcherStoresTheServersDataAndOpensTheMap() throws Exception {
        MapActivity map = startMap();

        UserLocalStore store = UserLocalStore.userLocalStore;
        assertEquals(35, new JSONObject(store.getTranslation()).length());
        assertEquals(4, new JSONArray(store.getThemes()).length());
        assertEquals(2, new JSONArray(store.getOpstine()).length());

        assertTrue(map.findViewById(R.id.mapView).isShown());
        assertTrue(map.findViewById(R.id.drawerLayout) instanceof DrawerLayout);
        FloatingSearchView searchBar = map.findViewById(R.id.mSearchView2);
        assertTrue(searchBar.isShown());
        // Labels come from the stored translations in the stored language (Latin by default).
        assertEquals("Geoportal", ((TextView) map.findViewById(R.id.menuAndSplashTitle)).getText().toString());
        assertEquals("Slojevi", ((TextView) map.findViewById(R.id.tvLayers)).getText().toString());
        // The base-map strip lists the three themes that have an image.
        assertEquals(3, ((RecyclerView) map.findViewById(R.id.themesRecycleView)).getAdapter().getItemCount());
        assertEquals(5, ((ExpandableListView) map.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupCount());
    }
}
