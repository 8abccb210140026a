package rs.belnevio.and_belnevio;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.ProjCoordinate;
import rs.belnevio.and_belnevio.osmdroid.api.IMapController;
import rs.belnevio.and_belnevio.osmdroid.config.Configuration;
import rs.belnevio.and_belnevio.osmdroid.events.MapEventsReceiver;
import rs.belnevio.and_belnevio.osmdroid.events.MapListener;
import rs.belnevio.and_belnevio.osmdroid.events.ScrollEvent;
import rs.belnevio.and_belnevio.osmdroid.events.ZoomEvent;
import rs.belnevio.and_belnevio.osmdroid.tileprovider.modules.SqlTileWriter;
import rs.belnevio.and_belnevio.osmdroid.util.BoundingBox;
import rs.belnevio.and_belnevio.osmdroid.util.GeoPoint;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.GroundOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.MapEventsOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Marker;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polygon;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.TilesOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Main map screen: the map, search by address or cadastral parcel, layers and drawing tools.
 */
public class MapActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener {
    TextView textSrpski, textSrpskiCir, textEnglish;
    ImageView centerMap;
    ImageButton ic_dkp;
    ExpandableListView expandableListView;
    private MapView mapView = null;
    private MyLocationNewOverlay mLocationOverlay;
    FloatingSearchView mSearchView2;
    NavigationView navigationView;
    DrawerLayout mDrawerLayout;
    GroundOverlay groundOverlayDKP;
    FrameLayout frameLayout;
    Switch enableDraw;
    LinearLayout linLang;

    RelativeLayout relativeSearchView;
    FrameLayout frameSearch;
    Marker markerStreetNumber;
    Polygon polygonStreet, polygonKatastar;
    Marker markerKatastar;
    ImageButton btnSaveKml;

    BigDecimal area;
    BasicCoordinateTransform transformToEPSG, transformToLatLong, transformFromMercator;
    /**
     * Layer maps are keyed by the layer's display name, the same text shown in the list row.
     */
    HashMap<String, List<JSONObject>> expandableListDetail;
    HashMap<String, JSONObject> layersMap;
    HashMap<String, GroundOverlay> groundOverlayLayers;
    HashMap<String, TilesOverlay> wmsOverlayLayers;
    HashMap<String, TilesOverlay> tileOverlayLayers;
    HashMap<String, Double> groundOverlayZoom;
    String searchQuery;
    /**
     * zoomCache holds the whole-number zoom last seen. zoomedTwiceMax and zoomedTwiceMin count
     * zoom events that land exactly on the max or min zoom.
     */
    int zoomCache, zoomedTwiceMax, zoomedTwiceMin;

    /**
     * These are boxed Booleans, so each must be assigned before a listener unboxes it, or the read
     * throws NullPointerException.
     */
    Boolean isWmsLayers, isScrolling, dkpChecked, numberIsSelected;

    Polygon polygon;
    List<Polygon> multiPolygon;
    List<Marker> multiMarkers;
    Switch enableDrawBtnShow;
    ImageButton enableDrawBtn, disableDrawBtn;
    ExpendableListViewAdapter expandableListAdapter;
    Button logOut;
    TextView distanceTextView, areaTextView, tvArea, tvDistance;
    LinearLayout linearMeasure;
    LinearLayout searchLinear, markerLinear;
    String titleStreet;
    JSONObject objectData;

    Resources resources;

    /**
     * Time of the latest scroll or zoom event, in System.currentTimeMillis milliseconds.
     */
    long scrollTime;

    ImageButton addMarker, removeMarker, panning;
    private RecyclerView recyclerView;
    ProgressBar progressBar, progressBarLoading, progressBarOpstine;
    LinearLayout linLayers, linShare, linData, linLegend, linDraw, linLogin;
    FloatingSearchView mSearchView;
    Switch switchSearch;
    LinearLayout secondSlidePanel, linearKatastarskeOpstine;
    AutoCompleteTextView acOpstine, acKatastarskeOpstine;
    SlidingUpPanelLayout sliding_layout;
    JSONObject translations;
    List<SearchSuggestion> list;
    AlertDialog dialog;
    Marker marker;
    /**
     * 0 means no street chosen; a positive id allows the house number lookup.
     */
    int street_id;
    AsyncTask searchAddressTask, searchAddressNumberTask;
    /**
     * Keyed by suggestion body text, so a tapped suggestion finds its item by exact title.
     */
    HashMap<String, SearchItem> mSearchHashMaps, mSearchNumberHashMaps;
    HashMap<String, KatastarObj> mSearchKatastarHashMaps;
    double longitudeUser, latitudeUser;
    LocationManager locationManager;
    LocationListener listener;
    /**
     * Keyed by the names shown in the autocomplete fields; the typed text must match a key
     * exactly.
     */
    HashMap<String, JSONObject> opstineMap, katastarskeOpstineMap;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getApplicationContext();
        // Loaded before setContentView inflates the MapView, so the map reads these settings when
        // it is created.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        Toolbar toolbar;

        // The map keeps starting while the permission prompt is pending; the request uses code 1.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolBarMenu);
        setSupportActionBar(toolbar);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBarLoading = (ProgressBar) findViewById(R.id.progressBarLoading);
        linearMeasure = (LinearLayout) findViewById(R.id.linearMeasure);
        areaTextView = (TextView) findViewById(R.id.area);
        distanceTextView = (TextView) findViewById(R.id.distance);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvArea = (TextView) findViewById(R.id.tvArea);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        addMarker = (ImageButton) findViewById(R.id.addMarker);
        markerLinear = (LinearLayout) findViewById(R.id.markerLinear);
        searchLinear = (LinearLayout) findViewById(R.id.searchLinear);
        removeMarker = (ImageButton) findViewById(R.id.removeMarker);
        centerMap = (ImageView) findViewById(R.id.centerMap);
        secondSlidePanel = (LinearLayout) findViewById(R.id.secondSlidePanel);
        sliding_layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        relativeSearchView = (RelativeLayout) findViewById(R.id.relativeSearchView);
        mSearchView = (FloatingSearchView) findViewById(R.id.mSearchView);
        mSearchView2 = (FloatingSearchView) findViewById(R.id.mSearchView2);
        mSearchView2.attachNavigationDrawerToMenuButton(mDrawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navigation);
        mapView = (MapView) findViewById(R.id.mapView);
        textSrpski = (TextView) findViewById(R.id.textSrpski);
        textSrpskiCir = (TextView) findViewById(R.id.textCir);
        textEnglish = (TextView) findViewById(R.id.textEnglish);
        panning = (ImageButton) findViewById(R.id.ic_center_map);
        ic_dkp = (ImageButton) findViewById(R.id.ic_dkp);
        enableDrawBtn = (ImageButton) findViewById(R.id.enableDrawBtn);
        disableDrawBtn = (ImageButton) findViewById(R.id.disableDrawBtn);
        enableDraw = (Switch) findViewById(R.id.enableDraw);
        enableDrawBtnShow = (Switch) findViewById(R.id.enableDrawBtnShow);
        linLayers = (LinearLayout) findViewById(R.id.linLayers);
        linLogin = (LinearLayout) findViewById(R.id.linLogin);
        linLang = (LinearLayout) findViewById(R.id.linLang);
        linShare = (LinearLayout) findViewById(R.id.linShare);
        linData = (LinearLayout) findViewById(R.id.linData);
        linLegend = (LinearLayout) findViewById(R.id.linLegend);
        linDraw = (LinearLayout) findViewById(R.id.linDraw);
        btnSaveKml = (ImageButton) findViewById(R.id.btnSaveKml);
        // The switch stays visible but cannot be toggled by tapping.
        enableDraw.setClickable(false);
        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        frameLayout = (FrameLayout) findViewById(R.id.frameMap);
        frameSearch = (FrameLayout) findViewById(R.id.frameSearch);
        acOpstine = (AutoCompleteTextView) findViewById(R.id.acOpstine);
        acKatastarskeOpstine = (AutoCompleteTextView) findViewById(R.id.acKatastarskeOpstine);
        switchSearch = (Switch) findViewById(R.id.switchSearch);
        linearKatastarskeOpstine = (LinearLayout) findViewById(R.id.linearKatastarskeOpstine);

