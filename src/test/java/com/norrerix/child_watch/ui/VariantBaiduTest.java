/*
 * Exercises the Baidu-map variants of the history, geofence and offline-map screens against the
 * shared test server, with the map type forced to Baidu in shared preferences before login.
 * VariantGoogleTest reuses pickToday, serverGeos, openGeofences and waitDrawn, so these navigation
 * paths serve both map variants. Each test starts fresh, registers its own phone and watch number,
 * and reports positions to the server. It then drives the screens by clicks and reads results from
 * toasts, private activity fields and the server.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.model.LatLng;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Geo;
import com.norrerix.child_watch.bean.OfflineRecordsBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Baidu map's history, geofence and offline-map screens, reached as a user with the Baidu map stored. */
@RunWith(AppTestRunner.class)
public class VariantBaiduTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /**
     * Writes the map type with commit, which saves synchronously, so the login screen launched
     * next already sees the Baidu choice and ends on MapActivity_Baidu.
     */
    private static MapActivity_Baidu loginToBaidu(String phone, String password) {
        AppTestSupport.app().getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE).edit().putInt(SBProtocol.SP_MAP_TYPE, SBProtocol.MAP_BAIDU).commit();
        Login_Activity login = AppTestSupport.launchToLogin();
        AppTestSupport.typeLogin(login, phone, password);
        return next(login, MapActivity_Baidu.class);
    }

    /** On a history screen: the day picker, its offered day (today) taken. */
    static void pickToday(Activity history) {
        // Opens the day picker. Clicking its positive button accepts the day it preselects, so
        // positions reported moments earlier fall inside the queried day.
        history.findViewById(R.id.btn_doSearch_history).performClick();
        // Both checks are needed: a dialog of another type, or one already dismissed, could be the
        // latest.
        waitFor("the date picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static List<Geo> serverGeos() {
        // Fetches the watch's zones from the server as a JSON string and parses them into Geo
        // beans, so assertions see stored values rather than the screen's copy.
        return JSON.parseArray((String) SBHttpClient.getGeoByWristbandId(AppTestSupport.app().getWristbandId()).getResult(), Geo.class);
    }

    /** From a map screen: More, the watch's settings, its geofence row. */
    static Geo_Activity openGeofences(Activity map) {
        // Waits until the map has put the watch's point into the app's store before opening the
        // settings path. The add tests then expect the new zone's centre to be that point.
        waitFor("the watch's point", () -> AppTestSupport.app().getOnWatch("WatchMap_Position_latlng") != null);
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toSetWatch_more).performClick();
        More_setWatchInfo_Activity watchInfo = next(more, More_setWatchInfo_Activity.class);
        watchInfo.findViewById(R.id.ll_showElectronFence_watchInfo).performClick();
        return next(watchInfo, Geo_Activity.class);
    }

    /** Waits until the edit screen has drawn the stored zone. */
    static void waitDrawn(Activity edit) {
        // The field is read by reflection, whose checked exception cannot leave the lambda, so a
        // reflection failure surfaces as a test error rather than as a false result.
        waitFor("the zone drawn", () -> {
            try {
                return LocationMapTest.field(edit, "geoCenter") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aDaysTrackIsShownOnTheBaiduHistory() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13990000001", "secretv1", "869000000000001");
        // The fourth argument is 1 for two reports and 2 for one. The history expects two points
        // by default and three once the base-station toggle is on, matching that split.
        AppTestSupport.server().reportPosition("869000000000001", 22.50, 114.00, 1, 5);
        AppTestSupport.server().reportPosition("869000000000001", 22.51, 114.00, 2, 5);
        AppTestSupport.server().reportPosition("869000000000001", 22.51, 114.02, 1, 5);
        MapActivity_Baidu map = loginToBaidu("13990000001", "secretv1");
        LocationMapTest.pickOther(map, 0);
        History_Activity_Baidu history = next(map, History_Activity_Baidu.class);
        pickToday(history);
        waitFor("the track", () -> "Query done".equals(ShadowToast.getTextOfLatestToast()));
        List<LatLng> line = LocationMapTest.field(history, "pointList");
        assertEquals(2, line.size()); // GPS points only, in Baidu's coordinates
        // The second GPS point, at longitude 114.02, is expected shifted by 0.0065 to 114.0265,
        // accepted within 0.01 either side.
        assertEquals(114.02 + 0.0065, line.get(1).longitude, 0.01);
        history.findViewById(R.id.btn_isShowBaseStation_history).performClick();
        // The list was read before the click, so this only passes if the activity adds the extra
        // point to the same list object instead of assigning a new one.
        assertEquals(3, line.size());
    }

    @Test
    public void aSafeZoneIsAddedAndEditedOnTheBaiduMap() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13990000002", "secretv2", "869000000000002");
        AppTestSupport.server().reportPosition("869000000000002", 22.54, 114.06, 1, 5);
        MapActivity_Baidu map = loginToBaidu("13990000002", "secretv2");
        Geo_Activity geos = openGeofences(map);
        geos.findViewById(R.id.ib_toAddGeo_geo).performClick();
        Geo_Add_Activity_Baidu add = next(geos, Geo_Add_Activity_Baidu.class);
        ((EditText) add.findViewById(R.id.et_efenceName_addEfence)).setText("Park");
        ((EditText) add.findViewById(R.id.et_efenceRadius_addEffence)).setText("600");
        // Saving without moving the map creates the zone around the watch's reported point, with
        // the typed name and radius.
        add.findViewById(R.id.btn_saveFence).performClick();
        waitFor("added", () -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        Geo stored = serverGeos().get(0);
        assertEquals("Park", stored.getName());
        assertEquals(600, stored.getDeviant().intValue());
        // the centre is stored in the watch's own coordinates: the watch's last point
        String[] centre = stored.getPoints().split(",");
        // The points string holds longitude first, then latitude: index 0 is 114.06 and index 1 is
        // 22.54, the reported position with no Baidu shift.
        assertEquals(114.06, Double.parseDouble(centre[0]), 0.001);
        assertEquals(22.54, Double.parseDouble(centre[1]), 0.001);

        // Opens the geofence list again from the same map, so the list is loaded anew and must
        // show exactly the one zone added.
        Geo_Activity geos2 = openGeofences(map);
        ListView list = (ListView) geos2.findViewById(R.id.setArea_list);
        waitFor("the zone listed", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Geo_Add_Activity_Baidu edit = next(geos2, Geo_Add_Activity_Baidu.class);
        // Modify is clicked only after the stored zone is drawn, so the edit starts from the
        // loaded centre and radius.
        VariantBaiduTest.waitDrawn(edit);
        edit.findViewById(R.id.btn_modity_fenceInfo).performClick();
        ((EditText) edit.findViewById(R.id.et_efenceRadius_addEffence)).setText("900");
        edit.findViewById(R.id.btn_saveFence).performClick();
        waitFor("changed", () -> "Changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(900, serverGeos().get(0).getDeviant().intValue());
        // The 1e-6 tolerance here, against 0.001 for the first check, requires the stored centre
        // to survive the radius change essentially unchanged.
        assertEquals(114.06, Double.parseDouble(serverGeos().get(0).getPoints().split(",")[0]), 1e-6); // the centre kept
    }

    @Test
    public void anOfflineCityPickedAfterTurningThePhoneIsListedForDownload() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13990000003", "secretv3", "869000000000003");
        MapActivity_Baidu map = loginToBaidu("13990000003", "secretv3");
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toSetting_more).performClick();
        More_Setting_Activity settings = next(more, More_Setting_Activity.class);
        settings.findViewById(R.id.btn_downOffLineMap_setting).performClick();
        // the phone is turned: the screen is made again from its saved state
        OfflineMapActivityBaidu offline = Robolectric.buildActivity(OfflineMapActivityBaidu.class,
                shadowOf(settings).getNextStartedActivity()).setup().recreate().get();
        ExpandableListView cities = (ExpandableListView) offline.findViewById(R.id.elv_offline_provinces);
        assertTrue(cities.getExpandableListAdapter().getGroupCount() > 0);
        // The first group is read as an OfflineRecordsBean; its name is what the download list
        // must show later.
        String city = ((OfflineRecordsBean) cities.getExpandableListAdapter().getGroup(0)).getRecordName();
        cities.performItemClick(null, 0, cities.getItemIdAtPosition(0));
        // The toast is checked right after the click with no wait, so starting the download shows
        // it synchronously.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Downloading"));
        ListView downloads = (ListView) offline.findViewById(R.id.list_view_download);
        waitFor("the download listed", () -> downloads.getAdapter() != null && downloads.getAdapter().getCount() == 1);
        // The shown text is passed as the failure message, so a failed check prints what was on
        // screen.
        assertTrue(AppTestSupport.shown(offline), AppTestSupport.shown(offline).contains(city));
    }

    @Test
    public void modifyOnASafeZoneThatCouldNotLoadKeepsTheScreen() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13990000004", "secretv4", "869000000000004");
        AppTestSupport.server().reportPosition("869000000000004", 22.54, 114.06, 1, 5);
        MapActivity_Baidu map = loginToBaidu("13990000004", "secretv4");
        // Stores the zone directly on the server through LocationGeoTest, without using the add
        // screen.
        LocationGeoTest.storeZone("Park");
        Geo_Activity geos = openGeofences(map);
        ListView list = (ListView) geos.findViewById(R.id.setArea_list);
        waitFor("the zone listed", () -> list.getAdapter().getCount() == 1);
        // The client address is static and shared by every test, so the finally block restores the
        // test server's address even when an assertion fails.
        SBHttpClient.setAddress("http://127.0.0.1:1/"); // the server is out of reach while the zone opens
        try {
            list.performItemClick(null, 0, 0);
            Geo_Add_Activity_Baidu edit = next(geos, Geo_Add_Activity_Baidu.class);
            // Retry, and Modify while the zone is loading again
            LocationMapTest.dialogWith(R.id.btn_doEnsure_diglog).findViewById(R.id.btn_doEnsure_diglog).performClick();
            edit.findViewById(R.id.btn_modity_fenceInfo).performClick();
            // The edit screen must stay open when Modify is pressed before any zone data has
            // loaded.
            assertFalse(edit.isFinishing());
        } finally {
            SBHttpClient.setAddress(AppTestSupport.server().address());
        }
    }
}
