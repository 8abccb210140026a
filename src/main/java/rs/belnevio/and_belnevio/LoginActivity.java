package rs.belnevio.and_belnevio;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Signs in with e-mail and password through api/login. On success the tokens and the user are
 * stored and a fresh map opens; a refusal is shown under the form and nothing is stored.
 */
public class LoginActivity extends AppCompatActivity {

    EditText email, password;
    TextView loginError;
    Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Strings follow the app language, as on the other screens.
        Configuration configuration = getResources().getConfiguration();
        configuration.locale = new Locale(UserLocalStore.userLocalStore.getLanguage());
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        resources = new Resources(getAssets(), metrics, configuration);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        loginError = (TextView) findViewById(R.id.loginError);
        email.setHint(resources.getString(R.string.prompt_email));
        password.setHint(resources.getString(R.string.prompt_password));

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    void attemptLogin() {
        loginError.setText("");
        String emailText = email.getText().toString().trim();
        String passwordText = password.getText().toString();
        if (emailText.isEmpty()) {
            email.setError(resources.getString(R.string.error_field_required));
            email.requestFocus();
        } else if (passwordText.isEmpty()) {
            password.setError(resources.getString(R.string.error_field_required));
            password.requestFocus();
        } else {
            new UserLoginTask(emailText, passwordText).execute();
        }
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Integer> {

        private final String email;
        private final String password;
        private JSONObject response;

        UserLoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(AppState.DEV_URL + AppState.DEV_API + "login").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("password", password);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                int code = connection.getResponseCode();
                if (code == 200) {
                    response = new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
                }
                return code;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer code) {
            try {
                if (response != null) {
                    JSONObject user = response.getJSONObject("user");
                    String accessToken = response.getString("access_token");
                    String refreshToken = response.getString("refresh_token");
                    String userEmail = user.getString("email");
                    String fullName = user.getString("name");
                    int userId = user.getInt("id");
                    UserLocalStore store = UserLocalStore.userLocalStore;
                    store.setAccessToken(accessToken);
                    store.setRefreshToken(refreshToken);
                    // CheckTokenTask compares api/user's email with the stored username.
                    store.setUsername(userEmail);
                    store.setFullName(fullName);
                    store.setUserId(userId);
                    store.setUserLoggedIn(true);

                    Intent intent = new Intent(LoginActivity.this, MapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (code == 401 || code == 422) {
                    loginError.setText(resources.getString(R.string.error_login));
                } else {
                    loginError.setText(resources.getString(R.string.error_connection));
                }
            } catch (Exception e) {
                e.printStackTrace();
                loginError.setText(resources.getString(R.string.error_connection));
            }
        }
    }
}
