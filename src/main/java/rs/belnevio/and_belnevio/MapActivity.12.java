package rs.belnevio.and_belnevio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import rs.belnevio.and_belnevio.osmdroid.util.GeoPoint;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.GroundOverlay;

public class MapActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener {

    //UI Elements
    private MapView mapView = null;
    Resources resources;
    //Menu Elements
    FloatingSearchView mSearchView;
    DrawerLayout mDrawerLayout;
    ProgressBar progressBarLoading;
    ExpendableListViewAdapter expandableListAdapter;
    ExpandableListView expandableListView;
    //OSMap elements
    GroundOverlay groundOverlayDKP;
    Boolean isScrolling;
    List<String> expandableListTitle;
    HashMap<String, List<JSONObject>> expandableListDetail;
    HashMap<String,JSONObject> expandableListTitleDetail;
    HashMap<String, JSONObject> layersMap;
    //DKP
    HashMap<String,GroundOverlay> groundOverlayLayers;
    HashMap<String, SetUpdatedGroundOverlay> updateRunning;
    HashMap<String,Double> groundOverlayZoom;
    Boolean dkpChecked;
    Switch switchSearch;
    JSONObject objectData;
    //Search
    HashMap<String,KatastarObj> mSearchKatastarHashMaps;
    List<SearchSuggestion> list;
    List<KatastarObj> mKatastarObj;
    ProgressBar progressBarOpstine;
    AutoCompleteTextView acOpstine;
    AutoCompleteAdapter opstineArrayAdapter;
    AutoCompleteTextView acKatastarskeOpstine;
    AutoCompleteAdapter katastarskeOpstineAdapter;
    ArrayList opstineList;
    ArrayList katastarskeOpstineList;
    ArrayList updateLayers;
    HashMap<String,JSONObject> opstineMap;
    HashMap<String,JSONObject> katastarskeOpstineMap;
    String searchQuery;

    /**
     * Loads the stored municipality list into the autocomplete field and restores the saved
     * selection.
     */
    public class SetOpstineData extends AsyncTask<Void, Void, Boolean> {

