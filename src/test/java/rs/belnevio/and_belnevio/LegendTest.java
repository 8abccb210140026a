package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LegendTest extends MapRun {

    private List<String> legendUrls(ListView list) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            urls.add(((Legend) list.getAdapter().getItem(i)).getUrl());
        }
        return urls;
    }

    private static boolean loaded(ListView list, int row) {
        return ((ImageView) list.getChildAt(row).findViewById(R.id.imgLegend)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void legendListsTheImagesOfTheLayersThatAreOn() throws Exception {
        MapActivity map = startMap();
        String base = StandIn.url();
        // The plan's legend is listed from the start: its row on, then off, takes it away.
        tapLayer("Digitalni katastarski plan");
        tapLayer("Digitalni katastarski plan");
        assertTrue(map.mLegendItems.stream().noneMatch(item -> item.getUrl().equals(base + "images/legend_dkp.png")));
        tapLayer("Parcele");
        click(R.id.ic_dkp);
        click(R.id.linLegend);
        Dialog legend = map.dialogLegend;
        assertTrue(legend.isShowing());
        assertEquals("Legenda", ((TextView) legend.findViewById(R.id.titleText)).getText().toString());
        ListView list = legend.findViewById(R.id.listViewLegend);
        List<String> urls = legendUrls(list);
        assertEquals(3, urls.size());
        assertTrue(urls.contains(base + "images/legend_parcele.png"));
        assertTrue(urls.contains(base + "images/legend_granice.png"));
        assertTrue(urls.contains(base + "images/legend_dkp.png"));
        // Each row shows its image, 120 by 24 pixels at the server, scaled by the density.
        waitFor(() -> list.getChildCount() == 3 && loaded(list, 0) && loaded(list, 1) && loaded(list, 2));
        ImageView first = list.getChildAt(0).findViewById(R.id.imgLegend);
        assertEquals(120, first.getLayoutParams().width);
        screen("legend");

        legend.findViewById(R.id.imageBtnClose).performClick();
        tapLayer("Parcele");
        click(R.id.linLegend);
        assertEquals(List.of(base + "images/legend_dkp.png"), legendUrls(legend.findViewById(R.id.listViewLegend)));

        // A layer whose legend address is empty has no legend, and the others keep theirs.
        JSONObject layer = new JSONObject(map.layersMap.get("Digitalni katastarski plan").toString());
        layer.getJSONObject("wms").put("legend_url", "");
        map.layersMap.put("Bez legende", layer);
        map.makeLegend();
        assertEquals(List.of(base + "images/legend_dkp.png"), map.mLegendItems.stream().map(Legend::getUrl).toList());
    }
}
