package rs.belnevio.and_belnevio;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgeo.proj4j.BasicCoordinateTransform;
import rs.belnevio.and_belnevio.osmdroid.tileprovider.tilesource.XYTileSource;
import rs.belnevio.and_belnevio.osmdroid.util.GeoPoint;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Marker;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polygon;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.Polyline;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import rs.belnevio.and_belnevio.wms.WMSTileSource;

public class MapActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, View.OnTouchListener
{

    private RecyclerView recyclerView;
    BasicCoordinateTransform transformFromMercator;
    BasicCoordinateTransform transformToEPSG;
    private MapView mapView= null;
    Polyline polyline;
    Polygon polygon;
    Marker marker;
    Boolean isPolyline;
    Boolean isPolygon;
    ArrayList<Marker> markers;
    BigDecimal area;
    TextView areaTextView;
    TextView distanceTextView;
    private BaseMapAdapter mAdapter;
    FloatingSearchView mSearchView;
    List<SearchItem> mSearchItems;
    HashMap<String, SearchItem> mSearchHashMaps;
    List<SearchSuggestion> list;
    ArrayList themeObjects;
    String searchQuery;

    public void setBaseMapSelector(JSONObject themeObject, ImageView imageView){
        if(themeObjects != null && !themeObjects.isEmpty()) {
            int childCount = recyclerView.getAdapter().getItemCount();
            for (int i = 0; i < childCount; i++) {
                View v = recyclerView.getChildAt(i);
                if (v instanceof ImageView) {
                    ImageView gt = (ImageView) v;

                    if (gt != imageView) {
                        gt.setBackgroundResource(0);
                    } else {
                        gt.setBackgroundResource(R.drawable.basemap_selected);
                        try {
                            XYTileSource wmsTileSource;
                            WMSTileSource wmsTileSource2;
                            String baseMapName = themeObject.getString("name");
                            String baseMapUrl = "";

                            if (themeObject.getJSONObject("type").getString("name").equals("WMS")) {
                                JSONObject baseMapWMS = themeObject.getJSONObject("wms");
                                String baseMapUserName = "";
                                if (!baseMapWMS.getString("username").equals("null")) {
                                    baseMapUserName = baseMapWMS.getString("username");
                                }
                                String baseMapPassword = "";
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
                                wmsTileSource = null;
                                String[] urls = {baseMapUrl};
                                wmsTileSource2 = new WMSTileSource(baseMapName, urls, null, null, null, null, 512, transformToEPSG, transformFromMercator, null, null);
                                mapView.setTileSource(wmsTileSource2);
                            } else {
                                wmsTileSource = new XYTileSource(baseMapName, 3, 20, 512, ".png", new String[]{baseMapUrl}, transformToEPSG);
                                mapView.setTileSource(wmsTileSource);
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
        if((View) areaTextView.getParent() != null) {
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


        ArrayList<GeoPoint> pair = new ArrayList();


        if(markers.size() > 1){
            for(int i = 0; i < markers.size(); i++){
                if (i > 0) {
                    endPointMarker = markers.get(i).getPosition();
                    distance += startPointMarker.distanceToAsDouble(endPointMarker);
                }

                startPointMarker = markers.get(i).getPosition();

                pair.add(startPointMarker);

                if(markers.size() - 1 == i) {
                    if (isPolygon) {
                        endPointMarker = markers.get(0).getPosition();
                        distance += startPointMarker.distanceToAsDouble(endPointMarker);
                        pair.add(endPointMarker);
                    }
                }
            }

            if(isPolygon) {
                Double a = calculateAreaOfGPSPolygonOnSphereInSquareMeters(pair, 6371000);
                area = new BigDecimal(a).setScale(0, RoundingMode.FLOOR);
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
                        HttpsURLConnection averageConnection =
                                (HttpsURLConnection) new URL("https://mobi.geosrbija.rs/api/getStreatName?" +
                                        "string=" + URLEncoder.encode(matchStr, "UTF-8")+
                                        "&opstina="+opstina_maticni_broj +
                                        "&naselje=" + naselje).openConnection();

                        averageConnection.setRequestMethod("GET");
                        String averageJSON = IOUtils.toString(averageConnection.getInputStream());

                        JSONObject jsonObject = new JSONObject(averageJSON);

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
                        getFeatureInfoHtmlData(url, auth, countNumber + 1);
                    }else{
                        return "";
                    }
                }
            }else {
                if(countNumber < 3) {
                    getFeatureInfoHtmlData(url, auth, countNumber + 1);
                }else{
                    return "";
                }
            }
        }catch (Exception e){
            if(countNumber < 3) {
                getFeatureInfoHtmlData(url, auth, countNumber + 1);
            }else{
                return "";
            }
        }

        if(countNumber < 3) {
            return getFeatureInfoHtmlData(url, auth, countNumber + 1);
        }else{
            return "";
        }
    }
}
