package rs.belnevio.and_belnevio;

public class AppState {
    public static final String DEV_API = "api/";
    /**
     * Ends with a slash because image paths from the base map JSON are appended to it as is.
     */
    public static final String DEV_URL = "https://mobi.geosrbija.rs/";
}
