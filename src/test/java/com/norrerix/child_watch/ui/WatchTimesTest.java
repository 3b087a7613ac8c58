/*
 * Robolectric tests cover the watch's time settings reached from More_setWatchInfo_Activity: alarm
 * clocks, silence times on the list screen and on the older Times_Activity, positioning time
 * frames and work mode. Each test resets state, opens the settings hub through
 * WatchSettingsTest.openSettings, and can seed server parameters with setParam. It then drives the
 * screens by clicks and reads the stored parameter strings back with param. Silence and frame
 * times are seconds since midnight, so 08:00 becomes 28800. Screens are reopened from the hub to
 * see what was reloaded from the server.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.widgets.SwitchButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Alarm clocks, silence times (both screens), positioning time frames, work mode. */
@RunWith(AppTestRunner.class)
public class WatchTimesTest {

    /**
     * Creates the watch server before any test in the class opens settings.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    private static String param(String name) {
        // The result is cast to String, so a parameter read back as another type fails here with a
        // ClassCastException.
        return (String) SBHttpClient.getSyncParam(AppTestSupport.app().getWristbandId(), name).getResult();
    }

    private static void setParam(String name, String value) {
        SBHttpClient.setSyncParam(AppTestSupport.app().getWristbandId(), name, value);
    }

    private static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
        // Clicks the hub row, then takes the started activity of the given class from next.
        from.findViewById(row).performClick();
        return next(from, screen);
    }

    /** The time wheels that WheelMain builds in the given view: hours, then minutes. */
    private static NumberPicker wheel(View in, int index) {
        // Index 0 is the hour picker and index 1 the minute picker. A different layout fails with
        // a ClassCastException.
        return (NumberPicker) ((ViewGroup) ((ViewGroup) in).getChildAt(0)).getChildAt(index);
    }

    private static String row(ListView list, int position, int textId) {
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so it
        // works even before the list has been laid out.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(textId)).getText().toString();
    }

    private static void toast(int text) {
        // Resolves the string resource to its text first, because the latest toast is compared as
        // text.
        String expected = AppTestSupport.app().getString(text);
        waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void deleteRow(ListView list, int position) {
        // Calls the long-click listener directly with a freshly built row view. Then it picks the
        // first item of the latest alert dialog, which these tests use as delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void anAlarmClockAddedOnTheWatchIsListed() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = WatchSettingsTest.openSettings("13970000011", "867000000000011");
        More_AlarmClock_Activity clocks = open(hub, R.id.ll_showAlarmClock_watchInfo, More_AlarmClock_Activity.class);
        // A new watch has no alarms, which the list screen reports by toast before anything is
        // added.
        toast(R.string.ws_noAlarmClock);
        More_AlarmClock_Add_Activity add = open(clocks, R.id.ib_toAdd_alarmClock, More_AlarmClock_Add_Activity.class);
        View wheels = add.findViewById(R.id.ll_selectTime_addAC);
        wheel(wheels, 0).setValue(15);
        wheel(wheels, 1).setValue(0);
        ((CheckBox) add.findViewById(R.id.cb_sun_addAC)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.cb_mon_addAC)).setChecked(true);
        // A successful save finishes the add screen; the test waits for that before reading AST.
        add.findViewById(R.id.tv_doSave_addAC).performClick();
        waitFor("the alarm saved", add::isFinishing);
        assertEquals("180:11000001", param("AST"));

        // Reopening from the hub loads the list again, and the new entry shows as 15:00.
        clocks = open(hub, R.id.ll_showAlarmClock_watchInfo, More_AlarmClock_Activity.class);
        ListView list = (ListView) clocks.findViewById(R.id.lv_showAll_alarmClock);
        waitFor("the alarm listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("15:00", row(list, 0, R.id.tv_time_alarmClockItem));
    }

    @Test
    public void alarmClocksAreEditedAndDeletedAndAtMostFive() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = WatchSettingsTest.openSettings("13970000012", "867000000000012");
        // Seeds five alarms, the limit. The add button then only shows ws_moreThan5 and opens no
        // editor.
        setParam("AST", "180:11000001|420:00111110|480:00111110|540:00111110|600:10000000");
        More_AlarmClock_Activity clocks = open(hub, R.id.ll_showAlarmClock_watchInfo, More_AlarmClock_Activity.class);
        ListView list = (ListView) clocks.findViewById(R.id.lv_showAll_alarmClock);
        waitFor("five alarms", () -> list.getAdapter().getCount() == 5);
        clocks.findViewById(R.id.ib_toAdd_alarmClock).performClick();
        assertEquals(clocks.getString(R.string.ws_moreThan5), ShadowToast.getTextOfLatestToast());

        // Clicking row 0, the 15:00 entry, opens the editor filled with hour 15 and Sunday
        // checked.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        More_AlarmClock_Add_Activity edit = next(clocks, More_AlarmClock_Add_Activity.class);
        View wheels = edit.findViewById(R.id.ll_selectTime_addAC);
        assertEquals(15, wheel(wheels, 0).getValue());
        assertTrue(((CheckBox) edit.findViewById(R.id.cb_sun_addAC)).isChecked());
        wheel(wheels, 0).setValue(7);
        wheel(wheels, 1).setValue(30);
        ((CheckBox) edit.findViewById(R.id.cb_sun_addAC)).setChecked(false);
        edit.findViewById(R.id.tv_doSave_addAC).performClick();
        waitFor("the alarm saved", edit::isFinishing);
        // The edited entry is removed from its place and appended at the end, not replaced in
        // position.
        assertEquals("420:00111110|480:00111110|540:00111110|600:10000000|450:00000001", param("AST"));

        clocks = open(hub, R.id.ll_showAlarmClock_watchInfo, More_AlarmClock_Activity.class);
        ListView again = (ListView) clocks.findViewById(R.id.lv_showAll_alarmClock);
        waitFor("five alarms", () -> again.getAdapter().getCount() == 5);
        // Deleting row 1 removes the 480 entry, and the other entries keep their order.
        deleteRow(again, 1);
        waitFor("the alarm deleted", () -> again.getAdapter().getCount() == 4);
        assertEquals("420:00111110|540:00111110|600:10000000|450:00000001", param("AST"));
    }

