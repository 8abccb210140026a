package rs.belnevio.and_belnevio;

public class AppState {
    public static final String DEV_API = "api/";
    /**
     * Ends with a slash because image paths from the base map JSON are appended to it as is. The
     * JVM system property "belnevio.url" replaces it, so a run can point the app at another server.
     */
    public static final String DEV_URL = System.getProperty("belnevio.url", "https://mobi.geosrbija.rs/");
}