        progressBarOpstine = (ProgressBar) findViewById(R.id.progressBarOpstine);

        final android.content.res.Configuration configuration = getResources().getConfiguration();
        // The chosen language goes into a separate Resources instance. Strings read through
        // resources then follow the app language, not the device locale.
        configuration.locale = new Locale(UserLocalStore.userLocalStore.getLanguage());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        resources = new Resources(this.getAssets(), metrics, configuration);


        recyclerView = (RecyclerView) findViewById(R.id.themesRecycleView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        //transform
        CRSFactory factory = new CRSFactory();
        // EPSG:4326 is WGS84 latitude/longitude, EPSG:3857 is web Mercator, and EPSG:32634 is UTM
        // zone 34N in metres.
        CoordinateReferenceSystem srcEPSG = factory.createFromName("EPSG:4326");
        CoordinateReferenceSystem srcMercator = factory.createFromName("EPSG:3857");
        CoordinateReferenceSystem dstEPSG = factory.createFromName("EPSG:32634");
        transformToEPSG = new BasicCoordinateTransform(srcEPSG, dstEPSG);
        transformToLatLong = new BasicCoordinateTransform(dstEPSG, srcEPSG);
        transformFromMercator = new BasicCoordinateTransform(srcMercator, dstEPSG);

        // A "shareUrl" extra is URL-decoded and the part after "data=" becomes objectData. For
        // example, "...?data={"bounding_box":{"latitude":45.0,"longitude":19.8,"zoom":14}}" gives
        // that object.
        if (getIntent() != null) {

            if (getIntent().getStringExtra("shareUrl") != null) {
                String encoded = getIntent().getStringExtra("shareUrl");

                try {
                    encoded = URLDecoder.decode(encoded, "UTF-8");
                    // Only the text between the first and any second "data=" is parsed. With no
                    // "data=", or on a JSON or decoding error, objectData stays null and no shared
                    // view is applied.
                    String splitData[] = encoded.split("data=");
                    if (splitData.length > 1) {
                        objectData = new JSONObject(splitData[1]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }

        if (!UserLocalStore.userLocalStore.getThemes().equals("")) {
            setThemes();
        }

        textEnglish.setOnClickListener(this);
        textSrpski.setOnClickListener(this);
        textSrpskiCir.setOnClickListener(this);
        addMarker.setOnClickListener(this);
        removeMarker.setOnClickListener(this);
        enableDrawBtn.setOnClickListener(this);
        disableDrawBtn.setOnClickListener(this);
        linLogin.setOnClickListener(this);
        linLang.setOnClickListener(this);
        linLayers.setOnClickListener(this);
        linShare.setOnClickListener(this);
        linData.setOnClickListener(this);
        linLegend.setOnClickListener(this);
        linDraw.setOnClickListener(this);
        btnSaveKml.setOnClickListener(this);

        // Turning the switch off ends any drawing in progress before the draw button is hidden.
        enableDrawBtnShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableDrawBtn.setVisibility(View.VISIBLE);
                } else {
                    stopDrawing();
                    enableDrawBtn.setVisibility(View.INVISIBLE);
                }
            }
        });


        // Focusing the collapsed bar swaps in the full-screen search: the panel height becomes 0
        // and the frame fills the parent. onHomeClicked reverses every one of these steps.
        mSearchView2.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                frameSearch.setBackgroundResource(android.R.color.white);
                mSearchView2.setVisibility(View.INVISIBLE);
                secondSlidePanel.setVisibility(View.INVISIBLE);
                sliding_layout.setOverlayed(false);
                sliding_layout.setPanelHeight(0);
                mSearchView.setVisibility(View.VISIBLE);
                mSearchView.setSearchFocused(true);
                ViewGroup.LayoutParams params = frameSearch.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                frameSearch.setLayoutParams(params);
            }

