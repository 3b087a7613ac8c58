package com.norrerix.child_watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.content.Context;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.push.PushReceiver;
import com.norrerix.child_watch.ui.Login_Activity;
import com.norrerix.child_watch.ui.MapActivity;
import com.norrerix.child_watch.ui.Welcome_Activity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.WatchServer;

/** What the app's tests and the host share: the stand-in server, a registered account, driving screens. */
public final class AppTestSupport {
    private static WatchServer server;

    private AppTestSupport() {
    }

    /** Starts the stand-in server once per JVM and points the app's server setting at it (read at the app's start). */
    public static WatchServer server() throws Exception {
        if (server == null) {
            server = WatchServer.start(0, 900);
        }
        System.setProperty("child_watch.server", server.address());
        System.setProperty("child_watch.geocoder", server.address());
        return server;
    }

    /** Registers an account on the stand-in the way the app does (SMS code, register), binds a new watch to it as main guardian. */
    public static void registerWithWatch(String phone, String password, String machineNo) {
        SBHttpClient.setAddress(server.address());
        assertEquals((int) SBProtocol.OK, SBHttpClient.getAuthCode(phone).getCode());
        Guardian g = new Guardian();
        g.setPhone(phone);
        g.setPassword(password);
        assertEquals((int) SBProtocol.OK, SBHttpClient.register(g, server.lastSmsCode(phone)).getCode());
        if (machineNo != null) {
            server.addWatch(machineNo);
            assertEquals((int) SBProtocol.OK, SBHttpClient.login(phone, password, "en").getCode());
            assertEquals((int) SBProtocol.OK, SBHttpClient.addMain(machineNo, "Tom", "Dad").getCode());
        }
        SBHttpClient.reSetClient();
    }

    /** Clears what an earlier test left in the app's static state (one JVM runs many tests), then prepares the device. */
    public static void freshStart() throws Exception {
        Login_Activity.isAlive = false;
        Login_Activity.isNeedCheck = false;
        SBApplication.autoLogin = true;
        SBApplication.tipRelogin = false;
        SBApplication.hasUpdate = false;
        SBApplication.isAdShow = false;
        PushReceiver.isPushSuc = false;
        settle();
        // A new start has no screen requests of the last one left (a crop the phone could not do, a chooser).
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        SBHttpClient.reSetClient();
        SBHttpClient.setAddress(server().address());
        Field manager = AppManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        // The location SDK's one proxy holds the context of the test that made it: this test's device gets its own.
        Field proxy = com.amap.api.location.LocationManagerProxy.class.getDeclaredField("instance");
        proxy.setAccessible(true);
        proxy.set(null, null);
        prepareDevice();
    }

    /** After a test: its app's threads finish, and the language that the app's start sets is back at the field's first value, as in a new process. */
    public static void afterTest() {
        settle();
        SBApplication.lang = "zh-CN";
    }

    /** Waits (10 s at most) until no thread has run the app's code for a while, so that an earlier test's late requests don't reach this one's account. */
    public static void settle() {
        settle(true);
    }

    /** As settle(); with idle false, the main thread takes none of the answers meanwhile, so they wait in its queue in the order they came. */
    public static void settle(boolean idle) {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement f : t.getValue()) {
                    busy |= t.getKey() != Thread.currentThread() && f.getClassName().startsWith("com.norrerix.child_watch.");
                }
            }
            quiet = busy ? 0 : quiet + 1;
            if (idle) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A returning user: from the launcher through the log-in screen, with the typed account, to the screen it opens. */
    public static Login_Activity launchToLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();
        Welcome_Activity welcome = Robolectric.buildActivity(Welcome_Activity.class).setup().get();
        welcome.findViewById(R.id.welcome_skip).performClick();
        return next(welcome, Login_Activity.class);
    }

    /** Logs in on the log-in screen as a user types it. */
    public static void typeLogin(Login_Activity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_phone_login)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password_login)).setText(password);
        login.findViewById(R.id.btn_doLogin_login).performClick();
    }

    /** From the launcher, logged in with the account, to the map screen (AMap, the default map type). */
    public static MapActivity loginToMap(String phone, String password) {
        Login_Activity login = launchToLogin();
        typeLogin(login, phone, password);
        return next(login, MapActivity.class);
    }

    /** The device the app expects: a mounted SD card (Robolectric's default network is connected) and its alert sound playable. */
    public static void prepareDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One device, one storage: the app fixed its folders when SBProtocol loaded, in the first test's storage.
        ShadowEnvironment.setExternalStorageDirectory(java.nio.file.Paths.get(SBProtocol.EXTERNAL_STORAGE));
        for (String dir : new String[] {SBProtocol.TBIT_FILE_ICON, SBProtocol.TBIT_FILE_LOG, SBProtocol.TBIT_FILE_DOWNLOAD,
                SBProtocol.TBIT_FILE_MY, SBProtocol.TBIT_FILE_AD}) {
            new java.io.File(dir).mkdirs();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.msg), new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Runs the main looper (and lets the app's threads work) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the screen that the given one starts next and brings it up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitFor(expected.getSimpleName(), () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null;
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(expected, intent);
        return c.setup().get();
    }

    /** The texts that a screen shows: each visible TextView, Button and EditText, in order. */
    public static String shown(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0) {
                sb.append('[').append(v.getClass().getSimpleName()).append("] ").append(text).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    public static SBApplication app() {
        return (SBApplication) RuntimeEnvironment.getApplication();
    }
}
