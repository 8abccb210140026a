/*
 * Shows each KatastarObj as one text row: the "brparcele" string from its JSON plus a suffix
 * chosen by its flag. The adapter holds the caller's list object, so addListItemToAdapter changes
 * that list before it redraws.
 */
package rs.belnevio.and_belnevio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;

public class KatastarAdapter extends BaseAdapter {

    private Context mContext;
    private List<KatastarObj> mKatastarObj;


    public KatastarAdapter(Context context, List<KatastarObj> katastarObjs) {
        mContext = context;
        mKatastarObj = katastarObjs;
    }

    public void addListItemToAdapter(List<KatastarObj> list) {
        mKatastarObj.addAll(list);
        notifyDataSetChanged();
    }

    public void notifyChange() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mKatastarObj.size();
    }

    @Override
    public Object getItem(int position) {
        return mKatastarObj.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view is ignored.
        view = View.inflate(mContext, R.layout.list_item_ac, null);
        try {
            KatastarObj katastarObj = mKatastarObj.get(position);

            // For example, "brparcele" "123/4" gives "123/4 (Parcela)" when the flag is TRUE and
            // "123/4 (Objekat)" when it is FALSE or null. A missing key throws JSONException, and
            // the row then keeps the layout's default text and gets no tag.
            String brojParcera = katastarObj.getObject().getString("brparcele");
            // A null flag is labelled as a building.
            if (Boolean.TRUE.equals(katastarObj.getParcela())) {
                brojParcera += " (Parcela)";
            } else {
                brojParcera += " (Objekat)";
            }


            TextView textView = (TextView) view.findViewById(R.id.textListItem);
            textView.setText(brojParcera);


            // The tag is the full label, suffix included.
            view.setTag(brojParcera);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }


}
