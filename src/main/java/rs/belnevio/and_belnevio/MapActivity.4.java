package rs.belnevio.and_belnevio;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Marker;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polygon;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polyline;

/**
 * MapActivity is the main map screen. It handles drawing of markers, polylines and polygons
 * on the map, and shows the drawing, detail and legend dialogs.
 */
public class MapActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener {

    private MapView mapView = null;
    JSONObject translations;
    Dialog dialogDetal, dialogLegend;
    ListView listViewLegend;
    AlertDialog dialog;

    /** location drawing */
    ImageButton enableDrawBtn, addMarker, removeMarker, disableDrawBtn, btnSaveKml;
    ImageView centerMap;
    Switch enableDraw ;
    LinearLayout linearMeasure;
    Marker marker;
    ArrayList<Marker> markers;
    Boolean isPolygon, isPolyline, isMarker, checked;
    Polygon polygon;
    Polyline polyline;
    /** textView for polygon area */
    TextView areaTextView;
    /** Whether the current drawing has been saved (or needs no saving) */
    Boolean savedKml;

    /**
     * Ends the current drawing. Only the overlay of the active shape type is removed, each after a
     * contains check so a missing overlay is skipped. All drawing controls are hidden and every
     * shape reference and mode flag is cleared.
     */
    public void stopDrawing() {
        if (isMarker && marker != null && mapView.getOverlayManager().contains(marker)) {
            mapView.getOverlayManager().remove(marker);
        }
        if (isPolygon && polygon != null && mapView.getOverlayManager().contains(polygon)) {
            mapView.getOverlayManager().remove(polygon);
        }
        if (isPolyline && polyline != null && mapView.getOverlayManager().contains(polyline)) {
            mapView.getOverlayManager().remove(polyline);
        }
        if (!markers.isEmpty() && markers.size() > 1) {
            for (int i = 0; i < markers.size(); i++) {
                Marker drawnMarker = markers.get(i);
                if (drawnMarker != null && mapView.getOverlayManager().contains(drawnMarker)) {
                    mapView.getOverlayManager().remove(drawnMarker);
                }
            }
        }

        enableDraw.setChecked(false);
        linearMeasure.setVisibility(View.INVISIBLE);
        addMarker.setVisibility(View.INVISIBLE);
        removeMarker.setVisibility(View.INVISIBLE);
        centerMap.setVisibility(View.INVISIBLE);
        btnSaveKml.setVisibility(View.INVISIBLE);
        disableDrawBtn.setVisibility(View.INVISIBLE);

        isMarker = false;
        isPolygon = false;
        isPolyline = false;
        polygon = null;
        polyline = null;
        marker = null;
        // Nothing is pending after drawing stops, so no save is needed.
        savedKml = true;

        enableDrawBtn.setImageResource(R.drawable.pencil_w);
        enableDrawBtn.setBackgroundResource(R.drawable.circle_background_red);

        LinearLayout linArea = (LinearLayout) findViewById(R.id.linArea);
        linArea.setVisibility(View.INVISIBLE);

        // Forces a redraw so the removed overlays disappear from the map at once.
        mapView.invalidate();
    }

