/*
 * Shows one thumbnail per base map entry in a RecyclerView, fetching each image over the network
 * when its row is bound. Each entry is a JSON object: its image field is appended to
 * AppState.DEV_URL, and its name field is compared with the base map stored in UserLocalStore. A
 * bind starts a worker thread that downloads and decodes the bitmap, then posts back to the UI
 * thread to show it, mark the current base map and send clicks to MapActivity. The holder's
 * context is cast to Activity and MapActivity, so the adapter works only inside MapActivity.
 */
package rs.belnevio.and_belnevio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class  BaseMapAdapter extends RecyclerView.Adapter<BaseMapAdapter.MyViewHolder> {
    private JSONObject[] mDataset;
    private Activity activity;
    private int selected;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        private Context mContext;

        public MyViewHolder(ImageView v) {
            super(v);
            imageView = v;
            mContext = imageView.getContext();
        }
    }

    public BaseMapAdapter(Activity activity, JSONObject[] myDataset) {
        mDataset = myDataset;
        this.activity = activity;
    }

    @Override
    public BaseMapAdapter.MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ImageView v = (ImageView) layoutInflater.inflate(R.layout.basemap_view, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The base map thumbnail is downloaded off the UI thread
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The position captured at bind time picks the entry, so this download belongs
                    // to the row as it was then.
                    final JSONObject object = mDataset[position];
                    final String imageName = object.getString("image");
                    final String basemap_name = object.getString("name");
                    // Nothing stores the result, so every bind downloads the image again,
                    // including a rebind after scrolling.
                    URL url = new URL(AppState.DEV_URL + imageName);
                    final Bitmap image;
                    try (InputStream in = url.openConnection().getInputStream()) {
                        // decodeStream gives null for data it cannot decode, and that null is
                        // later set as the image, which leaves the view empty.
                        image = BitmapFactory.decodeStream(in);
                    }

                    if (holder.mContext != null) {
                        ((Activity) holder.mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A holder rebound to another base map meanwhile keeps that one.
                                if (holder.getAdapterPosition() != position) {
                                    return;
                                }
                                holder.imageView.setImageBitmap(image);
                                 // The matching base map gets the highlight background and its
                                 // index is reported to MapActivity. Every other row has its
                                 // background cleared, because holders are recycled and may still
                                 // carry an earlier highlight.
                                 if (UserLocalStore.userLocalStore.getBaseMapName().equals(basemap_name)) {
                                    holder.imageView.setBackgroundResource(R.drawable.basemap_selected);
                                    if(holder.mContext != null){

                                        ((MapActivity) holder.mContext).setSelectedBaseMapIndex(position);
                                    }
                                }else{
                                    holder.imageView.setBackgroundResource(0);
                                }
                                // The listener is attached only after the download succeeds and
                                // the position check passes.
                                holder.imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                         ((MapActivity) activity).setBaseMapSelector(object, holder.imageView);
                                    }
                                });
                            }
                        });
                    }
                } catch (IOException e) {
                    // A failed download, or an entry without an image or name field, only prints
                    // the trace, and the row keeps whatever it showed before.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    public int getSelected(){
        return  selected;
    }
}