        SetOpstineData() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                // An empty stored string means no municipalities are loaded and no adapter is set.
                if(!UserLocalStore.userLocalStore.getOpstine().isEmpty()){
                    JSONArray opstine = new JSONArray(UserLocalStore.userLocalStore.getOpstine());
                    for(int i=0; i<opstine.length();i++){
                        JSONObject jsonOpstina = opstine.getJSONObject(i);
                        String opstina = jsonOpstina.getString("key");
                        opstineList.add(opstina);
                        opstineMap.put(opstina, jsonOpstina);
                    }
                    // String natural order, so the sort is case-sensitive.
                    Collections.sort(opstineList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(!opstineList.isEmpty()){
                opstineArrayAdapter = new AutoCompleteAdapter(getApplicationContext(), R.layout.list_item_ac,R.id.textListItem, opstineList, true);
                acOpstine.setThreshold(1);
                acOpstine.setAdapter(opstineArrayAdapter);
                // The saved selection is restored only if it is still in the loaded list.
                if(!UserLocalStore.userLocalStore.getSelectedOpstinu().isEmpty() && opstineList.contains(UserLocalStore.userLocalStore.getSelectedOpstinu())){
                    acOpstine.setText(UserLocalStore.userLocalStore.getSelectedOpstinu());
                    // With the search switch on, the katastarske opstine for the restored
                    // municipality are fetched right away.
                    if(switchSearch.isChecked()){
                        try {
                            JSONObject jsonObject = opstineMap.get(UserLocalStore.userLocalStore.getSelectedOpstinu());
                            if(progressBarOpstine!=null){
                                progressBarOpstine.setVisibility(View.VISIBLE);
                            }
                            // The map lookup cannot be null here, because opstineList and
                            // opstineMap are filled with the same keys.
                            new FindKatastarskeOpstine(jsonObject.getInt("opstina_maticni_broj")).execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the katastarske opstine of the municipality with the given id and offers them in the
     * second autocomplete field.
     */
    public class FindKatastarskeOpstine extends AsyncTask<Void, Void, Boolean> {

        int id;

        FindKatastarskeOpstine(int id){
            this.id = id;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if(isNetworkAvailable()) {
                    // The lists are rebuilt only when the network is available. Otherwise the
                    // previous lists are left as they were.
                    katastarskeOpstineList = new ArrayList<>();
                    katastarskeOpstineMap = new HashMap<>();
                    if(katastarskeOpstineAdapter!=null){
                        katastarskeOpstineAdapter.clear();
                    }
                    URL url = new URL("https://mobi.geosrbija.rs/api/getKatOpstinu/" + id);
                    HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
                    client.setRequestMethod("GET");
                    String jsonString = IOUtils.toString(client.getInputStream());
                    JSONObject responseObject = new JSONObject(jsonString);
                    if(responseObject.has("opstine")){
                        JSONArray opstine = responseObject.getJSONArray("opstine");
                        for(int i=0; i<opstine.length();i++){
                            JSONObject jsonOpstina = opstine.getJSONObject(i);
                            String opstina = jsonOpstina.getString("kat_opstina_imel");
                            katastarskeOpstineList.add(opstina);
                            katastarskeOpstineMap.put(opstina,jsonOpstina);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(!katastarskeOpstineList.isEmpty()){
                katastarskeOpstineAdapter = new AutoCompleteAdapter(getApplicationContext(), R.layout.list_item_ac, R.id.textListItem, katastarskeOpstineList, false);
                acKatastarskeOpstine.setThreshold(1);
                acKatastarskeOpstine.setAdapter(katastarskeOpstineAdapter);
                acKatastarskeOpstine.requestFocus();
                acKatastarskeOpstine.showDropDown();

                // The saved katastarska opstina is restored only if it is still in the fetched
                // list.
                if(!UserLocalStore.userLocalStore.getKatastarskeOpstinu().isEmpty() && katastarskeOpstineList.contains(UserLocalStore.userLocalStore.getKatastarskeOpstinu())){
                    acOpstine.setText(UserLocalStore.userLocalStore.getSelectedOpstinu());
                    acKatastarskeOpstine.setText(UserLocalStore.userLocalStore.getKatastarskeOpstinu());
                }
            }
            // The spinner is hidden whether or not anything was found.
            if(progressBarOpstine!=null){
                progressBarOpstine.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Fetches buildings and parcels matching query within katastarska opstina id and shows them as
     * search suggestions.
     */
    public class FindKatastarskeOpstineData extends AsyncTask<Void, Void, Boolean> {
        int id;
        String query;
        String queryReturn = "";
        FindKatastarskeOpstineData(int id, String query) {
            this.id = id;
            this.query = query;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if(isNetworkAvailable()) {
                    JSONObject jsonSaResponse;
                    // Previous results are cleared before the request, even if this response is
                    // later ignored.
                    list = new ArrayList<>();
                    mKatastarObj.clear();
                    mSearchKatastarHashMaps = new HashMap<>();
                    // The query is URL-encoded as UTF-8 so spaces and non-ASCII letters survive in
                    // the query string.
                    URL url = new URL("https://mobi.geosrbija.rs/api/getParceleIObjekte/" + id + "?string=" + URLEncoder.encode(query, "UTF-8"));
                    HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
                    client.setRequestMethod("GET");
                    String jsonString = IOUtils.toString(client.getInputStream(),"UTF-8");
                    jsonSaResponse = new JSONObject(jsonString);
                    if(jsonSaResponse.has("data")){
                        JSONObject data = jsonSaResponse.getJSONObject("data");
                        // The response is used only if its echoed search string equals the current
                        // searchQuery. A reply to text the user has since changed is ignored.
                        if(data.has("string") && searchQuery.equals(data.getString("string"))){
                            queryReturn = data.getString("string");
                            if(data.has("objekti")) {
                                // Only an array is read. Any other value under "objekti" is
                                // skipped.
                                if(data.get("objekti") instanceof JSONArray) {
                                    JSONArray jsonObjekatArray = data.getJSONArray("objekti");
                                    for(int i=0; i<jsonObjekatArray.length(); i++){
                                        JSONObject jsonObjekat = jsonObjekatArray.getJSONObject(i);
                                        KatastarObj objObjekat = new KatastarObj(jsonObjekat,false);
                                        mKatastarObj.add(objObjekat);
                                        // The suffix keeps a building and a parcel with the same
                                        // number apart, e.g. "12 (Objekat)" and "12 (Parcela)". A
                                        // repeated number of the same kind overwrites the map
                                        // entry, but the list keeps both suggestions.
                                        String brParcJeb = jsonObjekat.getString("brparcele")+" (Objekat)";
                                        list.add(new SimpleSuggestions(brParcJeb));
                                        mSearchKatastarHashMaps.put(brParcJeb, objObjekat);
                                    }
                                }
                            }
                            if(data.has("parcele")) {
                                // Only an array is read. Any other value under "parcele" is
                                // skipped.
                                if(data.get("parcele") instanceof JSONArray) {
                                    JSONArray jsonPacelaArray = data.getJSONArray("parcele");
                                    for(int i=0; i<jsonPacelaArray.length(); i++){
                                        JSONObject jsonParcela = jsonPacelaArray.getJSONObject(i);
                                        KatastarObj objParcela = new KatastarObj(jsonParcela, true);
                                        mKatastarObj.add(objParcela);
                                        String brParcJeb = jsonParcela.getString("brparcele")+" (Parcela)";
                                        list.add(new SimpleSuggestions(brParcJeb));
                                        mSearchKatastarHashMaps.put(brParcJeb, objParcela);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // queryReturn is set only by a matching response, so suggestions are swapped only for
            // the query still being typed.
            if(searchQuery.equals(queryReturn)){
                mSearchView.swapSuggestions(list);
                mSearchView.hideProgress();
            }
        }
    }

    /**
     * Reads the layer categories for the side menu and requests the DKP tile when the given zoom
     * is inside its range.
     */
    private class getLayers extends AsyncTask<Void, Void, Boolean> {
        double zoom;
        getLayers(double zoom){
            this.zoom = zoom;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                URL urlLayers = new URL("https://mobi.geosrbija.rs/api/getLayers");
                HttpsURLConnection con = (HttpsURLConnection) urlLayers.openConnection();
                // The bearer token is sent only when the user is logged in and a token is stored.
                if(UserLocalStore.userLocalStore.getUserLoggedIn() && !UserLocalStore.userLocalStore.getAccessToken().equals("")) {
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Authorization", "Bearer " + UserLocalStore.userLocalStore.getAccessToken());
                }
                con.setRequestMethod("GET");
                // Any status other than 200 leaves the category lists empty, so no menu adapter is
                // set.
                if (con.getResponseCode() == 200) {// 200 OK
                    String jsonString = IOUtils.toString(con.getInputStream(),"UTF-8");
                    JSONObject jsonObjectResponse = new JSONObject(jsonString);
                    if(jsonObjectResponse.has("categories")) {
                        JSONArray categories = jsonObjectResponse.getJSONArray("categories");
                        if(categories.length()>0) {
                            for (int i = 0; i < categories.length(); i++) {
                                JSONObject jsonObject = categories.getJSONObject(i);
                                if (jsonObject.has("name")) {
                                    String category = jsonObject.getString("name");
                                    if(jsonObject.has("layers")) {
                                        JSONArray layers = jsonObject.getJSONArray("layers");
                                        // Categories without layers are not shown in the menu.
                                        if(layers.length()>0) {
                                            List<JSONObject> layerList = new ArrayList<JSONObject>();
                                            expandableListTitle.add(category);
                                            expandableListTitleDetail.put(category, jsonObject);
                                            for (int k = 0; k < layers.length(); k++) {
                                                JSONObject layerObj = layers.getJSONObject(k);
                                                if (layerObj.has("name")) {
                                                    String layerName = layerObj.getString("name");
                                                    if(layerName.equals("Digitalni katastarski plan")){
                                                        // A new DKP overlay replaces the previous one each
                                                        // time this layer is read.
                                                        groundOverlayDKP = new GroundOverlay();
                                                        if(layerObj.has("zoom_min") && layerObj.has("zoom_max")){
                                                            int zoom_min = layerObj.getInt("zoom_min");
                                                            int zoom_max = layerObj.getInt("zoom_max");
                                                            // Both bounds are exclusive. With zoom_min 15 and
                                                            // zoom_max 20, a tile is requested at 16.5 but not
                                                            // at 15 or 20.
                                                            if(zoom>(double)zoom_min && zoom<(double)zoom_max) {
                                                                // An existing entry for this layer is kept, not
                                                                // replaced.
                                                                if(!layersMap.containsKey(layerName)){
                                                                    layersMap.put(layerName,layerObj);
                                                                }
                                                                getTileOverlay(layerName, null, true);
                                                            }
                                                        }
                                                    }
                                                    // The DKP layer is listed in the menu whatever the
                                                    // current zoom.
                                                    layerList.add(layerObj);
                                                }
                                            }
                                            expandableListDetail.put(category, layerList);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The menu adapter is created only when at least one category was found.
            if(expandableListTitle!=null && !expandableListTitle.isEmpty()) {
                expandableListAdapter = new ExpendableListViewAdapter(MapActivity.this,expandableListTitle, expandableListDetail, expandableListTitleDetail);
                expandableListView.setAdapter(expandableListAdapter);
                setListViewHeight(expandableListView, 0, false);
            }
            // Shared object data is handled only after the layer lists are filled.
            if(objectData!=null){
                getShowShareUrl(objectData);
            }
        }
    }

    /**
     * Downloads one overlay image for layer and places it between the two given points. It retries
     * on failure and turns the layer off after the last attempt.
     */
    public class SetUpdatedGroundOverlay extends AsyncTask<Void, Void, Boolean> {

        Bitmap bitmapOverlay;
        String str_url, username, password, layer;
        GeoPoint firstPoint, secondPoint;
        CheckBox checkBox;
        int failed;
        Boolean isDkp;

        /**
         * failed is the number of attempts already made for this image.
         */
        SetUpdatedGroundOverlay(String str_url, String username, String password, GeoPoint firstPoint, GeoPoint secondPoint, String layer, CheckBox checkBox, int failed, Boolean isDkp){
            this.str_url = str_url;
            this.username = username;
            this.password = password;
            this.firstPoint = firstPoint;
            this.secondPoint = secondPoint;
            this.layer = layer;
            this.checkBox = checkBox;
            this.failed = failed;
            this.isDkp = isDkp;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                URL url = new URL(str_url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if(!username.equals("") && !password.equals("")){
                    String auth = username + ":" + password;
                    String basicAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.DEFAULT);
                    connection.setRequestProperty("Authorization", basicAuth);
                }
                connection.connect();
                InputStream input = connection.getInputStream();
                if(connection.getResponseCode()==200){
                    bitmapOverlay = BitmapFactory.decodeStream(input);
                    return true;
                }
            } catch (IOException e) {
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(success){
                if(bitmapOverlay!=null){
                    // If the layer is no longer in layersMap, the image is dropped, and its
                    // updateLayers and updateRunning entries are left as they are.
                    if(layersMap.containsKey(layer)){
                        GroundOverlay groundOverlay;
                        if(isDkp){
                            groundOverlay = groundOverlayDKP;
                            if(groundOverlayZoom.containsKey(layer)){
                                groundOverlayZoom.remove(layer);
                            }
                            // Records the zoom level the current image was drawn for, keyed by
                            // layer name.
                            groundOverlayZoom.put(layer,mapView.getZoomLevelDouble());
                            groundOverlay.setImage(bitmapOverlay);
                            groundOverlay.setPosition(firstPoint, secondPoint);
                            // The DKP image is always stored, but it is added to the map only
                            // while dkpChecked is true.
                            if(dkpChecked){
                                if(!mapView.getOverlays().contains(groundOverlayDKP)) {
                                    // Inserting at size() - 2 keeps the two topmost overlays drawn
                                    // above every ground overlay. The list must already hold at
                                    // least two overlays, or this index is negative and the add
                                    // throws.
                                    mapView.getOverlays().add(mapView.getOverlays().size() - 2, groundOverlayDKP);
                                }
                            }
                        } else {
                            if (groundOverlayLayers.containsKey(layer)) {
                                groundOverlay = groundOverlayLayers.get(layer);
                                groundOverlayZoom.remove(layer);
                                if (!mapView.getOverlays().contains(groundOverlay)) {
                                    // Same insertion point as the DKP overlay, so a reused layer
                                    // overlay goes back under the top two overlays.
                                    mapView.getOverlays().add(mapView.getOverlays().size() - 2, groundOverlay);
                                }
                            } else {
                                groundOverlay = new GroundOverlay();
                                groundOverlayLayers.put(layer, groundOverlay);
                                // A layer seen for the first time gets its own overlay, kept in
                                // groundOverlayLayers so later updates reuse it instead of
                                // stacking new ones.
                                mapView.getOverlays().add(mapView.getOverlays().size() - 2, groundOverlay);
                            }
                            groundOverlayZoom.put(layer,mapView.getZoomLevelDouble());
                            groundOverlay.setImage(bitmapOverlay);
                            groundOverlay.setPosition(firstPoint, secondPoint);
                        }
                        // Once the image is placed, the layer no longer counts as pending or
                        // running, so a later update for it can start.
                        if(updateLayers.contains(layer)){
                            updateLayers.remove(layer);
                        }
                        if(updateRunning.containsKey(layer)){
                            updateRunning.remove(layer);
                        }
                    }
                } else if (failed<4){
                    new SetUpdatedGroundOverlay(str_url, username, password, firstPoint, secondPoint, layer, checkBox, failed + 1, isDkp).execute();
                } else {
                    removeLegend(layer);
                    if(checkBox!=null){
                        checkBox.setChecked(false);
                    }
                    if(isDkp){
                        findAndCheckLayer("Digitalni katastarski plan", true, true);
                    }
                    // For DKP the error is shown only while dkpChecked is true; for every other
                    // layer it is always shown.
                    if(isDkp && dkpChecked) {
                        Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG).show();
                    } else if (!isDkp){
                        Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG).show();
                    }
                    if(updateRunning.containsKey(layer)){
                        updateRunning.remove(layer);
                    }
                }
            } else if (failed<4){
                new SetUpdatedGroundOverlay(str_url, username, password, firstPoint, secondPoint, layer, checkBox, failed + 1, isDkp).execute();
            } else {
                removeLegend(layer);
                if(checkBox!=null){
                    checkBox.setChecked(false);
                }
                if(isDkp){
                    findAndCheckLayer("Digitalni katastarski plan", true, true);
                }
                if(isDkp && dkpChecked) {
                    Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG).show();
                } else if (!isDkp){
                    Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG).show();
                }
                if(updateRunning.containsKey(layer)){
                    updateRunning.remove(layer);
                }
            }
            // This runs after every outcome, including a retry just queued, so the spinner is
            // hidden and the map is redrawn each time.
            if (progressBarLoading.getVisibility() == View.VISIBLE) {
                progressBarLoading.setVisibility(View.INVISIBLE);
            }
            isScrolling = false;
            mapView.invalidate();
        }
    }
}
