package rs.belnevio.and_belnevio;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import okhttp3.Credentials;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.ProjCoordinate;
import rs.belnevio.and_belnevio.osmdroid.util.GeoPoint;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;

public class MapActivity extends AppCompatActivity
        implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,
        View.OnTouchListener {

    private MapView mapView = null;

    //Dialog
    Dialog dialogFeatureInfo,dialogFeatureFields;
    ProgressBar progressBarLoading;
    HashMap<String, JSONObject> layersMap;

    FloatingSearchView mSearchView;
    List<SearchItem> mSearchItems, mSearchNumberItems;
    List<SearchSuggestion> list;
    HashMap<String, SearchItem> mSearchHashMaps, mSearchNumberHashMaps;
    BasicCoordinateTransform transformToEPSG;
    String searchQuery;
    int zoomCache;
    int street_id;
    String titleStreet;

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
                    URL urladdres = new URL("https://mobile-api.example/api/getStreatName?string="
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
                    URL urladdres = new URL("https://mobile-api.example/api/getStreatNumbers?id_ulice=" + this.street_id);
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

}