    /**
     * Lets the user pick a marker, polyline or polygon drawing mode. Labels come from the stored
     * translation JSON in the current language. Each choice resets the shape references, starts a
     * new markers list and marks the drawing as unsaved.
     */
    public void showDialog() {
        RelativeLayout rel = new RelativeLayout(this);
        rel.setBackgroundColor(Color.WHITE);

        String drawingText = "", buttonMarker = "", buttonPolyline = "", buttonPolygon = "";
        // With no stored translation, every label and the dialog text are shown as empty strings.
        if(!UserLocalStore.userLocalStore.getTranslation().equals("")) {
            try {
                translations = new JSONObject(UserLocalStore.userLocalStore.getTranslation());
                // "en" selects translate_eng and "cir" selects translate_cir. Any other language
                // value, including an empty one, falls back to translate_lat.
                if (UserLocalStore.userLocalStore.getLanguage().equals("en")) {
                    drawingText = translations.getJSONObject("dialogDrawingText").getString("translate_eng");
                    // The cancel label's value is not kept, but a missing key still throws, and
                    // the labels not yet read stay empty.
                    translations.getJSONObject("dialogDrawingCancel").getString("translate_eng");
                    buttonPolygon = translations.getJSONObject("dialogDrawingPolygon").getString("translate_eng");
                    buttonPolyline = translations.getJSONObject("dialogDrawingPolyline").getString("translate_eng");
                    buttonMarker = translations.getJSONObject("dialogDrawingMarker").getString("translate_eng");
                } else if (UserLocalStore.userLocalStore.getLanguage().equals("cir")) {
                    drawingText = translations.getJSONObject("dialogDrawingText").getString("translate_cir");
                    translations.getJSONObject("dialogDrawingCancel").getString("translate_cir");
                    buttonPolygon = translations.getJSONObject("dialogDrawingPolygon").getString("translate_cir");
                    buttonPolyline = translations.getJSONObject("dialogDrawingPolyline").getString("translate_cir");
                    buttonMarker = translations.getJSONObject("dialogDrawingMarker").getString("translate_cir");
                } else {
                    drawingText = translations.getJSONObject("dialogDrawingText").getString("translate_lat");
                    translations.getJSONObject("dialogDrawingCancel").getString("translate_lat");
                    buttonPolygon = translations.getJSONObject("dialogDrawingPolygon").getString("translate_lat");
                    buttonPolyline = translations.getJSONObject("dialogDrawingPolyline").getString("translate_lat");
                    buttonMarker = translations.getJSONObject("dialogDrawingMarker").getString("translate_lat");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
        builder.setView(R.layout.dialog_drawing_layout);

        // The listener runs on every dismissal, including the cancel() calls from the shape
        // buttons. Those buttons set checked to true first, so the drawing state they set up is
        // kept. Only the close button, which sets checked to false, makes this block reset the
        // tools.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // checked is unboxed here, so it must have been set to true or false before the
                // dialog can be dismissed.
                if(!checked){
                    enableDraw.setChecked(false);
                    linearMeasure.setVisibility(View.INVISIBLE);
                    addMarker.setVisibility(View.INVISIBLE);
                    removeMarker.setVisibility(View.INVISIBLE);
                    centerMap.setVisibility(View.INVISIBLE);
                    btnSaveKml.setVisibility(View.INVISIBLE);
                    disableDrawBtn.setVisibility(View.INVISIBLE);

                    isMarker = false;
                    isPolygon = false;
                    isPolyline = false;
                    polygon = null;
                    polyline = null;
                    marker = null;
                    savedKml = true;

                    enableDrawBtn.setImageResource(R.drawable.pencil_w);
                    enableDrawBtn.setBackgroundResource(R.drawable.circle_background_red);

                    LinearLayout linArea = (LinearLayout) findViewById(R.id.linArea);
                    linArea.setVisibility(View.INVISIBLE);
                }

            }
        });

          // The dialog's views from setView(int) are inflated only when the dialog is shown, so
          // show() must come before the findViewById calls below, or they return null.
          dialog = builder.create();
          dialog.show();
          // The window exists only after show(), so its background is set here.
          dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

        Button btn = (Button) dialog.findViewById(R.id.btnDialogMarker);
        TextView drawingSheetTV = (TextView) dialog.findViewById(R.id.drawingText);

        drawingSheetTV.setText(drawingText);
        btn.setText(buttonMarker);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDraw.setChecked(true);
                linearMeasure.setVisibility(View.VISIBLE);
                addMarker.setVisibility(View.VISIBLE);
                removeMarker.setVisibility(View.VISIBLE);
                centerMap.setVisibility(View.VISIBLE);
                btnSaveKml.setVisibility(View.VISIBLE);
                disableDrawBtn.setVisibility(View.VISIBLE);

                // Marker and polyline modes hide the area row; only polygon mode shows it, below.
                if(((View)areaTextView.getParent()) != null ){
                    ((View)areaTextView.getParent()).setVisibility(View.INVISIBLE);
                }

                setAreaTextView("");
                setDistanceTextView("");
                // Each new drawing starts with its own list, so vertices from an earlier shape are
                // not carried over.
                markers = new ArrayList<>();

                checked = true;
                isMarker = true;
                isPolygon = false;
                isPolyline = false;
                polygon = null;
                polyline = null;
                marker = null;
                savedKml = false;

                enableDrawBtn.setImageResource(R.drawable.pencil_r);
                enableDrawBtn.setBackgroundResource(R.drawable.circle_background);

                LinearLayout linArea = (LinearLayout) findViewById(R.id.linArea);
                linArea.setVisibility(View.INVISIBLE);

                // cancel() dismisses the dialog, which fires the dismiss listener; checked is
                // already true, so the new mode survives.
                dialog.cancel();
            }
        });
        Button btn1 = (Button) dialog.findViewById(R.id.btnDialogPolyline);
        btn1.setText(buttonPolyline);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDraw.setChecked(true);
                linearMeasure.setVisibility(View.VISIBLE);
                addMarker.setVisibility(View.VISIBLE);
                removeMarker.setVisibility(View.VISIBLE);
                centerMap.setVisibility(View.VISIBLE);
                btnSaveKml.setVisibility(View.VISIBLE);
                disableDrawBtn.setVisibility(View.VISIBLE);
                if(((View)areaTextView.getParent()) != null ){
                    ((View)areaTextView.getParent()).setVisibility(View.INVISIBLE);
                }

                setAreaTextView("");
                setDistanceTextView("");
                markers = new ArrayList<>();

                checked = true;
                isMarker = false;
                isPolygon = false;
                isPolyline = true;
                polygon = null;
                polyline = null;
                marker = null;
                savedKml = false;

                enableDrawBtn.setImageResource(R.drawable.pencil_r);
                enableDrawBtn.setBackgroundResource(R.drawable.circle_background);

                LinearLayout linArea = (LinearLayout) findViewById(R.id.linArea);
                linArea.setVisibility(View.INVISIBLE);

                dialog.cancel();
            }
        });
        Button btn2 = (Button) dialog.findViewById(R.id.btnDialogPolygon);
        btn2.setText(buttonPolygon);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDraw.setChecked(true);
                checked = true;
                 linearMeasure.setVisibility(View.VISIBLE);
                addMarker.setVisibility(View.VISIBLE);
                removeMarker.setVisibility(View.VISIBLE);
                centerMap.setVisibility(View.VISIBLE);
                btnSaveKml.setVisibility(View.VISIBLE);
                disableDrawBtn.setVisibility(View.VISIBLE);
                if(((View)areaTextView.getParent()) != null ){
                    ((View)areaTextView.getParent()).setVisibility(View.VISIBLE);
                }
                setAreaTextView("");
                setDistanceTextView("");
                markers = new ArrayList<>();
                isMarker = false;
                isPolygon = true;
                isPolyline = false;
                polygon = null;
                polyline = null;
                marker = null;
                savedKml = false;

                enableDrawBtn.setImageResource(R.drawable.pencil_r);
                enableDrawBtn.setBackgroundResource(R.drawable.circle_background);

                LinearLayout linArea = (LinearLayout) findViewById(R.id.linArea);
                linArea.setVisibility(View.VISIBLE);

                dialog.cancel();

            }
        });
        ImageButton btnClose = (ImageButton) dialog.findViewById(R.id.imageBtnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // checked must be false before dismiss() so the dismiss listener also hides the
                 // drawing controls.
                 checked = false;
                 enableDraw.setChecked(false);

                isMarker = false;
                isPolygon = false;
                isPolyline = false;
                polygon = null;
                polyline = null;
                marker = null;
                savedKml = true;

                enableDrawBtn.setImageResource(R.drawable.pencil_w);
                enableDrawBtn.setBackgroundResource(R.drawable.circle_background_red);

                dialog.dismiss();
            }
        });
    }



    /**
     * Shows the attributes of one feature as key/value rows. The dialog is built once and reused,
     * and its close listener is attached only on the first call.
     */
    public void showDialogDetail(final String name, JSONObject jsonObject){
        try {
            if (dialogDetal == null) {
                dialogDetal = new Dialog(this);
                dialogDetal.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so the back key and outside taps do not close it; only the close
                // button does.
                dialogDetal.setCancelable(false);

                dialogDetal.setContentView(R.layout.info_block);

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialogDetal.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialogDetal.getWindow().setAttributes(params);

                dialogDetal.show();

                ImageButton imageButton = (ImageButton) dialogDetal.findViewById(R.id.imageBtnClose);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogDetal.cancel();
                    }
                });
            }else{
                dialogDetal.show();
            }

            WebView wV = (WebView) dialogDetal.findViewById(R.id.webView);
            wV.setVisibility(View.GONE);
            TableLayout tl = (TableLayout) dialogDetal.findViewById(R.id.tableDialog);
            tl.setVisibility(View.VISIBLE);
            // Rows from the previous feature are cleared before the new ones are added.
            tl.removeAllViews();
            // A null or empty object leaves the table empty and does not update the title, so the
            // previous name stays.
            if(jsonObject != null && jsonObject.length() > 0) {
                if ((TextView) dialogDetal.findViewById(R.id.title) != null) {
                    TextView dialogTitle = (TextView) dialogDetal.findViewById(R.id.title);
                    dialogTitle.setText(name);
                }
                Iterator<String> iterator = jsonObject.keys();
                while(iterator.hasNext()){
                    final String key = iterator.next();
                    // the geometry attribute is not listed in the detail table
                    if (key.equals("geometrija")){
                        continue;
                    }
                    // Inflated with a null root, so the row's own root layout parameters are not
                    // applied.
                    View v = getLayoutInflater().inflate(R.layout.table_row_dialog, null);

                    String value =  jsonObject.getString(key);

                    if((TextView) v.findViewById(R.id.rowLabel) != null){
                        TextView dialogKey = (TextView) v.findViewById(R.id.rowLabel);
                        dialogKey.setText(key);
                    }
                    if((TextView) v.findViewById(R.id.rowValue) != null){
                        TextView dialogVal = (TextView) v.findViewById(R.id.rowValue);
                        dialogVal.setText(value);
                    }

                    tl.addView(v);

                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds the legend dialog without showing it, unless showDialogLegend already built it. The
     * show listener is set again on every call and replaces the earlier one.
     */
    public void createLegendDialog(){
         try {
             if (dialogLegend == null) {
                 dialogLegend = new Dialog(this);
                 dialogLegend.requestWindowFeature(Window.FEATURE_NO_TITLE);
                 dialogLegend.setCancelable(false);

                 dialogLegend.setContentView(R.layout.dialog_legend);


                 WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                 params.copyFrom(dialogLegend.getWindow().getAttributes());
                 params.width = WindowManager.LayoutParams.MATCH_PARENT;
                 params.height = WindowManager.LayoutParams.MATCH_PARENT;
                 dialogLegend.getWindow().setAttributes(params);


                 ImageButton imageButton = (ImageButton) dialogLegend.findViewById(R.id.imageBtnClose);
                 imageButton.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         dialogLegend.cancel();
                     }
                 });

                 // Fetches the list view into the field and stretches it to the dialog's full
                 // height in one step.
                 LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) (listViewLegend = (ListView) dialogLegend.findViewById(R.id.listViewLegend)).getLayoutParams();
                 param.height = LinearLayout.LayoutParams.MATCH_PARENT;
                 listViewLegend.setLayoutParams(param);
                 listViewLegend.requestLayout();


                 final LinearLayout linrLayout = (LinearLayout) dialogLegend.findViewById(R.id.linearDialogLegend);
                 FrameLayout.LayoutParams parameter = (FrameLayout.LayoutParams) linrLayout.getLayoutParams();
                 parameter.height = FrameLayout.LayoutParams.MATCH_PARENT;
                 linrLayout.setLayoutParams(parameter);
                 linrLayout.requestLayout();

             }

             dialogLegend.setOnShowListener(new DialogInterface.OnShowListener() {
                 @Override
                 public void onShow(DialogInterface dialog) {
                     // Read when the dialog is shown, so the height is that of the shown window.
                     // The layout and the list get it as a minimum so they fill the window.
                     int height = dialogLegend.getWindow().getDecorView().getHeight();

                     LinearLayout linearLayout = (LinearLayout)dialogLegend.findViewById(R.id.linearDialogLegend);
                     linearLayout.setMinimumHeight(height);

                     listViewLegend.setMinimumHeight(height);
                 }
             });

             // The dialog title is taken from the activity's legend label on every call, so it
             // follows any later change to that label.
             TextView tvLegend = (TextView) findViewById(R.id.tvLegend);
             TextView txtTitle = (TextView) dialogLegend.findViewById(R.id.titleText);
             txtTitle.setText(tvLegend.getText().toString());


         } catch (Exception e) {
             e.printStackTrace();
         }
    }


    /**
     * Shows the legend dialog. It shares dialogLegend with createLegendDialog, and whichever runs
     * first builds it. If createLegendDialog built it, this only shows it, which fires the show
     * listener set there.
     */
    public void showDialogLegend() {
        try {
            if (dialogLegend == null) {
                dialogLegend = new Dialog(this);
                dialogLegend.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogLegend.setCancelable(false);
                dialogLegend.setContentView(R.layout.dialog_legend);


                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialogLegend.getWindow().getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialogLegend.getWindow().setAttributes(params);


                ImageButton imageButton = (ImageButton) dialogLegend.findViewById(R.id.imageBtnClose);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogLegend.cancel();
                    }
                });
                // This listener stores the list reference but does not resize it, unlike
                // createLegendDialog.
                listViewLegend = (ListView) dialogLegend.findViewById(R.id.listViewLegend);

                dialogLegend.show();


            } else {
                dialogLegend.show();
            }

            // The title is refreshed after show(), so it is set each time the dialog opens.
            TextView tvLegend = (TextView) findViewById(R.id.tvLegend);
            TextView txtTitle = (TextView) dialogLegend.findViewById(R.id.titleText);
            txtTitle.setText(tvLegend.getText().toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
