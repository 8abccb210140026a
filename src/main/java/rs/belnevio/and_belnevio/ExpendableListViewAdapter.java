/*
 * Backs a two-level expandable list of layers. Group titles come from a list of keys, and each key
 * maps to a list of layer JSON objects as children and to one JSON object holding the group's
 * names. Every row carries its name in three forms, name, name_cir and name_eng, in separate text
 * views, and the language stored in UserLocalStore decides which one is visible. Child rows also
 * get a checkbox, ticked from the layer's share key or from the layers MapActivity currently
 * holds. Both views read the stored language on each bind, so a language change appears once the
 * list redraws.
 */
package rs.belnevio.and_belnevio;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpendableListViewAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> expandableListTitle;
    private HashMap<String, JSONObject> expandableListTitleDetail;
    private HashMap<String, List<JSONObject>> expandableListDetail;

    public ExpendableListViewAdapter(Context context, List<String> expandableListTitle, HashMap<String, List<JSONObject>> expandableListDetail, HashMap<String, JSONObject> expandableListTitleDetail) {
        this.context = context;
        this.expandableListTitle = expandableListTitle;
        this.expandableListDetail = expandableListDetail;
        this.expandableListTitleDetail = expandableListTitleDetail;
    }

    public Object getChild(int listPosition, int expandedListPosition) {
        // If a group key is missing from expandableListDetail, the lookup returns null and this
        // call throws NullPointerException. getChildrenCount depends on the same rule.
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).get(expandedListPosition);
    }

    public long getChildId(int listPosition, int expandedListPosition) {
        // Ids restart at zero in every group, so children of different groups share ids, and
        // hasStableIds returns false.
        return expandedListPosition;
    }


    public View getChildView(int listPosition, int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Object child = getChild(listPosition, expandedListPosition);
        if (child != null) {
            try {
                JSONObject object = (JSONObject) child;
                // All three names are required. A child lacking any of them throws JSONException
                // here, and the row comes back unfilled, or null when no recycled view was
                // supplied.
                String name = object.getString("name");
                String name_cir = object.getString("name_cir");
                String name_eng = object.getString("name_eng");

                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) this.context.
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflating without a parent means the layout root's layout parameters are
                    // ignored.
                    convertView = layoutInflater.inflate(R.layout.list_item, null);
                }

                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
                Boolean checked = false;
                // A child with a share key is always checked. Otherwise it is checked when
                // MapActivity.layersMap holds its name.
                if (object.has("share")) {
                    checked = true;
                } else if (this.context!=null && ((MapActivity) this.context).layersMap!=null && ((MapActivity) this.context).layersMap.containsKey(name)) {
                    // This inner test runs only when the object has no share key, so it never
                    // ticks the box. Digitalni katastarski plan is checked only through share,
                    // never just because it is in layersMap.
                    if (name.equals("Digitalni katastarski plan")) {
                        if (object.has("share")) {
                            checked = true;
                        }
                    } else {
                        checked = true;
                    }
                }
                // Both states are set explicitly because a recycled row may still show the
                // previous child's tick.
                if (!checked) {
                    checkBox.setChecked(false);
                }
                else {
                    checkBox.setChecked(true);
                }
                TextView textView1 = (TextView) convertView.findViewById(R.id.expandedListItem);
                textView1.setText(name);
                // Each of the three text views is set visible or INVISIBLE on every bind, for the
                // same recycling reason. INVISIBLE keeps the hidden views' space in the layout. A
                // language other than rs, cir or en hides all three.
                if(UserLocalStore.userLocalStore.getLanguage().equals("rs"))
                {
                    textView1.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView1.setVisibility(View.INVISIBLE);
                }
                TextView textView_Cir = (TextView) convertView.findViewById(R.id.expandedListItemCir);
                textView_Cir.setText(name_cir);
                if(UserLocalStore.userLocalStore.getLanguage().equals("cir"))
                {
                    textView_Cir.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView_Cir.setVisibility(View.INVISIBLE);
                }
                TextView textView_Eng = (TextView) convertView.findViewById(R.id.expandedListItemEng);
                textView_Eng.setText(name_eng);
                if(UserLocalStore.userLocalStore.getLanguage().equals("en"))
                {
                    textView_Eng.setVisibility(View.VISIBLE);
                }
                else
                {
                    textView_Eng.setVisibility(View.INVISIBLE);
                }
                TextView textViewObject = (TextView) convertView.findViewById(R.id.textViewObject);
                // The child's whole JSON text is written into its own view in the row.
                textViewObject.setText(child.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    public int getChildrenCount(int listPosition) {
        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition)).size();
    }

    public Object getGroup(int listPosition) {
        return this.expandableListTitle.get(listPosition);
    }

    public int getGroupCount() {
        return this.expandableListTitle.size();
    }

    public long getGroupId(int listPosition) {
        return listPosition;
    }

    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_title, null);
        }

        try {
            // A title without an entry in expandableListTitleDetail leaves the view's text as
            // inflated, or as a recycled view last showed it.
            if (this.expandableListTitleDetail.containsKey(listTitle)) {
                JSONObject object = this.expandableListTitleDetail.get(listTitle);
                // Inflation happens before the try, so unlike a child row, a missing name here
                // still returns an inflated view.
                String name = object.getString("name");
                String name_cir = object.getString("name_cir");
                String name_eng = object.getString("name_eng");
                    TextView textView1 = (TextView) convertView.findViewById(R.id.listTitle);
                    textView1.setTypeface(null, Typeface.BOLD);
                    textView1.setText(name);
                    if(UserLocalStore.userLocalStore.getLanguage().equals("rs"))
                    {
                        textView1.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        textView1.setVisibility(View.INVISIBLE);
                    }
                    TextView textView_Cir = (TextView) convertView.findViewById(R.id.listTitleCir);
                    textView_Cir.setText(name_cir);
                    textView_Cir.setTypeface(null, Typeface.BOLD);
                    if(UserLocalStore.userLocalStore.getLanguage().equals("cir"))
                    {
                        textView_Cir.setVisibility(View.VISIBLE);
                    }

                    else
                    {
                        textView_Cir.setVisibility(View.INVISIBLE);
                    }
                    TextView textView_Eng = (TextView) convertView.findViewById(R.id.listTitleEng);
                    textView_Eng.setText(name_eng);
                    textView_Eng.setTypeface(null, Typeface.BOLD);
                    if(UserLocalStore.userLocalStore.getLanguage().equals("en"))
                    {
                        textView_Eng.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        textView_Eng.setVisibility(View.INVISIBLE);
                    }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return convertView;
    }

    public boolean hasStableIds() {
        return false;
    }

    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Every child reports itself as selectable.
        return true;
    }

}
