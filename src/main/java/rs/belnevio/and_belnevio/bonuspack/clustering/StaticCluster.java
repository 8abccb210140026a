package rs.belnevio.and_belnevio.bonuspack.clustering;

import java.util.ArrayList;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

/**
 * Static cluster = a marker for several markers. <br>
 * To be used when creating Clustering overlays.
 *
 */
public class StaticCluster {
    /**
     * Markers are kept in insertion order, which getItem indexes. Duplicates are not rejected.
     */
    protected final ArrayList<Marker> mItems;
    protected GeoPoint mCenter;
    protected Marker mMarker;

    /**
     * Creates a static cluster
     */
    public StaticCluster(GeoPoint center) {
        mItems = new ArrayList<Marker>();
        mCenter = center;
    }

    public void setPosition(GeoPoint position) {
        mCenter = position;
    }

    public GeoPoint getPosition() {
        return mCenter;
    }

    /**
     * @return number of markers in the cluster
     */
    public int getSize() {
        return mItems.size();
    }

    public Marker getItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..getSize()-1.
        return mItems.get(index);
    }

    /**
     * To add a marker in the cluster
     *
     * @return success
     */
    public boolean add(Marker marker) {
        // ArrayList.add always returns true.
        return mItems.add(marker);
    }

    public void setMarker(Marker marker) {
        mMarker = marker;
    }

    /*
     * @return the Marker set for this cluster, or null if none has been set.
     */
    public Marker getMarker() {
        return mMarker;
    }

    /**
     * @return the smallest BoundingBox that includes all markers in the cluster. Null if no marker.
     */
    public BoundingBox getBoundingBox() {
        // An empty cluster has no bounding box.
        if (mItems.size() == 0)
            return null;
        //initialize with first marker 's position:
        GeoPoint firstPos = getItem(0).getPosition();
        // Starts as a zero-size box on the first marker and grows to include each later one.
        BoundingBox box = new BoundingBox(firstPos.getLatitude(), firstPos.getLongitude(),
                firstPos.getLatitude(), firstPos.getLongitude());
        for (int i=1; i<getSize(); i++) {
            GeoPoint pos = getItem(i).getPosition();
            // Plain min/max, so longitudes are not wrapped across ±180. For markers at (45, 20)
            // and (44, 21) the box is north 45, south 44, east 21, west 20.
            double minLat = Math.min(box.getLatSouth(), pos.getLatitude());
            double minLon = Math.min(box.getLonWest(), pos.getLongitude());
            double maxLat = Math.max(box.getLatNorth(), pos.getLatitude());
            double maxLon = Math.max(box.getLonEast(), pos.getLongitude());
            // The argument order is north, east, south, west.
            box.set(maxLat, maxLon, minLat, minLon);
        }
        return box;
    }

}
