/*
 * Receives a VIEW link and always starts SplashActivity, passing the link's URI text as the
 * shareUrl extra when one is found.
 */
package rs.belnevio.and_belnevio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class WebUrlActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Figure out what to do based on the intent type
        String shareText = "";
        // The link is forwarded only when the intent also carries extras and its data URI text is
        // non-empty; otherwise SplashActivity starts without shareUrl.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getExtras() != null
                && intent.getData().toString() != null && !intent.getData().toString().isEmpty()) {
            shareText = intent.getData().toString();
        }
        Intent mapPage = new Intent(WebUrlActivity.this, SplashActivity.class);
        if (!shareText.isEmpty()){
            mapPage.putExtra("shareUrl",shareText);
        }
        startActivity(mapPage);
    }
}
