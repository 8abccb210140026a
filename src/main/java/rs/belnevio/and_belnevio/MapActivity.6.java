package rs.belnevio.and_belnevio;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.ProjCoordinate;
import rs.belnevio.and_belnevio.osmdroid.tileprovider.MapTileProviderBasic;
import rs.belnevio.and_belnevio.osmdroid.tileprovider.tilesource.XYTileSource;
import rs.belnevio.and_belnevio.osmdroid.util.BoundingBox;
import rs.belnevio.and_belnevio.osmdroid.util.GeoPoint;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.TilesOverlay;
import rs.belnevio.and_belnevio.wms.WMSTileSource;

/**
 * Map screen that shows WMS and XYZ tile layers over a MapView, keeps one overlay per layer name
 * for reuse, and keeps the legend list in step with the layers that are switched on.
 */
public class MapActivity extends AppCompatActivity
        implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,
        View.OnTouchListener {

    private MapView mapView = null;
    Dialog dialogLegend;
    HashMap<String,JSONObject> layersMap;
    LegendAdapter legendAdapter;

    ListView listViewLegend;
    ProgressBar progressBarLoading;
    DrawerLayout mDrawerLayout;
    Boolean isScrolling;
    Resources resources;
    Boolean dkpChecked;
    BasicCoordinateTransform transformToEPSG, transformFromMercator;
    List<SearchSuggestion> list;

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
            // Both corners are projected with transformToEPSG after clamping, so bboxTrue never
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
            // longitude.
            final GeoPoint northWest = new GeoPoint(mBoundingBox.getLatNorth(), mBoundingBox.getLonWest());
            final GeoPoint southEast = new GeoPoint(mBoundingBox.getLatSouth(), mBoundingBox.getLonEast());

            String format, request, service, version,
                    layers, styles, username, password, url, legend_url;
            Boolean legend, transparent;

            String crs, width, height;

            // WMS BBOX order is minX,minY,maxX,maxY, taken from the projected south-west and
            // north-east corners.
            String bboxTrue = String.valueOf(west) + "," + String.valueOf(south) + "," + String.valueOf(east) + "," + String.valueOf(north);
            // Built from the unclamped box through lon2x/lat2y. Only used when the layer's crs is
            // EPSG:3857.
            String bboxFalse = String.valueOf(lon2x(mBoundingBox.getLonWest())) + "," + String.valueOf(lat2y(mBoundingBox.getLatSouth())) + "," + String.valueOf(lon2x(mBoundingBox.getLonEast())) + "," + String.valueOf(lat2y(mBoundingBox.getLatNorth()));

            Integer widthDr, heightDr;
            // Tiled layers ask for fixed 512 x 512 images. A single-image request is sized to the
            // map view in pixels, so it covers the whole view in one image.
            if (isWmsLayers) {
                width = "512";
                height = "512";
            } else {
                widthDr = mapView.getWidth();
                width = String.valueOf(widthDr);
                heightDr = mapView.getHeight();
                height = String.valueOf(heightDr);
            }
            legendsUrl.size();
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
                                            // The layer's entry is replaced with the legends this
                                            // call added, and removeLegend later removes exactly
                                            // these.
                                            if (!legendsUrl.containsKey(name)) {
                                                legendsUrl.put(name, mLegendItemsArr);
                                            } else {
                                                legendsUrl.remove(name);
                                                legendsUrl.put(name, mLegendItemsArr);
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
                                            url = url + bboxFalse;
                                        else
                                            url = url + bboxTrue;
                                        // Single-image layers are fetched again on every call and
                                        // placed between northWest and southEast. They are not
                                        // cached in a map.
                                        new SetUpdatedGroundOverlay(url, username, password, northWest, southEast, name, checkBox, 0, isDkp).execute();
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
                                if (!mLegendItems.isEmpty()) ;
                            }
                            // The existing adapter holds mLegendItems itself, so a notify is
                            // enough to show the additions.
                            legendAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

                final String finalName = name;
                final CheckBox finalCheckBox = checkBox;
                // Clears the scrolling flag so a failed load does not leave it set.
                isScrolling = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBarLoading.getVisibility() == View.VISIBLE) {
                            progressBarLoading.setVisibility(View.INVISIBLE);
                        }
                        if (finalCheckBox != null) {
                            finalCheckBox.setChecked(false);
                        }
                       removeLegend(finalName);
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

    HashMap<String,TilesOverlay> wmsOverlayLayers;
    HashMap<String,TilesOverlay> tileOverlayLayers;
    HashMap<String,Double> groundOverlayZoom;
    HashMap<String, ArrayList<Legend>> legendsUrl;
    List<Legend> mLegendItems;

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

    Dialog dialogFeatureFields;
    Dialog dialogFeatureInfo;
    Dialog dialogDetal;
    Boolean isWmsLayers;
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
                                if (jsonObjectSettings.has("legend_url")) {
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
}
