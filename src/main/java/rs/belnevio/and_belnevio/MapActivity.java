package rs.belnevio.and_belnevio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.MalformedJsonException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.ProjCoordinate;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.GroundOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import rs.belnevio.and_belnevio.bonuspack.kml.KmlDocument;
import rs.belnevio.and_belnevio.osmdroid.tileprovider.tilesource.XYTileSource;
import rs.belnevio.and_belnevio.wms.WMSTileSource;

/**
 * The activity is its own click, touch and navigation-item listener, so each callback receives
 * events from every view or menu item it is registered on and must tell them apart by the view or
 * item passed in.
 */
public class MapActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener {

    /**
     * Equatorial radius of the WGS84 ellipsoid in metres, the sphere radius used by spherical Web
     * Mercator (EPSG:3857).
     */
    public static final double RADIUS = 6378137.0;
    private static final int REQUEST_READ_LOCATION = 0;
    protected static final int DEFAULT_INACTIVITY_DELAY_IN_MILLISECS = 0;
    /**
     * Mean Earth radius in metres, about 0.11% smaller than RADIUS; swapping the two changes a
     * computed 1000 m distance by roughly 1.1 m.
     */
    private static final double EARTH_RADIUS = 6371000;
    /**
     * Time of the latest scroll or zoom event, in System.currentTimeMillis milliseconds.
     */
    long scrollTime;
    /**
     * Starts as an empty string rather than null, so string operations on it work before the first
     * assignment.
     */
    String searchQuery = "";
    String titleStreet = "";
    /**
     * 0 means no street chosen; a positive id allows the house number lookup.
     */
    int street_id;
    private MyLocationNewOverlay mLocationOverlay;
    private CompassOverlay mCompassOverlay;
    private MinimapOverlay mMinimapOverlay;
    private ScaleBarOverlay mScaleBarOverlay;
    private RotationGestureOverlay mRotationGestureOverlay;
    private MapView mapView = null;
    ArrayList<Marker> markers = new ArrayList<>();
    Polyline polyline;
    Polygon polygonStreet;
    Polygon polygonKatastar;
    Marker markerKatastar;
    Marker markerStreetNumber;
    Polygon polygon;
    Marker marker;
    Handler handlerCheckScroll;
    Runnable runnableCheckScrollMap;
    BigDecimal area;
    double latitudeUser;
    double longitudeUser;
    MapTileProviderBasic tileProvider;
    /**
     * zoomCache holds the whole-number zoom last seen. zoomedTwiceMax and zoomedTwiceMin count
     * zoom events that land exactly on the max or min zoom.
     */
    int zoomCache;
    int zoomedTwiceMin,zoomedTwiceMax;
    DrawerLayout mDrawerLayout;
    FloatingSearchView mSearchView,mSearchView2;
    List<SearchItem> mSearchItems = new ArrayList<>(),mSearchNumberItems = new ArrayList<>();
    /**
     * Keyed by suggestion body text, so a tapped suggestion finds its item by exact title.
     */
    HashMap<String,SearchItem> mSearchHashMaps = new HashMap<>();
    HashMap<String,SearchItem> mSearchNumberHashMaps = new HashMap<>();
    HashMap<String,KatastarObj> mSearchKatastarHashMaps = new HashMap<>();
    List<KatastarObj> mKatastarObj = new ArrayList<>();
    private RecyclerView recyclerView;
    FrameLayout frameLayout,frameSearch;
    ImageButton legendBtn,enableDrawBtn,disableDrawBtn,removeMarker,addMarker,panning;
    private RecyclerView.LayoutManager layoutManager;
    ActionBarDrawerToggle mToggle;
    List<SearchSuggestion> list = new ArrayList<>();
    List<Legend> mLegendItems = new ArrayList<>();
    LocationListener listener;
    LocationManager locationManager;
    NavigationView navigationView,legendView;
    ImageView centerMap;
    ExpendableListViewAdapter expandableListAdapter;
    ExpandableListView expandableListView;
    List<String> expandableListTitle = new ArrayList<>();
    /**
     * Layer maps are keyed by the layer's display name, the same text shown in the list row.
     */
    HashMap<String, List<JSONObject>> expandableListDetail = new HashMap<>();
    HashMap<String, JSONObject> expandableListTitleDetail = new HashMap<>();
    HashMap<String, JSONObject> layersMap = new HashMap<>();
    HashMap<String, JSONArray> featureinfoFields = new HashMap<>();
    // Hashmapa koja sadrzi GroundOverlay slojeve
    HashMap<String, GroundOverlay> groundOverlayLayers = new HashMap<>();
    // Hashmapa koja sadrzi WMS Tile Overlay slojeve
    HashMap<String, TilesOverlay> wmsOverlayLayers = new HashMap<>();
    // Hashmapa koja sadrzi Tile Overlay slojeve
    HashMap<String, TilesOverlay> tileOverlayLayers = new HashMap<>();
    // Hasmapa koja sadrzi informacije o update run slojevima
    HashMap<String,SetUpdatedGroundOverlay> updateRunning = new HashMap<>();
    HashMap<String,ArrayList<Legend>> legendsUrl = new HashMap<>();
    LinearLayout linData, linShare,linLogin,linLang,linLayers,linearMeasure,linDraw,linearKatastarskeOpstine, linLegend;
    BasicCoordinateTransform transformToEPSG,transformFromMercator,transformToLatLong;
    JSONObject translations,objectData;
    private BaseMapAdapter mAdapter;
    int selectedBaseMapIndex;
    SearchAdapter searchAdapter,searchNumberAdapter;
    Switch enableDraw,switchSearch;
    LinearLayout markerLinear,searchLinear;
    /**
     * These flags are boxed Booleans; assigning null to any of them makes every if-test or
     * negation that unboxes it throw NullPointerException.
     */
    Boolean running = false;
    Boolean numberIsSelected =  false;
    /** Whether the current drawing has been saved (or needs no saving) */
    Boolean savedKml = true;
    Boolean showLegendBtn = false;
    Button btnShowSearchFilter,imgBtnSearch;
    SlidingUpPanelLayout sliding_layout;
    ProgressBar progressBarLoading,progressBar,progressBarOpstine;
    /**
     * Holds the DKP image separately from groundOverlayLayers, and checkBbox handles it on its own
     * path.
     */
    GroundOverlay groundOverlayDKP;
    LinearLayout secondSlidePanel;
    TextView distanceTextView,areaTextView;
    /**
     * Both flags are created from literals, so they start as Boolean.FALSE rather than null.
     */
    Boolean checked = false,dkpChecked = false;
    RelativeLayout relativeSearchView;
    ListView listViewLegend,listSearchView,listSearchViewNumbers,listSearchViewKatastar;
    LegendAdapter legendAdapter;
    Resources resources;
    TextView textSrpski,textSrpskiCir,textEnglish;
    Boolean isWmsLayers =  false;
    AlertDialog dialog,dialogZoom;
    /**
     * All four flags start false, so no geometry kind is selected until one is set explicitly.
     */
    Boolean isPolygon = false,isPolyline = false,isMarker = false,isScrolling = false;
    List<Polygon> multiPolygon = new ArrayList<>();
    List<Marker> multiMarkers = new ArrayList<>();
    TextView tvDistance, tvArea;
    // Hashmapa koja sadrzi zoom level od kad je mapa lastupdated
    HashMap<String,Double> groundOverlayZoom = new HashMap<>();
    AutoCompleteTextView acOpstine,acKatastarskeOpstine;
    /**
     * Raw lists hold unchecked element types, so every read needs a cast that can fail at runtime
     * if a different type was added.
     */
    ArrayList opstineList = new ArrayList<>(), katastarskeOpstineList = new ArrayList<>(),katastarskiPodaciList = new ArrayList<>();
    AutoCompleteAdapter opstineArrayAdapter;
    AutoCompleteAdapter katastarskeOpstineAdapter;
    AsyncTask searchAddressTask,searchAddressNumberTask;
    KatastarAdapter katastarskiPodaciAdapter;
    Dialog dialogDetal,dialogLegend,dialogFeatureInfo,dialogSearch,dialogFeatureFields;
    // ArrayList koji sadrzi informacije o sloju ili slojevima koji treba da se update-uju
    /**
     * Raw lists like these accept any element type, so code that reads them must cast each element
     * to the expected type.
     */
    ArrayList updateLayers = new ArrayList<>(),themeObjects = new ArrayList<>();
    /**
     * Keyed by the names shown in the autocomplete fields; the typed text must match a key
     * exactly.
     */
    HashMap<String,JSONObject> opstineMap = new HashMap<>();
    HashMap<String,JSONObject> katastarskeOpstineMap = new HashMap<>();
    HashMap<String,JSONObject> katastarskiPodaciMap = new HashMap<>();
    Bitmap bitmapOverlay;
    ImageButton btnSaveKml;
    ImageButton ic_dkp;
    Switch enableDrawBtnShow;
    Button logOut;
    /**
     * Set by the first back press and reset 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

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
                                                new FindKatastarskeOpstineData(optId, searchQuery).execute();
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
                                                ProjCoordinate latLong = new ProjCoordinate();
                                                transformToLatLong.transform(p, latLong);
                                                GeoPoint geoPoint = new GeoPoint(latLong.y, latLong.x);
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
                                                    ProjCoordinate latLong = new ProjCoordinate();
                                                    transformToLatLong.transform(p, latLong);
                                                    GeoPoint geoPoint = new GeoPoint(latLong.y, latLong.x);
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
                            // MapActivity takes this one's place.
                            UserLocalStore.userLocalStore.clearUserData();
                            UserLocalStore.userLocalStore.setUserLoggedIn(false);
                            Intent intent = new Intent(MapActivity.this, MapActivity.class);
                            startActivity(intent);
                            finish();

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

            // Start position order: the stored coordinates, then, once location is permitted, the
            // last GPS fix, then the last network fix, whichever is found last winning. Each new
            // fix is written back to the store. The stored zoom must be a numeric string, since it
            // goes through Double.parseDouble.
            if (!UserLocalStore.userLocalStore.getLatitude().equals("") && !UserLocalStore.userLocalStore.getLongitude().equals("")) {


                latitudeUser = Double.parseDouble(UserLocalStore.userLocalStore.getLatitude());
                longitudeUser = Double.parseDouble(UserLocalStore.userLocalStore.getLongitude());


                if (locationManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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


                    if (locationManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
        getLayers layersTask = new getLayers(mapView.getZoomLevelDouble());
        layersTask.execute();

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
                String kmlPath = getIntent().getStringExtra("kmlFile");
                File fileKML = new File(kmlPath);

                try {
                    showKmlFile(fileKML, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (getIntent().getStringExtra("kml_path") != null) {
                String kmlPath = getIntent().getStringExtra("kml_path");
                File fileKML = new File(kmlPath);
                showKmlFile(fileKML, true);
            }
        }

        createLegendDialog();
        createDialogs();
        // Seeded last, after every zoom change in onCreate, so the first zoom event purges the
        // cache only when the whole-number zoom level really changes.
        zoomCache = (int) mapView.getZoomLevelDouble();
    }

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
                                if (entry.getValue().has("share")) {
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
                        if (!mapView.getOverlays().contains(marker)) {
                            mapView.getOverlays().add(mapView.getOverlays().size(), marker);
                        }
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

                        Button dialogButtonOk = (Button) dialogZoom.findViewById(R.id.btnDialogYes);
                        dialogButtonOk.setText("OK");
                        dialogButtonOk.setOnClickListener(new View.OnClickListener() {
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
        if (!markers.isEmpty()) {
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

        Button btnMarker = (Button) dialog.findViewById(R.id.btnDialogMarker);
        TextView drawingSheetTV = (TextView) dialog.findViewById(R.id.drawingText);

        drawingSheetTV.setText(drawingText);
        btnMarker.setText(buttonMarker);
        btnMarker.setOnClickListener(new View.OnClickListener() {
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
                if(areaTextView.getParent() != null ){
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
        Button btnPolyline = (Button) dialog.findViewById(R.id.btnDialogPolyline);
        btnPolyline.setText(buttonPolyline);
        btnPolyline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableDraw.setChecked(true);
                linearMeasure.setVisibility(View.VISIBLE);
                addMarker.setVisibility(View.VISIBLE);
                removeMarker.setVisibility(View.VISIBLE);
                centerMap.setVisibility(View.VISIBLE);
                btnSaveKml.setVisibility(View.VISIBLE);
                disableDrawBtn.setVisibility(View.VISIBLE);
                if(areaTextView.getParent() != null ){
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
        Button btnPolygon = (Button) dialog.findViewById(R.id.btnDialogPolygon);
        btnPolygon.setText(buttonPolygon);
        btnPolygon.setOnClickListener(new View.OnClickListener() {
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
                if(areaTextView.getParent() != null ){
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
                if (dialogDetal.findViewById(R.id.title) != null) {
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

                    if(v.findViewById(R.id.rowLabel) != null){
                        TextView dialogKey = (TextView) v.findViewById(R.id.rowLabel);
                        dialogKey.setText(key);
                    }
                    if(v.findViewById(R.id.rowValue) != null){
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

                if(areaTextView.getParent() != null) {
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
                            try (FileWriter fileWriter = new FileWriter(kml)) {
                                fileWriter.append(kmlFile);
                                fileWriter.flush();
                            }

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

            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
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
                    if (mapView.getOverlayManager().size() > lastPin && mapView.getOverlayManager().get(lastPin) instanceof Polygon) {
                        // A polygon that belongs to multiPolygon is removed together with every
                        // polygon in multiPolygon and every marker in multiMarkers, not just the
                        // top one. Open info windows are closed first.
                        if (multiPolygon.contains(mapView.getOverlayManager().get(lastPin))) {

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
                    // The size checks are needed because a removal above may already have shortened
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
            case REQUEST_READ_LOCATION: {
                // Request code 0 is handled only when the first result is a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

                }
            }
        }
    }

    /**
     * Adds or refreshes the overlay for the layer called name, but only if the map zoom is inside
     * that layer's zoom_min..zoom_max range. Any exception clears checkBox, drops the layer's
     * legends and shows a connection error. layersMap must be non-null; an empty map makes this a
     * no-op.
     */
    public void getTileOverlay(final String name, final CheckBox checkBox, final Boolean isDkp) {
        if (!layersMap.isEmpty()) {
            double north, south, east, west;
            BoundingBox mBoundingBox = mapView.getBoundingBox();
            // Above zoom 13 the request area comes from getExtendBoundingBox instead of the plain
            // visible box.
            if (mapView.getZoomLevelDouble() > 13) {
                mBoundingBox = getExtendBoundingBox(mapView.getBoundingBox());
            }
            north = mBoundingBox.getLatNorth();
            south = mBoundingBox.getLatSouth();
            east = mBoundingBox.getLonEast();
            west = mBoundingBox.getLonWest();
            // Clamp the extent to the area the layers cover
            if (west < 18.8044)
                west = 18.8044;
            if (east > 23.1125)
                east = 23.1125;
            if (south < 41.8349)
                south = 41.8349;
            if (north > 46.1979)
                north = 46.1979;
            // An image asked for the clamped box, projected below, lies on these corners.
            final GeoPoint clampedNorthWest = new GeoPoint(north, west);
            final GeoPoint clampedSouthEast = new GeoPoint(south, east);
            // Both corners are projected with transformToEPSG after clamping, so bboxSRS never
            // reaches outside the clamped extent.
            ProjCoordinate srcCoordSW = new ProjCoordinate(west, south);
            ProjCoordinate destCoordSW = new ProjCoordinate();

            transformToEPSG.transform(srcCoordSW, destCoordSW);

            ProjCoordinate srcCoordNE = new ProjCoordinate(east, north);
            ProjCoordinate destCoordNE = new ProjCoordinate();
            transformToEPSG.transform(srcCoordNE, destCoordNE);

            west = destCoordSW.x;
            south = destCoordSW.y;
            east = destCoordNE.x;
            north = destCoordNE.y;

            // These corners use the box before clamping and projection, in plain latitude and
            // longitude, as the EPSG:3857 box does.
            final GeoPoint northWest = new GeoPoint(mBoundingBox.getLatNorth(), mBoundingBox.getLonWest());
            final GeoPoint southEast = new GeoPoint(mBoundingBox.getLatSouth(), mBoundingBox.getLonEast());

            String format, request, service, version,
                    layers, styles, username, password, url, legend_url;
            Boolean legend, transparent;

            String crs, width, height;

            // WMS BBOX order is minX,minY,maxX,maxY, taken from the projected south-west and
            // north-east corners.
            String bboxSRS = String.valueOf(west) + "," + String.valueOf(south) + "," + String.valueOf(east) + "," + String.valueOf(north);
            // Built from the unclamped box through lon2x/lat2y. Only used when the layer's crs is
            // EPSG:3857.
            String bboxMercator = String.valueOf(lon2x(mBoundingBox.getLonWest())) + "," + String.valueOf(lat2y(mBoundingBox.getLatSouth())) + "," + String.valueOf(lon2x(mBoundingBox.getLonEast())) + "," + String.valueOf(lat2y(mBoundingBox.getLatNorth()));

            // Tiled layers ask for fixed 512 x 512 images. A single-image request is sized to the
            // map view in pixels, so it covers the whole view in one image.
            if (isWmsLayers) {
                width = "512";
                height = "512";
            } else {
                width = String.valueOf(mapView.getWidth());
                height = String.valueOf(mapView.getHeight());
            }
            try {
                if (layersMap.containsKey(name)) {
                    JSONObject jsonObject = layersMap.get(name);
                    // If either zoom key is missing, no overlay is added, but the UI refresh below
                    // still runs.
                    if (jsonObject.has("zoom_min") && jsonObject.has("zoom_max")) {
                        int min = jsonObject.getInt("zoom_min");
                        int max = jsonObject.getInt("zoom_max");
                        // The bounds are inclusive, and the fractional zoom is compared to whole
                        // numbers. With min 10 and max 15, zoom 15.0 is drawn and 15.4 is not.
                        if (mapView.getZoomLevelDouble() >= min && mapView.getZoomLevelDouble() <= max) {
                            if (jsonObject.has("wms_id"))
                                if (!jsonObject.getString("wms_id").equals("null")) {
                                    JSONObject jsonObjectSettings = jsonObject.getJSONObject("wms");
                                    service = jsonObjectSettings.getString("service");
                                    version = jsonObjectSettings.getString("version");
                                    crs = jsonObjectSettings.getString("crs");
                                    request = jsonObjectSettings.getString("request");
                                    layers = jsonObjectSettings.getString("layers");
                                    // Optional parameters fall back to an empty value, so the
                                    // query still has STYLES= and FORMAT= with nothing after them.
                                    if (!jsonObjectSettings.getString("styles").equals("null")) {
                                        styles = jsonObjectSettings.getString("styles");
                                    } else {
                                        styles = "";
                                    }
                                    if (!jsonObjectSettings.getString("format").equals("null")) {
                                        format = jsonObjectSettings.getString("format");
                                    } else {
                                        format = "";
                                    }
                                    if (!jsonObjectSettings.getString("format_options").equals("null")) {
                                        jsonObjectSettings.getString("format_options");
                                    }
                                    transparent = jsonObjectSettings.getBoolean("transparent");
                                    String transparency = "FALSE";
                                    if (transparent)
                                        transparency = "TRUE";

                                    if (!jsonObjectSettings.getString("username").equals("null")) {
                                        username = jsonObjectSettings.getString("username");
                                    } else {
                                        username = "";
                                    }
                                    if (!jsonObjectSettings.getString("password").equals("null")) {
                                        password = jsonObjectSettings.getString("password");
                                    } else {
                                        password = "";
                                    }
                                    // getBoolean throws when "legend" or "transparent" is missing,
                                    // and that goes to the error path.
                                    legend = jsonObjectSettings.getBoolean("legend");
                                    if (legend) {
                                        ArrayList<Legend> mLegendItemsArr = new ArrayList<Legend>();
                                        if (jsonObjectSettings.has("legend_url")) {
                                            // A legend_url that starts with '[' is read as a JSON
                                            // array of several URLs. An empty legend_url throws
                                            // here and is handled by the catch.
                                            if (jsonObjectSettings.getString("legend_url").charAt(0) == '[') {
                                                JSONArray jsonArray = new JSONArray(jsonObjectSettings.getString("legend_url"));
                                                for (int ind = 0; ind < jsonArray.length(); ind++) {
                                                    legend_url = jsonArray.getString(ind);
                                                    Legend mLegend = new Legend(jsonObject.getInt("id"), name, legend_url);
                                                    // Duplicate checks depend on how Legend compares, so
                                                    // a legend already in mLegendItems is neither added
                                                    // again nor recorded for this layer.
                                                    if (!mLegendItems.contains(mLegend)) {
                                                        mLegendItems.add(mLegend);
                                                        mLegendItemsArr.add(mLegend);
                                                    }
                                                }
                                            } else {
                                                legend_url = jsonObjectSettings.getString("legend_url");
                                                Legend mLegend = new Legend(jsonObject.getInt("id"), name, legend_url);
                                                if (!mLegendItems.contains(mLegend)) {
                                                    mLegendItems.add(mLegend);
                                                    mLegendItemsArr.add(mLegend);
                                                }
                                            }
                                            // The legends this call added join the layer's entry,
                                            // and removeLegend later removes all of them.
                                            if (!legendsUrl.containsKey(name)) {
                                                legendsUrl.put(name, mLegendItemsArr);
                                            } else {
                                                legendsUrl.get(name).addAll(mLegendItemsArr);
                                            }
                                        }
                                    }

                                    boolean is_srs = jsonObjectSettings.getBoolean("is_srs");
                                    // The server settings choose between the SRS parameter and the
                                    // CRS parameter. The stored url is followed straight by '&',
                                    // so it must already contain a query part. The URL ends in
                                    // "&BBOX=", so the box is added later.
                                    if (is_srs) {
                                        url = jsonObject.getString("url") + "&SERVICE=" + service + "&VERSION=" + version + "&REQUEST=" + request + "&SRS=" + jsonObjectSettings.getString("srs") + "&WIDTH=" + width + "&HEIGHT=" + height + "&LAYERS=" + layers + "&STYLES=" + styles + "&FORMAT=" + format + "&QUERYABLE=false&TRANSITIONEFFECT=resize&tile=true&TRANSPARENT=" + transparency + "&BBOX=";
                                    } else {
                                        url = jsonObject.getString("url") + "&SERVICE=" + service + "&VERSION=" + version + "&REQUEST=" + request + "&CRS=" + crs + "&WIDTH=" + width + "&HEIGHT=" + height + "&LAYERS=" + layers + "&STYLES=" + styles + "&FORMAT=" + format + "&tiled=true&QUERYABLE=false&TRANSITIONEFFECT=resize&tile=true&TRANSPARENT=" + transparency + "&BBOX=";
                                    }

                                    if (isWmsLayers) {
                                        if (wmsOverlayLayers.containsKey(name)) {
                                            TilesOverlay tilesOverlay = wmsOverlayLayers.get(name);
                                            // The zoom entry is removed and then set again below,
                                            // so it always records the zoom at which this layer
                                            // was last shown.
                                            groundOverlayZoom.remove(name);
                                            // A cached overlay is added again only if it was taken
                                            // off the map. Adding it twice would draw it twice.
                                            if (!mapView.getOverlays().contains(tilesOverlay)) {
                                                tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
                                                // Inserting at size()-2 keeps the last two overlays
                                                // above every layer overlay. The map must already
                                                // hold at least two overlays, or the index is
                                                // negative and add throws.
                                                mapView.getOverlays().add(mapView.getOverlays().size() - 2, tilesOverlay);
                                            }
                                        } else {
                                            // A new tile source and provider are built only the
                                            // first time a layer is shown. After that the overlay
                                            // kept in wmsOverlayLayers is reused.
                                            WMSTileSource tileSource = new WMSTileSource(name, new String[]{url}, null, null, null, null, 1024,transformToEPSG,transformFromMercator, username, password);
                                            MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
                                            tileProvider.setTileSource(tileSource);
                                            final TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, this.getBaseContext());
                                            tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
                                            mapView.getOverlays().add(mapView.getOverlays().size() - 2, tilesOverlay);
                                            wmsOverlayLayers.put(name, tilesOverlay);
                                        }
                                        groundOverlayZoom.put(name, mapView.getZoomLevelDouble());
                                    } else {
                                        // EPSG:3857 servers get the box from lon2x/lat2y. Every
                                        // other crs gets the box projected by transformToEPSG.
                                        if (crs.equals("EPSG:3857"))
                                            url = url + bboxMercator;
                                        else
                                            url = url + bboxSRS;
                                        // Single-image layers are fetched again on every call and
                                        // placed on the corners of the box they were asked for.
                                        // They are not cached in a map.
                                        new SetUpdatedGroundOverlay(url, username, password, crs.equals("EPSG:3857") ? northWest : clampedNorthWest,
                                                crs.equals("EPSG:3857") ? southEast : clampedSouthEast, name, checkBox, 0, isDkp).execute();
                                    }
                                } else {
                                    // A layer without wms_id is an XYZ tile layer read from its
                                    // url, with zoom 3 to 20, 512-pixel tiles and ".png" files.
                                    String layerUrl = jsonObject.getString("url");
                                    if (tileOverlayLayers.containsKey(name)) {
                                        TilesOverlay tilesOverlay = tileOverlayLayers.get(name);
                                        groundOverlayZoom.remove(name);
                                        if (!mapView.getOverlays().contains(tilesOverlay)) {
                                            tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
                                            mapView.getOverlays().add(mapView.getOverlays().size() - 2, tilesOverlay);
                                        }
                                    } else {
                                        XYTileSource tileSource = new XYTileSource(name, 3, 20, 512, ".png", new String[]{
                                                layerUrl}, transformToEPSG);
                                        MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
                                        tileProvider.setTileSource(tileSource);
                                        final TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, this.getBaseContext());
                                        tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
                                        mapView.getOverlays().add(mapView.getOverlays().size() - 2, tilesOverlay);
                                        tileOverlayLayers.put(name, tilesOverlay);
                                    }
                                    groundOverlayZoom.put(name, mapView.getZoomLevelDouble());
                                }
                        }
                    }
                }
                // View and adapter changes are posted to the UI thread, whatever thread called
                // this method.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBarLoading.getVisibility() == View.VISIBLE) {
                            progressBarLoading.setVisibility(View.INVISIBLE);
                        }
                        mapView.invalidate();
                        // The adapter is created once, when the first legend appears. It goes into
                        // listViewLegend, or into the legend dialog, which is created the first
                        // time it is needed.
                        if (legendAdapter == null) {
                            if (!mLegendItems.isEmpty())
                            {
                                legendAdapter = new LegendAdapter(MapActivity.this, mLegendItems);
                                if (listViewLegend != null) {
                                    listViewLegend.setVisibility(View.VISIBLE);
                                    listViewLegend.setAdapter(legendAdapter);
                                }
                                else {
                                    if (dialogLegend == null) {
                                        createLegendDialog();
                                        if (dialogLegend != null) {
                                            listViewLegend = (ListView) dialogLegend.findViewById(R.id.listViewLegend);
                                            listViewLegend.setVisibility(View.VISIBLE);
                                            listViewLegend.setAdapter(legendAdapter);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (listViewLegend != null) {
                                listViewLegend.setVisibility(View.VISIBLE);
                            }
                            // The existing adapter holds mLegendItems itself, so a notify is
                            // enough to show the additions.
                            legendAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

                // Clears the scrolling flag so a failed load does not leave it set.
                isScrolling = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBarLoading.getVisibility() == View.VISIBLE) {
                            progressBarLoading.setVisibility(View.INVISIBLE);
                        }
                        if (checkBox != null) {
                            checkBox.setChecked(false);
                        }
                       removeLegend(name);
                        // For the DKP layer, the error is shown only while dkpChecked is true.
                        // Other layers always show it.
                        if (isDkp && dkpChecked) {
                            Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG).show();
                        } else if (!isDkp) {
                            Snackbar.make(mDrawerLayout, resources.getString(R.string.error_connection), Snackbar.LENGTH_LONG).show();
                        }
                        mapView.invalidate();
                    }
                });

            }
        }
    }

    /**
     * Removes from mLegendItems only the legends recorded for this layer in legendsUrl, then drops
     * the layer's entry. If the layer has no entry, nothing changes and the adapter is not
     * notified.
     */
    public void removeLegend(String name) {
        if (!legendsUrl.isEmpty() && legendsUrl.containsKey(name)) {
            ArrayList<Legend> layerLegends = legendsUrl.get(name);
            if (layerLegends.size() > 0) {
                for (Legend legend : layerLegends) {
                    if (mLegendItems.contains(legend)) {
                        mLegendItems.remove(legend);
                        Log.e("Brisanje legende", "legenda");
                    }
                }
            }
            legendsUrl.remove(name);
            if (legendAdapter != null) {
                legendAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Rebuilds mLegendItems from scratch for every layer in layersMap that has a WMS legend.
     * "Digitalni katastarski plan" is skipped unless dkpChecked is true. A JSONException stops the
     * loop and leaves the list as far as it was built.
     */
    public void makeLegend() {
        JSONObject jsonObject;
        String legend_url;
        Boolean legend;
        String key;
        try{
            if (layersMap != null) {
                // This is a new list object, so an adapter made earlier still points to the old
                // list. See the adapter replacement below.
                mLegendItems = new ArrayList<Legend>();
                for (Map.Entry<String, JSONObject> entry : layersMap.entrySet()) {
                    key = entry.getKey().toString();
                    if (key.equals("Digitalni katastarski plan")) {
                        if (!dkpChecked)
                            continue;

                    }
                    jsonObject = entry.getValue();
                    if (jsonObject.has("wms_id")) {
                        if (!jsonObject.getString("wms_id").equals("null")) {
                            JSONObject jsonObjectSettings = jsonObject.getJSONObject("wms");

                            legend = jsonObjectSettings.getBoolean("legend");
                            if (legend) {
                                ArrayList<Legend> mLegendItemsArr = new ArrayList<Legend>();
                                // An empty legend address gives no legend.
                                if (!jsonObjectSettings.optString("legend_url").isEmpty()) {
                                    if (jsonObjectSettings.getString("legend_url").charAt(0) == '[') {
                                        JSONArray jsonArray = new JSONArray(jsonObjectSettings.getString("legend_url"));
                                        for (int ind = 0; ind < jsonArray.length(); ind++) {
                                            legend_url = jsonArray.getString(ind);

                                            Legend mLegend = new Legend(jsonObject.getInt("id"), key, legend_url);
                                            // A layer not yet in legendsUrl adds all of its
                                            // legends. For a layer already in it, a legend is
                                            // skipped if any current item has the same URL,
                                            // whichever layer that item belongs to.
                                            if (!legendsUrl.containsKey(key)) {
                                                mLegendItems.add(mLegend);
                                                mLegendItemsArr.add(mLegend);
                                            } else {
                                                Boolean add = false;
                                                if (mLegendItems.size() > 0) {
                                                    for (int k = 0; k < mLegendItems.size(); k++) {
                                                        Legend legend1 = mLegendItems.get(k);
                                                        if (mLegend.getUrl().equals(legend1.getUrl()))
                                                            add = true;
                                                    }
                                                }
                                                if (!add) {
                                                    mLegendItems.add(mLegend);
                                                    mLegendItemsArr.add(mLegend);
                                                }
                                            }
                                        }
                                    } else {
                                        legend_url = jsonObjectSettings.getString("legend_url");
                                        Legend mLegend = new Legend(jsonObject.getInt("id"), key, legend_url);
                                        if (!legendsUrl.containsKey(key)) {
                                            if (!mLegendItems.contains(mLegend)) {
                                                mLegendItems.add(mLegend);
                                                mLegendItemsArr.add(mLegend);
                                            }
                                        } else {
                                            Boolean add = false;
                                            if (mLegendItems.size() > 0) {
                                                for (int k = 0; k < mLegendItems.size(); k++) {
                                                    Legend legend1 = mLegendItems.get(k);
                                                    if (mLegend.getUrl().equals(legend1.getUrl()))
                                                        add = true;
                                                }
                                            }
                                            if (!add) {
                                                mLegendItems.add(mLegend);
                                                mLegendItemsArr.add(mLegend);
                                            }
                                        }
                                    }
                                    // legendsUrl is kept from earlier calls. Each key is
                                    // overwritten with the legends added in this pass.
                                    if (!legendsUrl.containsKey(key)) {
                                        legendsUrl.put(key, mLegendItemsArr);
                                    } else {
                                        legendsUrl.remove(key);
                                        legendsUrl.put(key, mLegendItemsArr);
                                    }
                                }
                            }
                        }
                    }
                }
                if (legendAdapter == null) {
                    if (!mLegendItems.isEmpty())
                    {
                        legendAdapter = new LegendAdapter(this, mLegendItems);
                        if (listViewLegend != null) {
                            listViewLegend.setVisibility(View.VISIBLE);
                            listViewLegend.setAdapter(legendAdapter);
                        }
                        else {
                            if (dialogLegend == null) {
                                createLegendDialog();
                                if (dialogLegend != null) {
                                    listViewLegend = (ListView) dialogLegend.findViewById(R.id.listViewLegend);
                                    listViewLegend.setVisibility(View.VISIBLE);
                                    listViewLegend.setAdapter(legendAdapter);
                                }
                            }
                        }
                    }
                } else {
                    // Because mLegendItems was replaced, a new adapter is set instead of a notify.
                    // If listViewLegend is null, the old adapter keeps the old list.
                    if (listViewLegend != null) {
                        legendAdapter = new LegendAdapter(this, mLegendItems);
                        listViewLegend.setAdapter(legendAdapter);
                    }
                }
            }
        } catch (JSONException e) { }
    }

    /**
     * Creates each of the three dialogs only once. They cannot be cancelled with back or an
     * outside touch, only with their close button. They fill the screen width and wrap their
     * height.
     */
    public void createDialogs() {
        if (dialogFeatureInfo == null) {
            dialogFeatureInfo = new Dialog(this);
            // requestWindowFeature has to come before setContentView, or the platform throws.
            dialogFeatureInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogFeatureInfo.setCancelable(false);
            dialogFeatureInfo.setContentView(R.layout.dialog_feature_info);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copies the window's current attributes first, so that only the width and height
            // change.
            lp.copyFrom(dialogFeatureInfo.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogFeatureInfo.getWindow().setAttributes(lp);
            ImageButton imageBtnClose = (ImageButton) dialogFeatureInfo.findViewById(R.id.imageBtnClose);
            imageBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogFeatureInfo.cancel();
                }
            });
        }
        if (dialogFeatureFields == null) {
            dialogFeatureFields = new Dialog(this);
            dialogFeatureFields.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogFeatureFields.setCancelable(false);
            dialogFeatureFields.setContentView(R.layout.info_block);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialogFeatureFields.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogFeatureFields.getWindow().setAttributes(lp);
            ImageButton imageBtnClose = (ImageButton) dialogFeatureFields.findViewById(R.id.imageBtnClose);
            imageBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogFeatureFields.cancel();
                }
            });
        }
        if (dialogDetal == null) {
            dialogDetal = new Dialog(this);
            dialogDetal.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogDetal.setCancelable(false);
            // Uses the same info_block layout as dialogFeatureFields, but with its own instance,
            // so both can hold different content.
            dialogDetal.setContentView(R.layout.info_block);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialogDetal.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogDetal.getWindow().setAttributes(lp);
            ImageButton imageBtnClose = (ImageButton) dialogDetal.findViewById(R.id.imageBtnClose);
            imageBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogDetal.cancel();
                }
            });
        }
    }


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
                    List<JSONObject> layerList = (List<JSONObject>) pair.getValue();
                    // There is no break after a match, so a name appearing in several groups or
                    // twice in one list is handled once per occurrence. For DKP with shareLink, a
                    // second match toggles it back.
                    for (int i = 0; i < layerList.size(); i++) {
                        JSONObject checkLayer = layerList.get(i);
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
                            File kmlFile = new File(folder + "/" + fileName);
                            kmlFile.createNewFile();
                            try (FileWriter writer = new FileWriter(kmlFile)) {
                                writer.append(kml);
                                writer.flush();
                            }
                            showKmlFile(kmlFile, false);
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


    /**
     * Selects the theme named by objectData's "basemap" and installs it as the tile source. If no
     * theme with an image matches, the base map remembered in UserLocalStore is used instead.
     */
    public void setThemes(){
        try {
            String basemap;
            Boolean basemapIsset = false;
            if (objectData != null) {
                if (objectData.has("basemap")) {
                    basemap = objectData.getString("basemap");
                } else {
                    basemap = "";
                }
            } else {
                basemap = "";
            }
            String themes = UserLocalStore.userLocalStore.getThemes();
            JSONArray array = new JSONArray(themes);
            themeObjects = new ArrayList<JSONObject>();
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject theme = array.getJSONObject(i);
                    if (theme.has("image")) {
                        // The text "null" is how getString reports a JSON null. Themes without a
                        // usable image are neither listed nor selectable.
                        if (!theme.getString("image").equals("null") && !theme.getString("image").equals("")) {
                            themeObjects.add(theme);
                            // If several themes share the name, each match replaces the tile
                            // source, so the last one wins.
                            if (basemap.equals(theme.getString("name"))) {
                                String form = "";
                                String username = null, password = null;
                                if (theme.getJSONObject("type").getString("name").equals("WMS")) {
                                    JSONObject wmsServer = theme.getJSONObject("wms");
                                    if (!wmsServer.getString("username").equals("null")) {
                                        username = wmsServer.getString("username");
                                    }
                                    if (!wmsServer.getString("password").equals("null")) {
                                        password = wmsServer.getString("password");
                                    }
                                    if (wmsServer.getBoolean("is_srs")) {
                                        // LAYERS= is appended straight to the theme url, so that
                                        // url must end in '?' or '&'. The form ends with "&BBOX="
                                        // so the tile source can append each tile's box.
                                        form = theme.getString("url") + "LAYERS=" + wmsServer.getString("layers") +
                                                "&VERSION=" + wmsServer.getString("version") +
                                                "&SERVICE=" + wmsServer.getString("service") +
                                                "&REQUEST=" + wmsServer.getString("request") +
                                                "&SRS=" + wmsServer.getString("srs") +
                                                "&FORMAT=" + wmsServer.getString("format") +
                                                "&WIDTH=256&HEIGHT=256" +
                                                "&BBOX=";
                                    } else {
                                        form = theme.getString("url") + "LAYERS=" + wmsServer.getString("layers") +
                                                "&VERSION=" + wmsServer.getString("version") +
                                                "&SERVICE=" + wmsServer.getString("service") +
                                                "&REQUEST=" + wmsServer.getString("request") +
                                                "&CRS=" + wmsServer.getString("crs") +
                                                "&FORMAT=" + wmsServer.getString("format") +
                                                "&WIDTH=256&HEIGHT=256" +
                                                "&BBOX=";
                                    }
                                } else {
                                    form = theme.getString("url");
                                }
                                UserLocalStore.userLocalStore.setBaseMapUrl(form);
                                UserLocalStore.userLocalStore.setBaseMapName(basemap);

                                // An EPSG reference in the URL, together with an available
                                // transform, selects the reprojecting WMS source. Otherwise tiles
                                // are fetched as XY PNG tiles for zooms 3 to 20.
                                if (form.contains("EPSG") && transformToEPSG != null) {
                                    final WMSTileSource wmsTile = new WMSTileSource(basemap, new String[]{form}, null, null, null, null, 512, transformToEPSG,transformFromMercator,username,password);
                                    mapView.setTileSource(wmsTile);
                                } else {
                                    final XYTileSource fixedMap = new XYTileSource(basemap, 3, 20, 512, ".png", new String[]{form}, transformToEPSG);
                                    mapView.setTileSource(fixedMap);
                                }
                                basemapIsset = true;
                            }
                        }
                    }
                }
            }

            if (!basemapIsset) {
                String basemapName = UserLocalStore.userLocalStore.getBaseMapName();
                String basemapUrl = UserLocalStore.userLocalStore.getBaseMapUrl();
                if (basemapUrl.contains("EPSG") && transformToEPSG != null) {
                    final WMSTileSource wmsTile = new WMSTileSource(basemapName, new String[]{basemapUrl}, null, null, "", null, 512, transformToEPSG,transformFromMercator,null,null);
                    mapView.setTileSource(wmsTile);
                } else {
                    final XYTileSource fixedMap = new XYTileSource(basemapName, 3, 20, 512, ".png", new String[]{basemapUrl}, transformToEPSG);
                    mapView.setTileSource(fixedMap);
                }
            }

            // The adapter is rebuilt and the panel shown only when at least one theme has an
            // image. Otherwise the panel keeps its current visibility.
            if (!themeObjects.isEmpty()) {
                JSONObject[] tList = new JSONObject[themeObjects.size()];
                for (int i = 0; i < themeObjects.size(); i++) {
                    tList[i] = (JSONObject) themeObjects.get(i);
                }
                mAdapter = new BaseMapAdapter(this, tList);
                recyclerView.setAdapter(mAdapter);
                secondSlidePanel.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void checkZoom() {
        try {
            if (wmsOverlayLayers.size()>0) {
                Iterator it = wmsOverlayLayers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    String layerName = pair.getKey().toString();
                    TilesOverlay wms = (TilesOverlay) pair.getValue();
                    if (layersMap.containsKey(layerName)) {
                        JSONObject layerObject = layersMap.get(layerName);
                        if (layerObject.has("zoom_min") && layerObject.has("zoom_max")) {
                            int minZoom = layerObject.getInt("zoom_min");
                            int maxZoom = layerObject.getInt("zoom_max");
                            // The integer bounds are inclusive against the fractional zoom. With
                            // zoom_min 10 and zoom_max 15, a zoom of 15.3 hides the layer and 15.0
                            // keeps it.
                            if ((mapView.getZoomLevelDouble() < minZoom) || (mapView.getZoomLevelDouble() > maxZoom)) {
                                if (mapView.getOverlays().contains(wms)) {
                                    mapView.getOverlays().remove(wms);
                                }
                            } else {
                                if (!mapView.getOverlays().contains(wms)) {
                                    // Inserting at size() - 2 keeps the last two overlays in the
                                    // list above every WMS layer. The list must already hold at
                                    // least two overlays, or the index is negative and add throws.
                                    mapView.getOverlays().add(mapView.getOverlays().size() - 2, wms);
                                }
                            }
                        }
                    }
                }
                mapView.invalidate();
            }
            // Cleared even when there are no WMS layers, and also in the catch below, so a JSON
            // error cannot leave scrolling stuck on.
            isScrolling = false;
        } catch (JSONException e) {
            mapView.invalidate();
            isScrolling = false;
        }
    }

    public void checkBbox() {
        try {
            // The view counts as covered only when all four viewport corners fall inside an
            // overlay's bounds. A single corner outside queues the layer for a new image.
            GeoPoint northWest = new GeoPoint(mapView.getBoundingBox().getLatNorth(), mapView.getBoundingBox().getLonWest());
            GeoPoint northEast = new GeoPoint(mapView.getBoundingBox().getLatNorth(), mapView.getBoundingBox().getLonEast());
            GeoPoint southWest = new GeoPoint(mapView.getBoundingBox().getLatSouth(), mapView.getBoundingBox().getLonWest());
            GeoPoint southEast = new GeoPoint(mapView.getBoundingBox().getLatSouth(), mapView.getBoundingBox().getLonEast());

            if (!groundOverlayLayers.isEmpty()) {
                Iterator<Map.Entry<String, GroundOverlay>> it = groundOverlayLayers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = it.next();
                    String layerName = pair.getKey().toString();
                    GroundOverlay go = (GroundOverlay) pair.getValue();
                    if (layersMap.containsKey(layerName)) {
                        JSONObject layerObj = layersMap.get(layerName);
                        if (layerObj.has("zoom_min") && layerObj.has("zoom_max")) {
                            int minZoom = layerObj.getInt("zoom_min");
                            int maxZoom = layerObj.getInt("zoom_max");
                            // Starts true, and any failed check below clears it. A layer outside
                            // its zoom interval keeps true, so it is hidden but no fetch is queued
                            // for it.
                            Boolean contains = true;
                            if ((mapView.getZoomLevelDouble() >= minZoom) && (mapView.getZoomLevelDouble() <= maxZoom)) {
                                if (go.getImage() != null) {
                                    BoundingBox bbox = go.getBounds();
                                    if (!bbox.contains(northWest)) {
                                        contains = false;
                                    }
                                    if (!bbox.contains(southWest)) {
                                        contains = false;
                                    }
                                    if (!bbox.contains(northEast)) {
                                        contains = false;
                                    }
                                    if (!bbox.contains(southEast)) {
                                        contains = false;
                                    }
                                    // Provera razlike prethodno uradjenog zooma i trenutnog zooma
                                    if (groundOverlayZoom.containsKey(layerName)) {
                                        double prevZoom = groundOverlayZoom.get(layerName);
                                        double zoomDiff;

                                        zoomDiff = Math.abs(mapView.getZoomLevelDouble() - prevZoom);

                                        // Ako je razlika veca od 0,49 zoom se update-uje i sloj se osvezava
                                        if (zoomDiff > 0.49) {
                                            groundOverlayZoom.remove(layerName);
                                            groundOverlayZoom.put(layerName, mapView.getZoomLevelDouble());
                                            contains = false;
                                        }
                                    }
                                } else {
                                    // A layer with no image yet is always queued, whatever its
                                    // bounds.
                                    contains = false;
                                }
                            } else {
                                if (mapView.getOverlays().contains(go)) {
                                    mapView.getOverlays().remove(go);
                                    mapView.invalidate();
                                }
                                // Sloj van dozvoljenog zoom intervala se sakriva, a njegov zapamceni zoom se azurira
                                if (groundOverlayZoom.containsKey(layerName)) {
                                    groundOverlayZoom.remove(layerName);
                                    groundOverlayZoom.put(layerName, mapView.getZoomLevelDouble());
                                }
                            }
                            if (!contains) {
                                // Ako ground overlay koji treba osveziti nije vec u updateLayers, dodaj ga u updateLayers
                                if (!updateLayers.contains(layerName)) {
                                    updateLayers.add(layerName);
                                }
                            }
                        }
                    }
                }
            }

            // DKP sloj
            if (groundOverlayDKP != null && layersMap.containsKey("Digitalni katastarski plan")) {
                BoundingBox bboxDkp = groundOverlayDKP.getBounds();
                Boolean containsDKP = true;

                // Provera zoom levela za trenutni sloj, da li je unutar dozvoljenog intervala
                if (layersMap.containsKey("Digitalni katastarski plan")) {
                    JSONObject layerObjDKP = layersMap.get("Digitalni katastarski plan");
                    if (layerObjDKP.has("zoom_min") && layerObjDKP.has("zoom_max")) {
                        int minZoom = layerObjDKP.getInt("zoom_min");
                        int maxZoom = layerObjDKP.getInt("zoom_max");
                        if ((mapView.getZoomLevelDouble() >= minZoom) && (mapView.getZoomLevelDouble() <= maxZoom)) {
                            if (groundOverlayDKP.getImage() != null) {
                                if (!bboxDkp.contains(northWest)) {
                                    containsDKP = false;
                                }
                                if (!bboxDkp.contains(southWest)) {
                                    containsDKP = false;
                                }
                                if (!bboxDkp.contains(northEast)) {
                                    containsDKP = false;
                                }
                                if (!bboxDkp.contains(southEast)) {
                                    containsDKP = false;
                                }
                                if (groundOverlayZoom.containsKey("Digitalni katastarski plan")) {
                                    double prevZoom = groundOverlayZoom.get("Digitalni katastarski plan");
                                    double zoomDiff;

                                    zoomDiff = Math.abs(mapView.getZoomLevelDouble() - prevZoom);

                                    // Ako je razlika veca od 0,49 zoom se update-uje i sloj se osvezava
                                    if (zoomDiff > 0.49) {
                                        groundOverlayZoom.remove("Digitalni katastarski plan");
                                        groundOverlayZoom.put("Digitalni katastarski plan", mapView.getZoomLevelDouble());
                                        containsDKP = false;
                                    }
                                } else {
                                    // Unlike the layers in groundOverlayLayers, DKP with no
                                    // remembered zoom gets one stored here and is always queued.
                                    // The generic loop above leaves a missing zoom alone and
                                    // decides on the corners only.
                                    groundOverlayZoom.put("Digitalni katastarski plan", mapView.getZoomLevelDouble());
                                    containsDKP = false;
                                }
                            } else {
                                if (mapView.getOverlays().contains(groundOverlayDKP)) {
                                    mapView.getOverlays().remove(groundOverlayDKP);
                                    mapView.invalidate();
                                }
                                containsDKP = false;
                            }
                        } else {
                            // Sloj koji ne pripada tom zoom levelu se sakriva
                            if (mapView.getOverlays().contains(groundOverlayDKP)) {
                                mapView.getOverlays().remove(groundOverlayDKP);
                                mapView.invalidate();
                            }
                            if (groundOverlayZoom.containsKey("Digitalni katastarski plan")) {
                                groundOverlayZoom.remove("Digitalni katastarski plan");
                                groundOverlayZoom.put("Digitalni katastarski plan", mapView.getZoomLevelDouble());
                            } else {
                                groundOverlayZoom.put("Digitalni katastarski plan", mapView.getZoomLevelDouble());
                            }

                        }
                    } else {
                        if (mapView.getOverlays().contains(groundOverlayDKP)) {
                            mapView.getOverlays().remove(groundOverlayDKP);
                            mapView.invalidate();
                        }
                        if (groundOverlayZoom.containsKey("Digitalni katastarski plan")) {
                            groundOverlayZoom.remove("Digitalni katastarski plan");
                            groundOverlayZoom.put("Digitalni katastarski plan", mapView.getZoomLevelDouble());
                        } else {
                            groundOverlayZoom.put("Digitalni katastarski plan", mapView.getZoomLevelDouble());
                        }
                    }

                    if (!containsDKP) {
                        // Ako groundoverlay dkp nije vec u updateLayers, dodati ga u taj array
                        if (!updateLayers.contains("Digitalni katastarski plan")) {
                            updateLayers.add("Digitalni katastarski plan");
                        }
                    }
                }
            }

            // Every path that returns normally, and the JSONException path, leaves isScrolling
            // false. When layers are queued, updateGroundOverlay clears it instead of this method.
            if (!updateLayers.isEmpty()) {
                updateGroundOverlay(updateLayers);
            } else {
                isScrolling = false;
            }
        } catch (JSONException e) {
            isScrolling = false;
        }
    }

    public void updateGroundOverlay(ArrayList layerName) {
        try {
            // With no layers or an empty queue, no fetch starts, but tile overlays below are still
            // reattached.
            if (!layersMap.isEmpty() && layerName.size() > 0) {
                BoundingBox bbox = mapView.getBoundingBox();
                // Above zoom 13 the request covers the box from getExtendBoundingBox instead of
                // the visible box. WIDTH and HEIGHT below still use the view's pixel size.
                if (mapView.getZoomLevelDouble() > 13) {
                    bbox = getExtendBoundingBox(mapView.getBoundingBox());
                }
                double south = bbox.getLatSouth();
                double west = bbox.getLonWest();
                double north = bbox.getLatNorth();
                double east = bbox.getLonEast();

                // Ogranicavanje bbox koordinata na fiksni opseg pre transformacije
                if (west < 18.8044) west = 18.8044;
                if (east > 23.1125) east = 23.1125;
                if (south < 41.8349) south = 41.8349;
                if (north > 46.1979) north = 46.1979;

                // ProjCoordinate takes x then y, so longitude goes first. bboxSRS comes out as
                // minx,miny,maxx,maxy in the target system.
                ProjCoordinate srcCoordSW = new ProjCoordinate(west, south);
                ProjCoordinate destCoordSW = new ProjCoordinate();
                transformToEPSG.transform(srcCoordSW, destCoordSW);
                ProjCoordinate srcCoordNE = new ProjCoordinate(east, north);
                ProjCoordinate destCoordNE = new ProjCoordinate();
                transformToEPSG.transform(srcCoordNE, destCoordNE);
                String bboxSRS = destCoordSW.x + "," + destCoordSW.y + "," + destCoordNE.x + "," + destCoordNE.y;
                GeoPoint northWest = new GeoPoint(north, west);
                GeoPoint southEast = new GeoPoint(south, east);
                String bboxMercator = lon2x(bbox.getLonWest()) + "," + lat2y(bbox.getLatSouth()) + "," + lon2x(bbox.getLonEast()) + "," + lat2y(bbox.getLatNorth());
                String width = String.valueOf(mapView.getWidth());
                String height = String.valueOf(mapView.getHeight());

                // Definisanje parametara url-a
                String username, password, format, formatOptions, styles, layers, request, crs, service, version, startUrl, bboxPart;
                // Every entry must be a String layer name; any other type throws
                // ClassCastException, which the catch does not handle.
                for (int i = 0; i < layerName.size(); i++) {
                    String layer = (String) layerName.get(i);
                    if (layersMap.containsKey(layer)) {
                        JSONObject ob = layersMap.get(layer);
                        if (ob.has("wms_id")) {
                            // org.json returns the text "null" for a JSON null, so this check
                            // skips layers without a WMS definition.
                            if (!ob.getString("wms_id").equals("null")) {
                                JSONObject jsonProp = ob.getJSONObject("wms");
                                service = jsonProp.getString("service");
                                version = jsonProp.getString("version");
                                crs = jsonProp.getString("crs");
                                request = jsonProp.getString("request");
                                layers = jsonProp.getString("layers");
                                // JSON nulls become empty strings so the URL carries an empty
                                // parameter, not the word null.
                                if (jsonProp.getString("styles").equals("null")) {
                                    styles = "";
                                } else {
                                    styles = jsonProp.getString("styles");
                                }

                                if (jsonProp.getString("format").equals("null")) {
                                    format = "";
                                } else {
                                    format = jsonProp.getString("format");
                                }

                                if (jsonProp.getString("format_options").equals("null")) {
                                    formatOptions = "";
                                } else {
                                    formatOptions = jsonProp.getString("format_options");
                                }

                                if (jsonProp.getString("username").equals("null")) {
                                    username = "";
                                } else {
                                    username = jsonProp.getString("username");
                                }

                                if (jsonProp.getString("password").equals("null")) {
                                    password = "";
                                } else {
                                    password = jsonProp.getString("password");
                                }

                                String form;
                                // SRS is the parameter name used by WMS 1.1.x and CRS the one used
                                // by 1.3.0, so is_srs picks which name the server gets.
                                if (jsonProp.getBoolean("is_srs")) {
                                    // The stored url is followed directly by "&SERVICE=", so it
                                    // must already carry a '?' or the query will not parse.
                                    form = ob.getString("url") +
                                            "&SERVICE=" + service +
                                            "&VERSION=" + version +
                                            "&REQUEST=" + request +
                                            "&SRS=" + jsonProp.getString("srs") +
                                            "&WIDTH=" + width +
                                            "&HEIGHT=" + height +
                                            "&LAYERS=" + layers +
                                            "&STYLES=" + styles +
                                            "&FORMAT=" + format +
                                            "&tiled=true&QUERYABLE=false&TRANSITIONEFFECT=resize" +
                                            "&tile=true&TRANSPARENT=TRUE" +
                                            "&BBOX=";
                                } else {
                                    form = ob.getString("url") +
                                            "&SERVICE=" + service +
                                            "&VERSION=" + version +
                                            "&REQUEST=" + request +
                                            "&CRS=" + crs +
                                            "&WIDTH=" + width +
                                            "&HEIGHT=" + height +
                                            "&LAYERS=" + layers +
                                            "&STYLES=" + styles +
                                            "&FORMAT=" + format +
                                            "&tiled=true&QUERYABLE=false&TRANSITIONEFFECT=resize" +
                                            "&tile=true&TRANSPARENT=TRUE" +
                                            "&BBOX=";
                                }

                                // Only the exact string EPSG:3857 uses the lon2x/lat2y box. Any
                                // other crs value, including layers sent with SRS, gets the box
                                // projected through transformToEPSG.
                                if (crs.equals("EPSG:3857")) {
                                    bboxPart = bboxMercator;
                                    northWest = new GeoPoint(bbox.getLatNorth(), bbox.getLonWest());
                                    southEast = new GeoPoint(bbox.getLatSouth(), bbox.getLonEast());
                                } else {
                                    bboxPart = bboxSRS;
                                }

                                startUrl = form + bboxPart;

                                Boolean dkp = false;
                                if (layer.equals("Digitalni katastarski plan")) {
                                    dkp = true;
                                }

                                SetUpdatedGroundOverlay su;
                                // Ako je layer vec u ranije pokrenutoj metodi/zadatku preskoci ga
                                if (updateRunning.containsKey(layer)) {
                                    continue;
                                }

                                // Pokretanje task-a za dohvatanje sloja
                                su = new SetUpdatedGroundOverlay(startUrl, username, password, northWest, southEast,
                                        layer, null, 0, dkp);
                                su.execute();
                            }
                        }
                    }
                }
            }

            // Tile overlays are reattached and their zoom recorded on every call, even when no
            // ground overlay was fetched.
            if (!tileOverlayLayers.isEmpty()) {
                Iterator it = tileOverlayLayers.entrySet().iterator();
                while (it.hasNext()) {
                    HashMap.Entry pair = (HashMap.Entry) it.next();
                    String tileLayerName = pair.getKey().toString();
                    TilesOverlay to = (TilesOverlay) pair.getValue();
                    if (layersMap.containsKey(tileLayerName)) {
                        groundOverlayZoom.remove(tileLayerName);
                        if (!mapView.getOverlays().contains(to)) {
                            // A fully transparent colour lets the layers underneath show while
                            // tiles load.
                            to.setLoadingBackgroundColor(Color.TRANSPARENT);
                            // Same insertion rule as in checkZoom: the tile layer goes just below
                            // the last two overlays, so at least two must already be present.
                            mapView.getOverlays().add(mapView.getOverlays().size() - 2, to);
                        }
                        groundOverlayZoom.put(tileLayerName,mapView.getZoomLevelDouble());
                    }
                }
            }
            isScrolling = false;
        } catch (JSONException e) {
            e.printStackTrace();
            isScrolling = false;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the tap, so the home button opens and
        // closes the drawer.
        if (mToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setBaseMapSelector(JSONObject themeObject, ImageView imageView){
        if(themeObjects != null && !themeObjects.isEmpty()) {
            int childCount = recyclerView.getAdapter().getItemCount();
            for (int i = 0; i < childCount; i++) {
                View v = recyclerView.getChildAt(i);
                if (v instanceof ImageView) {
                    ImageView thumbnail = (ImageView) v;

                    if (thumbnail != imageView) {
                        thumbnail.setBackgroundResource(0);
                    } else {
                        thumbnail.setBackgroundResource(R.drawable.basemap_selected);
                        try {
                            XYTileSource xyTileSource;
                            WMSTileSource wmsTileSource;
                            String baseMapName = themeObject.getString("name");
                            String baseMapUrl = "";
                            String baseMapUserName = "";
                            String baseMapPassword = "";

                            if (themeObject.getJSONObject("type").getString("name").equals("WMS")) {
                                JSONObject baseMapWMS = themeObject.getJSONObject("wms");
                                if (!baseMapWMS.getString("username").equals("null")) {
                                    baseMapUserName = baseMapWMS.getString("username");
                                }
                                if (!baseMapWMS.getString("password").equals("null")) {
                                    baseMapPassword = baseMapWMS.getString("password");
                                }

                                if(baseMapWMS.getBoolean("is_srs")) {
                                    baseMapUrl =
                                            themeObject.getString("url") +
                                                    "LAYERS=" + baseMapWMS.getString("layers") + "&" +
                                                    "VERSION=" + baseMapWMS.getString("version") + "&" +
                                                    "SERVICE=" + baseMapWMS.getString("service") + "&" +
                                                    "REQUEST=" + baseMapWMS.getString("request") + "&" +
                                                    "SRS=" + baseMapWMS.getString("srs") + "&" +
                                                    "FORMAT=" + baseMapWMS.getString("format") + "&" +
                                                    "WIDTH=256&HEIGHT=256&BBOX=";
                                }else{
                                    baseMapUrl =
                                            themeObject.getString("url") +
                                                    "LAYERS=" + baseMapWMS.getString("layers") + "&" +
                                                    "VERSION=" + baseMapWMS.getString("version") + "&" +
                                                    "SERVICE=" + baseMapWMS.getString("service") + "&" +
                                                    "REQUEST=" + baseMapWMS.getString("request") + "&" +
                                                    "CRS=" + baseMapWMS.getString("crs") + "&" +
                                                    "FORMAT=" + baseMapWMS.getString("format") + "&" +
                                                    "WIDTH=256&HEIGHT=256&BBOX=";
                                }


                            }
                            else {
                                baseMapUrl = themeObject.getString("url");
                            }

                            UserLocalStore.userLocalStore.clearBaseMapName();
                            UserLocalStore.userLocalStore.clearBaseMapUrl();
                            UserLocalStore.userLocalStore.clearBaseMapObject();

                            UserLocalStore.userLocalStore.setBaseMapName(baseMapName);
                            UserLocalStore.userLocalStore.setBaseMapUrl(baseMapUrl);
                            UserLocalStore.userLocalStore.setBaseMapObject(themeObject.toString());


                            if (baseMapUrl.contains("EPSG") && transformToEPSG != null) {
                                String[] urls = {baseMapUrl};
                                wmsTileSource = new WMSTileSource(baseMapName, urls, null, null, null, null, 512, transformToEPSG, transformFromMercator, baseMapUserName, baseMapPassword);
                                mapView.setTileSource(wmsTileSource);
                            } else {
                                xyTileSource = new XYTileSource(baseMapName, 3, 20, 512, ".png", new String[]{baseMapUrl}, transformToEPSG);
                                mapView.setTileSource(xyTileSource);
                            }

                            mapView.getTileProvider().clearTileCache();
                            mapView.invalidate();

                            mAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    public void setAreaTextView(String text){
        areaTextView.setText(text);
    }

    public void setDistanceTextView(String text){
        distanceTextView.setText(text);
    }

    public void setAreaTextViewVisibility(int visibility){
        if(areaTextView.getParent() != null) {
            ((View) areaTextView.getParent()).setVisibility(visibility);
        }
    }

    public void drawObject(){
        ArrayList<GeoPoint> geoPoints = new ArrayList();

        if(!markers.isEmpty()) {
            if (markers.size() > 1) {
                for (int i = 0; i < markers.size(); i++) {
                    geoPoints.add(markers.get(i).getPosition());
                }

                if (isPolyline) {

                    if (polyline == null)
                        polyline = new Polyline(mapView);

                    polyline.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mapView));
                    polyline.getPaint().setColor(Color.GREEN);

                    BigDecimal bg = new BigDecimal(getDistance()).setScale(2, RoundingMode.HALF_UP);

                    polyline.setPoints(geoPoints);
                    polyline.setTitle("Polyline");
                    polyline.setSubDescription("Distanca : " + bg + "m");

                    polyline.getPaint().setStrokeCap(Paint.Cap.ROUND);

                    setDistanceTextView(bg.toString() + " m");
                    setAreaTextViewVisibility(View.INVISIBLE);

                    if (!mapView.getOverlayManager().contains(polyline))
                        mapView.getOverlayManager().add(0, polyline);

                    mapView.invalidate();
                } else {
                    if (isPolygon) {
                        if (polygon == null)
                            polygon = new Polygon(mapView);

                        polygon.setInfoWindow(new BasicInfoWindow(R.layout.bonuspack_bubble, mapView));
                        polygon.getFillPaint().setColor(Color.argb(75, 255, 0, 0));
                        polygon.setPoints(geoPoints);


                        BigDecimal bg = new BigDecimal(getDistance()).setScale(2, RoundingMode.HALF_UP);

                        polygon.setTitle("Polygon");
                        polygon.setSubDescription("Distanca : " + bg + "m \n" +
                                "Površina: " + area + " m2");

                        setAreaTextView(area + " m2");
                        setDistanceTextView(bg.toString() + " m");
                        setAreaTextViewVisibility(View.VISIBLE);

                        if (!mapView.getOverlayManager().contains(polygon))
                            mapView.getOverlayManager().add(0, polygon);

                        mapView.invalidate();
                    }

                }
            }else{
                setAreaTextView("");
                setDistanceTextView("");
            }
        }
    }

    public double getDistance(){
        Double distance = 0.0;

        GeoPoint startPointMarker = null;
        GeoPoint endPointMarker = null;


        ArrayList<GeoPoint> points = new ArrayList();


        if(markers.size() > 1){
            for(int i = 0; i < markers.size(); i++){
                if (i > 0) {
                    endPointMarker = markers.get(i).getPosition();
                    distance += startPointMarker.distanceToAsDouble(endPointMarker);
                }

                startPointMarker = markers.get(i).getPosition();

                points.add(startPointMarker);

                if(markers.size() - 1 == i) {
                    if (isPolygon) {
                        endPointMarker = markers.get(0).getPosition();
                        distance += startPointMarker.distanceToAsDouble(endPointMarker);
                        points.add(endPointMarker);
                    }
                }
            }

            if(isPolygon) {
                area = new BigDecimal(calculateAreaOfGPSPolygonOnSphereInSquareMeters(points, EARTH_RADIUS)).setScale(0, RoundingMode.FLOOR);
            }
        }

        return distance;
    }

    private static double calculateAreaOfGPSPolygonOnSphereInSquareMeters(final ArrayList<GeoPoint> points, final double radiusOfEarthInMeters)
    {
        int MAX_POINTS = points.size();

        if ( MAX_POINTS < 3 )
        {
            return 0.0;
        }
        double diameterInMeters = 2 * radiusOfEarthInMeters;
        double circumferenceInMeters = diameterInMeters * Math.PI;
        List<Double> listY = new ArrayList<Double>();
        List<Double> listX = new ArrayList<Double>();
        List<Double> listArea = new ArrayList<Double>();
        // calculate segment x and y in meters for each point, relative to the first point
        GeoPoint p1 = points.get(0);
        double latitudeRef = p1.getLatitude();
        double longitudeRef = p1.getLongitude();
        for ( int i = 1; i < points.size(); i++) {
            GeoPoint p2 = points.get(i);
            double latitude = p2.getLatitude();
            double longitude = p2.getLongitude();
            listY.add(calculateYSegment(latitudeRef, latitude, circumferenceInMeters));
            listX.add(calculateXSegment(longitudeRef, longitude, latitude, circumferenceInMeters));
        }
        // calculate areas for each triangle segment
        for (int i = 1; i < listX.size(); i++) {
            double x1 = listX.get(i - 1);
            double y1 = listY.get(i - 1);
            double x2 = listX.get(i);
            double y2 = listY.get(i);

            double a = calculateAreaInSquareMeters(x1, x2, y1, y2);
            listArea.add(a);
        }
        // sum areas of all triangle segments
        double areasSum = 0;
        for (Double area : listArea){
            areasSum = areasSum + area;
        }
        return Math.abs(areasSum);
    }

    private static Double calculateAreaInSquareMeters(double x1, double x2, double y1, double y2) {
        return (y1 * x2 - x1 * y2) / 2;
    }

    private static double calculateXSegment(double longitudeRef, double longitude, double latitude, double circumferenceInMeters) {
        return (longitude - longitudeRef) * circumferenceInMeters * Math.cos(Math.toRadians(latitude)) / 360.0;
    }

    public String kmlFileExec(){
        String kmlString = "";

        if(!markers.isEmpty()) {
            if (polygon != null) {
                kmlString = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                        "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                        "<Document id=\"root_doc\">\n" +
                        "<Schema name=\"sql_statement\" id=\"sql_statement\">\n" +
                        "	<SimpleField name=\"category\" type=\"string\"></SimpleField>\n" +
                        "</Schema>\n" +
                        "<Folder><name>sql_statement</name>\n" +
                        "  <Placemark>\n" +
                        "	<styleUrl>#red-5px</styleUrl>\n" +
                        "      <Polygon><outerBoundaryIs><LinearRing><coordinates>";
            } else if (polyline != null) {
                kmlString += "" +
                        "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                        "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                        "<Document id=\"root_doc\">\n" +
                        "<Schema name=\"sql_statement\" id=\"sql_statement\">\n" +
                        "	<SimpleField name=\"category\" type=\"string\"></SimpleField>\n" +
                        "</Schema>\n" +
                        "<Folder><name>sql_statement</name>\n" +
                        "  <Placemark>\n" +
                        "	<styleUrl>#green-5px</styleUrl>\n" +
                        "      <LineString><coordinates>";
            }

            List<GeoPoint> points = null;

            if(polyline != null) {
                points = polyline.getPoints();
            }
            else if(polygon != null){
                points = polygon.getPoints();
            }

            if (points != null) {
                for (int i = 0; i < points.size(); i++) {
                    if (polygon != null) {
                        kmlString += points.get(i).getLongitude() + "," + points.get(i).getLatitude() + "," + (int) points.get(i).getAltitude() + " \n";
                    } else {
                        kmlString += points.get(i).getLongitude() + "," + points.get(i).getLatitude() + " ";
                    }

                }
            }

            if (polygon != null) {
                kmlString += "</coordinates></LinearRing></outerBoundaryIs></Polygon>\n" +
                        "	<name>" + polygon.getTitle() + "</name>\n" +
                        "	<description>"+polygon.getSubDescription()+"</description>\n" +
                        "  </Placemark>\n"+
                        "</Folder>\n"+
                        "<Style id=\"red-5px\">\n"+
                        "	<LineStyle>\n" +
                        "		<color>ff000000</color>\n" +
                        "		<width>5</width>\n" +
                        "	</LineStyle>\n"+
                        "<PolyStyle><color>7f0000ff</color><colorMode>normal</colorMode><fill>1</fill><outline>1</outline></PolyStyle></Style></Document></kml>";
            } else if (polyline != null) {
                kmlString += "</coordinates></LineString>\n" +
                        "	<name>" + polyline.getTitle() + "</name>\n"+
                        "	<description>"+polyline.getSubDescription()+"</description>\n" +
                        "  </Placemark>\n"+
                        "</Folder>\n"+
                        "<Style id=\"green-5px\">\n"+
                        "	<LineStyle>\n" +
                        "		<color>ff00ff00</color>\n" +
                        "		<width>5</width>\n" +
                        "	</LineStyle>\n"+
                        "</Style></Document></kml>";
            }

        } else if(marker != null){
            kmlString = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                    "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" +
                    "<Document id=\"root_doc\">\n" +
                    "<Schema name=\"sql_statement\" id=\"sql_statement\">\n" +
                    "	<SimpleField name=\"category\" type=\"string\"></SimpleField>\n" +
                    "</Schema>\n" +
                    "<Folder><name>sql_statement</name>\n" +
                    "  <Placemark>\n" +
                    "	<name></name>\n" +
                    "	<Point><coordinates>"+marker.getPosition().getLongitude() + "," + marker.getPosition().getLatitude() +"</coordinates></Point>"+
                    "</Placemark>\n" +
                    "</Folder>"+
                    "</Document></kml>";
        }

        return kmlString;
    }

    public void setSelectedBaseMapIndex(final int selectedBaseMapIndex){
        Timer timer = new Timer();
        TimerTask timerTask  = new TimerTask() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(selectedBaseMapIndex);
            }
        };
        timer.schedule(timerTask, 1000);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void searchAddressNew(final String matchStr, final int opstina_maticni_broj, final String naselje){

        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try {
                    String matchedString = "";

                    list = new ArrayList<SearchSuggestion>();
                    mSearchHashMaps =  new HashMap<>();

                    if (isNetworkAvailable()) {
                        HttpsURLConnection connection =
                                (HttpsURLConnection) new URL(AppState.DEV_URL + AppState.DEV_API + "getStreatName?" +
                                        "string=" + URLEncoder.encode(matchStr, "UTF-8")+
                                        "&opstina="+opstina_maticni_broj +
                                        "&naselje=" + naselje).openConnection();

                        connection.setRequestMethod("GET");
                        String response = IOUtils.toString(connection.getInputStream());

                        JSONObject jsonObject = new JSONObject(response);

                        if(jsonObject.has("data")){
                            JSONObject result = jsonObject.getJSONObject("data");

                            // ignore responses for queries that are no longer current
                            if(result.has("string") && searchQuery.equals(result.getString("string"))){
                                matchedString = result.getString("string");

                                if(result.has("location")){
                                    JSONArray jArray = result.getJSONArray("location");

                                    if(jArray.length() > 0){
                                        if(mSearchItems != null){
                                            mSearchItems.clear();
                                        }

                                        for (int i = 0; i < jArray.length(); i++){
                                            JSONObject jsonobject = jArray.getJSONObject(i);

                                            list.add(new SimpleSuggestions(jsonobject.getString("naziv_ulice")));

                                            SearchItem searchItem = new SearchItem(
                                                    jsonobject.getInt("id_ulice"),
                                                    jsonobject.getString("naziv_ulice"),
                                                    jsonobject.getInt("naselje_id"),
                                                    jsonobject.getInt("id_opstine"),
                                                    jsonobject.getString("upolygon"),
                                                    jsonobject.getString("naziv_naselja"),
                                                    null
                                            );

                                            mSearchHashMaps.put(jsonobject.getString("naziv_ulice"), searchItem);

                                            if(!mSearchItems.contains(searchItem)){
                                                mSearchItems.add(searchItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if(searchQuery.equals(matchedString) ) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!mSearchItems.isEmpty())
                                        mSearchView.swapSuggestions(list);

                                    mSearchView.hideProgress();
                                }
                            });
                        }
                    }
                } catch( JSONException | IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    public JSONObject getFeatureInfoData(String url, String data, int countNumber){
        JSONObject infoData = new JSONObject();

        try {
            HttpsURLConnection connection =
                    (HttpsURLConnection)new URL(url).openConnection();

            connection.setRequestProperty("Authorization", data);
            connection.setRequestMethod("GET");


            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {
                String webService = IOUtils.toString(connection.getInputStream(), "UTF-8");

                if(webService.contains("GetFeatureInfo")){
                    String[] arr = webService.split("\n\n");

                    if(arr.length > 1){
                        String[] rv = arr[1].split("Layer");

                        if(rv.length > 0){
                            for (int j = 0 ; j < rv.length ; j++){
                                if (!rv[j].trim().isEmpty() && rv[j].split("\n").length > 1) {
                                    String[] info = rv[j].split("\n");

                                    if (info.length > 0) {
                                        JSONObject jobj = new JSONObject();
                                        String name = "";

                                        // first quoted line is the layer name, "key = 'value'" lines are attributes
                                        for (int i = 0; i < info.length; i++) {
                                            if(info[i].contains("\'") && name.isEmpty()){
                                                name = info[i].replaceAll("\'", "").trim();

                                            }else if(info[i].contains("=")){
                                                String[] data2 = info[i].split("=");

                                                if(data2.length > 1) {
                                                    jobj.put(data2[0].trim(), data2[1].replaceAll("\'", "").trim());
                                                }
                                            }
                                        }

                                        if(!name.isEmpty())
                                            infoData.put(name, jobj);
                                    }
                                }
                            }
                            return infoData;
                        }
                    }
                }else {
                    if (countNumber < 5) {
                        return getFeatureInfoData(url, data, countNumber + 1);
                    }
                }
            }else{
                if(countNumber < 5){
                    return getFeatureInfoData(url, data, countNumber + 1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return infoData;
    }

    public String getFeatureInfoHtmlData(String url, String auth, int countNumber){
        try{
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            if(!auth.isEmpty())
                conn.setRequestProperty("Authorization", auth);

            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String webService = IOUtils.toString(conn.getInputStream(), "UTF-8");

                if(!webService.contains("ServiceExceptionReport")) {
                    if (webService.contains("table")){

                        // turn the "previous requests" cell into a link to the cadastre notes
                        if(webService.contains("Prethodni zahtevi")){
                            String str = webService.substring(
                                    webService.lastIndexOf("Prethodni zahtevi</td><td width='200px'>")+40,
                                    webService.indexOf("</td></tr>\n" +
                                            "</table>"));

                            if(webService.contains(str)){
                                String newHref = "<a href='http://katastar.rgz.gov.rs/napomene/" + str + "'>"+str+"</a>";
                                webService = webService.replace(str, newHref);

                            }
                        }
                        return webService;
                    }else{
                        return "";
                    }
                }else{
                    if(countNumber < 3) {
                        return getFeatureInfoHtmlData(url, auth, countNumber + 1);
                    }else{
                        return "";
                    }
                }
            }else {
                if(countNumber < 3) {
                    return getFeatureInfoHtmlData(url, auth, countNumber + 1);
                }else{
                    return "";
                }
            }
        }catch (Exception e){
            if(countNumber < 3) {
                return getFeatureInfoHtmlData(url, auth, countNumber + 1);
            }else{
                return "";
            }
        }
    }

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
                    LayoutInflater inflater = getLayoutInflater();
                    View childLayout = inflater.inflate(R.layout.feature_info_label, null);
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
        }catch (JSONException e){
            progressBarLoading.setVisibility(View.INVISIBLE);
        }
    }


    public void showKmlFile(File kmlFile, Boolean zoomToKmlBounds){
        if (kmlFile.exists()){
            // Following is turned off first so the map is not pulled back to the user's position
            // while the file is being shown.
            mLocationOverlay.disableFollowLocation();
            KmlDocument kmlDocument = new KmlDocument();
            kmlDocument.parseKMLFile(kmlFile);
            FolderOverlay kmlOverlay = (FolderOverlay)kmlDocument.mKmlRoot.buildOverlay(mapView,null, null, kmlDocument);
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
                        for (int j = 0; j < streetItems.length(); j++){
                            JSONArray streetItemCoordinates = streetItems.getJSONArray(j);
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
                            Marker labelMarker = new Marker(mapView);

                            labelMarker.setTextIcon(titleStreet);
                            // getCenterWithDateLine keeps the label centred correctly when the
                            // polygon's box crosses longitude 180.
                            labelMarker.setPosition(street_polygon.getBounds().getCenterWithDateLine());
                            labelMarker.setInfoWindow(null);
                            labelMarker.setAnchor(0.5F, 1.0F);


                            labelMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker, MapView mapView) {
                                    // Returning false leaves the tap unconsumed, so it passes on
                                    // to other overlays.
                                    return false;
                                }
                            });
                            multiPolygon.add(street_polygon);
                            multiMarkers.add(labelMarker);

                            if (!mapView.getOverlays().contains(street_polygon)){
                                // Adding at the current size appends, so each new polygon and its
                                // label draw above everything before them.
                                mapView.getOverlayManager().add(mapView.getOverlays().size(), street_polygon);
                            }
                            mapView.invalidate();

                            // The map zooms once per polygon, so the view ends on the bounds of
                            // the last one added.
                            mapView.zoomToBoundingBox(street_polygon.getBounds(), true);
                            if (!mapView.getOverlays().contains(labelMarker)){
                                mapView.getOverlayManager().add(mapView.getOverlays().size(), labelMarker);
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
                                    Marker labelMarker = new Marker(mapView);
                                    labelMarker.setTextIcon(titleStreet);
                                    labelMarker.setPosition(street_polygon.getBounds().getCenterWithDateLine());
                                    labelMarker.setInfoWindow(null);
                                    labelMarker.setAnchor(0.5F, 1.0F);


                                    labelMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                                        @Override
                                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                                            return false;
                                        }
                                    });
                                    multiPolygon.add(street_polygon);
                                    multiMarkers.add(labelMarker);


                                    if (!mapView.getOverlays().contains(street_polygon)){
                                        mapView.getOverlayManager().add(mapView.getOverlays().size(), street_polygon);
                                    }
                                    mapView.invalidate();
                                    mapView.zoomToBoundingBox(street_polygon.getBounds(), true);
                                    if (!mapView.getOverlays().contains(labelMarker)){
                                        mapView.getOverlayManager().add(mapView.getOverlays().size(), labelMarker);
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
        return Math.log(Math.tan(Math.toRadians(a) / 2 + Math.PI / 4)) * RADIUS;
    }

    public static double lon2x(double a) {
        // Example: longitude 180 gives pi * 6378137, about 20,037,508 m.
        return Math.toRadians(a) * RADIUS;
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


                Request request = new Request.Builder()
                        .url(AppState.DEV_URL + AppState.DEV_API + "user")
                        .header("Content-Type", "application/json")
                        .header("Authorization", "Bearer " + token)
                        .get()
                        .build();

                // Connecting may take at most 10 s; reads and writes at most 30 s each.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .writeTimeout(30L, TimeUnit.SECONDS)
                        .readTimeout(30L, TimeUnit.SECONDS)
                        .build();

                // enqueue returns at once and runs the callback on an OkHttp thread, so view
                // changes are posted with runOnUiThread.
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        MapActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                changeLanguage(UserLocalStore.userLocalStore.getLanguage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body can be read only once, so it is kept as a string before the
                            // status is checked.
                            final String responseString = response.body().string();
                            if (response.code() == 200) {
                                try {
                                    JSONObject jsonData = new JSONObject(responseString);
                                    if (jsonData.has("id")){
                                        // A missing "email" makes getString throw, which the catch
                                        // below treats as logged out.
                                        if (jsonData.getString("email").equals(UserLocalStore.userLocalStore.getUsername())){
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
                        } catch (MalformedJsonException e) {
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

    public class FindAddress extends AsyncTask<Void, Void, Boolean> {
        String snackbarStr = "";
        JSONObject feature_infos = new JSONObject();
        int countLayers = 0;
        GeoPoint geoPoint;

        FindAddress(GeoPoint geoPoint) {
            this.geoPoint = geoPoint;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // With no network the task returns true with no results. Then no dialog opens, and
                // only the progress bar is hidden.
                if (isNetworkAvailable()) {
                    double latitude = geoPoint.getLatitude();
                    double longitude = geoPoint.getLongitude();

                    // ProjCoordinate takes x first, so longitude must come before latitude here.
                    ProjCoordinate pSource = new ProjCoordinate(longitude, latitude);
                    ProjCoordinate pTarget = new ProjCoordinate();
                    transformToEPSG.transform(pSource, pTarget);

                    // This builds a box of 1 projected unit on each side of the transformed point.
                    // For example, x = 7456000 gives 7455999 to 7456001. It does not depend on the
                    // zoom level, unlike the Mercator box.
                    double minLongTM = pTarget.x - 1;
                    double maxLongTM = pTarget.x + 1;
                    double minLatTM = pTarget.y - 1;
                    double maxLatTM = pTarget.y + 1;

                    // The order is minX,minY,maxX,maxY, which is the order the BBOX parameter
                    // below expects.
                    String bboxStr = minLongTM + "," + minLatTM + "," + maxLongTM + "," + maxLatTM;

                    // zoomCache is an int, so each "> x.99" test means "at least x+1". For
                    // example, zoom 17 gives 10 and zoom 12 gives 60. Below 9 the default of 5 is
                    // kept. The distance shrinks as the zoom grows.
                    int zoomPoint = 5;
                    if (zoomCache > 18.99) {
                        zoomPoint = 1;
                    } else if (zoomCache > 16.99) {
                        zoomPoint = 10;
                    } else if (zoomCache > 14.99) {
                        zoomPoint = 40;
                    } else if (zoomCache > 13.99) {
                        zoomPoint = 50;
                    } else if (zoomCache > 11.99) {
                        zoomPoint = 60;
                    } else if (zoomCache > 10.99) {
                        zoomPoint = 80;
                    } else if (zoomCache > 8.99) {
                        zoomPoint = 100;
                    }

                    // Going north then east by zoomPoint from the tapped point gives the
                    // north-east corner. p2 goes south then west and gives the south-west corner.
                    GeoPoint p1 = this.geoPoint.destinationPoint(zoomPoint, 0).destinationPoint(zoomPoint, 90);
                    GeoPoint p2 = this.geoPoint.destinationPoint(zoomPoint, 180).destinationPoint(zoomPoint, 270);

                    // The minimum bounds come from the south-west corner p2, and the maximum
                    // bounds from the north-east corner p1.
                    double minLat = lat2y(p2.getLatitude());
                    double minLong = lon2x(p2.getLongitude());
                    double maxLat = lat2y(p1.getLatitude());
                    double maxLong = lon2x(p1.getLongitude());

                    // This box is used only for layers whose "crs" is exactly "EPSG:3857". Every
                    // other layer gets bboxStr.
                    String bboxStrMercator = minLong + "," + minLat + "," + maxLong + "," + maxLat;

                    JSONArray list_layers = new JSONArray();

                    // HashMap order is unspecified, so the order of layers and of dialog rows is
                    // not fixed.
                    Iterator it = layersMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        String key = pair.getKey().toString();
                        JSONObject values = (JSONObject) pair.getValue();
                        String name_rs = values.getString("name");
                        String name_cir = values.getString("name_cir");
                        String name_en = values.getString("name_eng");
                        boolean addLayer = true;
                        // This layer is queried only when its entry has a "share" key. Every other
                        // layer is always a candidate.
                        if (key.equals("Digitalni katastarski plan")) {
                            if (!values.has("share")) {
                                addLayer = false;
                            }
                        }
                        // The id is compared with the text "null", so a JSON null read through
                        // getString skips the layer.
                        if (!values.getString("wms_id").equals("null") && addLayer) {
                            if (values.has("zoom_min") && values.has("zoom_max")) {
                                int zoom_min = values.getInt("zoom_min");
                                int zoom_max = values.getInt("zoom_max");

                                // Both zoom bounds are inclusive. A layer missing either bound is
                                // never queried.
                                if (mapView.getZoomLevelDouble() >= zoom_min && mapView.getZoomLevelDouble() <= zoom_max) {

                                    JSONObject wms = values.getJSONObject("wms");
                                    // This counts every layer in zoom range, even those whose
                                    // feature_info is false and which send no request.
                                    countLayers++;

                                    String url = values.getString("url");

                                    // A missing "feature_info" key, or any missing WMS field,
                                    // throws JSONException. That ends the whole loop, and
                                    // doInBackground returns false. Results gathered before that
                                    // point are still shown by onPostExecute.
                                    if (values.getBoolean("feature_info")) {
                                        String layers = wms.getString("layers");
                                        String service = wms.getString("service");
                                        String version = wms.getString("version");
                                        String crs = wms.getString("crs");
                                        String wmsUsername = wms.getString("username").equals("null") ? "" : wms.getString("username");
                                        String wmsPassword = wms.getString("password").equals("null") ? "" : wms.getString("password");
                                        boolean is_srs = wms.getBoolean("is_srs");

                                        String query;
                                        // is_srs picks the "SRS" parameter name with the "srs"
                                        // value. Otherwise "CRS" is sent with the "crs" value.
                                        if (is_srs) {
                                            String srs = wms.getString("srs");
                                            // A 2x2 image with I=0, J=1 asks about one pixel
                                            // inside the tiny box. FEATURE_COUNT caps the answer
                                            // at 10 features.
                                            query = url + "&SERVICE=" + service +
                                                    "&VERSION=" + version +
                                                    "&REQUEST=GetFeatureInfo" +
                                                    "&FORMAT=image%2Fpng" +
                                                    "&INFO_FORMAT=text%2Fhtml" +
                                                    "&SRS=" + srs +
                                                    "&WIDTH=2&HEIGHT=2" +
                                                    "&LAYERS=" + layers +
                                                    "&query_layers=" + layers +
                                                    "&BBOX=";
                                        } else {
                                            query = url + "&SERVICE=" + service +
                                                    "&VERSION=" + version +
                                                    "&REQUEST=GetFeatureInfo" +
                                                    "&FORMAT=image%2Fpng" +
                                                    "&INFO_FORMAT=text%2Fhtml" +
                                                    "&CRS=" + crs +
                                                    "&WIDTH=2&HEIGHT=2" +
                                                    "&LAYERS=" + layers +
                                                    "&query_layers=" + layers +
                                                    "&BBOX=";
                                        }

                                        // The box is chosen from "crs" even when is_srs is set and
                                        // the request sends SRS instead.
                                        if (crs.equals("EPSG:3857")) {
                                            query += bboxStrMercator + "&I=0&J=1&FEATURE_COUNT=10";
                                        } else {
                                            query += bboxStr + "&I=0&J=1&FEATURE_COUNT=10";
                                        }

                                        String credentials = "";
                                        // Basic auth is built only when both username and password
                                        // are non-empty. Otherwise an empty credentials string is
                                        // passed.
                                        if (!wmsUsername.isEmpty() && !wmsPassword.isEmpty()) {
                                            credentials = Credentials.basic(wmsUsername, wmsPassword);
                                        }

                                        String feature_info = getFeatureInfoHtmlData(query, credentials, 0);
                                        // An empty answer adds nothing, so a layer with no hits
                                        // gets no row in the dialog.
                                        if (!feature_info.isEmpty()) {
                                            // Any language other than "rs" or "en" falls back to
                                            // name_cir. Two layers with the same display name
                                            // overwrite each other, because put replaces the
                                            // earlier value.
                                            if (UserLocalStore.userLocalStore.getLanguage().equals("rs")) {
                                                feature_infos.put(name_rs, feature_info);
                                            } else if (UserLocalStore.userLocalStore.getLanguage().equals("en")) {
                                                feature_infos.put(name_en, feature_info);
                                            } else {
                                                feature_infos.put(name_cir, feature_info);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // This runs on the UI thread and ignores success. Whatever was collected before a
            // failure is still shown, and the progress bar is hidden on every path.
            if (feature_infos.length() > 0) {
                try {
                    //Ako je layout prazan
                    if (dialogFeatureInfo == null) {
                        dialogFeatureInfo = new Dialog(MapActivity.this);
                        dialogFeatureInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogFeatureInfo.setCancelable(false);
                        dialogFeatureInfo.setContentView(R.layout.dialog_feature_info);
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.copyFrom(dialogFeatureInfo.getWindow().getAttributes());
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        dialogFeatureInfo.getWindow().setAttributes(layoutParams);
                        dialogFeatureInfo.show();

                        ImageButton imageBtnClose = (ImageButton) dialogFeatureInfo.findViewById(R.id.imageBtnClose);
                        imageBtnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogFeatureInfo.cancel();
                            }
                        });
                    }
                    //Ako layout nije prazan
                    else {
                        dialogFeatureInfo.show();
                    }

                    LinearLayout linearLayout = (LinearLayout) dialogFeatureInfo.findViewById(R.id.linearDialog);
                    // Rows from the previous query are removed before the new ones are added.
                    linearLayout.removeAllViews();

                    Iterator<String> iterator = feature_infos.keys();
                    while (iterator.hasNext()) {

                        // Both values are final so the click listener can capture them. Each row
                        // opens its own layer's HTML.
                        final String key = iterator.next();
                        View convertView = getLayoutInflater().inflate(R.layout.feature_info_label, null);

                        final String fieldsHtml = feature_infos.getString(key);

                        if (convertView.findViewById(R.id.feature_label_tv) != null) {
                            TextView titleView = (TextView) convertView.findViewById(R.id.feature_label_tv);
                            titleView.setText(key);
                            titleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new ShowDialogFeatureInfoFields(key, fieldsHtml).execute();
                                }
                            });
                        }

                        linearLayout.addView(convertView);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBarLoading.setVisibility(View.INVISIBLE);
                }
                progressBarLoading.setVisibility(View.INVISIBLE);
            } else {
                progressBarLoading.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * doInBackground has no work to do. Everything happens on the UI thread in onPostExecute,
     * showing an already built name-to-HTML object.
     */
    public class ShowDialogFeatureInfo extends AsyncTask<Void, Void, Boolean> {
        JSONObject feature_infos = new JSONObject();

        ShowDialogFeatureInfo(JSONObject jsonObject) {
            this.feature_infos = jsonObject;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (feature_infos.length() > 0) {
                    //Ako je layout prazan
                    if (dialogFeatureInfo == null) {
                        dialogFeatureInfo = new Dialog(MapActivity.this);
                        dialogFeatureInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogFeatureInfo.setCancelable(false);
                        dialogFeatureInfo.setContentView(R.layout.dialog_feature_info);
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.copyFrom(dialogFeatureInfo.getWindow().getAttributes());
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        dialogFeatureInfo.getWindow().setAttributes(layoutParams);
                        dialogFeatureInfo.show();

                        ImageButton imageBtnClose = (ImageButton) dialogFeatureInfo.findViewById(R.id.imageBtnClose);
                        imageBtnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogFeatureInfo.cancel();
                            }
                        });
                    }
                    //Ako layout nije prazan
                    else {
                        dialogFeatureInfo.show();
                    }


                    LinearLayout linearLayout = (LinearLayout) dialogFeatureInfo.findViewById(R.id.linearDialog);
                    linearLayout.removeAllViews();

                    Iterator<String> iterator = feature_infos.keys();
                    while (iterator.hasNext()) {

                        final String key = iterator.next();
                        View convertView = getLayoutInflater().inflate(R.layout.feature_info_label, null);

                        final String fieldsHtml = feature_infos.getString(key);

                        if (convertView.findViewById(R.id.feature_label_tv) != null) {
                            TextView titleView = (TextView) convertView.findViewById(R.id.feature_label_tv);
                            titleView.setText(key);
                            titleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new ShowDialogFeatureInfoFields(key, fieldsHtml).execute();
                                }
                            });
                        }

                        linearLayout.addView(convertView);
                    }

                }
                // The progress bar is hidden even when the object is empty. It stays visible only
                // if a JSONException is thrown.
                progressBarLoading.setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This shows one layer's HTML answer under its display name in a second reusable dialog. Empty
     * HTML shows nothing.
     */
    public class ShowDialogFeatureInfoFields extends AsyncTask<Void, Void, Boolean> {
        String title;
        String fields;

        ShowDialogFeatureInfoFields(String title, String fields) {
            this.title = title;
            this.fields = fields;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (fields.length() > 0) {
                    //Ako je layout prazan
                    if (dialogFeatureFields == null) {
                        dialogFeatureFields = new Dialog(MapActivity.this);
                        dialogFeatureFields.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogFeatureFields.setCancelable(false);
                        dialogFeatureFields.setContentView(R.layout.info_block);
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.copyFrom(dialogFeatureFields.getWindow().getAttributes());
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        dialogFeatureFields.getWindow().setAttributes(layoutParams);
                        dialogFeatureFields.show();

                        ImageButton imageBtnClose = (ImageButton) dialogFeatureFields.findViewById(R.id.imageBtnClose);
                        imageBtnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogFeatureFields.cancel();
                            }
                        });
                    }
                    //Ako layout nije prazan
                    else {
                        // Width and height are applied again on every reuse before showing, not
                        // only when the dialog is first built.
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.copyFrom(dialogFeatureFields.getWindow().getAttributes());
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        dialogFeatureFields.getWindow().setAttributes(layoutParams);
                        dialogFeatureFields.show();
                    }

                    TableLayout tableLayout = (TableLayout) dialogFeatureFields.findViewById(R.id.tableDialog);
                    // The info_block layout holds both a table and a WebView. Only the WebView is
                    // used for this HTML.
                    tableLayout.setVisibility(View.GONE);

                    WebView webView = (WebView) dialogFeatureFields.findViewById(R.id.webView);
                    webView.setVisibility(View.VISIBLE);

                    // The HTML is loaded as inline UTF-8 data with no base URL.
                    webView.loadDataWithBaseURL(null, fields, "text/html", "utf-8", null);

                    if (dialogFeatureFields.findViewById(R.id.title) != null) {
                        ((TextView) dialogFeatureFields.findViewById(R.id.title)).setText(title);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This fetches street-name suggestions for the current query, limited by opstina_maticni_broj
     * and naselje.
     */
    public class SearchAddress extends AsyncTask<Void, Void, Boolean> {
        String queryReturn = "";
        String query;
        int opstina_maticni_broj;
        String naselje;

        SearchAddress(String query, int opstina_maticni_broj, String naselje) {
            this.query = query;
            this.opstina_maticni_broj = opstina_maticni_broj;
            this.naselje = naselje;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The shared list and map are replaced at the start of every search, before the
                // network check. A search that finds nothing still leaves them empty.
                list = new ArrayList<>();
                mSearchHashMaps = new HashMap<>();
                if (isNetworkAvailable()) {
                    // Only the query text is URL-encoded. naselje is appended as it stands.
                    URL urladdres = new URL(AppState.DEV_URL + AppState.DEV_API + "getStreatName?string="
                            + URLEncoder.encode(this.query, "UTF-8")
                            + "&opstina=" + this.opstina_maticni_broj
                            + "&naselje=" + naselje);
                    HttpsURLConnection urlConnectionAddres = (HttpsURLConnection) urladdres.openConnection();
                    urlConnectionAddres.setRequestMethod("GET");
                    String responseAddress = IOUtils.toString(urlConnectionAddres.getInputStream());
                    JSONObject jsonObjectAddress = new JSONObject(responseAddress);


                    if (jsonObjectAddress.has("data")) {
                        JSONObject data = jsonObjectAddress.getJSONObject("data");
                        if (data.has("string")) {
                            // The reply is used only if the string it echoes equals the current
                            // searchQuery. A slow answer to an earlier query is dropped.
                            if (searchQuery.equals(data.getString("string"))) {
                                queryReturn = data.getString("string");
                                if (data.has("location")) {
                                    JSONArray location = data.getJSONArray("location");
                                    if (location.length() > 0) {
                                        if (mSearchItems != null) {
                                            mSearchItems.clear();
                                        }
                                        for (int i = 0; i < location.length(); i++) {
                                            JSONObject l = location.getJSONObject(i);
                                            list.add(new SimpleSuggestions(l.getString("naziv_ulice")));

                                            SearchItem searchItem = new SearchItem(
                                                    l.getInt("id_ulice"),
                                                    l.getString("naziv_ulice"),
                                                    l.getInt("naselje_id"),
                                                    l.getInt("id_opstine"),
                                                    l.getString("upolygon"),
                                                    l.getString("naziv_naselja"),
                                                    null
                                            );
                                            // The map is keyed by street name, so a repeated name
                                            // keeps only the last item. The suggestion list still
                                            // gets both entries.
                                            mSearchHashMaps.put(l.getString("naziv_ulice"), searchItem);
                                            if (!mSearchItems.contains(searchItem)) {
                                                mSearchItems.add(searchItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Suggestions are swapped in only when the reply matched the current query. The
            // progress indicator is hidden either way.
            if (searchQuery.equals(queryReturn) && !mSearchItems.isEmpty()) {
                mSearchView.swapSuggestions(list);
                mSearchView.scrollBy(0, 0);
            }
            mSearchView.hideProgress();
        }
    }

    /**
     * This fetches house numbers for one street. Its fields shadow the activity's street_id and
     * titleStreet.
     */
    public class SearchAddressNumber extends AsyncTask<Void, Void, Boolean> {
        int street_id;
        String titleStreet;

        SearchAddressNumber(int street_id, String titleStreet) {
            this.street_id = street_id;
            this.titleStreet = titleStreet;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                list = new ArrayList<>();
                mSearchNumberHashMaps = new HashMap<>();
                if (isNetworkAvailable()) {
                    URL urladdres = new URL(AppState.DEV_URL + AppState.DEV_API + "getStreatNumbers?id_ulice=" + this.street_id);
                    HttpsURLConnection urlConnectionAddres = (HttpsURLConnection) urladdres.openConnection();
                    urlConnectionAddres.setRequestMethod("GET");
                    // The body is read as UTF-8 here.
                    String responseAddress = IOUtils.toString(urlConnectionAddres.getInputStream(), "UTF-8");
                    JSONObject jsonObjectAddress = new JSONObject(responseAddress);

                    if (jsonObjectAddress.has("data")) {
                        JSONObject data = jsonObjectAddress.getJSONObject("data");
                        if (data.has("location")) {
                            JSONArray location = data.getJSONArray("location");
                            if (location.length() > 0) {
                                if (mSearchNumberItems != null) {
                                        mSearchNumberItems.clear();
                                }
                                for (int i = 0; i < location.length(); i++) {
                                    JSONObject l = location.getJSONObject(i);
                                    GeoPoint geoPoint = new GeoPoint(l.getDouble("latitude"), l.getDouble("longitude"));

                                    // Only the id, label and point matter for a number. The unused
                                    // fields get zeros and nulls.
                                    SearchItem searchItem = new SearchItem(
                                            l.getInt("id"),
                                            this.titleStreet + " " + l.getString("broj"),
                                            0, 0,
                                            null, null,
                                            geoPoint
                                    );
                                    // The label is the street title plus " " plus the number. For
                                    // example, street title "Main" and number "12a" give "Main
                                    // 12a". The suggestion and the map key use the same label, so
                                    // a picked suggestion finds its item.
                                    list.add(new SimpleSuggestions(this.titleStreet + " " + l.getString("broj")));
                                    mSearchNumberHashMaps.put(this.titleStreet + " " + l.getString("broj"), searchItem);
                                    if (!mSearchNumberItems.contains(searchItem)) {
                                        mSearchNumberItems.add(searchItem);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Unlike the street search, there is no stale-query check here. Any non-empty result
            // replaces the suggestions.
            if (!mSearchNumberItems.isEmpty()) {
                mSearchView.swapSuggestions(list);
                mSearchView.scrollBy(0, 0);
            }
            mSearchView.hideProgress();
        }
    }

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
                        // The adapter is attached to the list view, so it is cleared on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                katastarskeOpstineAdapter.clear();
                            }
                        });
                    }
                    URL url = new URL(AppState.DEV_URL + AppState.DEV_API + "getKatOpstinu/" + id);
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
                    JSONObject jsonResponse;
                    // Previous results are cleared before the request, even if this response is
                    // later ignored.
                    list = new ArrayList<>();
                    mKatastarObj.clear();
                    mSearchKatastarHashMaps = new HashMap<>();
                    // The query is URL-encoded as UTF-8 so spaces and non-ASCII letters survive in
                    // the query string.
                    URL url = new URL(AppState.DEV_URL + AppState.DEV_API + "getParceleIObjekte/" + id + "?string=" + URLEncoder.encode(query, "UTF-8"));
                    HttpsURLConnection client = (HttpsURLConnection) url.openConnection();
                    client.setRequestMethod("GET");
                    String jsonString = IOUtils.toString(client.getInputStream(),"UTF-8");
                    jsonResponse = new JSONObject(jsonString);
                    if(jsonResponse.has("data")){
                        JSONObject data = jsonResponse.getJSONObject("data");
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
                                        String label = jsonObjekat.getString("brparcele")+" (Objekat)";
                                        list.add(new SimpleSuggestions(label));
                                        mSearchKatastarHashMaps.put(label, objObjekat);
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
                                        String label = jsonParcela.getString("brparcele")+" (Parcela)";
                                        list.add(new SimpleSuggestions(label));
                                        mSearchKatastarHashMaps.put(label, objParcela);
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
                URL urlLayers = new URL(AppState.DEV_URL + AppState.DEV_API + "getLayers");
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
                                                            if(zoom>zoom_min && zoom<zoom_max) {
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
                    String basicAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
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
