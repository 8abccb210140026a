/*
 * Supplies string suggestions to a filterable dropdown and narrows them by substring as the user
 * types, matching with or without diacritics. The constructor keeps the caller's list as the live
 * rows and a separate copy as the source for every search. ArrayFilter builds matches from that
 * copy, and publishResults swaps the live list, which getCount, getItem and so getView then read.
 * The copy is never refreshed from later changes to the caller's list.
 */
package rs.belnevio.and_belnevio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private ArrayList<String> fullList;
    private ArrayList<String> mOriginalValues;
    private ArrayFilter mFilter;
    private Boolean isNaselja;

    public AutoCompleteAdapter(Context context, int resource, int textViewResourceId, List<String> objects, Boolean isNaselja) {
        super(context, resource, textViewResourceId, objects);
        // The cast means the list passed in must be an ArrayList, or construction throws
        // ClassCastException. At first this is the same list object that ArrayAdapter stores.
        fullList = (ArrayList<String>) objects;
        mOriginalValues = new ArrayList<>(fullList);
        this.isNaselja=isNaselja;
    }

    @Override
    public int getCount() {
        return fullList.size();
    }

    @Override
    public String getItem(int position) {
        return fullList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<String>(fullList);
            }
            if (prefix == null || prefix.length() == 0) {
                ArrayList<String> list = new ArrayList<String>(mOriginalValues);
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<String> values = mOriginalValues;
                int count = values.size();
                ArrayList<String> newValues = new ArrayList<String>(count);
                for (int i = 0; i < count; i++) {
                    String item = values.get(i);
                    // Matching is by substring, not prefix, and only the item has its accents
                    // stripped. For the item Čačak, typed cac matches through the stripped form
                    // cacak, and typed čač matches through the plain lowercase form.
                    if (StringUtils.stripAccents(item.toLowerCase()).contains(prefixString) || item.toLowerCase().contains(prefixString)) {
                        newValues.add(item);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null) {
                // Only the reference is replaced, so mOriginalValues stays whole for the next
                // query.
                fullList = (ArrayList<String>) results.values;
            } else {
                fullList = new ArrayList<String>();
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                // With zero matches the data is reported invalid rather than changed.
                notifyDataSetInvalidated();
            }
        }
    }

}
