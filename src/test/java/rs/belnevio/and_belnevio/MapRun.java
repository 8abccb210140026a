package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;

import standin.Device;
import standin.StandIn;

/** Runs the app as a user would: from the launcher, on the stand-in device, against the stand-in server. */
public abstract class MapRun {

    Device device;

    @Before
    public void startServerAndDevice() {
        StandIn.url();
        device = new Device();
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

    /** The requests the stand-in received after the first `from` ones. */
    static List<String> requestsSince(int from) {
        List<String> all = StandIn.requests();
        return all.subList(from, all.size());
    }
}
