package rs.belnevio.and_belnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends MapRun {

    @Test
    public void loginStoresTheSessionAndShowsLogout() {
        MapActivity map = logIn();
        UserLocalStore store = UserLocalStore.userLocalStore;
        assertNotEquals("", store.getAccessToken());
        assertEquals("korisnik@example.com", store.getUsername());
        assertEquals("Petar Petrović", store.getFullName());
        assertEquals(7, store.getUserId());
        // The fresh map is the only one left on the task.
        assertEquals(1, device.screens.size());
        assertEquals(View.VISIBLE, map.findViewById(R.id.logOut).getVisibility());
        assertEquals("Odjava", ((TextView) map.findViewById(R.id.tvLogin)).getText().toString());
        assertTrue(StandIn.requests().stream().anyMatch(r -> r.equals("POST /api/login")));
    }

    @Test
    public void refusedOrEmptyLoginStoresNothing() {
        LoginActivity login = openLogin();
        int requests = StandIn.requests().size();
        signIn(login, "", "lozinka123");
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
        signIn(login, "korisnik@example.com", "");
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertTrue(requestsSince(requests).isEmpty());

        signIn(login, "korisnik@example.com", "pogresna");
        waitFor(() -> ((TextView) login.findViewById(R.id.loginError)).length() > 0);
        assertEquals(login.getString(R.string.error_login), ((TextView) login.findViewById(R.id.loginError)).getText().toString());
        assertEquals(device.top(), login);
        assertFalse(UserLocalStore.userLocalStore.getUserLoggedIn());
        assertEquals("", UserLocalStore.userLocalStore.getAccessToken());
    }

    @Test
    public void nextStartChecksTheStoredToken() {
        logIn();
        String token = UserLocalStore.userLocalStore.getAccessToken();
        int requests = StandIn.requests().size();
        MapActivity map = startMap();
        waitFor(() -> requestsSince(requests).contains("GET /api/user Authorization: Bearer " + token));
        device.settle();
        assertTrue(UserLocalStore.userLocalStore.getUserLoggedIn());
        assertEquals(View.VISIBLE, map.findViewById(R.id.logOut).getVisibility());

        // A token the server doesn't know ends the session.
        UserLocalStore.userLocalStore.setAccessToken("unknown");
        MapActivity next = startMap();
        waitFor(() -> !UserLocalStore.userLocalStore.getUserLoggedIn() && next.findViewById(R.id.logOut).getVisibility() == View.GONE);
        assertEquals("", UserLocalStore.userLocalStore.getAccessToken());
    }

    @Test
    public void logoutAsksThenClearsTheSession() {
        MapActivity map = logIn();
        click(R.id.logOut);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Da li ste sigurni?", ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        assertTrue(UserLocalStore.userLocalStore.getUserLoggedIn());

        dialog.findViewById(R.id.btnDialogYes).performClick();
        waitFor(() -> device.top() != map);
        assertFalse(UserLocalStore.userLocalStore.getUserLoggedIn());
        assertEquals("", UserLocalStore.userLocalStore.getAccessToken());
        assertEquals(View.GONE, device.top().findViewById(R.id.logOut).getVisibility());
    }
}
