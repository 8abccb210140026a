/*
 * Wraps one suggestion string for a FloatingSearchView suggestion list and makes it Parcelable by
 * writing only that string.
 */
package rs.belnevio.and_belnevio;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class SimpleSuggestions implements SearchSuggestion {

    private final String mData;

    public SimpleSuggestions(String suggestion) {
        this.mData = suggestion;
    }

    /**
     * Parcelable requires this public static CREATOR to rebuild instances; it calls the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<SimpleSuggestions> CREATOR = new Parcelable.Creator<SimpleSuggestions>() {
        @Override
        public SimpleSuggestions createFromParcel(Parcel in) {
            return new SimpleSuggestions(in);
        }

        @Override
        public SimpleSuggestions[] newArray(int size) {
            return new SimpleSuggestions[size];
        }
    };

    @Override
    public String getBody() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mData);
    }

    /**
     * Reads back the one string that writeToParcel wrote. Any added field must be written and read
     * in the same order.
     */
    private SimpleSuggestions(Parcel in) {
        mData = in.readString();
    }
}
