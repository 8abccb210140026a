package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DkpTest extends MapRun {

    @Test
    public void dkpButtonTurnsThePlanOnAndOff() throws Exception {
        MapActivity map = startMap();
        MapView mapView = map.findViewById(R.id.mapView);
        ImageButton dkp = map.findViewById(R.id.ic_dkp);
        // At the start zoom the plan's image is already fetched, but not shown.
        waitFor(() -> map.groundOverlayDKP != null && map.groundOverlayDKP.getImage() != null);
        assertFalse(mapView.getOverlays().contains(map.groundOverlayDKP));
        // Off: a white circle. The sample is below the word.
        int below = dkp.getHeight() - 8;
        assertEquals(Color.WHITE, pixel(dkp, dkp.getWidth() / 2, below));

        click(R.id.ic_dkp);
        assertTrue(map.dkpChecked);
        assertTrue(mapView.getOverlays().contains(map.groundOverlayDKP));
        screen("dkp-on");
        assertEquals(0xFFC62828, pixel(dkp, dkp.getWidth() / 2, below));

        click(R.id.ic_dkp);
        assertFalse(map.dkpChecked);
        assertFalse(mapView.getOverlays().contains(map.groundOverlayDKP));
        assertEquals(Color.WHITE, pixel(dkp, dkp.getWidth() / 2, below));
    }
}
