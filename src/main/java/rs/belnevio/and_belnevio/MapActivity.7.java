package rs.belnevio.and_belnevio;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import rs.belnevio.and_belnevio.osmdroid.util.GeoPoint;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.GroundOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Marker;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.TilesOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener {

    private MapView mapView = null;
    private MyLocationNewOverlay mLocationOverlay;

    ImageButton ic_dkp;
    ProgressBar progressBarLoading;
    ExpandableListView expandableListView;
    AutoCompleteTextView acOpstine, acKatastarskeOpstine;
    Switch enableDrawBtnShow;
    Marker marker;

    HashMap<String, List<JSONObject>> expandableListDetail;
    HashMap<String, JSONObject> layersMap;
    HashMap<String, TilesOverlay> wmsOverlayLayers;
    ExpendableListViewAdapter expandableListAdapter;
    GroundOverlay groundOverlayDKP;
    /**
     * Boxed Booleans: they must be assigned before findAndCheckLayer runs, because it unboxes
     * them.
     */
    Boolean dkpChecked, isWmsLayers;

    TextView tvDistance, tvArea;

    JSONObject translations;
    TextView textSrpski;
    TextView textSrpskiCir;
    TextView textEnglish;
    FloatingSearchView mSearchView;
    FloatingSearchView mSearchView2;
    Switch enableDraw;
    Button logOut;


    public void changeLanguage(String lang){
        // getChildCount only covers row views that currently exist. Rows created later by
        // scrolling or expanding are not updated here and get their visibility elsewhere.
        for (int index = 0; index < expandableListView.getChildCount(); index++) {
            //find all linear layouts in expanded list view and set up language visibility
            if (expandableListView.getChildAt(index) instanceof LinearLayout) {
                TextView listTitleTextViewSrpski = null;
                TextView listTitleTextViewSrpskiCir = null;
                TextView listTitleTextViewEng = null;
                //checking does in that linear layout list title exists

                if(expandableListView.getChildAt(index).findViewById(R.id.listTitle) != null){
                    //if exists findViewByID
                    listTitleTextViewSrpski = (TextView) expandableListView.getChildAt(index).findViewById(R.id.listTitle);
                    listTitleTextViewSrpskiCir = (TextView) expandableListView.getChildAt(index).findViewById(R.id.listTitleCir);
                    listTitleTextViewEng = (TextView) expandableListView.getChildAt(index).findViewById(R.id.listTitleEng);

                } else if( expandableListView.getChildAt(index).findViewById(R.id.expandedListItem) != null){
                    listTitleTextViewSrpski = (TextView) expandableListView.getChildAt(index).findViewById(R.id.expandedListItem);
                    listTitleTextViewSrpskiCir = (TextView) expandableListView.getChildAt(index).findViewById(R.id.expandedListItemCir);
                    listTitleTextViewEng = (TextView) expandableListView.getChildAt(index).findViewById(R.id.expandedListItemEng);
                }
                // A row is changed only when all three language views exist. A lang other than
                // "rs", "cir" or "en" leaves row visibility unchanged.
                if(listTitleTextViewSrpski != null && listTitleTextViewSrpskiCir != null && listTitleTextViewEng != null){

                    if(lang.equals("rs")) {
                        listTitleTextViewSrpski.setVisibility(View.VISIBLE);
                        listTitleTextViewSrpskiCir.setVisibility(View.INVISIBLE);
                        listTitleTextViewEng.setVisibility(View.INVISIBLE);
                    } else if(lang.equals("cir")) {
                        listTitleTextViewSrpski.setVisibility(View.INVISIBLE);
                        listTitleTextViewSrpskiCir.setVisibility(View.VISIBLE);
                        listTitleTextViewEng.setVisibility(View.INVISIBLE);
                    } else if(lang.equals("en")) {
                        listTitleTextViewSrpski.setVisibility(View.INVISIBLE);
                        listTitleTextViewSrpskiCir.setVisibility(View.INVISIBLE);
                        listTitleTextViewEng.setVisibility(View.VISIBLE);
                    }
                }
            }
        }



        //change translations
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no stored translation, only the list rows switch language and the labels
                // keep their current text.
                if(!UserLocalStore.userLocalStore.getTranslation().equals("")){
                    try {
                        translations = new JSONObject(UserLocalStore.userLocalStore.getTranslation());

                        String switchKml = "";
                        String btnKml = "";
                        String txtSrpski = "";
                        String txtSrpskiCir = "";
                        String txtEnglish = "";
                        String logout = "";
                        String login = "";
                        String tvShare = "";
                        String tvAreaString = "";
                        String tvDistanceString = "";
                        String tvLang = "";
                        String tvLegend = "";
                        String tvLayers = "";
                        String tvDraw = "";
                        String searchHint = "";
                        String acOpstineHint = "";
                        String acKatastarskeOpstineHint = "";
                        String tvParcele = "";
                        String tvAdress = "";

                        String menuAndSplashTitle = "";

                        // Texts follow the stored language, not the lang argument, so the store
                        // must be updated before calling. Any value other than "en" or "cir" falls
                        // back to the "translate_lat" entries.
                        if(UserLocalStore.userLocalStore.getLanguage().equals("en")){
                            //gets translation of HINT
                            searchHint = translations.getJSONObject("searchView").getString("translate_eng");
                            //gets translation of Draw
                            switchKml = translations.getJSONObject("switchKml").getString("translate_eng");
                            //gets translation of KML
                            btnKml = translations.getJSONObject("btnKml").getString("translate_eng");
                            //gets translation of txtSrpski
                            txtSrpski = translations.getJSONObject("textSrpskiLat").getString("translate_eng");
                            //gets translation of txtSrpskiCir
                            txtSrpskiCir = translations.getJSONObject("textSrpskiCir").getString("translate_eng");
                            //gets translation of txtEnglish
                            txtEnglish = translations.getJSONObject("textEnglish").getString("translate_eng");
                            //gets translation of Logout
                            logout = translations.getJSONObject("logout").getString("translate_eng");
                            //gets translation of Login
                            login = translations.getJSONObject("login").getString("translate_eng");
                            //gets translation of Share
                            tvShare = translations.getJSONObject("btnShareView").getString("translate_eng");
                            tvAreaString = translations.getJSONObject("tvArea").getString("translate_eng");
                            tvDistanceString = translations.getJSONObject("tvDistance").getString("translate_eng");
                            tvLang = translations.getJSONObject("tvLang").getString("translate_eng");
                            tvLegend = translations.getJSONObject("tvLegend").getString("translate_eng");
                            tvLayers = translations.getJSONObject("tvLayers").getString("translate_eng");
                            tvDraw =  translations.getJSONObject("tvDraw").getString("translate_eng");
                            // The value is not kept, but getString still throws JSONException if
                            // the key is absent. That ends the block before any text below is set.
                            translations.getJSONObject("adjustMapData").getString("translate_eng");
                            translations.getJSONObject("switchSearch").getString("translate_eng");
                            acOpstineHint = translations.getJSONObject("acOpstine").getString("translate_eng");
                            acKatastarskeOpstineHint = translations.getJSONObject("acKatastarskeOpstine").getString("translate_eng");
                            tvParcele = translations.getJSONObject("tvParcele").getString("translate_eng");
                            tvAdress = translations.getJSONObject("tvAddress").getString("translate_eng");
                            menuAndSplashTitle = translations.getJSONObject("menuAndSplashTitle").getString("translate_eng");

                        } else if(UserLocalStore.userLocalStore.getLanguage().equals("cir")){
                            //gets translation of HINT
                            searchHint = translations.getJSONObject("searchView").getString("translate_cir");
                            //gets translation of Draw
                            switchKml = translations.getJSONObject("switchKml").getString("translate_cir");
                            //gets translation of KML
                            btnKml = translations.getJSONObject("btnKml").getString("translate_cir");
                            //gets translation of txtSrpski
                            txtSrpski = translations.getJSONObject("textSrpskiLat").getString("translate_cir");
                            //gets translation of txtSrpskiCir
                            txtSrpskiCir = translations.getJSONObject("textSrpskiCir").getString("translate_cir");
                            //gets translation of txtEnglish
                            txtEnglish = translations.getJSONObject("textEnglish").getString("translate_cir");
                            //gets translation of Logout
                            logout = translations.getJSONObject("logout").getString("translate_cir");
                            //gets translation of Login
                            login = translations.getJSONObject("login").getString("translate_cir");
                            //gets translation of Share
                            tvShare = translations.getJSONObject("btnShareView").getString("translate_cir");
                            tvAreaString = translations.getJSONObject("tvArea").getString("translate_cir");
                            tvDistanceString = translations.getJSONObject("tvDistance").getString("translate_cir");
                            tvLang = translations.getJSONObject("tvLang").getString("translate_cir");
                            tvLegend = translations.getJSONObject("tvLegend").getString("translate_cir");
                            tvLayers = translations.getJSONObject("tvLayers").getString("translate_cir");
                            tvDraw =  translations.getJSONObject("tvDraw").getString("translate_cir");
                            translations.getJSONObject("adjustMapData").getString("translate_cir");
                            translations.getJSONObject("switchSearch").getString("translate_cir");
                            acOpstineHint = translations.getJSONObject("acOpstine").getString("translate_cir");
                            acKatastarskeOpstineHint = translations.getJSONObject("acKatastarskeOpstine").getString("translate_cir");
                            tvParcele = translations.getJSONObject("tvParcele").getString("translate_cir");
                            tvAdress = translations.getJSONObject("tvAddress").getString("translate_cir");
                            menuAndSplashTitle = translations.getJSONObject("menuAndSplashTitle").getString("translate_cir");

                        } else {
                            //gets translation of HINT
                            searchHint = translations.getJSONObject("searchView").getString("translate_lat");
                            //gets translation of Draw
                            switchKml = translations.getJSONObject("switchKml").getString("translate_lat");
                            //gets translation of KML
                            btnKml = translations.getJSONObject("btnKml").getString("translate_lat");
                            //gets translation of txtSrpski
                            txtSrpski = translations.getJSONObject("textSrpskiLat").getString("translate_lat");
                            //gets translation of txtSrpskiCir
                            txtSrpskiCir = translations.getJSONObject("textSrpskiCir").getString("translate_lat");
                            //gets translation of txtEnglish
                            txtEnglish = translations.getJSONObject("textEnglish").getString("translate_lat");
                            //gets translation of Logout
                            logout = translations.getJSONObject("logout").getString("translate_lat");
                            //gets translation of Login
                            login = translations.getJSONObject("login").getString("translate_lat");
                            //gets translation of Share
                            tvShare = translations.getJSONObject("btnShareView").getString("translate_lat");
                            tvAreaString = translations.getJSONObject("tvArea").getString("translate_lat");
                            tvDistanceString = translations.getJSONObject("tvDistance").getString("translate_lat");
                            tvLang = translations.getJSONObject("tvLang").getString("translate_lat");
                            tvLegend = translations.getJSONObject("tvLegend").getString("translate_lat");
                            tvLayers = translations.getJSONObject("tvLayers").getString("translate_lat");
                            tvDraw =  translations.getJSONObject("tvDraw").getString("translate_lat");
                            translations.getJSONObject("adjustMapData").getString("translate_lat");
                            translations.getJSONObject("switchSearch").getString("translate_lat");
                            acOpstineHint = translations.getJSONObject("acOpstine").getString("translate_lat");
                            acKatastarskeOpstineHint = translations.getJSONObject("acKatastarskeOpstine").getString("translate_lat");
                            tvParcele = translations.getJSONObject("tvParcele").getString("translate_lat");
                            tvAdress = translations.getJSONObject("tvAddress").getString("translate_lat");
                            menuAndSplashTitle = translations.getJSONObject("menuAndSplashTitle").getString("translate_lat");
                        }
                        // Nothing is set until every lookup above succeeds, so one missing key or
                        // language entry leaves all labels in their previous language.
                        enableDraw.setText(switchKml);
                        ((TextView) findViewById(R.id.tvKml)).setText(btnKml);
                        logOut.setText(logout);
                        textSrpski.setText(txtSrpski);
                        textSrpskiCir.setText(txtSrpskiCir);
                        textEnglish.setText(txtEnglish);
                        ((TextView) findViewById(R.id.tvShare)).setText(tvShare);
                        tvArea.setText(tvAreaString);
                        tvDistance.setText(tvDistanceString);

                        mSearchView.setSearchHint(searchHint);
                        mSearchView2.setSearchHint(searchHint);
                        ((TextView) findViewById(R.id.tvLayers)).setText(tvLayers);
                        ((TextView) findViewById(R.id.tvLanguage)).setText(tvLang);
                        ((TextView) findViewById(R.id.tvLegend)).setText(tvLegend);
                        ((TextView) findViewById(R.id.tvDraw)).setText(tvDraw);
                        ((TextView) findViewById(R.id.tvParcele)).setText(tvParcele);
                        ((TextView) findViewById(R.id.tvAddress)).setText(tvAdress);
                        ((TextView) findViewById(R.id.menuAndSplashTitle)).setText(menuAndSplashTitle);

                        enableDrawBtnShow.setText(tvDraw);

                        TextView logIn = (TextView) findViewById(R.id.tvLogin);

                        acOpstine.setHint(acOpstineHint);
                        acKatastarskeOpstine.setHint(acKatastarskeOpstineHint);

                        // The login label shows the logout text and primary color while logged in,
                        // so it follows the stored login state at the time this runs.
                        if (UserLocalStore.userLocalStore.getUserLoggedIn()) {
                            logIn.setText(logout);
                            logIn.setTextColor(ContextCompat.getColor(MapActivity.this, R.color.primary));
                        } else {
                            logIn.setText(login);
                            logIn.setTextColor(ContextCompat.getColor(MapActivity.this, R.color.text_black));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Finds every list entry whose "name" equals selectedLayer and adds it to the map, or for DKP
     * from a share link toggles it. It marks the entry with "share" and refreshes the list if
     * anything matched. An empty expandableListDetail does nothing.
     */
    public void findAndCheckLayer(String selectedLayer, Boolean shareLink, Boolean dkpDuplicate) {
        if (!expandableListDetail.isEmpty()) {
            Boolean findInList = false;
            try {

                Iterator it = expandableListDetail.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    pair.getKey().toString();
                    List<JSONObject> getList = (List<JSONObject>) pair.getValue();
                    // There is no break after a match, so a name appearing in several groups or
                    // twice in one list is handled once per occurrence. For DKP with shareLink, a
                    // second match toggles it back.
                    for (int i = 0; i < getList.size(); i++) {
                        JSONObject checkLayer = getList.get(i);
                        if (checkLayer.has("name")) {
                            if (checkLayer.getString("name").equals(selectedLayer)) {
                                findInList = true;
                                // Only a share link naming "Digitalni katastarski plan" toggles on
                                // and off. Every other case, including DKP with shareLink false,
                                // only marks the layer shared and requests its tile overlay; it
                                // never removes it.
                                if(shareLink && selectedLayer.equals("Digitalni katastarski plan")){

                                    // dkpChecked and isWmsLayers are boxed Booleans and are
                                    // unboxed here. Both must be non-null before this runs, or a
                                    // NullPointerException is thrown. Passing dkpDuplicate as true
                                    // always takes the "turn off" branch, even when DKP is
                                    // unchecked.
                                    if(!dkpChecked && !dkpDuplicate){
                                        checkLayer.put("share", "true");
                                        //setup icon background color and icon image
                                        ic_dkp.setImageResource(R.drawable.dkp_w);
                                        ic_dkp.setBackgroundResource(R.drawable.circle_background_red);
                                        dkpChecked = true;
                                        // An existing entry is kept, so the first JSONObject
                                        // registered under a name wins.
                                        if (!layersMap.containsKey(selectedLayer)) {
                                            layersMap.put(selectedLayer, checkLayer);
                                        }

                                        // isWmsLayers decides how DKP is drawn: as a WMS tile
                                        // overlay, or as the prebuilt groundOverlayDKP. If
                                        // groundOverlayDKP is null, the icon shows DKP as checked
                                        // but nothing is added to the map.
                                        if (isWmsLayers) {
                                            //if DKP is in WMS list
                                            progressBarLoading.setVisibility(View.VISIBLE);
                                            //get check and add wms layer
                                            getTileOverlay(selectedLayer, null, true);
                                        } else {
                                            //else add to map as GroundOverlay
                                            if(groundOverlayDKP != null){
                                                // The contains check keeps a repeated call from
                                                // stacking the same ground overlay twice.
                                                if (!mapView.getOverlays().contains(groundOverlayDKP)) {
                                                    // Inserting at size() - 2 keeps the last two
                                                    // overlays drawn above the DKP layer. This needs at
                                                    // least two overlays already on the map, or the
                                                    // index is negative and add throws
                                                    // IndexOutOfBoundsException.
                                                    mapView.getOverlays().add(mapView.getOverlays().size() - 2, groundOverlayDKP);
                                                    mapView.invalidate();
                                                }
                                            }
                                        }
                                    } else {
                                        // Removing "share" keeps an unchecked DKP out of whatever
                                        // is built from the shared flags.
                                        if(checkLayer.has("share")){
                                            checkLayer.remove("share");
                                        }
                                        //setup icon background color and icon image
                                        ic_dkp.setImageResource(R.drawable.dkp_r);
                                        ic_dkp.setBackgroundResource(R.drawable.circle_background);
                                        dkpChecked = false;

                                        if (isWmsLayers) {
                                            //remove DKP from layersMap, from map and from wms layers list
                                            if (layersMap.containsKey(selectedLayer)) {
                                                layersMap.remove(selectedLayer);
                                            }
                                            if (wmsOverlayLayers.containsKey(selectedLayer)){
                                                TilesOverlay to = wmsOverlayLayers.get(selectedLayer);
                                                mapView.getOverlays().remove(to);
                                                wmsOverlayLayers.remove(selectedLayer);

                                            }
                                        } else { //if DKP was added to overlay, remove from map
                                            if(groundOverlayDKP != null){
                                                if (mapView.getOverlays().contains(groundOverlayDKP)) {
                                                    mapView.getOverlays().remove(groundOverlayDKP);
                                                    mapView.invalidate();
                                                }
                                            }
                                        }
                                        //remove legend of the layer
                                        removeLegend(selectedLayer);
                                    }
                                } else {

                                    checkLayer.put("share", "true");
                                    if (!layersMap.containsKey(selectedLayer)) {
                                        layersMap.put(selectedLayer, checkLayer);
                                    }
                                    progressBarLoading.setVisibility(View.VISIBLE);
                                    //get check and add wms layer
                                    getTileOverlay(selectedLayer, null, false);
                                }
                            }
                        }
                    }
                }

                // The adapter is refreshed only if some entry matched, so an unknown layer name
                // leaves the list untouched.
                if(findInList){
                    if(expandableListAdapter != null){
                        expandableListAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Applies a shared view: optional bounding_box, layers, kml and point marker, in that order. A
     * null argument instead turns location tracking and following back on.
     */
    public void getShowShareUrl(JSONObject jsonObject) {

        try {
            if (jsonObject != null){

                // Following is turned off first, or the location overlay would pan the map away
                // from the shared position.
                if(mLocationOverlay != null){
                    mLocationOverlay.disableFollowLocation();
                }


                if (jsonObject.has("bounding_box")) {
                    // The bounding_box object must hold latitude, longitude and zoom. A missing
                    // one throws and skips everything after it, including layers, kml and the
                    // marker.
                    JSONObject bbox = jsonObject.getJSONObject("bounding_box");
                    GeoPoint mapCenter = new GeoPoint(bbox.getDouble("latitude"), bbox.getDouble("longitude"));
                    // Zoom is set before animating so the animation ends on the shared center at
                    // the shared zoom.
                    mapView.getController().setZoom(bbox.getDouble("zoom"));
                    mapView.getController().animateTo(mapCenter);
                }

                if (jsonObject.has("layers")){
                    JSONArray layers = jsonObject.getJSONArray("layers");
                    for(int l = 0; l < layers.length(); l++){
                        // Shared layers pass shareLink false, so even DKP is only added here,
                        // never toggled off.
                        findAndCheckLayer(layers.getString(l), false, false);
                    }
                }

                if(jsonObject.has("kml")){
                    String kml = jsonObject.getString("kml");


                    try {

                        File folder = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator + "kml");

                        boolean success = true;
                        // If mkdirs fails, the KML is dropped without an error.
                        if(!folder.exists()){
                            success = folder.mkdirs();
                        }
                        if(success) {
                            // The name is unique only to the millisecond. On a clash,
                            // createNewFile's result is ignored and FileWriter overwrites the
                            // existing file.
                            String fileName = "shareUrl_"+new Date().getTime() + ".kml";
                            File gpxfile = new File(folder + "/" + fileName);
                            gpxfile.createNewFile();
                            FileWriter writer = new FileWriter(gpxfile);
                            writer.append(kml);
                            writer.flush();
                            writer.close();
                            showKmlFile(gpxfile, false);
                        }

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                if(jsonObject.has("latitude") && jsonObject.has("longitude")){
                    GeoPoint point = new GeoPoint(jsonObject.getDouble("latitude"),jsonObject.getDouble("longitude"));
                    // The marker is only created on API 21 and above, where
                    // Context.getDrawable(int) exists. On older devices the shared point is
                    // ignored.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Marker startMarker = new Marker(mapView);
                        startMarker.setPosition(point);
                        Drawable anchorDrawable = getDrawable(R.drawable.mylocation_icon_default);
                        // Anchor (0.5, 1.0) puts the bottom-center of the icon on the point, so a
                        // pin-style image points at the location.
                        startMarker.setAnchor(0.5f, 1.0f);
                        // The "user" value becomes the info-window title; without it the bubble
                        // has no title.
                        if(jsonObject.has("user")){
                            startMarker.setTitle(jsonObject.getString("user"));
                        }
                        startMarker.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mapView));
                        // Same insertion rule as the DKP ground overlay: the marker goes under the
                        // last two overlays and needs at least two present. The icon is set after
                        // adding, and the single invalidate at the end redraws it.
                        mapView.getOverlays().add(mapView.getOverlays().size() - 2, startMarker);
                        startMarker.setIcon(anchorDrawable);

                    }
                }

                // One invalidate covers the layer, KML and marker changes made above.
                mapView.invalidate();

            } else{
                if(mLocationOverlay != null){
                    mLocationOverlay.enableMyLocation();
                    mLocationOverlay.enableFollowLocation();
                }
            }
    } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
