/*
 * Shows one image per Legend entry, loading each from the entry's URL with Picasso into a Target.
 * When the bitmap arrives, the ImageView is resized to the bitmap's pixel size times the system
 * display density and is then given the bitmap. On failure the stack trace is printed and the view
 * keeps its layout content.
 */
package rs.belnevio.and_belnevio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class LegendAdapter extends BaseAdapter {

    private Context mContext;
    private List<Legend> mLegendItems;

    public LegendAdapter(Context context, List<Legend> items) {
        mContext = context;
        mLegendItems = items;
    }

    public void addListItemToAdapter(List<Legend> list) {
        mLegendItems.addAll(list);
        notifyDataSetChanged();
    }
    public void notifyChange(){
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mLegendItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mLegendItems.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // Because a row is inflated anew on every call, each call starts its own Picasso load.
        view = View.inflate(mContext, R.layout.list_item_legend, null);
        final Legend legend = mLegendItems.get(position);

        final ImageView imgLegend = (ImageView) view.findViewById(R.id.imgLegend);


        Target target = new Target() {


            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                float bitmapWidth = bitmap.getWidth();
                float bitmapHeight = bitmap.getHeight();

                // Example: a 20×10 bitmap at density 2.0 gives 40×20 layout params. The density
                // comes from Resources.getSystem(), the system-wide display metrics, not from the
                // context's resources.
                float scale = Resources.getSystem().getDisplayMetrics().density;

                int width = (int) (bitmapWidth * scale);
                int height = (int) (bitmapHeight * scale);
                // The cast holds only if the ImageView's parent in list_item_legend is a
                // LinearLayout; otherwise it throws ClassCastException.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgLegend.getLayoutParams();
                params.width = width;
                params.height = height;
                imgLegend.setLayoutParams(params);
                // loaded bitmap is here (bitmap)
                imgLegend.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                e.printStackTrace();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso holds its targets weakly: the image view keeps this one until its image arrives.
        imgLegend.setTag(target);
        Picasso.get()
                .load(legend.getUrl())
                .into(target);

        // The tag is the row position.
        view.setTag(position);
        return view;

    }
}
