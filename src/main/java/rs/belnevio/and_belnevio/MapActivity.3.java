package rs.belnevio.and_belnevio;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import rs.belnevio.and_belnevio.osmdroid.config.Configuration;
import rs.belnevio.and_belnevio.osmdroid.util.GeoPoint;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Marker;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polygon;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polyline;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Main map screen. It handles the drawer menu, language switching and link sharing. It also
 * handles drawing polygons, polylines and markers, and zoom limits tied to category 27 layers.
 */
public class MapActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener {

    private MapView mapView = null;
    private MyLocationNewOverlay mLocationOverlay;

    Handler handlerCheckScroll;
    Runnable runnableCheckScrollMap;
    Boolean running;
    long scrollTime;

    LinearLayout linData, linDraw, linShare, linLang, linLogin;
    Button logOut;
    Switch enableDraw;
    int zoomedTwiceMin, zoomedTwiceMax;
    DrawerLayout mDrawerLayout;

    Resources resources;
    TextView textSrpski, textSrpskiCir, textEnglish;
    Boolean savedKml;
    ExpandableListView expandableListView;

    Polygon polygon;
    Polyline polyline;
    Marker marker;
    ImageButton enableDrawBtn, disableDrawBtn, addMarker, removeMarker, ic_dkp;
    ImageButton btnSaveKml;
    ImageView centerMap;
    LinearLayout linearMeasure, linLayers, linLegend;
    HashMap<String, JSONObject> layersMap;
    Boolean checked, isWmsLayers, isPolygon, isPolyline, isMarker;
    AutoCompleteTextView acKatastarskeOpstine, acOpstine;
    ArrayList<Marker> markers;

    AlertDialog dialogZoom;