            @Override
            public void onFocusCleared() {

            }
        });

        //SWITCH SEARCH ADDRESS OR CADASTRE NUMBER
        switchSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Cadastral municipalities load only when the municipality text matches a key in
                // opstineMap, which SetOpstineData fills.
                if (isChecked) {
                    acKatastarskeOpstine.setVisibility(View.VISIBLE);
                    if (opstineMap.containsKey(acOpstine.getText().toString())) {
                        try {
                            JSONObject opstina = opstineMap.get(acOpstine.getText().toString());
                            if (progressBarOpstine != null) {
                                progressBarOpstine.setVisibility(View.VISIBLE);
                            }
                            new FindKatastarskeOpstine(opstina.getInt("opstina_maticni_broj")).execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    acKatastarskeOpstine.setVisibility(View.GONE);
                }
            }
        });

        acOpstine.setOnTouchListener(this);
        acKatastarskeOpstine.setOnTouchListener(this);
        acOpstine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String optName = acOpstine.getAdapter().getItem(position).toString();
                if (switchSearch.isChecked()) {
                    try {
                        JSONObject opstina = opstineMap.get(optName);
                        if (progressBarOpstine != null) {
                            progressBarOpstine.setVisibility(View.VISIBLE);
                        }
                        // Picking a municipality stores it. In parcel mode, it also empties the
                        // cadastral municipality field, since that choice belonged to the previous
                        // municipality, and reloads the list.
                        UserLocalStore.userLocalStore.clearSelectedOpstinu();
                        UserLocalStore.userLocalStore.setSelectedOpstinu(optName);
                        acKatastarskeOpstine.setText("");
                        new FindKatastarskeOpstine(opstina.getInt("opstina_maticni_broj")).execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    UserLocalStore.userLocalStore.clearSelectedOpstinu();
                    UserLocalStore.userLocalStore.setSelectedOpstinu(optName);
                }
            }
        });


        acKatastarskeOpstine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String kOpt = acKatastarskeOpstine.getAdapter().getItem(position).toString();
                    UserLocalStore.userLocalStore.clearKatastarskeOpstinu();
                    UserLocalStore.userLocalStore.setKatastarskeOpstinu(kOpt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        final SetOpstineData setOpstineData = new SetOpstineData();
        setOpstineData.execute();

        mSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(final String oldQuery, final String newQuery) {

                // Text becoming empty after having content resets the search: progress stops,
                // suggestions clear, and numberIsSelected goes back to false so the next street
                // pick can load house numbers again.
                if (!oldQuery.equals("") && newQuery.equals("")) {
                    mSearchView.hideProgress();
                    mSearchView.clearSuggestions();
                    numberIsSelected = false;
                } else {
                    // Following the user's location is turned off so location updates do not pull
                    // the map away from search results.
                    if (mLocationOverlay != null) {
                        mLocationOverlay.disableFollowLocation();
                    }

                    // keep the suggestions below the search bar
                    View viewSuggestions = mSearchView.findViewById(R.id.search_suggestions_section);
                    if (viewSuggestions != null) {
                        viewSuggestions.getLayoutParams();
                        // Top padding equal to searchLinear's height keeps the suggestion list
                        // below the search bar row.
                        viewSuggestions.setPadding(0, searchLinear.getHeight(), 0, 0);
                    }

                    searchQuery = newQuery;
                    mSearchView.showProgress();

                    // An unchanged query starts no request, so re-setting the same text does not
                    // refetch.
                    if (!oldQuery.equals(newQuery)) {
                        // Typing exactly the chosen street title with a known street_id loads that
                        // street's house numbers instead of searching streets again. Once a number
                        // is selected, nothing is fetched.
                        if (newQuery.equals(titleStreet) && street_id > 0) {
                            if (!numberIsSelected) {
                                // Any unfinished earlier request is cancelled so its late results
                                // cannot replace the current ones.
                                if (searchAddressNumberTask != null && searchAddressNumberTask.getStatus() != AsyncTask.Status.FINISHED) {
                                    searchAddressNumberTask.cancel(true);
                                }
                                searchAddressNumberTask = new SearchAddressNumber(street_id, titleStreet).execute();
                            } else {
                                mSearchView.hideProgress();
                            }


                        } else {

                            // An exact match with a street already in the suggestions is shown
                            // directly, without a network request.
                            if (mSearchHashMaps.containsKey(newQuery.trim())) {
                                SearchItem searchItem = mSearchHashMaps.get(newQuery.trim());
                                if (searchItem != null) {
                                    setSearchStreet(searchItem);
                                }
                            } else {
                                try {
                                    if (switchSearch.isChecked()) {
                                        // Parcel search needs both field texts to match keys of
                                        // the loaded maps exactly; any other typed text counts as
                                        // not chosen.
                                        if (!opstineMap.containsKey(acOpstine.getText().toString())) {
                                            Toast toast = Toast.makeText(MapActivity.this, "Morate izabrati opštinu!", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        } else if (!katastarskeOpstineMap.containsKey(acKatastarskeOpstine.getText().toString())) {
                                            Toast toast = Toast.makeText(MapActivity.this, "Morate izabrati katastarsku opštinu!", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        } else {
                                            // One character is enough for a parcel number.
                                            if (newQuery.length() > 0) {
                                                mSearchView.showProgress();
                                                searchQuery = newQuery.trim();
                                                JSONObject opstina = katastarskeOpstineMap.get(acKatastarskeOpstine.getText().toString());
                                                int optId = opstina.getInt("kat_opstina_maticni_broj");
                                                String findString = searchQuery;
                                                new FindKatastarskeOpstineData(optId, findString).execute();
                                            } else {
                                                Toast toast = Toast.makeText(MapActivity.this, "Morate uneti minimum 1 karakter.", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }


                                        }
                                    } else {
                                        if (!opstineMap.containsKey(acOpstine.getText().toString())) {
                                            Toast toast = Toast.makeText(MapActivity.this, "Morate izabrati opštinu!", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        } else {
                                            // Street search needs at least four characters;
                                            // shorter input also clears old suggestions.
                                            if (newQuery.length() > 3) {
                                                mSearchView.showProgress();
                                                JSONObject opstina = opstineMap.get(acOpstine.getText().toString());

                                                // The settlement filter is added only when the
                                                // municipality has one. For example,
                                                // naselje_maticni_broj 1234 gives "&naselje=1234";
                                                // otherwise the parameter is left out entirely.
                                                String naseljeId = "";
                                                if (opstina.has("naselje")) {
                                                    JSONObject jsonObjectNaselje = opstina.getJSONObject("naselje");
                                                    if (jsonObjectNaselje.has("naselje_maticni_broj")) {
                                                        naseljeId = "&naselje=" + jsonObjectNaselje.getInt("naselje_maticni_broj");

                                                    }
                                                }

                                                searchQuery = newQuery.trim();
                                                // Reset so a later match against titleStreet cannot
                                                // start a number lookup for the previous street.
                                                street_id = 0;
                                                if (searchAddressTask != null && searchAddressTask.getStatus() != AsyncTask.Status.FINISHED) {
                                                    searchAddressTask.cancel(true);
                                                }
                                                searchAddressTask = new SearchAddress(searchQuery, opstina.getInt("opstina_maticni_broj"), naseljeId).execute();
                                            } else {
                                                Toast toast = Toast.makeText(MapActivity.this, "Morate uneti minimum 4 karaktera.", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                                mSearchView.clearSuggestions();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                }
            }
        });

        mSearchView.setOnClearSearchActionListener(new FloatingSearchView.OnClearSearchActionListener() {
            @Override
            public void onClearSearchClicked() {

                // Info windows are closed before each overlay is removed. Overlays that are not on
                // the map are left alone.
                if (mapView.getOverlays().contains(markerStreetNumber)) {
                    if (markerStreetNumber.isInfoWindowOpen()) {
                        markerStreetNumber.closeInfoWindow();
                    }
                    mapView.getOverlays().remove(markerStreetNumber);
                }


                if (mapView.getOverlays().contains(polygonStreet)) {
                    if (polygonStreet.isInfoWindowOpen()) {
                        polygonStreet.closeInfoWindow();
                    }
                    mapView.getOverlays().remove(polygonStreet);
                }

                if (mapView.getOverlays().contains(polygonKatastar)) {
                    if (polygonKatastar.isInfoWindowOpen()) {
                        polygonKatastar.closeInfoWindow();
                    }
                    mapView.getOverlays().remove(polygonKatastar);
                }
                if (mapView.getOverlays().contains(markerKatastar)) {
                    if (markerKatastar.isInfoWindowOpen()) {
                        markerKatastar.closeInfoWindow();
                    }
                    mapView.getOverlays().remove(markerKatastar);
                }

                // Markers are removed only inside this branch, so they are removed only when
                // multiPolygon is non-empty.
                if (multiPolygon.size() > 0) {
                    for (int i = 0; i < multiPolygon.size(); i++) {
                        Polygon polygonS = multiPolygon.get(i);
                        if (mapView.getOverlays().contains(polygonS)) {
                            if (polygonS.isInfoWindowOpen()) {
                                polygonS.closeInfoWindow();
                            }
                            mapView.getOverlays().remove(polygonS);
                        }
                    }

                    for (int i = 0; i < multiMarkers.size(); i++) {
                        Marker markerS = multiMarkers.get(i);
                        if (mapView.getOverlays().contains(markerS)) {
                            if (markerS.isInfoWindowOpen()) {
                                markerS.closeInfoWindow();
                            }
                            mapView.getOverlays().remove(markerS);
                        }
                    }
                }

                mapView.invalidate();
            }
        });

        mSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                frameSearch.setBackgroundResource(android.R.color.transparent);
                mSearchView.setVisibility(View.GONE);
                sliding_layout.setOverlayed(true);
                // 68 dp converted to pixels; at density 2.0 the panel is 136 px tall.
                sliding_layout.setPanelHeight((int) (Resources.getSystem().getDisplayMetrics().density * 68));
                mSearchView2.setVisibility(View.VISIBLE);
                secondSlidePanel.setVisibility(View.VISIBLE);
                mSearchView.clearSuggestions();

                mSearchView2.setSearchText("");
                float fpixels = Resources.getSystem().getDisplayMetrics().density;
                View viewQuery = mSearchView.findViewById(R.id.search_query_section);
                if (viewQuery != null) {
                    // The frame shrinks back to the query row's height so it no longer covers the
                    // map.
                    ViewGroup.LayoutParams params = frameSearch.getLayoutParams();
                    params.height = viewQuery.getHeight();
                    frameSearch.setLayoutParams(params);
                }
            }
        });

        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                String title = searchSuggestion.getBody();
                mSearchView2.setSearchText(title);

                if (switchSearch.isChecked()) {
                    try {
                        final JSONObject feature = mSearchKatastarHashMaps.get(title).getObject();

                        if (feature.has("geometrija")) {

                            JSONObject geometrija = feature.getJSONObject("geometrija");
                            final String titleKat = feature.has("brdelaparc") ? feature.getString("brdelaparc") : feature.getString("brparcele");

                            if (geometrija.has("coordinates")) {
                                JSONArray coordinates = geometrija.getJSONArray("coordinates");
                                // The first element of "coordinates" comes in two shapes. If it
                                // has more than one element, it is the point ring itself. If it
                                // has exactly one, that element wraps the ring one level deeper.
                                // Only this first ring is drawn, and any point with fewer than two
                                // numbers is skipped.
                                JSONArray firstArr = coordinates.getJSONArray(0);
                                if (firstArr.length() > 0) {
                                    ArrayList<GeoPoint> geoPoints = new ArrayList<>();

                                    if (firstArr.length() > 1) {
                                        for (int j = 0; j < firstArr.length(); j++) {
                                            JSONArray secondArr = firstArr.getJSONArray(j);
                                            if (secondArr.length() > 1) {
                                                // Parcel points are easting/northing in EPSG:32634.
                                                // After transformToLatLong, x is longitude and y is
                                                // latitude, so GeoPoint gets y first.
                                                ProjCoordinate p = new ProjCoordinate(secondArr.getDouble(0), secondArr.getDouble(1));
                                                ProjCoordinate elbowp = new ProjCoordinate();
                                                transformToLatLong.transform(p, elbowp);
                                                GeoPoint geoPoint = new GeoPoint(elbowp.y, elbowp.x);
                                                geoPoints.add(geoPoint);
                                            }
                                        }
                                    } else {
                                        JSONArray firstArr2 = firstArr.getJSONArray(0);
                                        if (firstArr2.length() > 1) {
                                            for (int k = 0; k < firstArr2.length(); k++) {
                                                JSONArray secondArr2 = firstArr2.getJSONArray(k);
                                                if (secondArr2.length() > 1) {
                                                    // Same conversion as above for the deeper nesting;
                                                    // note the y/x order again.
                                                    ProjCoordinate p = new ProjCoordinate(secondArr2.getDouble(0), secondArr2.getDouble(1));
                                                    ProjCoordinate elbowp = new ProjCoordinate();
                                                    transformToLatLong.transform(p, elbowp);
                                                    GeoPoint geoPoint = new GeoPoint(elbowp.y, elbowp.x);
                                                    geoPoints.add(geoPoint);
                                                }
                                            }
                                        }
                                    }

                                    if (geoPoints.size() > 0) {
                                        hideKeyboard(MapActivity.this);
                                        // polygonKatastar and markerKatastar are created once and
                                        // reused for every parcel. Their points, icon and
                                        // listeners are replaced on each search, and they are
                                        // added to the overlays only if not already present.
                                        if (polygonKatastar == null) {
                                            polygonKatastar = new Polygon(mapView);
                                        }
                                        // ARGB alpha 75 of 255 gives roughly 29% opaque red, so
                                        // the map stays visible under the parcel.
                                        polygonKatastar.getFillPaint().setColor(Color.argb(75, 255, 0, 0));
                                        polygonKatastar.setPoints(geoPoints);
                                        polygonKatastar.setOnClickListener(new Polygon.OnClickListener() {
                                            @Override
                                            public boolean onClick(Polygon polygon, MapView mapView, GeoPoint eventPos) {
                                                showDialogDetail(titleKat, feature);
                                                return false;
                                            }
                                        });

                                        if (polygonKatastar != null) {
                                            if (markerKatastar == null) {
                                                markerKatastar = new Marker(mapView);
                                            }
                                            markerKatastar.setTextIcon(titleKat);
                                            markerKatastar.setPosition(polygonKatastar.getBounds().getCenterWithDateLine());
                                            // With no info window, a tap goes to the click
                                            // listener below, which opens the detail dialog.
                                            markerKatastar.setInfoWindow(null);
                                            // Anchor (0.5, 1.0) puts the bottom centre of the text
                                            // icon on the centre of the parcel bounds.
                                            markerKatastar.setAnchor(0.5f, 1.0f);

                                            markerKatastar.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                                @Override
                                                public boolean onMarkerClick(Marker marker, MapView mapView) {
                                                    showDialogDetail(titleKat, feature);
                                                    return false;
                                                }
                                            });


                                            if (!mapView.getOverlays().contains(markerKatastar)) {
                                                mapView.getOverlays().add(mapView.getOverlays().size(), markerKatastar);
                                            }
                                            if (!mapView.getOverlays().contains(polygonKatastar)) {
                                                mapView.getOverlayManager().add(mapView.getOverlays().size(), polygonKatastar);
                                            }

                                            mapView.invalidate();
                                            mapView.zoomToBoundingBox(polygonKatastar.getBounds(), true);
                                        }
                                    }
                                }
                            }

                            // The search UI collapses only when the feature has "geometrija".
                            // Without it, the full-screen search stays open.
                            mSearchView.hideProgress();
                            frameSearch.setBackgroundResource(android.R.color.transparent);
                            mSearchView.setVisibility(View.GONE);
                            sliding_layout.setOverlayed(true);
                            sliding_layout.setPanelHeight((int) (Resources.getSystem().getDisplayMetrics().density * 68));

                            float fpixels = Resources.getSystem().getDisplayMetrics().density;
                            mSearchView2.setVisibility(View.VISIBLE);
                            secondSlidePanel.setVisibility(View.VISIBLE);
                            View viewQuery = mSearchView.findViewById(R.id.search_query_section);
                            if (viewQuery != null) {
                                ViewGroup.LayoutParams params = frameSearch.getLayoutParams();
                                params.height = viewQuery.getHeight();
                                frameSearch.setLayoutParams(params);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //STREET OR STREET NUMBER SELECTED
                    if (mSearchHashMaps.containsKey(title)) {
                        SearchItem item = mSearchHashMaps.get(title);
                        setSearchStreet(item);
                    } else {
                        if (mSearchNumberHashMaps.containsKey(title)) {
                            SearchItem item = mSearchNumberHashMaps.get(title);
                            setSearchNumber(item);
                        }
                    }
                }
            }

            @Override
            public void onSearchAction(String currentQuery) {
            }
        });

        mSearchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {

            @Override
            public void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition) {
                suggestionView.setBackgroundResource(R.drawable.bottom_gray_border);
                String textStreetName = textView.getText().toString();
            }
        });

        mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                try {
                    // When the full search is reopened with text in both bars, the last
                    // suggestions in list are shown again instead of searching anew.
                    if (!mSearchView2.getQuery().isEmpty()) {
                        String query = mSearchView.getQuery();

                        if (!mSearchView.getQuery().isEmpty()) {
                            if (!list.isEmpty()) {
                                if (switchSearch.isChecked()) {
                                    mSearchView.swapSuggestions(list);
                                } else if (mSearchHashMaps.containsKey(query)) {
                                    // For a street query, cached suggestions are kept only for
                                    // four or more characters. They must also belong to the
                                    // currently selected settlement: 0 when none is set, compared
                                    // with the first suggestion's naselje id. Otherwise they are
                                    // discarded.
                                    if (mSearchView.getQuery().length() < 4) {
                                        list = new ArrayList<>();
                                        mSearchView.clearSuggestions();
                                    } else {
                                        if (opstineMap.containsKey(acOpstine.getText().toString())) {
                                            JSONObject opstina = opstineMap.get(acOpstine.getText().toString());

                                            int naseljeID = 0;
                                            if (opstina.has("naselje")) {
                                                JSONObject jsonObjectNaselje = opstina.getJSONObject("naselje");
                                                if (jsonObjectNaselje.has("naselje_maticni_broj")) {
                                                    naseljeID = jsonObjectNaselje.getInt("naselje_maticni_broj");

                                                }
                                            }

                                            SearchSuggestion suggestion = list.get(0);
                                            if (mSearchHashMaps.containsKey(suggestion.getBody())) {
                                                if (mSearchHashMaps.get(suggestion.getBody()).getNaselje_id() == naseljeID) {
                                                    mSearchView.swapSuggestions(list);
                                                } else {
                                                    list = new ArrayList<>();
                                                    mSearchView.clearSuggestions();
                                                }
                                            }

                                        }
                                    }
                                } else if (mSearchNumberHashMaps.containsKey(query)) {
                                    mSearchView.swapSuggestions(list);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFocusCleared() {

            }
        });

        if (UserLocalStore.userLocalStore != null) {

            TextView exeText = (TextView) findViewById(R.id.exetext);
            exeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/"));
                    startActivity(browseIntent);
                }
            }); // Open the developer's site in a browser

            mapView.setBuiltInZoomControls(false);
            mapView.setMultiTouchControls(true);

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Each fix is saved as strings so the next start can centre on it.
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    latitudeUser = location.getLatitude();
                    longitudeUser = location.getLongitude();

                    UserLocalStore.userLocalStore.clearLongitude();
                    UserLocalStore.userLocalStore.clearLatitude();
                    UserLocalStore.userLocalStore.setLatitude(String.valueOf(latitudeUser));
                    UserLocalStore.userLocalStore.setLongitude(String.valueOf(longitudeUser));
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {

                }

                @Override
                public void onProviderDisabled(String s) {

                }
            };

            panning.setOnClickListener(this);
            ic_dkp.setOnClickListener(this);

            logOut = (Button) findViewById(R.id.logOut);

            logOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String dialogText = "";
                    String yesBtn = "";
                    String noBtn = "";

                    //TRANSLATION
                    try {
                        if (UserLocalStore.userLocalStore.getLanguage().equals("en")) {
                            yesBtn = translations.getJSONObject("yes").getString("translate_eng");
                            dialogText = translations.getJSONObject("dialogKmlDeleteText").getString("translate_eng");
                            noBtn = translations.getJSONObject("no").getString("translate_eng");
                        } else if (UserLocalStore.userLocalStore.getLanguage().equals("cir")) {
                            yesBtn = translations.getJSONObject("yes").getString("translate_cir");
                            dialogText = translations.getJSONObject("dialogKmlDeleteText").getString("translate_cir");
                            noBtn = translations.getJSONObject("no").getString("translate_cir");

                        } else {
                            yesBtn = translations.getJSONObject("yes").getString("translate_lat");
                            dialogText = translations.getJSONObject("dialogKmlDeleteText").getString("translate_lat");
                            noBtn = translations.getJSONObject("no").getString("translate_lat");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //LOGOUT CONFIRMATION DIALOG
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(MapActivity.this, R.style.myDialog));
                    dialogBuilder.setView(R.layout.dialog_logout);

                    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });

                    dialog = dialogBuilder.create();
                    dialog.show();
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

                    TextView textView = (TextView) dialog.findViewById(R.id.dialogText);
                    textView.setText(dialogText);

                    Button yesButton = (Button) dialog.findViewById(R.id.btnDialogYes);
                    yesButton.setText(yesBtn);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The user data is cleared and the logged-out flag set before a fresh
                            // MapActivity is started.
                            UserLocalStore.userLocalStore.clearUserData();
                            UserLocalStore.userLocalStore.setUserLoggedIn(false);
                            Intent intent = new Intent(MapActivity.this, MapActivity.class);
                            startActivity(intent);

                            dialog.cancel();
                        }
                    });

                    ImageButton imageClose = (ImageButton) dialog.findViewById(R.id.imageBtnClose);
                    imageClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                }
            });

            GpsMyLocationProvider provider = new GpsMyLocationProvider(this);
            // The network provider is added alongside GPS so a coarse fix can arrive before a GPS
            // one.
            provider.addLocationSource(LocationManager.NETWORK_PROVIDER);
            this.mLocationOverlay = new MyLocationNewOverlay(provider, mapView);


            RotationGestureOverlay mRotationGestureOverlay = new RotationGestureOverlay(mapView);
            mRotationGestureOverlay.setEnabled(true);

            mapView.setFlingEnabled(true);
            mapView.getOverlays().add(this.mLocationOverlay);
            mLocationOverlay.enableFollowLocation();
            mLocationOverlay.enableMyLocation();

            // Start position order: the stored coordinates, then the last GPS fix, then the last
            // network fix, whichever is found last winning. Each new fix is written back to the
            // store. The stored zoom must be a numeric string, since it goes through
            // Double.parseDouble.
            if (!UserLocalStore.userLocalStore.getLatitude().equals("") && !UserLocalStore.userLocalStore.getLongitude().equals("")) {


                latitudeUser = Double.parseDouble(UserLocalStore.userLocalStore.getLatitude());
                longitudeUser = Double.parseDouble(UserLocalStore.userLocalStore.getLongitude());


                if (locationManager != null) {
                    if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                        latitudeUser = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude();
                        longitudeUser = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();
                        UserLocalStore.userLocalStore.clearLongitude();
                        UserLocalStore.userLocalStore.clearLatitude();
                        UserLocalStore.userLocalStore.setLatitude(String.valueOf(latitudeUser));
                        UserLocalStore.userLocalStore.setLongitude(String.valueOf(longitudeUser));
                    } else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                        latitudeUser = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude();
                        longitudeUser = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude();
                        UserLocalStore.userLocalStore.clearLongitude();
                        UserLocalStore.userLocalStore.clearLatitude();
                        UserLocalStore.userLocalStore.setLatitude(String.valueOf(latitudeUser));
                        UserLocalStore.userLocalStore.setLongitude(String.valueOf(longitudeUser));
                    }
                }

                IMapController mapController = mapView.getController();
                mapController.setZoom(Double.parseDouble(UserLocalStore.userLocalStore.getZoom()));

                GeoPoint startPoint = new GeoPoint(latitudeUser, longitudeUser);

                mapController.setCenter(startPoint);

                // isScrolling is set before checkScroll, since it is a boxed Boolean that onScroll
                // and onZoom unbox.
                isScrolling = false;
                checkScroll();

            } else {
                // A location of exactly 0,0 is treated as no fix.
                if (mLocationOverlay.getMyLocation() != null && !mLocationOverlay.getMyLocation().equals(new GeoPoint(0.0, 0.0))) {
                    mapView.getController().setCenter(mLocationOverlay.getMyLocation());
                    mapView.getController().setZoom(Double.parseDouble(UserLocalStore.userLocalStore.getZoom()));
                    isScrolling = false;
                    checkScroll();
                    UserLocalStore.userLocalStore.clearLongitude();
                    UserLocalStore.userLocalStore.clearLatitude();
                    UserLocalStore.userLocalStore.setLatitude(String.valueOf((mLocationOverlay.getMyLocation()).getLatitude()));
                    UserLocalStore.userLocalStore.setLongitude(String.valueOf(mLocationOverlay.getMyLocation().getLongitude()));
                } else {
                    //SET DEFAULT LOCATION


                    latitudeUser = 44.802596;
                    longitudeUser = 20.441099;


                    if (locationManager != null) {
                        if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                            latitudeUser = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude();
                            longitudeUser = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude();
                            UserLocalStore.userLocalStore.clearLongitude();
                            UserLocalStore.userLocalStore.clearLatitude();
                            UserLocalStore.userLocalStore.setLatitude(String.valueOf(latitudeUser));
                            UserLocalStore.userLocalStore.setLongitude(String.valueOf(longitudeUser));
                        } else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                            latitudeUser = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude();
                            longitudeUser = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude();
                            UserLocalStore.userLocalStore.clearLongitude();
                            UserLocalStore.userLocalStore.clearLatitude();
                            UserLocalStore.userLocalStore.setLatitude(String.valueOf(latitudeUser));
                            UserLocalStore.userLocalStore.setLongitude(String.valueOf(longitudeUser));
                        }
                    }


                    IMapController mapController = mapView.getController();
                    mapController.setZoom(Double.parseDouble(UserLocalStore.userLocalStore.getZoom()));

                    GeoPoint startPoint = new GeoPoint(latitudeUser, longitudeUser);

                    mapController.setCenter(startPoint);

                    isScrolling = false;
                    checkScroll();
                }
            }

            // The shared view is applied after the start position, so a link's centre and zoom
            // override the user's location. "bounding_box" holds a centre point and zoom, not
            // bounds.
            try {
                if (objectData != null) {
                    // Without this, following location would move the map away from the shared
                    // view.
                    if (mLocationOverlay != null) {
                        mLocationOverlay.disableFollowLocation();
                    }

                    if (objectData.has("bounding_box")) {
                        JSONObject boundingBox = objectData.getJSONObject("bounding_box");
                        double latitude = boundingBox.getDouble("latitude");
                        double longitude = boundingBox.getDouble("longitude");
                        GeoPoint point = new GeoPoint(latitude, longitude);
                        double zoom = boundingBox.getDouble("zoom");

                        mapView.getController().setZoom(zoom);
                        mapView.getController().setCenter(point);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mapView.addMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent event) {

                    // scrollTime is refreshed on every event. checkScroll is started only on the
                    // change from not scrolling to scrolling, so one gesture starts it once.
                    scrollTime = System.currentTimeMillis();
                    if (!isScrolling) {
                        isScrolling = true;
                        checkScroll();
                    }

                    return false;
                }

                @Override
                public boolean onZoom(ZoomEvent event) {

                    scrollTime = System.currentTimeMillis();
                    if (!isScrolling) {
                        isScrolling = true;
                        checkScroll();
                    }

                    // The tile cache for the current source is purged only when the whole-number
                    // zoom level changes. For example, 12.4 to 12.9 keeps it, and 12.9 to 13.1
                    // purges it. zoomCache is seeded at the end of onCreate.
                    if (zoomCache != (int) mapView.getZoomLevelDouble()) {
                        SqlTileWriter sqlTileWriter = new SqlTileWriter();
                        sqlTileWriter.purgeCache(mapView.getTileProvider().getTileSource().name());
                        mapView.invalidate();
                        zoomCache = (int) mapView.getZoomLevelDouble();
                    }

                    // These are exact double comparisons, so the counters and checks run only when
                    // the zoom lands exactly on the limit set below (20 or 7.5).
                    if (mapView.getMaxZoomLevel() == mapView.getZoomLevelDouble()) {
                        zoomedTwiceMax++;
                        checkZoomFeatureInfoLayers(layersMap, false, true, false, true);


                    } else if (mapView.getMinZoomLevel() == mapView.getZoomLevelDouble()) {
                        zoomedTwiceMin++;
                        checkZoomFeatureInfoLayers(layersMap, false, true, true, false);
                    }

                    return false;
                }
            });

            // The zoom limits are set after the start position and any shared zoom have already
            // been applied above.
            mapView.setMaxZoomLevel(20.0);
            mapView.setMinZoomLevel(7.5);

            // osmdroid order is north, east, south, west: latitudes 41 to 47 and longitudes 17.5
            // to 24 bound scrolling.
            BoundingBox bb = new BoundingBox(47.0, 24, 41.0, 17.5);
            mapView.setScrollableAreaLimitDouble(bb);

            MapEventsReceiver mReceive = new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint p) {
                    if (layersMap != null) {
                        if (!layersMap.isEmpty()) {
                            // A map tap is handled only when at least one layer is active and the
                            // collapsed search bar is showing, not the full-screen search.
                            if (mSearchView2.getVisibility() == View.VISIBLE) {
                                // show loading when an active layer has a WMS source
                                try {
                                    for (Map.Entry<String, JSONObject> layerEntry : layersMap.entrySet()) {
                                        String layerName = layerEntry.getKey().toString();
                                        JSONObject layer = layerEntry.getValue();
                                        // These reads throw if a layer lacks any of the three
                                        // names. That ends the loop without the loading bar, but
                                        // FindAddress still runs.
                                        layer.getString("name");
                                        layer.getString("name_cir");
                                        layer.getString("name_eng");

                                        boolean allowed;
                                        // The cadastral plan layer counts only while it carries
                                        // the "share" flag. Every other layer counts whenever its
                                        // wms_id is not the text "null".
                                        allowed = !layerName.equals("Digitalni katastarski plan") || layer.has("share");

                                        if (!layer.getString("wms_id").equals("null")) {

                                            if (allowed) {
                                                progressBarLoading.setVisibility(View.VISIBLE);
                                                break;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {

                                }

                                // The lookup is started for every qualifying tap, whether or not
                                // the loading bar was shown.
                                new FindAddress(p).execute();

                            }
                        }
                    }
                    return false;
                }

                @Override
                public boolean longPressHelper(GeoPoint p) {
                    return false;
                }
            };

            MapEventsOverlay overlayEvents = new MapEventsOverlay(mReceive);
            mapView.getOverlays().add(overlayEvents);

            // Returning false lets the list still expand or collapse the group after its height is
            // adjusted.
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                    setListViewHeight(parent, groupPosition, true);
                    return false;
                }
            });

            // Layer rows carry their full layer JSON as text in the hidden textViewObject. The
            // checkbox is not toggled by the click itself: its current state decides whether to
            // remove or add, and the code then sets the new state by hand.
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {


                    // logic for layer click
                    if (v.findViewById(R.id.itemCheckBox) != null && v.findViewById(R.id.itemCheckBox) instanceof CheckBox) {
                        try {
                            CheckBox checkBox = (CheckBox) v.findViewById(R.id.itemCheckBox);
                            TextView textView = (TextView) v.findViewById(R.id.textViewObject);
                            TextView textViewLayer = (TextView) v.findViewById(R.id.expandedListItem);
                            String layerName = textViewLayer.getText().toString();
                            JSONObject layer = new JSONObject(textView.getText().toString());

                            // The layer named "Digitalni katastarski plan" is handled on its own
                            // branch. It also drives the ic_dkp button, dkpChecked and the "share"
                            // flag, and uses groundOverlayDKP instead of groundOverlayLayers when
                            // the layers are not WMS.
                            if (!layerName.equals("Digitalni katastarski plan")) {
                                if (checkBox.isChecked()) {
                                    //REMOVE FROM MAP
                                    if (layersMap.containsKey(layerName)) {
                                        layersMap.remove(layerName);

                                        // isWmsLayers selects which map holds the overlay,
                                        // wmsOverlayLayers or groundOverlayLayers. Any tile
                                        // overlay for the same name is removed as well, so a layer
                                        // leaves the map whichever way it was drawn.
                                        if (isWmsLayers) {
                                            if (wmsOverlayLayers.containsKey(layerName)) {
                                                TilesOverlay tilesOverlay = wmsOverlayLayers.get(layerName);
                                                mapView.getOverlays().remove(tilesOverlay);
                                                wmsOverlayLayers.remove(layerName);
                                            }

                                        } else {
                                            if (groundOverlayLayers.containsKey(layerName)) {
                                                GroundOverlay groundOverlay = groundOverlayLayers.get(layerName);
                                                mapView.getOverlays().remove(groundOverlay);
                                                groundOverlayLayers.remove(layerName);
                                                mapView.invalidate();
                                                groundOverlayZoom.remove(layerName);

                                                if (groundOverlayLayers.containsKey(layerName)) {
                                                    GroundOverlay groundOverlay1 = groundOverlayLayers.get(layerName);
                                                    mapView.getOverlays().remove(groundOverlay1);
                                                    groundOverlayLayers.remove(groundOverlay1);
                                                    mapView.invalidate();
                                                    if (groundOverlayZoom.containsKey(layerName)) {
                                                        groundOverlayZoom.remove(layerName);
                                                    }
                                                }
                                            }
                                        }


                                        if (tileOverlayLayers.containsKey(layerName)) {
                                            if (mapView.getOverlays().contains(tileOverlayLayers.get(layerName))) {
                                                TilesOverlay tilesOverlay = tileOverlayLayers.get(layerName);
                                                mapView.getOverlays().remove(tilesOverlay);
                                                tileOverlayLayers.remove(layerName);
                                                mapView.invalidate();
                                            }
                                            groundOverlayZoom.remove(layerName);
                                        }

                                    }
                                    checkBox.setChecked(false);

                                    removeLegend(layerName);

                                    //check zoom parsing details of WMS layer
                                    checkZoomFeatureInfoLayers(layersMap, false, false, false, false);
                                } else {
                                    //ADD TO MAP
                                    if (!layersMap.containsKey(layerName)) {
                                        // A duplicate name is not put again, so a second add keeps
                                        // the first JSON. The overlay itself is built by
                                        // getTileOverlay, while the loading bar shows.
                                        layersMap.put(layerName, layer);
                                    }

                                    //check zoom parsing details of WMS layer
                                    checkZoomFeatureInfoLayers(layersMap, true, false, false, false);
                                    progressBarLoading.setVisibility(View.VISIBLE);
                                    checkBox.setChecked(true);
                                    getTileOverlay(layerName, checkBox, false);
                                }
                            } else {
                                if (checkBox.isChecked()) {
                                    ic_dkp.setImageResource(R.drawable.dkp_r);
                                    ic_dkp.setBackgroundResource(R.drawable.circle_background);
                                    dkpChecked = false;
                                    checkBox.setChecked(false);

                                    // Every list entry with this name gets its "share" flag
                                    // removed; both the adapter and the single-tap check read that
                                    // flag. The add branch below sets it back to "true".
                                    for (Map.Entry<String, List<JSONObject>> entry : expandableListDetail.entrySet()) {
                                        List<JSONObject> cList = entry.getValue();
                                        for (int i = 0; i < cList.size(); i++) {
                                            JSONObject json = cList.get(i);
                                            String jsonName = json.getString("name");
                                            if (jsonName.equals(layerName)) {
                                                if (json.has("share")) {
                                                    json.remove("share");
                                                }
                                            }
                                        }
                                    }

                                    if (expandableListAdapter != null) {
                                        expandableListAdapter.notifyDataSetChanged();
                                    }


                                    removeLegend(layerName);

                                    if (isWmsLayers) {
                                        if (layersMap.containsKey(layerName)) {
                                            layersMap.remove(layerName);
                                        }

                                        if (wmsOverlayLayers.containsKey(layerName)) {
                                            TilesOverlay tilesOverlay = wmsOverlayLayers.get(layerName);
                                            mapView.getOverlays().remove(tilesOverlay);
                                            wmsOverlayLayers.remove(layerName);
                                        }

                                    } else {
                                        if (mapView.getOverlays().contains(groundOverlayDKP)) {
                                            mapView.getOverlays().remove(groundOverlayDKP);
                                            mapView.invalidate();
                                        }
                                    }


                                } else {
                                    ic_dkp.setImageResource(R.drawable.dkp_w);
                                    ic_dkp.setBackgroundResource(R.drawable.circle_background_red);
                                    dkpChecked = true;
                                    checkBox.setChecked(true);

                                    if (!layersMap.containsKey(layerName)) {
                                        layersMap.put(layerName, layer);
                                    }

                                    for (Map.Entry<String, List<JSONObject>> entry : expandableListDetail.entrySet()) {
                                        List<JSONObject> cList = entry.getValue();
                                        for (int i = 0; i < cList.size(); i++) {
                                            JSONObject json = cList.get(i);
                                            String jsonName = json.getString("name");
                                            if (jsonName.equals(layerName)) {
                                                json.put("share", "true");
                                            }
                                        }
                                    }

                                    if (expandableListAdapter != null) {
                                        expandableListAdapter.notifyDataSetChanged();
                                    }

                                    getTileOverlay(layerName, checkBox, true);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return false;
                }

            });
        }


        // A stored token is checked in the background; without a login, the logout button is
        // hidden.
        if (UserLocalStore.userLocalStore.getUserLoggedIn()) {
            CheckTokenTask checkTaskSendToken = new CheckTokenTask(UserLocalStore.userLocalStore.getAccessToken());
            checkTaskSendToken.execute();
        } else {
            logOut.setVisibility(View.GONE);
        }

        // Layers are requested with the zoom already set above, including any shared zoom.
        getLayers getThemes = new getLayers(mapView.getZoomLevelDouble());
        getThemes.execute();

        changeLanguage(UserLocalStore.userLocalStore.getLanguage());
        // The selected language label is drawn in text_black and the others in white. An unknown
        // language code leaves the layout colours.
        if(UserLocalStore.userLocalStore.getLanguage().equals("en")){
            textSrpskiCir.setTextColor(getResources().getColor(android.R.color.white));
            textSrpski.setTextColor(getResources().getColor(android.R.color.white));
            textEnglish.setTextColor(getResources().getColor(R.color.text_black));
        }else if(UserLocalStore.userLocalStore.getLanguage().equals("rs")){
            textSrpskiCir.setTextColor(getResources().getColor(android.R.color.white));
            textEnglish.setTextColor(getResources().getColor(android.R.color.white));
            textSrpski.setTextColor(getResources().getColor(R.color.text_black));
        }else if(UserLocalStore.userLocalStore.getLanguage().equals("cir")){
            textEnglish.setTextColor(getResources().getColor(android.R.color.white));
            textSrpski.setTextColor(getResources().getColor(android.R.color.white));
            textSrpskiCir.setTextColor(getResources().getColor(R.color.text_black));
        }


        if (getIntent() != null) {

            // A failure opening "kmlFile" is logged and the screen still opens.
            if (getIntent().getStringExtra("kmlFile") != null) {
                String kmlF = getIntent().getStringExtra("kmlFile");
                File fileKML = new File(kmlF);

                try {
                    showKmlFile(fileKML, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (getIntent().getStringExtra("kml_path") != null) {
                String kmlFP = getIntent().getStringExtra("kml_path");
                File fileKML = new File(kmlFP);
                showKmlFile(fileKML, true);
            }
        }

        createLegendDialog();
        createDialogs();
        // Seeded last, after every zoom change in onCreate, so the first zoom event purges the
        // cache only when the whole-number zoom level really changes.
        zoomCache = (int) mapView.getZoomLevelDouble();
    }
}
