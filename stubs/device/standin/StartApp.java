/*
 * The start: README's start command runs this. It starts the stand-in server, then taps the app's
 * icon on the stand-in device (Robolectric), waits until the map has loaded what the server offers,
 * saves the screen as target/screen.png and prints what is shown and what the app loaded.
 */
package standin;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import rs.belnevio.and_belnevio.MapActivity;
import rs.belnevio.and_belnevio.R;
import rs.belnevio.and_belnevio.UserLocalStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + StandIn.url());
        Device device = new Device();
        device.launch();
        device.waitFor(() -> device.top() instanceof MapActivity
                && ((ExpandableListView) device.top().findViewById(R.id.expandableListView)).getExpandableListAdapter() != null, 20000);
        device.settle();
        Activity screen = device.top();
        File png = device.screenshot(new File("target/screen.png"));

        UserLocalStore store = UserLocalStore.userLocalStore;
        System.out.println("screen shown: " + screen.getClass().getSimpleName());
        System.out.println("translations stored: " + (store.getTranslation().isEmpty() ? 0 : new JSONObject(store.getTranslation()).length()));
        System.out.println("base maps stored: " + (store.getThemes().isEmpty() ? 0 : new JSONArray(store.getThemes()).length()));
        System.out.println("municipalities stored: " + (store.getOpstine().isEmpty() ? 0 : new JSONArray(store.getOpstine()).length()));
        if (screen instanceof MapActivity) {
            ExpandableListView layers = screen.findViewById(R.id.expandableListView);
            int groups = layers.getExpandableListAdapter() == null ? 0 : layers.getExpandableListAdapter().getGroupCount();
            System.out.println("layer categories in the drawer: " + groups);
            System.out.println("drawer labels: " + ((TextView) screen.findViewById(R.id.menuAndSplashTitle)).getText()
                    + " | " + ((TextView) screen.findViewById(R.id.tvLayers)).getText()
                    + " | " + ((TextView) screen.findViewById(R.id.tvLegend)).getText()
                    + " | " + ((TextView) screen.findViewById(R.id.tvLogin)).getText());
        }
        System.out.println("requests the stand-in received: " + StandIn.requests().size());
        System.out.println("screen saved: " + png.getAbsolutePath());
    }
}
