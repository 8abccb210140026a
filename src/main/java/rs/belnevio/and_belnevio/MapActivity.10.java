package rs.belnevio.and_belnevio;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.MalformedJsonException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.belnevio.and_belnevio.bonuspack.kml.KmlDocument;
import rs.belnevio.and_belnevio.osmdroid.util.BoundingBox;
import rs.belnevio.and_belnevio.osmdroid.util.GeoPoint;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.FolderOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Marker;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polygon;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener
        , View.OnTouchListener {

    private MapView mapView = null;
    //polje za search mape na vrhu mape i view kada je search closed
    FloatingSearchView mSearchView;
    private MyLocationNewOverlay mLocationOverlay;
    Button logOut;

    FrameLayout frameSearch;
    SlidingUpPanelLayout sliding_layout;
    FloatingSearchView mSearchView2;
    LinearLayout secondSlidePanel;
    Dialog dialogFeatureInfo;
    AsyncTask searchAddressNumberTask;
    ProgressBar progressBarLoading;
    List<String> expandableListTitle;
    HashMap<String, List<JSONObject>> expandableListDetail;
    List<SearchSuggestion> list;

    /**
     * Fills the shared feature dialog with one tappable row per key of result. For an empty object
     * no dialog appears, but the progress bar is still hidden.
     */
    public void showDialogFeatureInfoVoid(JSONObject result){
        try {
            if (result.length() != 0) {
                // The dialog is built once and reused; the close button is wired only at creation.
                // Because it is not cancelable, back presses and outside touches do not dismiss
                // it.
                if (dialogFeatureInfo == null){
                    dialogFeatureInfo = new Dialog(MapActivity.this);
                    dialogFeatureInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogFeatureInfo.setCancelable(false);
                    dialogFeatureInfo.setContentView(R.layout.dialog_feature_info);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    // The existing window attributes are copied first, so only width and height
                    // are overridden.
                    params.copyFrom(dialogFeatureInfo.getWindow().getAttributes());
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    dialogFeatureInfo.getWindow().setAttributes(params);

                    dialogFeatureInfo.show();
                    ImageButton imagebtnClose = (ImageButton)    dialogFeatureInfo.findViewById(R.id.imageBtnClose);
                    imagebtnClose.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            dialogFeatureInfo.cancel();
                        }
                    });
                }else{
                    dialogFeatureInfo.show();
                }


                LinearLayout linearLayoutDialog = (LinearLayout) dialogFeatureInfo.findViewById(R.id.linearDialog);
                // Rows from the previous result are removed so they do not accumulate.
                linearLayoutDialog.removeAllViews();

                Iterator<String> iter = result.keys();
                while (iter.hasNext()) {
                    final String key = iter.next();
                    LayoutInflater infalInflater = (LayoutInflater) getLayoutInflater();
                    View childLayout = (View) infalInflater.inflate(R.layout.feature_info_label, null);
                    final String value = result.getString(key);
                    if (childLayout.findViewById(R.id.feature_label_tv) != null){
                        TextView tv = (TextView) childLayout.findViewById(R.id.feature_label_tv);
                        tv.setText(key);
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each tap starts a new task for that row's own key and value,
                                // captured as finals.
                                ShowDialogFeatureInfoFields fields = new ShowDialogFeatureInfoFields(key, value);
                                fields.execute();
                            }
                        });
                    }
                    linearLayoutDialog.addView(childLayout);

                }

            }


            progressBarLoading.setVisibility(View.INVISIBLE);
        }catch (JSONException e1){
            progressBarLoading.setVisibility(View.INVISIBLE);
        }
    }


    public void showKmlFile(File kmlFile, Boolean zoomToKmlBounds){
        if (kmlFile.exists()){
            // Following is turned off first so the map is not pulled back to the user's position
            // while the file is being shown.
            mLocationOverlay.disableFollowLocation();
            KmlDocument KML = new KmlDocument();
            KML.parseKMLFile(kmlFile);
            FolderOverlay kmlOverlay = (FolderOverlay)KML.mKmlRoot.buildOverlay(mapView,null, null, KML);
            // The KML layer is inserted two places below the top of the overlay list, so the last
            // two overlays stay drawn above it. The list must already hold at least two overlays,
            // otherwise the negative index makes add throw IndexOutOfBoundsException.
            mapView.getOverlays().add(mapView.getOverlays().size() - 2, kmlOverlay);
            mapView.invalidate();
            if (zoomToKmlBounds){
                GeoPoint geoPoint = new GeoPoint(kmlOverlay.getBounds().getCenterLatitude(), kmlOverlay.getBounds().getCenterLongitude());
                mapView.getController().animateTo(geoPoint);
            }
        }
        // The last known position is stored as decimal strings, clearing both values before
        // writing. It is stored only when a fix exists, even if the file was missing.
        if (mLocationOverlay.getMyLocation() != null){
            UserLocalStore.userLocalStore.clearLongitude();
            UserLocalStore.userLocalStore.clearLatitude();
            UserLocalStore.userLocalStore.setLatitude(String.valueOf(mLocationOverlay.getMyLocation().getLatitude()));
            UserLocalStore.userLocalStore.setLongitude(String.valueOf(mLocationOverlay.getMyLocation().getLongitude()));
        }
    }

    /**
     * method to hide keyboard
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    Marker marker;
    Polygon polygon;
    Marker markerStreetNumber;

    /**
     * Gives the list a fixed pixel height equal to the measured height of its rows. The group
     * argument is the group being toggled. Expansion state is read before the toggle takes effect,
     * so that group counts as if it were already flipped.
     */
    private void setListViewHeight(ExpandableListView listView, int group, Boolean oplisteEditAdapter) {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        int totalHeight = 0;
        // Children are measured at exactly the list's width, so wrapped text reports its real line
        // count. The height is UNSPECIFIED, so each child reports its full natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.EXACTLY);
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            if (oplisteEditAdapter){
                for (int j = 0; j < 1; j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null,
                            listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
                // Counts children of groups that will be open after the toggle. These are groups
                // already expanded other than group, plus group itself when it is currently
                // collapsed.
                if ((listView.isGroupExpanded(i) && i != group)
                        || (!listView.isGroupExpanded(i) && i == group)) {
                    for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                        View listItem = listAdapter.getChildView(i, j, false, null,
                                listView);
                        listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                        totalHeight += listItem.getMeasuredHeight();
                    }
                }
            }else{
                for (int j = 0; j < 1; j++) {
                    // Guards the row lookup when the title list or detail map has fewer entries
                    // than the adapter's groups.
                    if (expandableListTitle.size() > i && expandableListDetail.size() > j ){
                        View listItem = listAdapter.getChildView(i, j, false, null,
                                listView);
                        listItem.measure(0, View.MeasureSpec.UNSPECIFIED);
                        totalHeight += listItem.getMeasuredHeight();
                    }

                }
            }

        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between groups, so there is one fewer than the group count. With no
        // groups, a 2 px divider gives -2, which the floor below turns into 200.
        int height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // Any computed height under 10 px is replaced by 200 px, so an empty or unmeasured list
        // stays visible.
        if (height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    Boolean numberIsSelected;

    String titleStreet;

    /**
     * Shows the chosen house number as a single blue marker, then switches the screen from the top
     * search bar to the sliding panel.
     */
    public void setSearchNumber(SearchItem result) {
        GeoPoint geoPoint = result.getGeoPoint();
        numberIsSelected = true;
        titleStreet = result.getText();
        mSearchView.setSearchText(titleStreet);
        // One marker is reused for every selection. It is added to the overlays only when absent,
        // so repeated picks move it instead of stacking copies.
        if (markerStreetNumber == null){
            markerStreetNumber = new Marker(mapView);
        }
        markerStreetNumber.setPosition(geoPoint);
        Drawable markerDr = getResources().getDrawable(R.drawable.ic_blue_marker);
        markerStreetNumber.setIcon(markerDr);
        markerStreetNumber.setTitle(titleStreet);
        markerStreetNumber.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mapView));
        // Anchor (0.5, 1.0) puts the bottom centre of the pin on the point.
        markerStreetNumber.setAnchor(0.5F, 1.0F);
        if (!mapView.getOverlays().contains(markerStreetNumber)){
            mapView.getOverlays().add(mapView.getOverlays().size(), markerStreetNumber);
        }
        mapView.invalidate();

        mapView.getController().animateTo(geoPoint);
        hideKeyboard(MapActivity.this);
        mSearchView.hideProgress();
        frameSearch.setBackgroundResource(android.R.color.transparent);
        mSearchView.setVisibility(View.GONE);
        sliding_layout.setOverlayed(true);
        // Converts 68 dp to pixels. Example: density 2.0 gives 136 px.
        int heightPX = (int) (68* Resources.getSystem().getDisplayMetrics().density);
        float dp = Resources.getSystem().getDisplayMetrics().density;

        sliding_layout.setPanelHeight(heightPX);
        mSearchView2.setVisibility(View.VISIBLE);
        secondSlidePanel.setVisibility(View.VISIBLE);
        View v = mSearchView.findViewById(R.id.search_query_section);
        if (v != null) {
            // The search frame is shrunk to the query section's height. That height is 0 if the
            // section has not been laid out yet.
            ViewGroup.LayoutParams params = frameSearch.getLayoutParams();
            params.height = v.getHeight();
            frameSearch.setLayoutParams(params);

        }
    }

    int street_id;

    List<Polygon> multiPolygon;
    List<Marker> multiMarkers;

    /**
     * The street shape is GeoJSON-style JSON. For "Polygon", each element of coordinates is a ring
     * drawn as its own polygon. Any other type is read as a list of polygons, each a list of
     * rings. Every ring becomes a separate red polygon with a text label marker.
     */
    public void setSearchStreet(SearchItem result) {
        try {
            titleStreet = result.getText();

            JSONObject streetJson = new JSONObject(result.getUpolygon());
            String streetJsonType = streetJson.getString("type");

            JSONArray streetMultiPolygonCoordinate = streetJson.getJSONArray("coordinates");

            street_id = result.getId();
            mSearchView.setSearchText(titleStreet);
            // A lookup still running for the previous street is cancelled before the new one
            // starts. A cancelled AsyncTask never reaches onPostExecute, so only the latest
            // street's numbers are delivered.
            if (searchAddressNumberTask != null){
                if (searchAddressNumberTask.getStatus() != AsyncTask.Status.FINISHED){

                    searchAddressNumberTask.cancel(true);
                }
            }
             searchAddressNumberTask = new SearchAddressNumber(street_id, titleStreet).execute();

            // Polygons and labels from the previous street are taken off the map, with open info
            // windows closed first, before the new ones are drawn.
            if (multiPolygon.size() > 0){
                for (int polyCount = 0; polyCount < multiPolygon.size(); polyCount++){
                    Polygon polyItem = multiPolygon.get(polyCount);
                    if (mapView.getOverlays().contains(polyItem)){
                        if (polyItem.isInfoWindowOpen()){
                            polyItem.closeInfoWindow();
                        }
                        mapView.getOverlays().remove(polyItem);
                    }
                }

                if (multiMarkers.size() > 0) {
                    for (int markCount = 0; markCount < multiMarkers.size(); markCount++) {
                        Marker markItem = multiMarkers.get(markCount);
                        if (mapView.getOverlays().contains(markItem)) {
                            if (markItem.isInfoWindowOpen()) {
                                markItem.closeInfoWindow();
                            }
                            mapView.getOverlays().remove(markItem);
                        }
                    }
                }
            }

            if (streetMultiPolygonCoordinate.length() > 0){
                multiPolygon = new ArrayList<>();

                for (int i = 0; i < streetMultiPolygonCoordinate.length(); i++){
                    JSONArray streetItems = streetMultiPolygonCoordinate.getJSONArray(i);
                    if (streetJsonType.equals("Polygon")){
                        List<GeoPoint> polyStreetCoordinateCut = new ArrayList<>();
                        for (int street_cut_polygon = 0; street_cut_polygon < streetItems.length(); street_cut_polygon++){
                            JSONArray streetItemCoordinates = streetItems.getJSONArray(street_cut_polygon);
                            // Positions are [longitude, latitude], so index 1 is latitude.
                            // Example: [20.5, 44.8] becomes GeoPoint(44.8, 20.5). Positions with
                            // fewer than two values are skipped.
                            if (streetItemCoordinates.length() > 1){
                                polyStreetCoordinateCut.add(new GeoPoint(streetItemCoordinates.getDouble(1), streetItemCoordinates.getDouble(0)));
                            }
                        }

                        if (polyStreetCoordinateCut.size() > 0) {
                            Polygon street_polygon = new Polygon(mapView);
                            street_polygon.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mapView));
                            // Alpha 75 of 255 is about 29% opaque, so the map stays readable under
                            // the red fill.
                            street_polygon.getFillPaint().setColor(Color.argb(75, 255, 0, 0));
                            street_polygon.setPoints(polyStreetCoordinateCut);
                            street_polygon.setTitle(titleStreet);
                            Marker overlayItem = new Marker(mapView);

                            overlayItem.setTextIcon(titleStreet);
                            // getCenterWithDateLine keeps the label centred correctly when the
                            // polygon's box crosses longitude 180.
                            overlayItem.setPosition(street_polygon.getBounds().getCenterWithDateLine());
                            overlayItem.setInfoWindow(null);
                            overlayItem.setAnchor(0.5F, 1.0F);


                            overlayItem.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker, MapView mapView) {
                                    // Returning false leaves the tap unconsumed, so it passes on
                                    // to other overlays.
                                    return false;
                                }
                            });
                            multiPolygon.add(street_polygon);
                            multiMarkers.add(overlayItem);

                            if (!mapView.getOverlays().contains(street_polygon)){
                                // Adding at the current size appends, so each new polygon and its
                                // label draw above everything before them.
                                mapView.getOverlayManager().add(mapView.getOverlays().size(), street_polygon);
                            }
                            mapView.invalidate();

                            // The map zooms once per polygon, so the view ends on the bounds of
                            // the last one added.
                            mapView.zoomToBoundingBox(street_polygon.getBounds(), true);
                            if (!mapView.getOverlays().contains(overlayItem)){
                                mapView.getOverlayManager().add(mapView.getOverlays().size(), overlayItem);
                            }
                            mapView.invalidate();
                        }

                    }else {
                        if (streetItems.length() > 0) {
                            for (int j = 0; j < streetItems.length(); j++) {
                                List<GeoPoint> polyStreetCoordinateCut = new ArrayList<>();
                                JSONArray streetCoordinates = streetItems.getJSONArray(j);
                                if (streetCoordinates.length() > 1) {
                                    for (int k = 0; k < streetCoordinates.length(); k++) {
                                        JSONArray street_cut_polygon = streetCoordinates.getJSONArray(k);
                                        if (street_cut_polygon.length() > 1) {
                                            polyStreetCoordinateCut.add(new GeoPoint(street_cut_polygon.getDouble(1), street_cut_polygon.getDouble(0)));
                                        }
                                    }
                                }

                                if (polyStreetCoordinateCut.size() > 0){
                                    Polygon street_polygon = new Polygon(mapView);

                                    street_polygon.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mapView));
                                    street_polygon.getFillPaint().setColor(Color.argb(75, 255, 0, 0));
                                    street_polygon.setPoints(polyStreetCoordinateCut);
                                    street_polygon.setTitle(titleStreet);
                                    Marker overlayItem = new Marker(mapView);
                                    overlayItem.setTextIcon(titleStreet);
                                    overlayItem.setPosition(street_polygon.getBounds().getCenterWithDateLine());
                                    overlayItem.setInfoWindow(null);
                                    overlayItem.setAnchor(0.5F, 1.0F);


                                    overlayItem.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                                            return false;
                                        }
                                    });
                                    multiPolygon.add(street_polygon);
                                    multiMarkers.add(overlayItem);


                                    if (!mapView.getOverlays().contains(street_polygon)){
                                        mapView.getOverlayManager().add(mapView.getOverlays().size(), street_polygon);
                                    }
                                    mapView.invalidate();
                                    mapView.zoomToBoundingBox(street_polygon.getBounds(), true);
                                    if (!mapView.getOverlays().contains(overlayItem)){
                                        mapView.getOverlayManager().add(mapView.getOverlays().size(), overlayItem);
                                    }
                                    mapView.invalidate();
                                }


                            }
                        }

                    }
                }
            }

        } catch (JSONException e) {
            // A parse error only prints the trace. Steps already done stay in place, including the
            // search text, the started lookup and the removed overlays.
            e.printStackTrace();
        }
    }

    // Spherical Mercator projection, earth radius 6378137 m
    public static double lat2y(double a) {
        // Example: latitude 0 gives log(tan(pi/4)) = 0, so y = 0. Latitude 45 gives ln(2.4142) =
        // 0.8814, so y is about 5,621,521 m. The value grows without limit toward +/-90.
        return Math.log(Math.tan(Math.toRadians(a) / 2 + Math.PI / 4)) * 6378137.0;
    }

    public static double lon2x(double a) {
        // Example: longitude 180 gives pi * 6378137, about 20,037,508 m.
        return Math.toRadians(a) * 6378137.0;
    }

    private static double calculateYSegment(double startLat, double endLat, double latitude) {
        // Scales latitude by the span over 360. Example: start 0, end 90, latitude 180 gives 90 *
        // 180 / 360 = 45.
        return ((endLat - startLat) * latitude) / 360.0;
    }

    /**
     * Grows the box by its own size on every side. distanceREW is the north-south height, measured
     * along the east edge. distanceSoNo is the east-west width, measured along the south edge. The
     * north-east corner moves north by the height, then east (bearing 90) by the width. The
     * south-west corner moves west (270) by the width, then south (180) by the height. Example: a
     * box 1 km tall and 2 km wide becomes about 3 km by 6 km around the same centre.
     */
    public static BoundingBox getExtendBoundingBox(BoundingBox boundingBox) {
        GeoPoint northEast = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonEast());
        GeoPoint southWest = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonWest());
        final double distanceREW = northEast.distanceToAsDouble(new GeoPoint(boundingBox.getLatSouth(),
                boundingBox.getLonEast()));
        final double distanceSoNo = southWest.distanceToAsDouble(new GeoPoint(boundingBox.getLatSouth(),
                boundingBox.getLonEast()));
        final GeoPoint newNorth = northEast.destinationPoint(distanceREW, 0)
                .destinationPoint(distanceSoNo, 90);
        final GeoPoint newWest = southWest.destinationPoint(distanceSoNo, 270)
                .destinationPoint(distanceREW, 180);
        BoundingBox newBox = new BoundingBox();
        // The argument order is north latitude, east longitude, south latitude, west longitude,
        // taken from the two moved corners.
        newBox.set(newNorth.getLatitude(), newNorth.getLongitude(), newWest.getLatitude(), newWest.getLongitude());
        return newBox;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }


    /**
     * Represents an asynchronous check if session is valid
     */
    public class CheckTokenTask extends AsyncTask<Void, Void, Boolean> {

        private final String token;

        CheckTokenTask(String token) {
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {


                Request r1 = new Request.Builder()
                        .url("https://mobi.geosrbija.rs/api/user")
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer " + token)
                        .get()
                        .build();

                // Connecting may take at most 10 s; reads and writes at most 30 s each.
                OkHttpClient client1 = new OkHttpClient.Builder()
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .writeTimeout(30L, TimeUnit.SECONDS)
                        .readTimeout(30L, TimeUnit.SECONDS)
                        .build();

                // enqueue returns at once and runs the callback on an OkHttp thread, so view
                // changes are posted with runOnUiThread.
                client1.newCall(r1).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e1) {
                        e1.printStackTrace();
                        MapActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                changeLanguage(UserLocalStore.userLocalStore.getLanguage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call1, Response response1) throws IOException {
                        try {
                            // The body can be read only once, so it is kept as a string before the
                            // status is checked.
                            final String ResponseString = response1.body().string();
                            if (response1.code() == 200) {
                                try {
                                    JSONObject jsonData1 = new JSONObject(ResponseString);
                                    if (jsonData1.has("id")){
                                        // A missing "email" makes getString throw, which the catch
                                        // below treats as logged out.
                                        if (jsonData1.getString("email").equals(UserLocalStore.userLocalStore.getUsername())){
                                            UserLocalStore.userLocalStore.setUserLoggedIn(true);

                                        }else{
                                            UserLocalStore.userLocalStore.setUserLoggedIn(false);
                                            UserLocalStore.userLocalStore.clearAccessToken();

                                            MapActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    logOut.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                        changeLanguage(UserLocalStore.userLocalStore.getLanguage());
                                    }else {
                                        UserLocalStore.userLocalStore.setUserLoggedIn(false);
                                        UserLocalStore.userLocalStore.clearAccessToken();
                                        changeLanguage(UserLocalStore.userLocalStore.getLanguage());
                                        MapActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                logOut.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    UserLocalStore.userLocalStore.setUserLoggedIn(false);
                                    UserLocalStore.userLocalStore.clearAccessToken();
                                    changeLanguage(UserLocalStore.userLocalStore.getLanguage());
                                    MapActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            logOut.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            } else {
                                UserLocalStore.userLocalStore.setUserLoggedIn(false);
                                UserLocalStore.userLocalStore.clearAccessToken();
                                changeLanguage(UserLocalStore.userLocalStore.getLanguage());
                                MapActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        logOut.setVisibility(View.GONE);
                                    }
                                });

                            }
                        } catch (MalformedJsonException e1) {
                            UserLocalStore.userLocalStore.setUserLoggedIn(false);
                            UserLocalStore.userLocalStore.clearAccessToken();
                            changeLanguage(UserLocalStore.userLocalStore.getLanguage());
                            MapActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    logOut.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }

    }

}