    @Override
    public void onResume() {
        super.onResume();
        // Map configuration is loaded from the default shared preferences before the map view
        // resumes. onPause saves it back.
        Configuration.getInstance().load(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        // Center and zoom are stored on both resume and pause, so the store holds the last visible
        // view.
        if (mapView != null) {
            UserLocalStore.userLocalStore.clearLongitude();
            UserLocalStore.userLocalStore.clearLatitude();
            UserLocalStore.userLocalStore.setLatitude(String.valueOf(mapView.getMapCenter().getLatitude()));
            UserLocalStore.userLocalStore.setLongitude(String.valueOf(mapView.getMapCenter().getLongitude()));
            UserLocalStore.userLocalStore.clearZoom();
            UserLocalStore.userLocalStore.setZoom(String.valueOf(mapView.getZoomLevelDouble()));
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Configuration.getInstance().save(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        if (mapView != null) {
            UserLocalStore.userLocalStore.clearLongitude();
            UserLocalStore.userLocalStore.clearLatitude();
            UserLocalStore.userLocalStore.setLatitude(String.valueOf(mapView.getMapCenter().getLatitude()));
            UserLocalStore.userLocalStore.setLongitude(String.valueOf(mapView.getMapCenter().getLongitude()));
            UserLocalStore.userLocalStore.clearZoom();
            UserLocalStore.userLocalStore.setZoom(String.valueOf(mapView.getZoomLevelDouble()));
            mapView.onPause();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on either field opens its suggestion list. Returning false lets the field
        // still handle the event, for example focus and cursor placement.
        switch (v.getId()) {
            case R.id.acOpstine:
                acOpstine.showDropDown();
                break;
            case R.id.acKatastarskeOpstine:
                acKatastarskeOpstine.showDropDown();
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linLogin:
                if (!UserLocalStore.userLocalStore.getUserLoggedIn()) {
                    startActivity(new Intent(MapActivity.this, LoginActivity.class));
                } else {
                    // When the user is logged in, the tap goes through the logout button's own
                    // click handler.
                    logOut.performClick();
                }
                break;
            case R.id.ic_center_map:
                if (mLocationOverlay.getMyLocation() != null) {
                    // A fix at exactly 0,0 is treated as no location yet. Zooming to the current
                    // level keeps the zoom while the map animates to the user.
                    if (!mLocationOverlay.getMyLocation().equals(new GeoPoint(0.0, 0.0))) {
                        mapView.getController().zoomTo(mapView.getZoomLevelDouble());
                        mapView.getController().animateTo(mLocationOverlay.getMyLocation());
                        if (mLocationOverlay != null) {
                            mLocationOverlay.enableMyLocation();
                            mLocationOverlay.enableFollowLocation();
                        }
                    }
                }
                break;
            case R.id.linLang:
                LinearLayout linLangData = (LinearLayout) findViewById(R.id.linLangData);
                if (linLangData.getVisibility() == View.VISIBLE) {
                    linLangData.setVisibility(View.GONE);
                } else {
                    linLangData.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.linLayers:
                if (expandableListView.getVisibility() == View.VISIBLE) {
                    expandableListView.setVisibility(View.GONE);
                } else {
                    // A height under 10 px is taken as not yet sized, so the height is recomputed
                    // before the list is shown.
                    if (expandableListView.getHeight() < 10) {
                        setListViewHeight(expandableListView, 0, false);
                    }
                    expandableListView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.linLegend:
                makeLegend();
                showDialogLegend();
                break;
            case R.id.textSrpski:
                android.content.res.Configuration configuration = getResources().getConfiguration();
                // Each language case does the same steps. It rebuilds the resources field for the
                // chosen locale and stores the code. It colours its own label black and the other
                // two white, then calls changeLanguage with the same code. The codes "rs", "cir"
                // and "en" must match the ones the zoom dialog compares against.
                configuration.locale = new Locale("rs");

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                resources = new Resources(getAssets(), displayMetrics, configuration);
                UserLocalStore.userLocalStore.clearLanguage();
                UserLocalStore.userLocalStore.setLanguage("rs");

                textSrpskiCir.setTextColor(getResources().getColor(android.R.color.white));
                textEnglish.setTextColor(getResources().getColor(android.R.color.white));
                textSrpski.setTextColor(getResources().getColor(R.color.text_black));

                changeLanguage("rs");
                break;
            case R.id.textEnglish:
                configuration = getResources().getConfiguration();
                configuration.locale = new Locale("en");

                displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                resources = new Resources(getAssets(), displayMetrics, configuration);
                UserLocalStore.userLocalStore.clearLanguage();
                UserLocalStore.userLocalStore.setLanguage("en");

                textSrpskiCir.setTextColor(getResources().getColor(android.R.color.white));
                textSrpski.setTextColor(getResources().getColor(android.R.color.white));
                textEnglish.setTextColor(getResources().getColor(R.color.text_black));

                changeLanguage("en");
                break;
            case R.id.textCir:
                configuration = getResources().getConfiguration();
                configuration.locale = new Locale("cir");

                displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                resources = new Resources(getAssets(), displayMetrics, configuration);
                UserLocalStore.userLocalStore.clearLanguage();
                UserLocalStore.userLocalStore.setLanguage("cir");

                textSrpski.setTextColor(getResources().getColor(android.R.color.white));
                textEnglish.setTextColor(getResources().getColor(android.R.color.white));
                textSrpskiCir.setTextColor(getResources().getColor(R.color.text_black));

                changeLanguage("cir");
                break;
            case R.id.linData:
                startActivity(new Intent(MapActivity.this, HistoryActivity.class));
                break;
            case R.id.linShare:
                try {
                    JSONObject objectShareLink = new JSONObject();
                    JSONObject jsonPosition = new JSONObject();
                    jsonPosition.put("latitude", mapView.getMapCenter().getLatitude());
                    jsonPosition.put("longitude", mapView.getMapCenter().getLongitude());
                    jsonPosition.put("zoom", mapView.getZoomLevelDouble());
                    objectShareLink.put("bounding_box", jsonPosition);

                    // bounding_box holds the map center and zoom. The layer list is added only
                    // when at least one layer is on.
                    if (!layersMap.isEmpty()) {
                        JSONArray shareLayers = new JSONArray();
                        for (Map.Entry<String, JSONObject> entry : layersMap.entrySet()) {
                            String title = entry.getKey().toString();

                            if (title.equals("Digitalni katastarski plan")) {
                                if (!objectShareLink.has("share")) {
                                    shareLayers.put(title);
                                }
                            } else {
                                shareLayers.put(title);
                            }
                        }
                        objectShareLink.put("layers", shareLayers);
                    }

                    if (!UserLocalStore.userLocalStore.getUsername().isEmpty()) {
                        objectShareLink.put("user", UserLocalStore.userLocalStore.getUsername());
                    }

                    // When the device position is known, it is added to the link. It also replaces
                    // the stored latitude and longitude, which otherwise hold the map center saved
                    // on resume or pause.
                    if (mLocationOverlay.getMyLocation() != null) {
                        objectShareLink.put("latitude", mLocationOverlay.getMyLocation().getLatitude());
                        objectShareLink.put("longitude", mLocationOverlay.getMyLocation().getLongitude());

                        UserLocalStore.userLocalStore.clearLongitude();
                        UserLocalStore.userLocalStore.clearLatitude();
                        UserLocalStore.userLocalStore.setLatitude(String.valueOf(mLocationOverlay.getMyLocation().getLatitude()));
                        UserLocalStore.userLocalStore.setLongitude(String.valueOf(mLocationOverlay.getMyLocation().getLongitude()));
                    }

                    String baseMapName = UserLocalStore.userLocalStore.getBaseMapName();
                    objectShareLink.put("basemap", baseMapName);

                    if (!kmlFileExec().isEmpty()){
                        String kmlContent = kmlFileExec();
                        objectShareLink.put("kml", kmlContent);
                    }

                    // The whole JSON, including any KML, is URL-encoded as UTF-8 into the query
                    // string. The link therefore grows with the size of the drawing.
                    String shareLink = "https://share.example/api/share?data=" + URLEncoder.encode(objectShareLink.toString(), "UTF-8");

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
                    intent.putExtra(Intent.EXTRA_TEXT, shareLink);

                    startActivity(Intent.createChooser(intent, "Podeli pomoću"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Snackbar snack = Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG);
                    snack.show();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Snackbar snack = Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG);
                    snack.show();
                }
                break;
            case R.id.linDraw:
                LinearLayout linDrawData = (LinearLayout) findViewById(R.id.linDrawData);
                if (linDrawData.getVisibility() == View.VISIBLE) {
                    linDrawData.setVisibility(View.GONE);
                } else {
                    linDrawData.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.enableDrawBtn:
                // The choice dialog opens only when the switch is off, the last drawing was saved
                // and no shape mode is active.
                if (!enableDraw.isChecked() && savedKml && !isPolygon && !isPolyline && !isMarker) {
                    showDialog();
                }
                break;
            case R.id.disableDrawBtn:
                if (disableDrawBtn.getVisibility() == View.VISIBLE) {
                    stopDrawing();
                }
                break;
            case R.id.addMarker:
                if (isPolygon || isPolyline) {
                    // In polygon or polyline mode, each press adds a draggable vertex at the map
                    // center, above all other overlays. The vertex is recorded in markers so
                    // drawObject can rebuild the shape.
                    Marker newMarker = new Marker(mapView);
                    newMarker.setPosition((GeoPoint) mapView.getMapCenter());
                    Drawable d = getResources().getDrawable(R.drawable.ic_blue_marker);
                    newMarker.setIcon(d);
                    newMarker.setDraggable(true);
                    newMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    mapView.getOverlays().add(mapView.getOverlays().size(), newMarker);
                    mapView.invalidate();

                    markers.add(newMarker);

                    // After closing any open info window, returning false leaves the tap
                    // unconsumed.
                    newMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                            if (marker.isInfoWindowOpen()) {
                                marker.closeInfoWindow();
                            }
                            return false;
                        }
                    });

                    newMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
                        @Override
                        public void onMarkerDrag(Marker marker) {
                            // The shape is redrawn on every drag step, not only at the end, so it
                            // follows the finger.
                            drawObject();
                        }

                        @Override
                        public void onMarkerDragEnd(Marker marker) {
                            marker.setPosition(new GeoPoint(marker.getPosition().getLatitude(), marker.getPosition().getLongitude()));
                            drawObject();
                            marker.setIcon(d);
                            mapView.invalidate();
                        }

                        @Override
                        public void onMarkerDragStart(Marker marker) {
                            // The icon is swapped while dragging, and the blue marker is restored
                            // when the drag ends.
                            marker.setIcon(getResources().getDrawable(R.drawable.map_icon));
                            mapView.invalidate();
                        }
                    });

                    drawObject();

                } else {
                    if (isMarker) {
                        // Marker mode keeps a single marker. It is created once and moved to the
                        // map center on each press.
                        if (marker == null) {
                            marker = new Marker(mapView);
                        }
                        marker.setPosition((GeoPoint) mapView.getMapCenter());
                        Drawable d = getResources().getDrawable(R.drawable.ic_blue_marker);
                        marker.setIcon(d);
                        marker.setDraggable(true);
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                        mapView.getOverlays().add(mapView.getOverlays().size(), marker);
                        mapView.invalidate();
                    }
                }

                break;
            case R.id.removeMarker:
                onBackPressed();
                break;
            case R.id.btnSaveKml:
                // Saving needs drawing on, nothing saved yet and a shape mode active. An empty KML
                // skips the dialog and resets every drawing flag, shape and button as if the
                // drawing were saved. checked is cleared in both cases.
                if (enableDraw.isChecked() && !savedKml && (isPolygon || isPolyline || isMarker)) {
                    String kmlFile = kmlFileExec();
                    if (!kmlFile.isEmpty()) {
                        try {
                            showDialogSaveKml(kmlFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Snackbar snack = Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG);
                                    snack.show();
                                }
                            });
                        }
                    } else {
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
                        polygon = null;
                        polyline = null;
                        marker = null;
                        enableDrawBtn.setImageResource(R.drawable.pencil_w);
                        enableDrawBtn.setBackgroundResource(R.drawable.circle_background_red);
                    }
                    checked = false;
                }
                break;
            case R.id.ic_dkp:
                findAndCheckLayer("Digitalni katastarski plan", true, false);
                break;
        }
    }

    public void checkZoomFeatureInfoLayers(HashMap<String, JSONObject> layersMap, Boolean resetZoomCount, Boolean checkZoomCounts, Boolean minZoomed, Boolean maxZoomed) {
        try {
            Boolean firstTimeDialog = false;
            Boolean isPriceRegisterLayer = false;
            // The search starts from the widest range, 7.5 to 20. Each category 27 layer that has
            // both feature limits can only raise the minimum or lower the maximum, so the result
            // is the overlap of their ranges. Layers at 10–18 and 12–19 give 12 to 18.
            double maxZoomFeature = 20d, minZoomFeatureChecked = 7.5;
            for (Map.Entry<String, JSONObject> entry : layersMap.entrySet()) {

                JSONObject layer = entry.getValue();

                // getInt throws if a layer has no category_id. The catch below then skips the
                // rest, including the zoom limits and the redraw.
                if (layer.getInt("category_id") == 27) {
                    if (layer.has("zoom_min_feature") && layer.has("zoom_max_feature")) {
                        double zoomMinTemp = layer.getDouble("zoom_min_feature");
                        double zoomMaxTemp = layer.getDouble("zoom_max_feature");
                        if (minZoomFeatureChecked < zoomMinTemp) {
                            minZoomFeatureChecked = zoomMinTemp;
                        }
                        if (maxZoomFeature > zoomMaxTemp) {
                            maxZoomFeature = zoomMaxTemp;
                        }
                    }
                    isPriceRegisterLayer = true;
                    firstTimeDialog = true;
                }
            }
            // Limits are applied on every call, so with no category 27 layer they fall back to 7.5
            // and 20.
            mapView.setMaxZoomLevel(maxZoomFeature);
            mapView.setMinZoomLevel(minZoomFeatureChecked);
            if (isPriceRegisterLayer) {
                // The current zoom is pulled into the new range only when a category 27 layer is
                // on.
                if (mapView.getZoomLevelDouble() < minZoomFeatureChecked) {
                    mapView.getController().setZoom(minZoomFeatureChecked);
                } else if (mapView.getZoomLevelDouble() > maxZoomFeature) {
                    mapView.getController().setZoom(maxZoomFeature);
                }

                Boolean showDialog = false;
                if (resetZoomCount) {
                    zoomedTwiceMin = 0;
                    zoomedTwiceMax = 0;
                    showDialog = true;
                } else if (checkZoomCounts) {
                    if (maxZoomed && zoomedTwiceMax == 1) {
                        showDialog = true;
                    } else if (minZoomed && zoomedTwiceMin == 1) {
                        showDialog = true;
                    }
                }

                if (showDialog) {
                    String dialogText = "Zum je sada ograničen. Da bi ste omogućili veće zumiranje potrebno je isključiti sloj Registra cena.";
                    // Serbian Latin text is the fallback for any stored language other than "en"
                    // or "cir".
                    if (UserLocalStore.userLocalStore.getLanguage().equals("en")) {
                        dialogText = "Zoom is now limited. To enable higher zooming, you need to turn off the Price Register layer.";
                    } else if (UserLocalStore.userLocalStore.getLanguage().equals("cir")) {
                        dialogText = "Зум је сада ограничен. Да бисте омогућили веће зумирање, потребно је да искључите слој Регистра цена.";
                    }

                    // One dialog is built on first need and then reused. The isShowing check stops
                    // it from being shown again while it is open.
                    if (dialogZoom == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MapActivity.this, R.style.myDialog));
                        builder.setView(R.layout.dialog_logout);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        dialogZoom = builder.create();
                    }

                    if (!dialogZoom.isShowing()) {
                        dialogZoom.show();
                        dialogZoom.setCancelable(false);
                        dialogZoom.getWindow().setBackgroundDrawableResource(android.R.color.white);
                        // Views are looked up after show(), because the AlertDialog inflates its
                        // custom view only when first shown. setCancelable(false) leaves the OK
                        // and close buttons as the only ways to close it.
                        TextView dialogText1 = (TextView) dialogZoom.findViewById(R.id.dialogText);
                        dialogText1.setText(dialogText);

                        Button dialogButtonNo = (Button) dialogZoom.findViewById(R.id.btnDialogYes);
                        dialogButtonNo.setText("OK");
                        dialogButtonNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogZoom.cancel();
                            }
                        });

                        ImageButton imageBtnClose = (ImageButton) dialogZoom.findViewById(R.id.imageBtnClose);
                        imageBtnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogZoom.cancel();
                            }
                        });
                    }
                }
            }

            mapView.invalidate();
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Converts a coordinate to a Web Mercator tile address "zoom/x/y" with 2^zoom tiles per axis.
     * For lat 0, lon 0, zoom 1: x = floor(180 / 360 * 2) = 1 and y = floor((1 - ln(0 + 1) / π) / 2
     * * 2) = 1, giving "1/1/1". The shift 1 << zoom only holds for zoom 0 to 30.
     */
    public static String getTileNumber(final double lat, final double lon, final int zoom) {
        int xtile = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        int ytile = (int)Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom));
        // Clamping keeps out-of-range input on the grid: lon 180 would give x = 2^zoom, and
        // latitudes near the poles push y below 0 or past the last row.
        if (xtile < 0)
            xtile = 0;
        if (xtile >= (1 << zoom))
            xtile = ((1 << zoom) - 1);
        if (ytile < 0)
            ytile = 0;
        if (ytile >= (1 << zoom))
            ytile = ((1 << zoom) - 1);
        return ("" + zoom + "/" + xtile + "/" + ytile);
    }

    /**
     * The first call creates the handler and waits 500 ms before the first check. Later calls post
     * the same runnable to run at once.
     */
    public void checkScroll() {
        if (handlerCheckScroll == null) {
            handlerCheckScroll = new Handler();

            // Re-checks every 500 ms until the map has been idle for more than 350 ms
            runnableCheckScrollMap = new Runnable() {
                @Override
                public void run() {
                    running = true;
                    // scrollTime is treated as the moment of the last map movement. Once more than
                    // 350 ms have passed, exactly one check runs and the loop stops. running stays
                    // true from the first pass until that check finishes.
                    if (System.currentTimeMillis() - scrollTime > 350) {
                            // isWmsLayers selects the zoom check; otherwise the bounding box is
                            // checked.
                            if (!isWmsLayers) {
                                checkBbox();
                            } else {
                                checkZoom();
                            }
                        running = false;
                    } else {
                        handlerCheckScroll.postDelayed(this, 500);
                    }
                }
            };

            handlerCheckScroll.postDelayed(runnableCheckScrollMap, 500);
        } else {
            handlerCheckScroll.post(runnableCheckScrollMap);
        }
    }

}
