package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends MapRun {

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void cyrillicRelabelsTheAppAndIsKept() throws Exception {
        MapActivity map = startMap();
        tapLayer("Parcele");
        click(R.id.linLang);
        click(R.id.textCir);
        View drawer = map.findViewById(R.id.navigation);
        assertEquals("Слојеви", text(drawer, R.id.tvLayers));
        assertEquals("Пријава", text(drawer, R.id.tvLogin));
        assertEquals("Претрага адресе или парцеле",
                ((TextView) map.findViewById(R.id.mSearchView2).findViewById(com.arlib.floatingsearchview.R.id.search_bar_text)).getHint().toString());
        // The chosen language is marked, the others are not.
        assertEquals(map.getResources().getColor(R.color.text_black), ((TextView) map.findViewById(R.id.textCir)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) map.findViewById(R.id.textSrpski)).getCurrentTextColor());
        // Layer rows show their Cyrillic names.
        ExpandableListView layers = map.findViewById(R.id.expandableListView);
        View row = null;
        for (int i = 0; i < layers.getChildCount(); i++) {
            TextView cyrillic = layers.getChildAt(i).findViewById(R.id.expandedListItemCir);
            if (cyrillic != null && cyrillic.getText().toString().equals("Парцеле")) {
                row = layers.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.expandedListItemCir).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.expandedListItem).getVisibility());
        // Dialogs too.
        startDrawing(R.id.btnDialogMarker);
        click(R.id.disableDrawBtn);
        click(R.id.enableDrawBtn);
        Dialog choice = ShadowDialog.getLatestDialog();
        assertEquals("Изаберите шта цртате", text(choice.getWindow().getDecorView(), R.id.drawingText));
        choice.findViewById(R.id.imageBtnClose).performClick();
        screen("cyrillic");

        // Kept for the next start, where the history screen and the app's own strings follow it.
        MapActivity next = startMap();
        assertEquals("Слојеви", text(next.getWindow().getDecorView(), R.id.tvLayers));
        click(R.id.linData);
        assertEquals("Сачувани KML фајлови", text(device.top().getWindow().getDecorView(), R.id.tvToolbar));

        // English, back on the map.
        device.back();
        click(R.id.linLang);
        click(R.id.textEnglish);
        assertEquals("Layers", text(next.getWindow().getDecorView(), R.id.tvLayers));
        assertEquals("Connection error. Please try again.", next.resources.getString(R.string.error_connection));
    }
}
