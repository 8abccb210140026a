/*
 * Plain holder for one search result, read by SearchAdapter, where a null geoPoint selects the
 * label that appends the getNaselje() value.
 */
package rs.belnevio.and_belnevio;

import org.osmdroid.util.GeoPoint;

public class SearchItem {

    /**
     * The fields are package-private, so code in this package can read or change them without
     * going through the setters.
     */
    String text;
    int naselje_id;
    int id_opstine;
    String upolygon;
    GeoPoint geoPoint;
    int id;
    String naselje;

    /**
     * The argument order differs from the field order: id comes first and naselje comes before
     * geoPoint. Swapping the String arguments text, upolygon or naselje would still compile, so
     * check call sites by position.
     */
    public SearchItem(int id, String text, int naselje_id, int id_opstine, String upolygon, String naselje, GeoPoint geoPoint) {
        this.id = id;
        this.text = text;
        this.naselje_id = naselje_id;
        this.id_opstine = id_opstine;
        this.upolygon = upolygon;
        this.naselje = naselje;
        this.geoPoint = geoPoint;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getNaselje_id() {
        return naselje_id;
    }

    public void setNaselje_id(int naselje_id) {
        this.naselje_id = naselje_id;
    }

    public int getId_opstine() {
        return id_opstine;
    }

    public void setId_opstine(int id_opstine) {
        this.id_opstine = id_opstine;
    }

    public String getUpolygon() {
        return upolygon;
    }

    public void setUpolygon(String upolygon) {
        this.upolygon = upolygon;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNaselje() {
        return naselje;
    }

    public void setNaselje(String naselje) {
        this.naselje = naselje;
    }
}
