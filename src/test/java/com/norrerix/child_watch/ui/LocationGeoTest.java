/*
 * Tests the watch's zones end to end under Robolectric: zones are stored on the server through
 * SBHttpClient, the zone list is opened from the watch settings screen, and the list and the
 * add/edit screen are driven by clicks. Results are checked through toasts, view visibility and
 * what the server holds. serverGeos is the single path back to stored state and parses the current
 * watch's zones into Geo beans. Each test calls AppTestSupport.freshStart and uses its own phone
 * and machine number so its zones never mix with another test's. The server is set up once for the
 * class before any test logs in.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.bean.Geo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(AppTestRunner.class)
public class LocationGeoTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs before the first test so every login and HTTP call below has a server to reach; the
        // returned value is not needed here.
        AppTestSupport.server();
    }

    /**
     * Reads the zones of the watch the app currently has selected and parses the JSON result into
     * Geo beans; the cast relies on getResult holding a String.
     */
    private static List<Geo> serverGeos() {
        return JSON.parseArray((String) SBHttpClient.getGeoByWristbandId(AppTestSupport.app().getWristbandId()).getResult(), Geo.class);
    }

    /**
     * Lets a waitFor condition poll a field of a screen without failing the test: any error while
     * reading it gives null, so polling simply continues.
     */
    private static Object fieldOrNull(Object o, String name) {
        try {
            return LocationMapTest.field(o, name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches only the newest toast, so a toast with this text that was already replaced by
     * another does not end the wait.
     */
    private static void waitToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Fills the zone's fields on the add or edit screen and saves. */
    private static void save(Geo_Add_Activity add, String name, String radius) {
        ((EditText) add.findViewById(R.id.et_efenceName_addEfence)).setText(name);
        ((EditText) add.findViewById(R.id.et_efenceRadius_addEffence)).setText(radius);
        // Clicked after both fields are set, so the screen's validation sees the new name and
        // radius together.
        add.findViewById(R.id.btn_saveFence).performClick();
    }

    /** A zone of the current watch stored on the server, as another guardian would. */
    static void storeZone(String name) {
        // In-alert on, out-alert off, radius 500, and one centre written as longitude then
        // latitude, the same order the add test expects when it reads stored points.
        Geo g = new Geo();
        g.setWristbandId(AppTestSupport.app().getWristbandId());
        g.setName(name);
        g.setInWarn(1);
        g.setOutWarn(0);
        g.setDeviant(500);
        g.setPoints("114.06,22.54");
        // Stored through the HTTP client rather than the UI, so the app learns of the zone only
        // when it loads its list again.
        SBHttpClient.addGeo(g);
    }

    /** A watch with one stored zone, its safe-zone list open with the zone shown. */
    private static Geo_Activity oneZoneListed(String phone, String machineNo) throws Exception {
        // A clean app each time; the phone and machine number passed in keep each caller's watch
        // separate.
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity watchInfo = WatchSettingsTest.openSettings(phone, machineNo);
        // Stored before the list opens, so the list's first load already includes this zone.
        storeZone("School");
        watchInfo.findViewById(R.id.ll_showElectronFence_watchInfo).performClick();
        Geo_Activity geos = next(watchInfo, Geo_Activity.class);
        ListView list = (ListView) geos.findViewById(R.id.setArea_list);
        // One drawn row means the adapter has loaded and the ListView has laid it out.
        waitFor("the zone listed", () -> list.getChildCount() == 1);
        return geos;
    }

    @Test
    public void aZoneDeletedByAnotherGuardianIsGoneWhenTheListIsBack() throws Exception {
        Geo_Activity geos = oneZoneListed("13930000033", "863000000000033");
        // another guardian deletes the zone, then this screen comes back
        SBHttpClient.delGeo(serverGeos().get(0).getGeoId());
        // Called by reflection to bring the screen back the way a return to it would, without
        // taking the activity through the rest of its lifecycle.
        ReflectionHelpers.callInstanceMethod(geos, "onResume");
        // Taken right after onResume, so the latest dialog is the loading dialog; its closing
        // marks the reload as done.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the zones reloaded", () -> !loading.isShowing());
        // With the zone deleted, the list has no rows and the empty view is shown in their place.
        assertEquals(0, ((ListView) geos.findViewById(R.id.setArea_list)).getChildCount());
        assertEquals(View.VISIBLE, geos.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void modifyWhileTheZoneIsLoadingKeepsTheZonesBar() throws Exception {
        Geo_Activity geos = oneZoneListed("13930000034", "863000000000034");
        // Points the client at an address with no server, so loading the zone on the edit screen
        // fails; the finally block restores the real address so later tests still reach the
        // server.
        SBHttpClient.setAddress("http://127.0.0.1:1/");
        try {
            ((ListView) geos.findViewById(R.id.setArea_list)).performItemClick(null, 0, 0);
            Geo_Add_Activity edit = next(geos, Geo_Add_Activity.class);
            // Retry, and Modify while the zone is loading again: nothing to modify yet, the zone's bar stays
            LocationMapTest.dialogWith(R.id.btn_doEnsure_diglog).findViewById(R.id.btn_doEnsure_diglog).performClick();
            edit.findViewById(R.id.btn_modity_fenceInfo).performClick();
            // With no zone loaded, Modify does not hide the bottom bar.
            assertEquals(View.VISIBLE, edit.findViewById(R.id.rl_bottomBar_addFence).getVisibility());
        } finally {
            SBHttpClient.setAddress(AppTestSupport.server().address());
        }
    }

    @Test
    public void aWatchWithFifteenSafeZonesGetsNoMore() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity watchInfo = WatchSettingsTest.openSettings("13930000032", "863000000000032");
        // Fifteen zones are stored, the count at which the add button below is refused.
        for (int i = 0; i < 15; i++) {
            storeZone("Zone " + i);
        }
        watchInfo.findViewById(R.id.ll_showElectronFence_watchInfo).performClick();
        Geo_Activity geos = next(watchInfo, Geo_Activity.class);
        ListView list = (ListView) geos.findViewById(R.id.setArea_list);
        // Waits on the adapter's count, which covers every loaded zone whether or not its row has
        // been drawn.
        waitFor("the zones listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 15);
        geos.findViewById(R.id.ib_toAddGeo_geo).performClick();
        assertEquals(geos.getString(R.string.geo_over_limit), ShadowToast.getTextOfLatestToast());
        // No started activity means the add screen never opened after the over-limit toast.
        assertNull(org.robolectric.Shadows.shadowOf(geos).getNextStartedActivity());
    }

    @Test
    public void aSafeZoneIsAddedEditedAndDeleted() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000031", "secretc31", "863000000000031");
        // The watch's last reported position; a new zone takes it as its centre, as the points
        // check below relies on.
        AppTestSupport.server().reportPosition("863000000000031", 22.54, 114.06, 1, 5);
        MapActivity map = AppTestSupport.loginToMap("13930000031", "secretc31");
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toSetWatch_more).performClick();
        More_setWatchInfo_Activity watchInfo = next(more, More_setWatchInfo_Activity.class);
        watchInfo.findViewById(R.id.ll_showElectronFence_watchInfo).performClick();
        Geo_Activity geos = next(watchInfo, Geo_Activity.class);
        // A newly registered watch has no zones, so the list reports none.
        waitToast("No safe zones");

        geos.findViewById(R.id.ib_toAddGeo_geo).performClick();
        Geo_Add_Activity add = next(geos, Geo_Add_Activity.class);
        // Each invalid save shows one toast and leaves the screen open: an empty name first, then
        // a radius of 100 below the 300 minimum, then a name containing a colon.
        save(add, "", "500");
        assertEquals("Please enter the zone name", ShadowToast.getTextOfLatestToast());
        save(add, "School", "100");
        assertEquals("The radius must be at least 300 m", ShadowToast.getTextOfLatestToast());
        save(add, "School:1", "500");
        assertEquals("Zone name cannot contain :", ShadowToast.getTextOfLatestToast());
        ((CheckBox) add.findViewById(R.id.cb_inWarn_fenceTop)).setChecked(true);
        save(add, "School", "500");
        waitToast("Done");
        // A successful add finishes the add screen after its "Done" toast.
        assertTrue(add.isFinishing());
        // The first zone is the one just added, since this watch had none before.
        Geo stored = serverGeos().get(0);
        assertEquals("School", stored.getName());
        assertEquals(500, stored.getDeviant().intValue());
        assertEquals(1, stored.getInWarn().intValue());
        // the centre is stored in the watch's own coordinates: the watch's last point
        assertEquals("114.06,22.54", String.format("%.2f,%.2f", Double.parseDouble(stored.getPoints().split(",")[0]),
                Double.parseDouble(stored.getPoints().split(",")[1])));

        // Reopens the list, which makes a new Geo_Activity whose load includes the saved zone.
        watchInfo.findViewById(R.id.ll_showElectronFence_watchInfo).performClick();
        Geo_Activity geos2 = next(watchInfo, Geo_Activity.class);
        ListView list = (ListView) geos2.findViewById(R.id.setArea_list);
        waitFor("the zone listed", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Geo_Add_Activity edit = next(geos2, Geo_Add_Activity.class);
        // Waits until the edit screen has set geoCenter from the stored zone; before that Modify
        // would have nothing loaded to edit.
        waitFor("the zone drawn", () -> fieldOrNull(edit, "geoCenter") != null);
        edit.findViewById(R.id.btn_modity_fenceInfo).performClick();
        edit.findViewById(R.id.btn_saveFence).performClick();
        // Saving in modify mode with fields equal to the stored zone is refused with this toast.
        assertEquals("Nothing changed", ShadowToast.getTextOfLatestToast());
        // The radius changes from 500 to 800, so this save counts as a change.
        save(edit, "School", "800");
        waitToast("Changed");
        assertEquals(800, serverGeos().get(0).getDeviant().intValue());
        // Editing the radius leaves the stored centre exactly as it was.
        assertEquals(stored.getPoints(), serverGeos().get(0).getPoints());

        // The long-click listener is called directly with a null view; its menu's first item is
        // the delete action, as the "Deleted" toast confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        waitToast("Deleted");
        // After the delete the server holds no zones for this watch.
        assertEquals(0, serverGeos().size());
    }
}
