package rs.belnevio.and_belnevio;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.FolderOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.MapEventsOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Marker;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polygon;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polyline;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map screen that handles drawing, saving drawings as KML, and step-by-step undo of map overlays
 * from the back button.
 */
public class MapActivity extends AppCompatActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener,
        View.OnTouchListener {

    // Activity fields
    ImageButton addMarker;
    ImageButton removeMarker;
    Switch enableDraw;
    ImageView centerMap;
    LinearLayout linearMeasure;
    TextView areaTextView;
    ImageButton enableDrawBtn;
    Resources resources;
    JSONObject translations;
    FloatingSearchView mSearchView2;
    DrawerLayout mDrawerLayout;
    ImageButton btnSaveKml;
    AlertDialog dialog;

    private MapView mapView = null;

    /**
     * These are Boolean wrappers and stay null until assigned. removePolyline unboxes them, so
     * they must be set before the first back press.
     */
    Boolean savedKml, isPolygon,isPolyline,isMarker;

    ArrayList<Marker> markers;
    List<Polygon> multiPolygon;
    List<Marker> multiMarkers;

    Marker marker;

    Polygon polygon;
    Polyline polyline;

    /**
     * Set by the first back press and reset 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce;

    /**
     * Shows the file name dialog and writes kmlFile as-is into a .kml file. On success it clears
     * the drawing state and the drawing controls.
     */
    public void showDialogSaveKml(String kmlFile) {

        // Labels for the save dialog
        String save = "";
        String fileName = "";

        // With no stored translations, or on a missing key, the labels stay empty, or partly
        // filled when a key further down is missing.
        if(!UserLocalStore.userLocalStore.getTranslation().equals("")) {
            try {
                translations = new JSONObject(UserLocalStore.userLocalStore.getTranslation());

                // "en" and "cir" pick their own keys, and any other language falls back to the
                // "translate_lat" entries.
                if(UserLocalStore.userLocalStore.getLanguage().equals("en")) {
                    save = translations.getJSONObject("dialogSave").getString("translate_eng");
                    translations.getJSONObject("dialogDrawingCancel").getString("translate_eng");
                    fileName = translations.getJSONObject("dialogFileName").getString("translate_eng");
                }
                else if(UserLocalStore.userLocalStore.getLanguage().equals("cir")) {
                    save = translations.getJSONObject("dialogSave").getString("translate_cir");
                    translations.getJSONObject("dialogDrawingCancel").getString("translate_cir");
                    fileName = translations.getJSONObject("dialogFileName").getString("translate_cir");
                }
                else {
                    save = translations.getJSONObject("dialogSave").getString("translate_lat");
                    translations.getJSONObject("dialogDrawingCancel").getString("translate_lat");
                    fileName = translations.getJSONObject("dialogFileName").getString("translate_lat");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
        builder.setView(R.layout.dialog_save_file);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        dialog = builder.create();
        // The dialog's views exist only after show(), so every findViewById below must come after
        // this call.
        dialog.show();

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

        TextView drawingText = dialog.findViewById(R.id.drawingText);
        drawingText.setText(fileName);

        Button yesBtn = dialog.findViewById(R.id.btnDialogYes);
        yesBtn.setText(save);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These controls are hidden before the file name is checked, so they stay hidden
                // even when the name is empty and the dialog remains open.
                linearMeasure.setVisibility(View.INVISIBLE);
                addMarker.setVisibility(View.INVISIBLE);
                removeMarker.setVisibility(View.INVISIBLE);
                centerMap.setVisibility(View.INVISIBLE);

                if(((View) areaTextView.getParent()) != null) {
                    ((View) areaTextView.getParent()).setVisibility(View.INVISIBLE);
                }

                EditText userText = dialog.findViewById(R.id.editTextFileName);

                String name = userText.getText().toString();
                // An empty name keeps drawing on, marks the file as not saved, and keeps the
                // dialog open with an error on the field.
                if (!name.isEmpty()) {
                    Toast.makeText(MapActivity.this, name, Toast.LENGTH_LONG).show();
                    try {
                        // Files go to the app-specific Documents directory, in a kml subfolder.
                        // The folder is only created when missing. If mkdirs fails, nothing is
                        // written and the dialog still closes.
                        File dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                        File file = new File(dir + File.separator + "kml");

                        boolean success = true;
                        if (!file.exists()) {
                            success = file.mkdirs();
                        }
                        if (success) {
                            // The typed name gets a .kml suffix, so "route" becomes kml/route.kml.
                            String kmlName = name + ".kml";
                            File kml = new File(file + "/" + kmlName);

                            // createNewFile only reports whether the file was new. An existing
                            // file of the same name is overwritten by the FileWriter below.
                            kml.createNewFile();
                            FileWriter fileWriter = new FileWriter(kml);
                            fileWriter.append(kmlFile);
                            fileWriter.flush();
                            fileWriter.close();

                            // After a successful write, all point markers are taken off the map
                            // and the list is replaced with an empty one.
                            if (!markers.isEmpty()) {
                                if (markers.size() > 0) {
                                    for (int i = 0; i < markers.size(); i++) {
                                        Marker m = markers.get(i);
                                        if (mapView.getOverlayManager().contains(m)) {
                                            mapView.getOverlayManager().remove(m);
                                        }
                                    }
                                }
                                markers = new ArrayList<>();
                            }

                            if (marker != null) {

                                if (mapView.getOverlayManager().contains(marker)) {
                                    mapView.getOverlayManager().remove(marker);
                                }
                                marker = null;
                            }

                            savedKml = true;
                            enableDraw.setChecked(false);

                            linearMeasure.setVisibility(View.INVISIBLE);
                            addMarker.setVisibility(View.INVISIBLE);
                            removeMarker.setVisibility(View.INVISIBLE);
                            centerMap.setVisibility(View.INVISIBLE);
                            btnSaveKml.setVisibility(View.INVISIBLE);

                            isMarker = false;
                            isPolygon = false;
                            isPolyline = false;

                            // Only the references are cleared here. The saved polygon or polyline
                            // is not removed from the overlays, so it stays drawn.
                            polygon = null;
                            polyline = null;
                            marker = null;

                            enableDrawBtn.setImageResource(R.drawable.pencil_w);
                            enableDrawBtn.setBackgroundResource(R.drawable.circle_background_red);

                            mapView.invalidate();

                            Snackbar.make(mDrawerLayout, resources.getString(R.string.kml_file_save), Snackbar.LENGTH_LONG).show();

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    dialog.cancel();
                } else {
                    enableDraw.setChecked(true);
                    savedKml = false;
                    userText.requestFocus();
                    userText.setError(resources.getString(R.string.error_field_required));
                }
            }
        });

        ImageButton closeDialog = dialog.findViewById(R.id.imageBtnClose);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing with the X marks the file as not saved and leaves drawing state as is.
                savedKml = false;
                dialog.cancel();
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {

            Intent a = new Intent(Intent.ACTION_MAIN);
            a.addCategory(Intent.CATEGORY_HOME);
            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(a);
            return;
        }

        removePolyline();

        this.doubleBackToExitPressedOnce = true;
        // This toast tells the user to press back twice to leave.
        Toast.makeText(this, "Kako bi napustili aplikaciju kliknite dva puta nazad dugme na telefonu.", Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Undoes the most recent map item. In drawing mode it removes the last point. Otherwise it
     * removes the topmost shape or marker, or offers to close a loaded KML file.
     */
    public void removePolyline() {

        // lastPin is computed once, before anything is removed, so every later index in this
        // method is relative to the list as it was on entry.
        int lastPin = mapView.getOverlayManager().size()-1;

        // While drawing, a single marker is only removed when it is the topmost overlay. Otherwise
        // the topmost overlay is taken as the last point of the multi-point drawing.
        if(isPolygon || isPolyline || isMarker) {
            if (this.marker != null) {
                if (mapView.getOverlayManager().contains(this.marker)) {
                    if (lastPin == mapView.getOverlayManager().indexOf(this.marker)) {
                        mapView.getOverlayManager().remove(this.marker);
                        mapView.invalidate();
                    }
                }
            }
            else if(this.markers != null) {
                if (mapView.getOverlayManager().get(lastPin) != null && !this.markers.isEmpty()) {
                    if (mapView.getOverlayManager().get(lastPin) instanceof Marker) {

                        Marker marker = (Marker) mapView.getOverlayManager().get(lastPin);

                        mapView.getOverlayManager().remove(lastPin);
                        markers.remove(marker);

                        // Fewer than two points cannot form a shape, so the polygon, or else the
                        // polyline, is taken off the map. The polygon is checked first.
                        if (markers.size() < 2) {
                            if(polygon != null) {
                                mapView.getOverlayManager().remove(this.polygon);
                            }
                            else if(polyline != null) {
                                mapView.getOverlayManager().remove(this.polyline);
                            }
                        }
                        // drawObject runs with the shortened marker list.
                        drawObject();
                        mapView.invalidate();
                    }
                }
                else if (this.markers.isEmpty()) {
                    if(polygon != null) {
                        mapView.getOverlayManager().remove(this.polygon);
                    }
                    else if(polyline != null) {
                        mapView.getOverlayManager().remove(this.polyline);
                    }
                    drawObject();
                    mapView.invalidate();
                }
            }

            // Any undo while drawing also clears the search box text.
            this.mSearchView2.setSearchText("");

        }
        else {

            // With two or fewer overlays nothing is removed in this branch.
            if(mapView.getOverlayManager().size() > 2) {
                if(mapView.getOverlayManager().get(lastPin) != null && (mapView.getOverlayManager().get(lastPin) instanceof Polyline ||
                        mapView.getOverlayManager().get(lastPin) instanceof Polygon || mapView.getOverlayManager().get(lastPin) instanceof Marker)) {

                    if(mapView.getOverlayManager().get(lastPin) instanceof Polyline) {

                        if(((Polyline) mapView.getOverlayManager().get(lastPin)).isInfoWindowOpen()) {
                             ((Polyline) mapView.getOverlayManager().get(lastPin)).closeInfoWindow();
                        }
                        mapView.getOverlayManager().remove(lastPin);
                    }
                    if (mapView.getOverlayManager().get(lastPin) instanceof Polygon) {
                        // A polygon that belongs to multiPolygon is removed together with every
                        // polygon in multiPolygon and every marker in multiMarkers, not just the
                        // top one. Open info windows are closed first.
                        if (multiPolygon.contains((Polygon) mapView.getOverlayManager().get(lastPin))) {

                            if(multiPolygon.size() > 0) {
                                for(int i = 0; i < multiPolygon.size(); i++) {
                                    Polygon polygon = multiPolygon.get(i);
                                    if(mapView.getOverlays().contains(polygon)) {
                                        if(polygon.isInfoWindowOpen()) {
                                            polygon.closeInfoWindow();
                                        }
                                        mapView.getOverlays().remove(polygon);
                                    }
                                }
                            }
                            if(multiMarkers.size() > 0) {
                                for(int i = 0; i < multiMarkers.size(); i++) {
                                    Marker marker = multiMarkers.get(i);
                                    if(mapView.getOverlays().contains(marker)) {
                                        if(marker.isInfoWindowOpen()) {
                                            marker.closeInfoWindow();
                                        }
                                        mapView.getOverlays().remove(marker);
                                    }
                                }
                            }
                        }
                        else {
                            if(((Polygon) mapView.getOverlayManager().get(lastPin)).isInfoWindowOpen()) {
                                 ((Polygon) mapView.getOverlayManager().get(lastPin)).closeInfoWindow();
                            }
                            mapView.getOverlayManager().remove(lastPin);
                        }
                    }
                    // The size check is needed because a removal above may already have shortened
                    // the list past lastPin.
                    if (mapView.getOverlayManager().size() > lastPin && mapView.getOverlayManager().get(lastPin) instanceof Marker) {

                        if(((Marker) mapView.getOverlayManager().get(lastPin)).isInfoWindowOpen()) {
                            ((Marker) mapView.getOverlayManager().get(lastPin)).closeInfoWindow();
                       }
                        mapView.getOverlayManager().remove(lastPin);
                    }
                    // After the top item goes, lastPin - 1 is the new top, so a second trailing
                    // marker is also removed by the same back press.
                    if (mapView.getOverlayManager().size() > lastPin-1 && mapView.getOverlayManager().get(lastPin-1) instanceof Marker) {

                        if( ((Marker)mapView.getOverlayManager().get(lastPin-1)).isInfoWindowOpen()) {
                            ((Marker)mapView.getOverlayManager().get(lastPin-1)).closeInfoWindow();
                       }

                        mapView.getOverlayManager().remove(lastPin-1);
                    }

                    mapView.invalidate();
                }
                else if(mapView.getOverlayManager().get(lastPin) instanceof MapEventsOverlay) {
                    // A loaded KML file sits below the location and events overlays; ask before closing it
                    if (mapView.getOverlayManager().get(lastPin -1) != null && mapView.getOverlayManager().get(lastPin -1) instanceof MyLocationNewOverlay) {
                        if (mapView.getOverlayManager().get(lastPin -2) != null && mapView.getOverlayManager().get(lastPin -2) instanceof FolderOverlay) {
                            try {
                                // The index is frozen when the dialog opens, and the Yes handler
                                // removes whatever sits at pos - 2 at click time. At open time
                                // that is the FolderOverlay found two below the events overlay.
                                // For example, with 5 overlays, pos is 4 and index 2 is removed.
                                // If the overlay list changes while the dialog is up, a different
                                // overlay sits at that index.
                                final int pos = lastPin;

                                String msg = "";
                                String yes = "";
                                String no = "";

                                if(!UserLocalStore.userLocalStore.getTranslation().equals("")) {

                                    try {
                                        translations = new JSONObject(UserLocalStore.userLocalStore.getTranslation());

                                        if(UserLocalStore.userLocalStore.getLanguage().equals("en")) {

                                            msg = translations.getJSONObject("tvCloseKmlFile").getString("translate_eng");
                                            yes = translations.getJSONObject("yes").getString("translate_eng");
                                            no = translations.getJSONObject("no").getString("translate_eng");

                                        }
                                        else if(UserLocalStore.userLocalStore.getLanguage().equals("cir")) {
                                            msg = translations.getJSONObject("tvCloseKmlFile").getString("translate_cir");
                                            yes = translations.getJSONObject("yes").getString("translate_cir");
                                            no = translations.getJSONObject("no").getString("translate_cir");
                                        }
                                        else {
                                            msg = translations.getJSONObject("tvCloseKmlFile").getString("translate_lat");
                                            yes = translations.getJSONObject("yes").getString("translate_lat");
                                            no = translations.getJSONObject("no").getString("translate_lat");
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                final Dialog dialogCloseKml = new Dialog(this);
                                dialogCloseKml.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                // Not cancelable, so the dialog closes only through its X, No or
                                // Yes buttons.
                                dialogCloseKml.setCancelable(false);

                                dialogCloseKml.setContentView(R.layout.dialog_close_kml);

                                // The copied attributes are widened to full width with content
                                // height.
                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                lp.copyFrom(dialogCloseKml.getWindow().getAttributes());
                                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                                dialogCloseKml.getWindow().setAttributes(lp);

                                ImageButton closeDialog = dialogCloseKml.findViewById(R.id.imageBtnClose);
                                closeDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogCloseKml.cancel();
                                    }
                                });

                                TextView dialogTxt = dialogCloseKml.findViewById(R.id.dialogText);
                                dialogTxt.setText(msg);

                                Button btnNoDialog = dialogCloseKml.findViewById(R.id.btnDialogNo);
                                btnNoDialog.setText(no);
                                btnNoDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogCloseKml.cancel();
                                    }
                                });

                                Button btnYesDialog = dialogCloseKml.findViewById(R.id.btnDialogYes);
                                btnYesDialog.setText(yes);
                                btnYesDialog.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        mapView.getOverlayManager().remove(pos - 2);
                                        mapView.invalidate();

                                        dialogCloseKml.cancel();

                                    }
                                });

                                dialogCloseKml.show();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Request code 0 is handled only when the first result is a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

                }
            }
        }
    }

}
