/*
 * Backs a list of saved history entries, each a file path with a date, and builds one row per
 * entry with buttons to open, delete or share the file. Button and dialog labels come from the
 * JSON translation string in UserLocalStore.userLocalStore, chosen by its language code. The
 * adapter holds the very list object passed to its constructor. Appends through
 * addListItemToAdapter and removals after a delete change that list and then rebuild the rows.
 * Deleting requires the context to be a HistoryActivity, because the dialog and resources are
 * built from it.
 */
package rs.belnevio.and_belnevio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {

    private Context mContext;
    private List<HistoryItem> mHistoryItems;

    public HistoryAdapter(Context context, List<HistoryItem> items) {
        mContext = context;
        mHistoryItems = items;
    }

    /**
     * Appends to the held list, which is the caller's list object, then asks the list view to
     * redraw. An empty list only triggers the redraw.
     */
    public void addListItemToAdapter(List<HistoryItem> list) {
        mHistoryItems.addAll(list);
        notifyDataSetChanged();
    }
    public void notifyChange(){
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mHistoryItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mHistoryItems.get(position);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the row position, so it shifts when earlier entries are removed; the entry's
        // own id is kept as the view tag instead.
        return pos;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is ignored, so every
        // listener is rebound each time.
        view = View.inflate(mContext, R.layout.history_item, null);

        final HistoryItem historyItem = mHistoryItems.get(position);

        TextView filePath = (TextView) view.findViewById(R.id.filePath);
        filePath.setText(historyItem.getPath());

        // The delete and share listeners below capture this File. The name shown is the last path
        // segment: "/sdcard/a/b.kml" shows "b.kml".
        final File file = new File(historyItem.getPath());

        TextView filename = (TextView) view.findViewById(R.id.fileName);
        filename.setText(file.getName());

        TextView textViewDate = (TextView) view.findViewById(R.id.textViewDate);
        textViewDate.setText(historyItem.getDate());

        String btnloadtext="";
        String btndeletetext="";

        // Labels stay empty when no translation string is stored. Language "en" reads
        // translate_eng, "cir" reads translate_cir, and any other code falls back to
        // translate_lat. A missing key throws JSONException and leaves every label not yet read
        // empty, so a present "load" with a missing "delete" gives a labelled see button and a
        // blank delete button.
        if(!UserLocalStore.userLocalStore.getTranslation().equals("")) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(UserLocalStore.userLocalStore.getTranslation());
                if(UserLocalStore.userLocalStore.getLanguage().equals("en")) {
                    btnloadtext = jsonObject.getJSONObject("load").getString("translate_eng");
                    btndeletetext = jsonObject.getJSONObject("delete").getString("translate_eng");

                } else if (UserLocalStore.userLocalStore.getLanguage().equals("cir")) {
                    btnloadtext = jsonObject.getJSONObject("load").getString("translate_cir");
                    btndeletetext = jsonObject.getJSONObject("delete").getString("translate_cir");

                } else{
                    btnloadtext = jsonObject.getJSONObject("load").getString("translate_lat");
                    btndeletetext = jsonObject.getJSONObject("delete").getString("translate_lat");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Button btnSee = (Button) view.findViewById(R.id.btnSee);
        btnSee.setText(btnloadtext);
        btnSee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map screen receives the stored path under the extra key "kmlFile".
                Intent intent = new Intent(mContext, MapActivity.class);
                intent.putExtra("kmlFile", historyItem.getPath());
                mContext.startActivity(intent);
            }
        });

        Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
        btnDelete.setText(btndeletetext);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mContext!=null) {

                    // The casts throw ClassCastException unless the adapter was built with a
                    // HistoryActivity. A Resources object with the stored language as its locale
                    // is built so that the toast below reads R.string.kml_file_delete in that
                    // language rather than in the device locale.
                    Configuration conf = ((HistoryActivity)mContext).getResources().getConfiguration();
                    conf.locale = new Locale(UserLocalStore.userLocalStore.getLanguage());
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((HistoryActivity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    final android.content.res.Resources resources = new android.content.res.Resources(((HistoryActivity)mContext).getAssets(), metrics, conf);

                    String btnconfirmtext = "";
                    String btndismisstext = "";

                    String dialogKmlDeleteText = "";

                    try {
                        // Unlike the row labels, this path has no empty check. An empty
                        // translation string makes the JSONObject constructor throw, and the
                        // dialog then shows blank text and buttons.
                        JSONObject jsonObject = new JSONObject(UserLocalStore.userLocalStore.getTranslation());
                        if (UserLocalStore.userLocalStore.getLanguage().equals("en")) {
                            btnconfirmtext = jsonObject.getJSONObject("yes").getString("translate_eng");
                            dialogKmlDeleteText = jsonObject.getJSONObject("dialogKmlDeleteText").getString("translate_eng");

                            btndismisstext = jsonObject.getJSONObject("no").getString("translate_eng");

                        } else if (UserLocalStore.userLocalStore.getLanguage().equals("cir")) {
                            btnconfirmtext = jsonObject.getJSONObject("yes").getString("translate_cir");
                            dialogKmlDeleteText = jsonObject.getJSONObject("dialogKmlDeleteText").getString("translate_cir");

                            btndismisstext = jsonObject.getJSONObject("no").getString("translate_cir");

                        } else {
                            btnconfirmtext = jsonObject.getJSONObject("yes").getString("translate_lat");
                            dialogKmlDeleteText = jsonObject.getJSONObject("dialogKmlDeleteText").getString("translate_lat");

                            btndismisstext = jsonObject.getJSONObject("no").getString("translate_lat");

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(((HistoryActivity) mContext), R.style.myDialog));
                    dialogBuilder.setView(R.layout.dialog_logout);
                    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    final AlertDialog dialog = dialogBuilder.create();
                    // show() must come before the findViewById calls, because the dialog's content
                    // views are installed only once it is shown; looked up earlier they would be
                    // null.
                    dialog.show();
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);

                    TextView textView = (TextView) dialog.findViewById(R.id.dialogText);
                    textView.setText(dialogKmlDeleteText);

                    Button confirm = (Button) dialog.findViewById(R.id.btnDialogYes);
                    confirm.setText(btnconfirmtext);
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When the file is already gone nothing happens and the dialog stays
                            // open. Otherwise the entry at the position captured when this row was
                            // built is removed and the rows are rebuilt, so the remaining rows get
                            // their new positions on their next getView.
                            if (file.exists()) {
                                file.delete();
                                mHistoryItems.remove(position);
                                notifyChange();
                                Toast.makeText(mContext, resources.getString(R.string.kml_file_delete), Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        }
                    });

                    ImageButton closeDialog = (ImageButton) dialog.findViewById(R.id.imageBtnClose);
                    closeDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                }
            }
        });

        ImageButton btnShare = (ImageButton) view.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The authority is the package name plus a fixed suffix, and it must match a
                // FileProvider declared for the app or getUriForFile throws
                // IllegalArgumentException. The file must also lie under one of that provider's
                // configured paths.
                Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".rs.belnevio.and_belnevio.provider", file);
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The file goes out as a content URI with a generic text MIME type, and a chooser
                // lets the user pick the receiving app.
                shareIntent.setType("text/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                mContext.startActivity(Intent.createChooser(shareIntent, "Share Kml File"));
            }
        });

        // The tag carries the entry's own id, not its position.
        view.setTag(historyItem.getId());
        return view;

    }
}
