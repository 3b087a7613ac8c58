/*
 * Drives the map-switch path through More and Settings against the test server, and checks that
 * the stored map type decides which map screen the next log-in opens. It also checks that the
 * offline-map screen starts a city download. Both directions of the switch go through switchMap,
 * which needs a map screen whose avatar check has ended. Each test begins with freshStart and an
 * account bound to a watch, then logs in again on the same log-in screen that stays under the map.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBProtocol;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LocationSwitchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /** From the map: More, Settings, the map switch and its confirmation; back to the log-in screen. */
    private static void switchMap(Activity map) {
        // the map's avatar check reads the session on its own thread: let it end first, as a user would
        String checked = AppTestSupport.app().getGuardianId() + "icon_lastUpdateTime";
        // The key is the guardian id followed by "icon_lastUpdateTime". Its presence is what this
        // code takes as the end of the background avatar check, so the map is not left with that
        // work running while it closes.
        waitFor("the avatar check", () -> AppTestSupport.app().sp.contains(checked));
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toSetting_more).performClick();
        // Peeking reads the started intent without taking it off the queue, so next() below can
        // still open Settings. The same intent is needed later to hand Settings' result back to
        // More.
        Intent toSettings = shadowOf(more).peekNextStartedActivityForResult().intent;
        More_Setting_Activity settings = next(more, More_Setting_Activity.class);
        settings.findViewById(R.id.btn_switchMap).performClick();
        // Finds the open confirmation dialog by its confirm button, then presses that button.
        LocationMapTest.dialogWith(R.id.btn_confirm_longTimeDialog).findViewById(R.id.btn_confirm_longTimeDialog).performClick();
        assertTrue(settings.isFinishing());
        // The result is delivered to More by hand with Settings' own result code. More reacts to
        // it, and that in turn closes the map.
        shadowOf(more).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
        // The map closes after the result has been handled, not at once, so the check polls.
        waitFor("the map closed", map::isFinishing);
        AppTestSupport.settle();
    }

    @Test
    public void theChosenMapIsKeptAndOpensAtTheNextLogIn() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000041", "secretc41", "863000000000041");
        // Gives the watch a position before log-in, so the map has a point and an address to show.
        AppTestSupport.server().reportPosition("863000000000041", 22.54, 114.06, 3, 9);
        Login_Activity login = AppTestSupport.launchToLogin();
        AppTestSupport.typeLogin(login, "13930000041", "secretc41");
        MapActivity map = next(login, MapActivity.class);

        switchMap(map);
        // The default -1 makes a missing key fail as well. After the first switch from the default
        // map, the stored type is MAP_BAIDU.
        assertEquals(SBProtocol.MAP_BAIDU.intValue(), AppTestSupport.app().sp.getInt("MAP_TYPE_Globle", -1));
        // The log-in screen is still under the closed map, so the same instance is used to log in
        // again.
        AppTestSupport.typeLogin(login, "13930000041", "secretc41");
        MapActivity_Baidu baidu = next(login, MapActivity_Baidu.class);
        // the watch on the Baidu map: its point in Baidu's coordinates, with address and fix type
        waitFor("the address", () -> AppTestSupport.shown(baidu).contains("22.54000, 114.06000"));
        Marker child = LocationMapTest.field(baidu, "childMarker");
        // With a tolerance of 0.001, the shifted 22.5433 passes. The raw 22.54 would fail, since
        // it is 0.0033 away.
        assertEquals(22.5433, child.getPosition().latitude, 0.001);
        BaiduMap bMap = LocationMapTest.field(baidu, "aMap");
        // The third choice of the "other" picker, index 2, is expected to turn the Baidu map to
        // satellite view.
        LocationMapTest.pickOther(baidu, 2);
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, bMap.getMapType());

        switchMap(baidu);
        // Switching from Baidu stores MAP_GAODE, and the following log-in opens MapActivity again.
        assertEquals(SBProtocol.MAP_GAODE.intValue(), AppTestSupport.app().sp.getInt("MAP_TYPE_Globle", -1));
        AppTestSupport.typeLogin(login, "13930000041", "secretc41");
        next(login, MapActivity.class);
    }

    @Test
    public void anOfflineMapOfACityIsAskedFor() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000042", "secretc42", "863000000000042");
        MapActivity map = AppTestSupport.loginToMap("13930000042", "secretc42");
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toSetting_more).performClick();
        More_Setting_Activity settings = next(more, More_Setting_Activity.class);
        settings.findViewById(R.id.btn_downOffLineMap_setting).performClick();
        OfflineMapActivity offline = next(settings, OfflineMapActivity.class);
        ExpandableListView cities = (ExpandableListView) offline.findViewById(R.id.elv_offlineMap);
        // Clicks the first entry of the expandable city list, using the id the list reports for
        // position 0.
        cities.performItemClick(null, 0, cities.getItemIdAtPosition(0));
        assertEquals("Downloading 北京市", ShadowToast.getTextOfLatestToast());
        TextView status = (TextView) offline.findViewById(R.id.tv_status_offlineMap);
        // Polls until the status line names the city, starting at 0%.
        waitFor("the download's state", () -> "北京市: 0%".equals(status.getText().toString()));
    }
}
