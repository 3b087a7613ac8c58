/*
 * Runs the history and geofence checks of VariantBaiduTest against the Google-map screens, reusing
 * its helpers. It adds a together-mode test that goes from the map's dialog to the server setting,
 * then to a push-triggered notification and the screen that notification opens. Login is steered
 * to the Google variant by registering an installed package before the login screen starts.
 * Positions are reported to the shared test server first, so the history and zones have data to
 * show.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.bean.Geo;
import com.norrerix.child_watch.push.PushReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The Google map's history, geofence and together-mode screens, reached as a user on a phone with Google services. */
@RunWith(AppTestRunner.class)
public class VariantGoogleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    private static MapActivity_google loginToGoogle(String phone, String password) {
        // Registers an installed package with this name in Robolectric's package manager. With it
        // present, login ends on MapActivity_google, which next asserts.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        Login_Activity login = AppTestSupport.launchToLogin();
        AppTestSupport.typeLogin(login, phone, password);
        return next(login, MapActivity_google.class);
    }

    @Test
    public void aDaysTrackIsShownOnTheGoogleHistory() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13990000011", "secretv11", "869000000000011");
        AppTestSupport.server().reportPosition("869000000000011", 22.50, 114.00, 1, 5);
        AppTestSupport.server().reportPosition("869000000000011", 22.51, 114.00, 2, 5);
        AppTestSupport.server().reportPosition("869000000000011", 22.51, 114.02, 1, 5);
        MapActivity_google map = loginToGoogle("13990000011", "secretv11");
        LocationMapTest.pickOther(map, 0);
        History_Activity_google history = next(map, History_Activity_google.class);
        VariantBaiduTest.pickToday(history);
        waitFor("the track", () -> "Query done".equals(ShadowToast.getTextOfLatestToast()));
        List<LatLng> line = LocationMapTest.field(history, "pointList");
        assertEquals(2, line.size()); // GPS points only
        // Unlike the Baidu variant, the longitude is expected without a shift: 114.02 within 0.01.
        assertEquals(114.02, line.get(1).longitude, 0.01);
        history.findViewById(R.id.btn_isShowBaseStation_history).performClick();
        // As on Baidu, the toggle must add the third, non-GPS report into the same list object
        // read before the click.
        assertEquals(3, line.size());
    }

    @Test
    public void aSafeZoneIsAddedAndEditedFromTheGoogleMap() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13990000012", "secretv12", "869000000000012");
        AppTestSupport.server().reportPosition("869000000000012", 22.54, 114.06, 1, 5);
        MapActivity_google map = loginToGoogle("13990000012", "secretv12");
        Geo_Activity geos = VariantBaiduTest.openGeofences(map);
        geos.findViewById(R.id.ib_toAddGeo_geo).performClick();
        Geo_Add_Activity_google_new add = next(geos, Geo_Add_Activity_google_new.class);
        ((EditText) add.findViewById(R.id.et_efenceName_addEfence)).setText("Pool");
        ((EditText) add.findViewById(R.id.et_efenceRadius_addEffence)).setText("700");
        add.findViewById(R.id.btn_saveFence).performClick();
        waitFor("added", () -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        Geo stored = VariantBaiduTest.serverGeos().get(0);
        assertEquals("Pool", stored.getName());
        assertEquals(700, stored.getDeviant().intValue());
        String[] centre = stored.getPoints().split(",");
        // The centre is stored as longitude then latitude of the watch's reported point, the same
        // as with the Baidu editor.
        assertEquals(114.06, Double.parseDouble(centre[0]), 0.001);
        assertEquals(22.54, Double.parseDouble(centre[1]), 0.001);

        Geo_Activity geos2 = VariantBaiduTest.openGeofences(map);
        ListView list = (ListView) geos2.findViewById(R.id.setArea_list);
        waitFor("the zone listed", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Geo_Add_Activity_google_new edit = next(geos2, Geo_Add_Activity_google_new.class);
        VariantBaiduTest.waitDrawn(edit);
        edit.findViewById(R.id.btn_modity_fenceInfo).performClick();
        ((EditText) edit.findViewById(R.id.et_efenceRadius_addEffence)).setText("1000");
        edit.findViewById(R.id.btn_saveFence).performClick();
        waitFor("changed", () -> "Changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1000, VariantBaiduTest.serverGeos().get(0).getDeviant().intValue());
        // The radius change to 1000 must leave the centre longitude at 114.06 to within 1e-6.
        assertEquals(114.06, Double.parseDouble(VariantBaiduTest.serverGeos().get(0).getPoints().split(",")[0]), 1e-6);
    }

    @Test
    public void togetherModeAlertOpensTheGoogleTogetherScreen() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13990000013", "secretv13", "869000000000013");
        AppTestSupport.server().reportPosition("869000000000013", 22.54, 114.06, 1, 5);
        // Sets the phone's own location before login, close to the watch's reported point.
        LocationMapTest.phoneAtGps(22.5373, 114.0651);

        MapActivity_google map = loginToGoogle("13990000013", "secretv13");
        // The together-mode option is picked only once the watch's point is known to the app.
        waitFor("the marker", () -> AppTestSupport.app().getOnWatch("WatchMap_Position_latlng") != null);
        LocationMapTest.pickOther(map, 3);
        Dialog d = LocationMapTest.dialogWith(R.id.et_input_longTimeDialog);
        ((EditText) d.findViewById(R.id.et_input_longTimeDialog)).setText("far");
        d.findViewById(R.id.btn_confirm_longTimeDialog).performClick();
        // A non-numeric distance is refused with a toast, and the same dialog stays open to be
        // filled again below.
        assertEquals("Please enter a valid distance", ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et_input_longTimeDialog)).setText("500");
        d.findViewById(R.id.btn_confirm_longTimeDialog).performClick();
        waitFor("opened", () -> "Together mode opened".equals(ShadowToast.getTextOfLatestToast()));
        // The mode is checked on the server through the watch's WMODE sync parameter, which must
        // read "2" once together mode has opened.
        assertEquals("2", SBHttpClient.getSyncParam(AppTestSupport.app().getWristbandId(), "WMODE").getResult());

        // Reports a new position 0.02 degrees north, then hands a position push straight to the
        // receiver as if it had arrived.
        AppTestSupport.server().reportPosition("869000000000013", 22.56, 114.06, 1, 5);
        new PushReceiver().onReceive(AppTestSupport.app(), new Intent().putExtra("payload", "{\"type\":\"position\"}"));
        NotificationManager nm = (NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the alert", () -> {
            // Each poll advances the main looper by ten seconds so that delayed work after the
            // push can run. The alert is looked up as notification id 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return shadowOf(nm).getNotification(1) != null;
        });
        // Unwraps the notification's content intent to the Intent it holds, and builds the
        // together screen from it, as tapping the alert would.
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        TogetherModeActivity_google together = Robolectric.buildActivity(TogetherModeActivity_google.class, open).setup().get();
        GoogleMap gMap = LocationMapTest.field(together, "gMap");
        // The camera must follow the new report: 22.56 is within 0.005 of 22.557, while the
        // earlier 22.54 is 0.017 away.
        assertEquals(22.557, gMap.getCameraPosition().target.latitude, 0.005);
    }
}
