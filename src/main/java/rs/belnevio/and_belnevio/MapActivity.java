package rs.belnevio.and_belnevio;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgeo.proj4j.BasicCoordinateTransform;
import rs.belnevio.and_belnevio.osmdroid.tileprovider.MapTileProviderBasic;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.GroundOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Marker;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.MinimapOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polygon;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polyline;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.ScaleBarOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.TilesOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.compass.CompassOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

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
    long scrollTime;
    /**
     * Starts as an empty string rather than null, so string operations on it work before the first
     * assignment.
     */
    String searchQuery = "";
    String titleStreet = "";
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
    int zoomCache;
    int zoomedTwiceMin,zoomedTwiceMax;
    DrawerLayout mDrawerLayout;
    FloatingSearchView mSearchView,mSearchView2;
    List<SearchItem> mSearchItems = new ArrayList<>(),mSearchNumberItems = new ArrayList<>();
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
    HashMap<String, List<JSONObject>> expandableListDetail = new HashMap<>();
    HashMap<String, JSONObject> expandableListTitleDetail = new HashMap<>();
    HashMap<String, JSONObject> layersMap = new HashMap<>();
    HashMap<String, JSONArray> featureinfoFields = new HashMap<>();
    HashMap<String, GroundOverlay> groundOverlayLayers = new HashMap<>();
    HashMap<String, TilesOverlay> wmsOverlayLayers = new HashMap<>();
    HashMap<String, TilesOverlay> tileOverlayLayers = new HashMap<>();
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
    Boolean savedKml = true;
    Boolean showLegendBtn = false;
    Button btnShowSearchFilter,imgBtnSearch;
    SlidingUpPanelLayout sliding_layout;
    ProgressBar progressBarLoading,progressBar,progressBarOpstine;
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
    /**
     * Raw lists like these accept any element type, so code that reads them must cast each element
     * to the expected type.
     */
    ArrayList updateLayers = new ArrayList<>(),themeObjects = new ArrayList<>();
    HashMap<String,JSONObject> opstineMap = new HashMap<>();
    HashMap<String,JSONObject> katastarskeOpstineMap = new HashMap<>();
    HashMap<String,JSONObject> katastarskiPodaciMap = new HashMap<>();
    Bitmap bitmapOverlay;
    ImageButton btnSaveKml;
    ImageButton ic_dkp;
    Switch enableDrawBtnShow;
    Button logOut;
    boolean doubleBackToExitPressedOnce = false;

}
