/*
 * Stand-in for the app's server (its API, its WMS and its tile and image hosts), which can't be
 * had here. One HTTPS server on loopback, with a self-signed certificate, answering from the small
 * data set in stubs/server/data: every answer is computed from the request and that data. Map
 * images are plain PNGs of the asked size (no renderer); tiles, thumbnails and legends are plain
 * placeholder PNGs. URLs in its answers point back at itself. Each request is written to a log.
 *
 * java standin.StandInServer PORT KEYSTORE DATA_DIR REQUEST_LOG
 */
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.osgeo.proj4j.BasicCoordinateTransform;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.ProjCoordinate;

public class StandInServer {

    private final String base;
    private final String dataDir;
    private final PrintWriter log;
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final BasicCoordinateTransform mercatorToUtm;

    StandInServer(String base, String dataDir, PrintWriter log) {
        this.base = base;
        this.dataDir = dataDir;
        this.log = log;
        CRSFactory factory = new CRSFactory();
        mercatorToUtm = new BasicCoordinateTransform(factory.createFromName("EPSG:3857"), factory.createFromName("EPSG:32634"));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StandInServer standIn = new StandInServer("https://127.0.0.1:" + port + "/", args[2],
                new PrintWriter(new FileWriter(args[3], true), true));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on https://127.0.0.1:" + port + "/");
    }

