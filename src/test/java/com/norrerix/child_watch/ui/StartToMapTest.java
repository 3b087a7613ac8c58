/*
 * Checks that log-in from the launcher opens the right map screen and shows the bound watch, and
 * that a map screen started with no one logged in finishes itself. With the com.android.vending
 * package installed, the Google map screen opens and shows the watch's name and an address;
 * otherwise MapActivity opens.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class StartToMapTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Called before any test so the server is up before the first activity launches.
        AppTestSupport.server();
    }

    @Test
    public void fromTheLauncherLoginOpensTheMapWithTheBoundWatch() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13800000001", "secret1", "860000000000001");

        MapActivity map = AppTestSupport.loginToMap("13800000001", "secret1");
        TextView name = (TextView) map.findViewById(R.id.tv_wristbandName_map);
        waitFor("the watch's name", () -> name.getText().toString().contains("Tom"));
        // Exactly one watch id is held after registering one watch.
        assertEquals(1, AppTestSupport.app().watchId.size());
    }

    @Test
    public void withGoogleServicesLoginOpensTheGoogleMapScreen() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13800000002", "secret2", "860000000000002");
        AppTestSupport.server().reportPosition("860000000000002", 22.54, 114.06, 1, 9);
        // Installing a package named com.android.vending is what makes the log-in open
        // MapActivity_google instead of MapActivity.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);

        Login_Activity login = AppTestSupport.launchToLogin();
        AppTestSupport.typeLogin(login, "13800000002", "secret2");
        MapActivity_google map = AppTestSupport.next(login, MapActivity_google.class);
        TextView name = (TextView) map.findViewById(R.id.tv_wristbandName_map);
        waitFor("the watch's name", () -> name.getText().toString().contains("Tom"));
        // its address comes from the geocoder that the setting names (the stand-in gives the coordinates)
        waitFor("the watch's address", () -> AppTestSupport.shown(map).contains(",114.0"));
    }

    @Test
    public void aMapScreenRestoredWithNoOneLoggedInClosesWithoutCrashing() throws Exception {
        AppTestSupport.freshStart();
        // The app's process comes back at a map screen (each map kind) before anyone has logged in.
        for (Class<? extends Activity> screen : Arrays.<Class<? extends Activity>>asList(
                MapActivity.class, MapActivity_Baidu.class, MapActivity_google.class)) {
            // setup runs the screen through create, start and resume, and each map kind must
            // finish itself there instead of throwing.
            Activity map = Robolectric.buildActivity(screen).setup().get();
            assertTrue(screen.getSimpleName() + " closes", map.isFinishing());
        }
    }
}
