package rs.belnevio.and_belnevio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher. Creates the UserLocalStore, stores the translations, base maps and municipalities
 * from the API, then opens the map with the "shareUrl" it was given. When the API can't be
 * reached, the map opens with what the store already holds.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new UserLocalStore(getApplicationContext());
        new LoadStartData().execute();
    }

    /**
     * Returns the body of a GET of api/{path}, or null when the call fails.
     */
    static String getApi(String path) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(AppState.DEV_URL + AppState.DEV_API + path).openConnection();
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == 200) {
                return IOUtils.toString(connection.getInputStream(), "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean parses(String body, boolean array) {
        try {
            if (array) {
                new JSONArray(body);
            } else {
                new JSONObject(body);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private class LoadStartData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Each answer is stored only when it parses, so a failed call keeps the stored value.
            String translations = getApi("getTranslations");
            if (parses(translations, false)) {
                UserLocalStore.userLocalStore.setTranslations(translations);
            }
            String themes = getApi("getThemes");
            if (parses(themes, true)) {
                UserLocalStore.userLocalStore.setThemes(themes);
            }
            String opstine = getApi("getOpstine");
            if (parses(opstine, true)) {
                UserLocalStore.userLocalStore.setOpstine(opstine);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Intent intent = new Intent(SplashActivity.this, MapActivity.class);
            String shareUrl = getIntent().getStringExtra("shareUrl");
            if (shareUrl != null) {
                intent.putExtra("shareUrl", shareUrl);
            }
            startActivity(intent);
            finish();
        }
    }
}
