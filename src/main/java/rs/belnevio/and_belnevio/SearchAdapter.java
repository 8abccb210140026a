/*
 * Shows each SearchItem as one text row. The adapter holds the caller's list object, so appends
 * through addListItemToAdapter change that list directly.
 */
package rs.belnevio.and_belnevio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SearchAdapter extends BaseAdapter {

    private Context mContext;
    private List<SearchItem> mSearchItems;

    public SearchAdapter(Context context, List<SearchItem> items) {
        mContext = context;
        mSearchItems = items;
    }

    public void addListItemToAdapter(List<SearchItem> list) {
        mSearchItems.addAll(list);
        notifyDataSetChanged();
    }

    public void notifyChange() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSearchItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mSearchItems.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        view = View.inflate(mContext, R.layout.list_search_item, null);

        SearchItem item = null;
        // A null entry gives a blank row with no tag. Items without a GeoPoint get their
        // getNaselje() value in parentheses: text "A" with "B" reads "A (B)", and a null value
        // reads "A (null)".
        if (mSearchItems.get(position) != null) {
            item = mSearchItems.get(position);
            TextView title = (TextView) view.findViewById(R.id.list_item_text);
            if(item.getGeoPoint()==null){
                title.setText(item.getText() + " ("+item.getNaselje() + ")");
            } else {
                title.setText(item.getText());
            }
            // The tag is the item's own id.
            view.setTag(item.getId());
        }

        return view;

    }
}