    private JsonElement data(String name) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataDir, name)), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", base));
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
                + (auth == null ? "" : " Authorization: " + auth));
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/api/")) {
                api(exchange, path.substring("/api/".length()), query, auth);
            } else if (path.startsWith("/wms/")) {
                wms(exchange, path.substring("/wms/".length()), query, auth);
            } else if (path.startsWith("/tiles/") || path.startsWith("/images/")) {
                // Tiles are 256 pixels square, thumbnails 64, legends 120 by 24; each set or image has its colour.
                String name = path.split("/")[2];
                boolean image = path.startsWith("/images/");
                boolean legend = name.startsWith("legend");
                png(exchange, legend ? 120 : image ? 64 : 256, legend ? 24 : image ? 64 : 256, color(name, 255));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void api(HttpExchange exchange, String call, Map<String, String> query, String auth) throws IOException {
        if (call.equals("getTranslations")) {
            json(exchange, 200, data("translations.json"));
        } else if (call.equals("getThemes")) {
            json(exchange, 200, data("themes.json"));
        } else if (call.equals("getOpstine")) {
            json(exchange, 200, data("opstine.json"));
        } else if (call.equals("getLayers")) {
            json(exchange, 200, data("layers.json"));
        } else if (call.equals("login") && exchange.getRequestMethod().equals("POST")) {
            login(exchange);
        } else if (call.equals("user")) {
            JsonObject user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (user == null) {
                json(exchange, 401, message("Unauthenticated."));
            } else {
                json(exchange, 200, user);
            }
        } else if (call.equals("getStreatName")) {
            json(exchange, 200, streets(query));
        } else if (call.equals("getStreatNumbers")) {
            json(exchange, 200, numbers(query.getOrDefault("id_ulice", "")));
        } else if (call.startsWith("getKatOpstinu/")) {
            JsonArray opstine = new JsonArray();
            for (JsonElement ko : data("cadastre.json").getAsJsonArray()) {
                if (ko.getAsJsonObject().get("opstina_maticni_broj").getAsString().equals(call.substring("getKatOpstinu/".length()))) {
                    JsonObject item = new JsonObject();
                    item.add("kat_opstina_imel", ko.getAsJsonObject().get("kat_opstina_imel"));
                    item.add("kat_opstina_maticni_broj", ko.getAsJsonObject().get("kat_opstina_maticni_broj"));
                    opstine.add(item);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("opstine", opstine);
            json(exchange, 200, answer);
        } else if (call.startsWith("getParceleIObjekte/")) {
            json(exchange, 200, parcels(call.substring("getParceleIObjekte/".length()), query.getOrDefault("string", "")));
        } else {
            json(exchange, 404, message("Not found."));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        for (JsonElement element : data("users.json").getAsJsonArray()) {
            JsonObject user = element.getAsJsonObject();
            if (body.has("email") && body.has("password")
                    && user.get("email").getAsString().equalsIgnoreCase(body.get("email").getAsString())
                    && user.get("password").getAsString().equals(body.get("password").getAsString())) {
                JsonObject profile = new JsonObject();
                profile.add("id", user.get("id"));
                profile.add("email", user.get("email"));
                profile.add("name", user.get("name"));
                String token = UUID.randomUUID().toString();
                tokens.put(token, profile);
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", token);
                answer.addProperty("refresh_token", UUID.randomUUID().toString());
                answer.addProperty("token_type", "Bearer");
                answer.add("user", profile);
                json(exchange, 200, answer);
                return;
            }
        }
        json(exchange, 401, message("Pogrešna e-pošta ili lozinka."));
    }

    /** Streets of the municipality (and settlement, when one is asked) whose name holds the text. */
    private JsonObject streets(Map<String, String> query) throws IOException {
        String text = query.getOrDefault("string", "");
        JsonArray location = new JsonArray();
        for (JsonElement element : data("streets.json").getAsJsonArray()) {
            JsonObject street = element.getAsJsonObject();
            String naselje = query.getOrDefault("naselje", "");
            if (street.get("id_opstine").getAsString().equals(query.get("opstina"))
                    && (naselje.isEmpty() || street.get("naselje_id").getAsString().equals(naselje))
                    && plain(street.get("naziv_ulice").getAsString()).contains(plain(text))) {
                JsonObject item = street.deepCopy();
                item.remove("brojevi");
                location.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("string", text);
        data.add("location", location);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private JsonObject numbers(String streetId) throws IOException {
        JsonArray location = new JsonArray();
        for (JsonElement element : data("streets.json").getAsJsonArray()) {
            if (element.getAsJsonObject().get("id_ulice").getAsString().equals(streetId)) {
                location = element.getAsJsonObject().getAsJsonArray("brojevi");
            }
        }
        JsonObject data = new JsonObject();
        data.add("location", location);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    /** Parcels and buildings of the cadastral municipality whose number starts with the text. */
    private JsonObject parcels(String koId, String text) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("string", text);
        data.add("objekti", new JsonArray());
        data.add("parcele", new JsonArray());
        for (JsonElement element : data("cadastre.json").getAsJsonArray()) {
            JsonObject ko = element.getAsJsonObject();
            if (ko.get("kat_opstina_maticni_broj").getAsString().equals(koId)) {
                for (String kind : new String[]{"objekti", "parcele"}) {
                    for (JsonElement feature : ko.getAsJsonArray(kind)) {
                        if (feature.getAsJsonObject().get("brparcele").getAsString().startsWith(text.trim())) {
                            data.getAsJsonArray(kind).add(feature);
                        }
                    }
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private void wms(HttpExchange exchange, String service, Map<String, String> query, String auth) throws IOException {
        // The base maps and the layers: those with a WMS user and password guard their service.
        JsonArray guarded = data("themes.json").getAsJsonArray();
        for (JsonElement category : data("layers.json").getAsJsonObject().getAsJsonArray("categories")) {
            guarded.addAll(category.getAsJsonObject().getAsJsonArray("layers"));
        }
        for (JsonElement element : guarded) {
            JsonObject layer = element.getAsJsonObject();
            JsonElement wms = layer.get("wms");
            if (layer.get("url").getAsString().equals(base + "wms/" + service + "?") && wms != null && wms.isJsonObject()
                    && !wms.getAsJsonObject().get("username").isJsonNull()) {
                String expected = "Basic " + Base64.getEncoder().encodeToString((wms.getAsJsonObject().get("username").getAsString()
                        + ":" + wms.getAsJsonObject().get("password").getAsString()).getBytes(StandardCharsets.UTF_8));
                if (!expected.equals(auth)) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"wms\"");
                    send(exchange, 401, "text/plain", "unauthorized");
                    return;
                }
            }
        }
        // Parameter names are looked up exactly as written here (REQUEST, FORMAT and WIDTH in
        // capitals, query_layers in lower case), so "request=GetMap" falls through to the 400
        // answer, whereas WMS treats parameter names without regard to case.
        String request = query.getOrDefault("REQUEST", "");
        if (request.equalsIgnoreCase("GetFeatureInfo")) {
            send(exchange, 200, "text/html", featureInfo(query));
        } else if (request.equalsIgnoreCase("GetMap") && !query.getOrDefault("FORMAT", "").matches("|image/png")) {
            send(exchange, 200, "application/vnd.ogc.se_xml", "<ServiceExceptionReport><ServiceException code=\"InvalidFormat\">"
                    + query.get("FORMAT") + " is not offered</ServiceException></ServiceExceptionReport>");
        } else if (request.equalsIgnoreCase("GetMap")) {
            // GetMap here ignores BBOX, CRS or SRS and STYLES and answers WIDTH by HEIGHT pixels
            // all of one colour derived from the LAYERS name, unlike a WMS server, which draws the
            // asked layers' content inside the asked box; a missing or unreadable size becomes 1
            // pixel.
            int width = Math.max(1, parse(query.get("WIDTH")));
            int height = Math.max(1, parse(query.get("HEIGHT")));
            // TRANSPARENT=TRUE here makes every pixel equally see-through (alpha 110 of 255),
            // whereas in WMS it makes only the pixels without map content transparent.
            png(exchange, width, height, color(query.getOrDefault("LAYERS", service), "TRUE".equalsIgnoreCase(query.get("TRANSPARENT")) ? 110 : 255));
        } else {
            send(exchange, 400, "text/xml", "<ServiceExceptionReport>unknown request</ServiceExceptionReport>");
        }
    }

    /** An HTML table of the data's parcel that holds the middle of the asked box, or no table. */
    private String featureInfo(Map<String, String> query) throws IOException {
        String layers = query.getOrDefault("query_layers", "");
        String[] box = query.getOrDefault("BBOX", "").split(",");
        // GetFeatureInfo here always answers HTML whatever INFO_FORMAT asks for, and only for the
        // query_layers values dkp or parcele; any other gives the same no-data page.
        if (box.length != 4 || !(layers.equals("dkp") || layers.equals("parcele"))) {
            return "<html><body>Nema podataka.</body></html>";
        }
        double x = (Double.parseDouble(box[0]) + Double.parseDouble(box[2])) / 2;
        double y = (Double.parseDouble(box[1]) + Double.parseDouble(box[3])) / 2;
        String crs = query.containsKey("CRS") ? query.get("CRS") : query.getOrDefault("SRS", "");
        if (crs.equals("EPSG:3857")) {
            ProjCoordinate utm = new ProjCoordinate();
            mercatorToUtm.transform(new ProjCoordinate(x, y), utm);
            x = utm.x;
            y = utm.y;
        }
        for (JsonElement ko : data("cadastre.json").getAsJsonArray()) {
            for (JsonElement element : ko.getAsJsonObject().getAsJsonArray("parcele")) {
                JsonObject parcel = element.getAsJsonObject();
                if (contains(ring(parcel.getAsJsonObject("geometrija")), x, y)) {
                    StringBuilder html = new StringBuilder("<html><body><table>\n");
                    html.append("<tr><td>Katastarska opština</td><td>").append(ko.getAsJsonObject().get("kat_opstina_imel").getAsString()).append("</td></tr>\n");
                    html.append("<tr><td>Broj parcele</td><td>").append(parcel.get("brparcele").getAsString()).append("</td></tr>\n");
                    html.append("<tr><td>Površina</td><td>").append(parcel.get("povrsina").getAsString()).append(" m2</td></tr>\n");
                    html.append("<tr><td>Kultura</td><td>").append(parcel.get("kultura").getAsString()).append("</td></tr>\n");
                    if (parcel.has("prethodni_zahtevi")) {
                        html.append("<tr><td>Prethodni zahtevi</td><td width='200px'>").append(parcel.get("prethodni_zahtevi").getAsString()).append("</td></tr>\n");
                    }
                    return html.append("</table></body></html>").toString();
                }
            }
        }
        return "<html><body>Nema podataka.</body></html>";
    }

    /** The outer ring of a Polygon, or of the first polygon of a MultiPolygon. */
    private static JsonArray ring(JsonObject geometry) {
        JsonArray coordinates = geometry.getAsJsonArray("coordinates");
        return geometry.get("type").getAsString().equals("MultiPolygon")
                ? coordinates.get(0).getAsJsonArray().get(0).getAsJsonArray() : coordinates.get(0).getAsJsonArray();
    }

    private static boolean contains(JsonArray ring, double x, double y) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double xi = ring.get(i).getAsJsonArray().get(0).getAsDouble(), yi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
            double xj = ring.get(j).getAsJsonArray().get(0).getAsDouble(), yj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Lower case without diacritics, so "Pozeska" finds "Požeška". */
    static String plain(String text) {
        String lower = text.toLowerCase(Locale.ROOT).replace("đ", "dj");
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A colour of its own for each layer, tile set or image name. */
    private static Color color(String name, int alpha) {
        int hash = name.hashCode();
        return new Color(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f), alpha);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                // A key sent twice keeps its last non-empty value.
                if (!value.isEmpty() || !values.containsKey(key)) {
                    values.put(key, value);
                }
            }
        }
        return values;
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", new GsonBuilder().serializeNulls().create().toJson(body));
    }

    private static void png(HttpExchange exchange, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int argb = color.getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        send(exchange, 200, "image/png", bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
