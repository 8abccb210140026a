package rs.belnevio.and_belnevio;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.ProjCoordinate;
import rs.belnevio.and_belnevio.osmdroid.tileprovider.tilesource.XYTileSource;
import rs.belnevio.and_belnevio.osmdroid.util.BoundingBox;
import rs.belnevio.and_belnevio.osmdroid.util.GeoPoint;
import rs.belnevio.and_belnevio.osmdroid.views.MapView;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.GroundOverlay;
import rs.belnevio.and_belnevio.osmdroid.views.overlay.TilesOverlay;
import rs.belnevio.and_belnevio.wms.WMSTileSource;

public class MapActivity extends AppCompatActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,  View.OnTouchListener {

    private MapView mapView = null;
    ActionBarDrawerToggle mToggle;
    private RecyclerView recyclerView;
    private BaseMapAdapter mAdapter;
    LinearLayout secondSlidePanel;
    JSONObject objectData;
    ArrayList themeObjects;
    BasicCoordinateTransform transformFromMercator;
    BasicCoordinateTransform transformToEPSG;
    Boolean isScrolling;
    HashMap<String, JSONObject> layersMap;
    // Hashmapa koja sadrzi GroundOverlay slojeve
    HashMap<String, GroundOverlay> groundOverlayLayers;
    // Hashmapa koja sadrzi WMS Tile Overlay slojeve
    HashMap<String, TilesOverlay> wmsOverlayLayers;
    // Hashmapa koja sadrzi Tile Overlay slojeve
    HashMap<String, TilesOverlay> tileOverlayLayers;
    // Hasmapa koja sadrzi informacije o update run slojevima
    HashMap<String, SetUpdatedGroundOverlay> updateRunning;
    // Hashmapa koja sadrzi zoom level od kad je mapa lastupdated
    HashMap<String, Double> groundOverlayZoom;
    // ArrayList koji sadrzi informacije o sloju ili slojevima koji treba da se update-uju
    ArrayList updateLayers;
    /**
     * Holds the DKP image separately from groundOverlayLayers, and checkBbox handles it on its own
     * path.
     */
    GroundOverlay groundOverlayDKP;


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
                                if (theme.getJSONObject("type").getString("name").equals("WMS")) {
                                    JSONObject wmsServer = theme.getJSONObject("wms");
                                    if (!wmsServer.getString("username").equals("null")) {
                                        wmsServer.getString("username");
                                    }
                                    if (!wmsServer.getString("password").equals("null")) {
                                        wmsServer.getString("password");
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
                                    final WMSTileSource wmsTile = new WMSTileSource(basemap, new String[]{form}, null, null, null, null, 512, transformToEPSG,transformFromMercator,null,null);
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
                ProjCoordinate pcSRS1 = new ProjCoordinate(west, south);
                ProjCoordinate pcSRS2 = new ProjCoordinate();
                transformToEPSG.transform(pcSRS1, pcSRS2);
                ProjCoordinate pcSRS12 = new ProjCoordinate(east, north);
                ProjCoordinate pcSRS22 = new ProjCoordinate();
                transformToEPSG.transform(pcSRS12, pcSRS22);
                String bboxSRS = pcSRS2.x + "," + pcSRS2.y + "," + pcSRS22.x + "," + pcSRS22.y;
                GeoPoint northWest = new GeoPoint(bbox.getLatNorth(), bbox.getLonWest());
                GeoPoint southEast = new GeoPoint(bbox.getLatSouth(), bbox.getLonEast());
                String bboxLatLng = lon2x(bbox.getLonWest()) + "," + lat2y(bbox.getLatSouth()) + "," + lon2x(bbox.getLonEast()) + "," + lat2y(bbox.getLatNorth());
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
                                    bboxPart = bboxLatLng;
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
                            // A color of 0 is fully transparent ARGB, so the layers underneath
                            // show while tiles load.
                            to.setLoadingBackgroundColor(0);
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

}