    @Test
    public void silenceTimesOnTheWatchThatHasTheNewFormat() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = WatchSettingsTest.openSettings("13970000013", "867000000000013");
        More_SilenceTime_Activity silence = open(hub, R.id.ll_showSilenceTimes_watchInfo, More_SilenceTime_Activity.class);
        SwitchButton on = (SwitchButton) silence.findViewById(R.id.sb_func);
        // The switch first shows the state loaded from the watch (off). One click turns it on and
        // stores QTTFCL as "1".
        waitFor("the silence switch", () -> on.getCurState() == SwitchButton.ITEM_OFF);
        on.performClick();
        waitFor("silence on", () -> on.getCurState() == SwitchButton.ITEM_ON);
        assertEquals("1", param("QTTFCL"));

        More_SilenceTime_Add_Activity add = open(silence, R.id.ib_toAdd_alarmClock, More_SilenceTime_Add_Activity.class);
        ((EditText) add.findViewById(R.id.et_inputStartTime_dialog)).setText("12:00");
        ((EditText) add.findViewById(R.id.et_inputEndTime_dialog)).setText("08:00");
        // An end before the start is rejected with tf_timesError, and the screen stays open, so
        // the same fields are filled again.
        add.findViewById(R.id.tv_doSave_addAC).performClick();
        assertEquals(add.getString(R.string.tf_timesError), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_inputStartTime_dialog)).setText("08:00");
        ((EditText) add.findViewById(R.id.et_inputEndTime_dialog)).setText("12:00");
        ((CheckBox) add.findViewById(R.id.cb_mon_addAC)).setChecked(true);
        add.findViewById(R.id.tv_doSave_addAC).performClick();
        waitFor("the silence time saved", add::isFinishing);
        // 08:00 is 8×3600 = 28800 and 12:00 is 43200. Monday alone gives the day field 00000001.
        assertEquals("28800-43200:00000001", param("QTTN"));

        silence = open(hub, R.id.ll_showSilenceTimes_watchInfo, More_SilenceTime_Activity.class);
        ListView list = (ListView) silence.findViewById(R.id.lv_showAll_alarmClock);
        waitFor("the silence time listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("08:00", row(list, 0, R.id.tv_time_alarmClockItem_from));
        add = open(silence, R.id.ib_toAdd_alarmClock, More_SilenceTime_Add_Activity.class);
        ((EditText) add.findViewById(R.id.et_inputStartTime_dialog)).setText("10:00");
        ((EditText) add.findViewById(R.id.et_inputEndTime_dialog)).setText("13:00");
        ((CheckBox) add.findViewById(R.id.cb_mon_addAC)).setChecked(true);
        // 10:00–13:00 on Monday overlaps the stored 08:00–12:00 Monday entry and is refused as a
        // duplicate. The same times on Tuesday (00000010) are accepted and appended as
        // 36000-46800.
        add.findViewById(R.id.tv_doSave_addAC).performClick();
        assertEquals(add.getString(R.string.silence_time_duplicate), ShadowToast.getTextOfLatestToast());
        ((CheckBox) add.findViewById(R.id.cb_mon_addAC)).setChecked(false);
        ((CheckBox) add.findViewById(R.id.cb_tue_addAC)).setChecked(true);
        add.findViewById(R.id.tv_doSave_addAC).performClick();
        waitFor("the second silence time saved", add::isFinishing);
        assertEquals("28800-43200:00000001|36000-46800:00000010", param("QTTN"));

        silence = open(hub, R.id.ll_showSilenceTimes_watchInfo, More_SilenceTime_Activity.class);
        ListView again = (ListView) silence.findViewById(R.id.lv_showAll_alarmClock);
        waitFor("two silence times", () -> again.getAdapter().getCount() == 2);
        // Deleting row 0 removes the first stored entry and leaves the Tuesday one.
        deleteRow(again, 0);
        waitFor("the silence time deleted", () -> again.getAdapter().getCount() == 1);
        assertEquals("36000-46800:00000010", param("QTTN"));
    }

    @Test
    public void addingASilenceTimeWaitsUntilTheListHasLoaded() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = WatchSettingsTest.openSettings("13970000017", "867000000000017");
        setParam("QTTN", "28800-43200:00000001");
        // Points the client at port 1 on loopback, so loading the list fails and a retry dialog is
        // shown.
        SBHttpClient.setAddress("http://127.0.0.1:1/");
        More_SilenceTime_Activity silence = open(hub, R.id.ll_showSilenceTimes_watchInfo, More_SilenceTime_Activity.class);
        Dialog retry = LocationMapTest.dialogWith(R.id.btn_doEnsure_diglog);
        // Not loaded: "+" opens nothing, as a save would replace the watch's times with the new one.
        silence.findViewById(R.id.ib_toAdd_alarmClock).performClick();
        assertNull("the add screen opened before the list loaded", shadowOf(silence).getNextStartedActivity());

        // Restores the real server address before retrying, so the seeded entry loads. After that,
        // a save appends to it rather than replacing it.
        SBHttpClient.setAddress(AppTestSupport.server().address());
        retry.findViewById(R.id.btn_doEnsure_diglog).performClick();
        ListView list = (ListView) silence.findViewById(R.id.lv_showAll_alarmClock);
        waitFor("the silence time listed", () -> list.getAdapter().getCount() == 1);
        More_SilenceTime_Add_Activity add = open(silence, R.id.ib_toAdd_alarmClock, More_SilenceTime_Add_Activity.class);
        ((EditText) add.findViewById(R.id.et_inputStartTime_dialog)).setText("10:00");
        ((EditText) add.findViewById(R.id.et_inputEndTime_dialog)).setText("13:00");
        ((CheckBox) add.findViewById(R.id.cb_tue_addAC)).setChecked(true);
        add.findViewById(R.id.tv_doSave_addAC).performClick();
        waitFor("the silence time saved", add::isFinishing);
        assertEquals("28800-43200:00000001|36000-46800:00000010", param("QTTN"));
    }

    @Test
    public void silenceTimesOnAnOlderWatchGoToTheTimesScreen() throws Exception {
        AppTestSupport.freshStart();
        // With the watch marked as lacking QTTN, the silence row opens Times_Activity. There a
        // time is stored in QTT as start-end seconds with no day field, and deleting the last one
        // leaves an empty string.
        AppTestSupport.server().addWatch("867000000000014");
        AppTestSupport.server().watchLacks("867000000000014", "QTTN");
        More_setWatchInfo_Activity hub = WatchSettingsTest.openSettings("13970000014", "867000000000014");
        Times_Activity times = open(hub, R.id.ll_showSilenceTimes_watchInfo, Times_Activity.class);
        assertEquals(times.getString(R.string.ws_silenceTime), ((TextView) times.findViewById(R.id.tv_title_times)).getText().toString());
        toast(R.string.times_noTimeFrame);
        times.findViewById(R.id.ib_showAddTimes_times).performClick();
        // The add button shows a custom dialog, taken here as the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_inputStartTime_dialog)).setText("08:00");
        ((EditText) dialog.findViewById(R.id.et_inputEndTime_dialog)).setText("12:00");
        dialog.findViewById(R.id.btn_confirm_customDialog).performClick();
        ListView list = (ListView) times.findViewById(R.id.lv_locationTimesList_Times);
        waitFor("the silence time listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("28800-43200", param("QTT"));
        assertEquals("12:00", row(list, 0, R.id.endTime_times));
        deleteRow(list, 0);
        waitFor("the silence time deleted", () -> list.getAdapter().getCount() == 0);
        assertEquals("", param("QTT"));
    }

    @Test
    public void positioningTimeFramesAreAddedUpToSix() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.server().addWatch("867000000000015");
        AppTestSupport.server().watchLacks("867000000000015", "5");
        More_setWatchInfo_Activity hub = WatchSettingsTest.openSettings("13970000015", "867000000000015");
        // Seeds five frames. 21:00–20:00 is rejected with tf_timesError. 20:00–21:00 becomes
        // 72000-75600 and is appended as the sixth, after which the add button shows
        // times_atMost6Tf filled in with 6.
        setParam("DST", "0-3600|7200-10800|14400-18000|21600-25200|28800-32400");
        Times_Activity times = open(hub, R.id.ll_showTimeFrame_watchInfo, Times_Activity.class);
        assertEquals(times.getString(R.string.times_timeFrame), ((TextView) times.findViewById(R.id.tv_title_times)).getText().toString());
        ListView list = (ListView) times.findViewById(R.id.lv_locationTimesList_Times);
        waitFor("five frames", () -> list.getAdapter().getCount() == 5);
        times.findViewById(R.id.ib_showAddTimes_times).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_inputStartTime_dialog)).setText("21:00");
        ((EditText) dialog.findViewById(R.id.et_inputEndTime_dialog)).setText("20:00");
        dialog.findViewById(R.id.btn_confirm_customDialog).performClick();
        assertEquals(times.getString(R.string.tf_timesError), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_inputStartTime_dialog)).setText("20:00");
        ((EditText) dialog.findViewById(R.id.et_inputEndTime_dialog)).setText("21:00");
        dialog.findViewById(R.id.btn_confirm_customDialog).performClick();
        waitFor("six frames", () -> list.getAdapter().getCount() == 6);
        assertEquals("0-3600|7200-10800|14400-18000|21600-25200|28800-32400|72000-75600", param("DST"));
        times.findViewById(R.id.ib_showAddTimes_times).performClick();
        assertEquals(String.format(times.getString(R.string.times_atMost6Tf), 6), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWorkModeIsChosenAndSent() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = WatchSettingsTest.openSettings("13970000016", "867000000000016");
        WorkMode_Activity mode = open(hub, R.id.ll_showWorkMode_watchInfo, WorkMode_Activity.class);
        TextView shown = (TextView) mode.findViewById(R.id.tv_selectMode_workMode);
        // The watch's current mode is shown first as wm_experience. Sending without choosing
        // another mode gives tip_noChange, while choosing tracking and sending stores WMODE "2".
        waitFor("the watch's mode", () -> shown.getText().toString().equals(mode.getString(R.string.wm_experience)));
        mode.findViewById(R.id.btn_doChangeWorkMode_workMode).performClick();
        toast(R.string.tip_noChange);
        mode.findViewById(R.id.ib_track_workMode).performClick();
        assertEquals(mode.getString(R.string.wm_tracking), shown.getText().toString());
        mode.findViewById(R.id.btn_doChangeWorkMode_workMode).performClick();
        toast(R.string.tip_modificationSuc);
        assertEquals("2", param("WMODE"));
    }
}
