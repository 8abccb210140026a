/*
 * Shows the files found in the kml folder of the app's external Documents directory as a list.
 * onCreate reads the directory once, wraps each regular file in a HistoryItem with its full path
 * and modification time, and hands the list to HistoryAdapter. Nothing reloads the list while the
 * screen stays open. The toolbar title comes from resources built for the language stored in
 * UserLocalStore, not the device locale.
 */
package rs.belnevio.and_belnevio;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity {

    ListView lvData;
    private DrawerLayout mDrawerLayout;
    private List<HistoryItem> mHistoryItems = new ArrayList<>();
    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBarMenu);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The drawer is locked closed, so it cannot be swiped open on this screen.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        Configuration configuration = getResources().getConfiguration();
        String lang = UserLocalStore.userLocalStore.getLanguage();
        configuration.locale = new Locale(lang);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Building Resources from the stored language gives the title in that language whatever
        // the device locale is.
        Resources resources = new Resources(getAssets(), metrics, configuration);

        final TextView tvToolbar = (TextView) toolbar.findViewById(R.id.tvToolbar);
        tvToolbar.setText(resources.getString(R.string.kmlHistory));

        lvData = (ListView) findViewById(R.id.lvData);
        File[] files;
        String path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/kml/";

        File f = new File(path);
        // listFiles returns null when the folder does not exist or cannot be read, and the check
        // below treats that like an empty folder.
        files = f.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile()) {
                    String name = path + file.getName();
                    Date lastModDate = new Date(file.lastModified());
                    String stringDate = lastModDate.toLocaleString();
                    // The number is the file's 1-based index in the listing, counted before
                    // directories are skipped, so numbers can have gaps. The date is shown as a
                    // locale string, and the raw milliseconds are kept as well.
                    mHistoryItems.add(new HistoryItem(i + 1, name, stringDate, file.lastModified()));
                }
            }
        }
        // This reverses the listing order and does not sort by date, and listFiles promises no
        // particular order.
        Collections.reverse(mHistoryItems);
        adapter = new HistoryAdapter(this, mHistoryItems);

        lvData.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, simply acts as back.
        super.onBackPressed();
        return true;
    }
}
