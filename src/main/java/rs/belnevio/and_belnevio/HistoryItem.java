package rs.belnevio.and_belnevio;

/**
 * One saved KML file in the history list: its number, full path, the date shown and the time it
 * was last modified.
 */
public class HistoryItem {

    int id;
    String path;
    String date;
    long lastModified;

    public HistoryItem(int id, String path, String date, long lastModified) {
        this.id = id;
        this.path = path;
        this.date = date;
        this.lastModified = lastModified;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getDate() {
        return date;
    }
}
