/*
 * Drives the app under Robolectric against the WatchServer to check two alerts shown over
 * MapActivity. The first is the voice-limit warning, which leads through DialogActivity to
 * TeamLimitAlertActivity's list. The second is the work-mode warning dialog, whose cancel is
 * remembered in shared preferences. Both tests start from AppTestSupport.freshStart and log in
 * through the screens with map(). Private MapActivity fields are read by reflection, both to run
 * the limit check by hand and to wait on the map's request pool.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.WristbandGroup;
import com.norrerix.child_watch.widgets.DialogActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

import standin.server.WatchServer;

/** A group's voice-message limit, the work-mode warning. */
@RunWith(AppTestRunner.class)
public class AlertsTest {

    /**
     * Runs once for the class, so the server is up before any test registers accounts or watches
     * on it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /**
     * Asserts that a direct SBHttpClient call succeeded by comparing its code with SBProtocol.OK.
     */
    private static void ok(SResponse response) {
        assertEquals((int) SBProtocol.OK, response.getCode());
    }

    /**
     * Reads a private field declared on MapActivity by reflection, whatever object is passed; the
     * tests use it to reach the map's request pool and its limit-check TimerTask.
     */
    private static Object field(Object of, String name) throws Exception {
        Field f = MapActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /**
     * Logs in through the screens with the password these accounts are registered with. It returns
     * the map only after the watch-name view shows Tom, so the first data has arrived.
     */
    private static MapActivity map(String phone) {
        MapActivity map = AppTestSupport.loginToMap(phone, "secret1");
        TextView name = (TextView) map.findViewById(R.id.tv_wristbandName_map);
        waitFor("the watch's name", () -> name.getText().toString().contains("Tom"));
        return map;
    }

    /** Waits until the map's start-up requests have all been answered and handled. */
    private static void started(MapActivity map) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field(map, "pool");
        // At least ten finished tasks with none running is taken as the end of the start-up
        // requests; idling the main looper then runs the handlers they posted.
        waitFor("the start-up requests", () -> pool.getCompletedTaskCount() >= 10 && pool.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The work-mode warning that the given map shows (an earlier test's map may still show its own). */
    private static Dialog workModeDialog(MapActivity map) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs from other contexts, such as an earlier test's map, are skipped by comparing
            // each dialog's base context with this map.
            if (((android.content.ContextWrapper) d.getContext()).getBaseContext() != map) {
                continue;
            }
            TextView title = (TextView) d.findViewById(R.id.tv_title_longTimeDialog);
            // The title text tells the work-mode warning apart from other dialogs built on the
            // same layout.
            if (d.isShowing() && title != null && title.getText().toString().equals("Work mode")) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void aGroupAtItsVoiceLimitWarnsAndListsTheGroup() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = AppTestSupport.server();
        // addWatch returns the numeric watch id that the group and limit calls below take.
        AppTestSupport.registerWithWatch("13950000011", "secret1", "865000000000011");
        int watch = server.addWatch("865000000000011");
        // The test logs in on its own to create a group on the watch and cap its voice messages at
        // 2. It then resets SBHttpClient before the app logs in through map().
        ok(SBHttpClient.login("13950000011", "secret1", "en"));
        ok(SBHttpClient.createGroup("Class 3", watch, ""));
        @SuppressWarnings("unchecked")
        int teamId = ((List<WristbandGroup>) SBHttpClient.getGroupByWId(watch).getResult()).get(0).getTeamId();
        ok(SBHttpClient.setVoiceLimit(teamId, watch, 2));
        SBHttpClient.reSetClient();
        // Three voice messages go to the group; the last two are expected to report 2, the limit
        // just set.
        server.teamVoice("865000000000011", teamId);
        assertEquals(2, server.teamVoice("865000000000011", teamId));
        assertEquals(2, server.teamVoice("865000000000011", teamId));

        // teamLimitTask is run by hand rather than waiting for its timer, so the warning appears
        // at once and the test does not depend on the schedule.
        MapActivity map = map("13950000011");
        ((TimerTask) field(map, "teamLimitTask")).run();
        DialogActivity alert = next(map, DialogActivity.class);
        // Checking the alert opens the list of groups at their limit.
        alert.findViewById(R.id.btn_check_dialogActivity).performClick();
        TeamLimitAlertActivity list = next(alert, TeamLimitAlertActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.lv_show_teamLimitAlert);
        // Two rows are expected, and the second carries the watch name, the group name and the
        // limit.
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Tom", ((TextView) row.findViewById(R.id.teamLimit_watch_name)).getText().toString());
        assertEquals("Class 3", ((TextView) row.findViewById(R.id.teamLimit_group_name)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.teamLimit_limit)).getText().toString());

        // Raising the limit to 5 puts the group below it, so a second run of the check clears
        // teamLimitMessages and starts nothing. The earlier next calls already took the alert
        // screens, so getNextStartedActivity sees only what this run started.
        ok(SBHttpClient.setVoiceLimit(teamId, watch, 5));
        ((TimerTask) field(map, "teamLimitTask")).run();
        waitFor("the limit lifted", () -> AppTestSupport.app().teamLimitMessages.isEmpty());
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void theWorkModeWarningCanBeTurnedOff() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13950000012", "secret1", "865000000000012");
        MapActivity map = map("13950000012");
        // The warning appears by itself after login, with no other setup.
        waitFor("the work-mode warning", () -> workModeDialog(map) != null);
        Dialog warning = workModeDialog(map);
        assertEquals(map.getString(R.string.wm_not_power_saving_mode),
                ((TextView) warning.findViewById(R.id.tv_text_longTimeDialog)).getText().toString());
        // Cancel dismisses the warning and stores false under the watch id joined with
        // SP_WORK_MODE. The read below defaults to true, so it passes only if false was really
        // written.
        warning.findViewById(R.id.btn_cancle_longTimeDialog).performClick();
        assertFalse(warning.isShowing());
        int watch = AppTestSupport.app().getWristbandId();
        assertFalse(AppTestSupport.app().sp.getBoolean(watch + SBProtocol.SP_WORK_MODE, true));

        // A second fresh start and login must not show the warning again. started waits until
        // every start-up request is handled, so the dialog's absence is not just a dialog still to
        // come.
        AppTestSupport.freshStart();
        MapActivity again = map("13950000012");
        started(again);
        assertNull(workModeDialog(again));
    }
}
