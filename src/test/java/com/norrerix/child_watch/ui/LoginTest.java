/*
 * Checks how the session behaves across log-in, automatic log-in, log-out, quitting from the map,
 * a log-in from another phone and a session the server has forgotten. Every test starts from
 * freshStart with newly registered accounts and reads the app's shared preferences directly. Work
 * that reaches the server runs off the main thread, so each outcome is polled with waitFor. The
 * helpers settle and loginElsewhere wait for the map's start-up calls and open a second session
 * over plain HTTP.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

/** Log in, auto login, log out, quit from the map, and the session rules they rest on. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /**
     * Opens the same preferences file the app writes, under SBApplication.SP_NAME, so the
     * assertions see the stored phone, the auto-login flag and the other keys.
     */
    private static SharedPreferences sp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void typedLoginOpensTheMapAndTheNextStartLogsInByItself() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13910000001", "secret1", "861000000000001");

        MapActivity map = AppTestSupport.loginToMap("13910000001", "secret1");
        TextView name = (TextView) map.findViewById(R.id.tv_wristbandName_map);
        // The watch's name only appears once the map's server calls have returned, so its text is
        // polled.
        waitFor("the watch's name", () -> name.getText().toString().contains("Tom"));
        // A successful typed log-in stores the phone number and turns auto-login on. The next
        // start depends on both.
        assertEquals("13910000001", sp().getString("sp_phone", ""));
        assertTrue(sp().getBoolean(SBProtocol.SP_AUTOLOGIN, false));

        // The app starts again: the log-in screen shows the stored account and logs in untouched.
        AppTestSupport.freshStart();
        Login_Activity login = AppTestSupport.launchToLogin();
        assertEquals("13910000001", ((EditText) login.findViewById(R.id.et_phone_login)).getText().toString());
        // Nothing was typed here, so reaching the map proves that the stored account logged in by
        // itself.
        next(login, MapActivity.class);
    }

    @Test
    public void emptyFieldsAndAWrongAccountStayOnTheLoginScreen() throws Exception {
        AppTestSupport.freshStart();
        // A null watch leaves the account with no watch bound, which the last step of this test
        // relies on.
        AppTestSupport.registerWithWatch("13910000002", "secret2", null);
        Login_Activity login = AppTestSupport.launchToLogin();

        // An empty phone is rejected before the password is looked at. The toast appears at once,
        // without a server call.
        AppTestSupport.typeLogin(login, "", "secret2");
        assertEquals(login.getString(R.string.tip_inputPhoneNumber), ShadowToast.getTextOfLatestToast());
        AppTestSupport.typeLogin(login, "13910000002", "");
        assertEquals(login.getString(R.string.login_inputPassword), ShadowToast.getTextOfLatestToast());

        // A wrong password and an unknown phone are only rejected by the server. The two toasts,
        // error_12 and error_11, therefore arrive later and are polled.
        AppTestSupport.typeLogin(login, "13910000002", "wrong22");
        String wrong = login.getString(R.string.error_12);
        waitFor("the wrong password toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        AppTestSupport.typeLogin(login, "13910009999", "secret2");
        String unknown = login.getString(R.string.error_11);
        waitFor("the unknown account toast", () -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        // None of the four failures may open a screen or turn on auto-login.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(sp().getBoolean(SBProtocol.SP_AUTOLOGIN, false));

        // Right account, no watch bound yet: the bind screen.
        AppTestSupport.typeLogin(login, "13910000002", "secret2");
        next(login, Bind_Choice_Activity.class);
    }

    @Test
    public void logoutClosesTheScreensAndEndsTheSession() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13910000003", "secret3", "861000000000003");
        MapActivity map = AppTestSupport.loginToMap("13910000003", "secret3");
        // Lets the map's start-up calls finish first, so none of them land after the log-out.
        settle(map);

        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.btn_doLogout_setting).performClick();
        // The log-out is taken as done once Login_Activity.isNeedCheck has been cleared.
        waitFor("the server's log-out", () -> !Login_Activity.isNeedCheck);

        assertTrue(more.isFinishing());
        assertTrue(map.isFinishing());
        // The default is true, so this fails unless the app stored false explicitly.
        assertFalse(sp().getBoolean(SBProtocol.SP_AUTOLOGIN, true));
        // After log-out, the guardian held by SBHttpClient carries the msg "-1".
        assertEquals("-1", SBHttpClient.getGuardian().getMsg());

        // The next start stops on the log-in screen.
        AppTestSupport.freshStart();
        Login_Activity login = AppTestSupport.launchToLogin();
        AppTestSupport.waitFor("a moment", () -> true);
        // No started activity after launch means auto-login stayed off.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void backTwiceOnTheMapQuitsTheApp() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13910000004", "secret4", "861000000000004");
        Login_Activity login = AppTestSupport.launchToLogin();
        AppTestSupport.typeLogin(login, "13910000004", "secret4");
        MapActivity map = next(login, MapActivity.class);
        settle(map);

        // One ACTION_DOWN event is used for both presses. The first press only shows the tip and
        // leaves the map open.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        map.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(map.getString(R.string.tip_clickAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
        // A second press, with no other key in between, finishes the map and also logs out on the
        // server.
        map.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(map.isFinishing());
        waitFor("the server's log-out", () -> !Login_Activity.isNeedCheck);
        assertEquals("-1", SBHttpClient.getGuardian().getMsg());

        // Back on the log-in screen, which closes too.
        ReflectionHelpers.callInstanceMethod(login, "onResume");
        assertTrue(login.isFinishing());
    }

    @Test
    public void loggedInElsewhereSendsTheUserBackToLogInWithATip() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13910000005", "secret5", "861000000000005");
        Login_Activity login = AppTestSupport.launchToLogin();
        AppTestSupport.typeLogin(login, "13910000005", "secret5");
        MapActivity map = next(login, MapActivity.class);
        settle(map);
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);

        // The second session is made straight over HTTP, so the app's own session becomes stale on
        // the server.
        loginElsewhere("13910000005", "secret5");
        // The guardian screen's first server call finds the session taken over. That closes it and
        // the screens under it, and leaves SBApplication.tipRelogin set.
        more.findViewById(R.id.tv_toGuardianManager_more).performClick();
        GuardianMgr_Activity guardians = next(more, GuardianMgr_Activity.class);
        waitFor("the guardian screen closed", guardians::isFinishing);
        assertTrue(more.isFinishing());
        assertTrue(map.isFinishing());
        assertTrue(SBApplication.tipRelogin);

        // Back on the log-in screen, which says why and does not log in by itself.
        ReflectionHelpers.callInstanceMethod(login, "onResume");
        // The flag is read and cleared in the same onResume, so the tip appears once. Auto-login
        // is also skipped this time.
        assertEquals(login.getString(R.string.login_loggedInElsewhere), ShadowToast.getTextOfLatestToast());
        assertFalse(SBApplication.tipRelogin);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anExpiredSessionIsRenewedWithTheStoredAccount() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13910000006", "secret6", "861000000000006");
        MapActivity map = AppTestSupport.loginToMap("13910000006", "secret6");
        settle(map);
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);

        // The server has forgotten the session: the first call logs in again and offers a retry.
        SBHttpClient.getClient().getState().clearCookies();
        // The first server call after the cookies were dropped is the guardian screen's.
        more.findViewById(R.id.tv_toGuardianManager_more).performClick();
        GuardianMgr_Activity guardians = next(more, GuardianMgr_Activity.class);
        // The retry offer is the latest dialog, recognised by its ensure button.
        waitFor("the retry offer", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_doEnsure_diglog) != null);
        // The stored account logged in again: the guardian's code is OK. Unlike the case of a
        // log-in from another phone, no screen is closed.
        assertEquals((int) SBProtocol.OK, SBHttpClient.getGuardian().getCode());
        assertFalse(guardians.isFinishing());
        assertFalse(map.isFinishing());
    }

    /** Waits until the map's start-up calls to the server are done, as a user would before leaving it. */
    private static void settle(MapActivity map) {
        // Reads the map's private executor by reflection, so the test can wait on it.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(map, "pool");
        // Both conditions must hold at once: the welcome-ad id has been stored, and every task
        // submitted to the pool has completed, so its completed count equals its task count.
        waitFor("the map's start-up calls", () -> sp().contains("welcomeAd_id")
                && pool.getCompletedTaskCount() == pool.getTaskCount());
    }

    /** Another phone logs in to the same account (its own session). */
    public static void loginElsewhere(String phone, String password) throws Exception {
        // Posts to the same account/login.do address the app uses on the test server, but through
        // its own connection with no shared cookies.
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.server().address() + "account/login.do")
                .openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // A form body built by plain concatenation, with no URL-encoding. The phones and
            // passwords passed here contain only letters and digits.
            out.write(("type=2&name=" + phone + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status code sends the request. Anything but 200 fails the setup right here.
        assertEquals(200, c.getResponseCode());
        // Closing the response stream finishes the exchange.
        c.getInputStream().close();
    }
}
