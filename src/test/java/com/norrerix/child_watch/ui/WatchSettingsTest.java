/*
 * Tests the watch-settings screen against the shared test server: the parameters and rows it
 * shows, the volume, switch and language controls, factory reset, the tone screen and the screens
 * its rows open. openSettings registers an account with a watch, logs in and waits for the map's
 * function check before opening the settings, because which rows appear depends on that check.
 * Each change made through the UI is then read back from the server with param, so every test
 * verifies both the screen and the stored value. A watch set up with missing functions shows which
 * rows become unsupported or hidden.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.widgets.SwitchButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The watch-settings screen, its switches and dialogs, and the screens it opens. */
@RunWith(AppTestRunner.class)
public class WatchSettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Calling server() before any test makes the shared test server exist before the first
        // login.
        AppTestSupport.server();
    }

    /** From the launcher through the map and the "More" menu to the watch settings, with the watch's values shown. */
    static More_setWatchInfo_Activity openSettings(String phone, String machineNo) {
        // The account is registered with its watch and password directly, so the UI flow starts at
        // login.
        AppTestSupport.registerWithWatch(phone, "secret7", machineNo);
        MapActivity map = AppTestSupport.loginToMap(phone, "secret7");
        TextView name = (TextView) map.findViewById(R.id.tv_wristbandName_map);
        // The map shows the watch's name only once its data has arrived; the child of a freshly
        // registered watch is expected to be "Tom".
        waitFor("the map", () -> name.getText().toString().contains("Tom"));
        String checked = AppTestSupport.app().getWristbandId() + "sp_support1.3.6";
        // The map records its check of the watch's functions under a key made of the wristband id
        // and a fixed suffix in the app's sp; settings opened before that key exists would show
        // the wrong rows.
        waitFor("the map's check of the watch's functions", () -> AppTestSupport.app().sp.contains(checked));
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toSetWatch_more).performClick();
        More_setWatchInfo_Activity hub = next(more, More_setWatchInfo_Activity.class);
        TextView remark = (TextView) hub.findViewById(R.id.tv_watchRemark_watchInfo);
        // The remark text is filled only after the settings load from the server, so its value
        // marks the screen as ready.
        waitFor("the watch's settings", () -> remark.getText().toString().equals("Tom"));
        return hub;
    }

    private static String param(String name) {
        // Reads one parameter of the current watch back from the server, which returns it as a
        // string.
        return (String) SBHttpClient.getSyncParam(AppTestSupport.app().getWristbandId(), name).getResult();
    }

    private static void confirm(Dialog d, int button) {
        d.findViewById(button).performClick();
    }

    @Test
    public void theSettingsScreenShowsTheWatchsParametersAndSupportedRows() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = openSettings("13970000001", "867000000000001");
        SwitchButton replay = (SwitchButton) hub.findViewById(R.id.sb_replayTones_watchInfo);
        // The rows that depend on supported functions are shown only once the checks have arrived,
        // so both must be visible before the rest is read.
        waitFor("the rows the watch supports", () -> hub.findViewById(R.id.ll_contact_watchInfo).isShown()
                && hub.findViewById(R.id.ll_setStrangerCall_watchInfo).isShown());
        // These are the values a fresh watch has on the test server: report tone on, volume 5,
        // stranger calls and the take-off alarm off, language automatic.
        assertEquals(SwitchButton.ITEM_ON, replay.getCurState());
        assertEquals("5", ((SwitchButton) hub.findViewById(R.id.sb_volume_watchInfo)).getText());
        assertEquals(SwitchButton.ITEM_OFF, ((SwitchButton) hub.findViewById(R.id.sb_stranger_watchInfo)).getCurState());
        assertEquals(SwitchButton.ITEM_OFF, ((SwitchButton) hub.findViewById(R.id.sb_drop_watchInfo)).getCurState());
        assertEquals(hub.getString(R.string.ws_lang_auto), ((TextView) hub.findViewById(R.id.tv_lang_set)).getText().toString());
        assertTrue(hub.findViewById(R.id.ll_showSilenceTimes_watchInfo).isShown());
        // the watch has every function, WiFi positioning too: no positioning time frames
        assertEquals(View.GONE, hub.findViewById(R.id.ll_showTimeFrame_watchInfo).getVisibility());
    }

    @Test
    public void theVolumeDialogSetsTheWatchsVolume() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = openSettings("13970000002", "867000000000002");
        hub.findViewById(R.id.ll_setWatchVolume_watchInfo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming without moving the slider is refused with a toast, and the dialog stays open
        // for the second confirm below.
        confirm(dialog, R.id.btn_confirm_customDialog);
        assertEquals(hub.getString(R.string.tip_noChange), ShadowToast.getTextOfLatestToast());

        ((SeekBar) dialog.findViewById(R.id.sb_selectVolume_volume)).setProgress(7);
        // Progress 7 is labelled "8", so the shown volume is one above the slider's progress.
        assertEquals("8", ((TextView) dialog.findViewById(R.id.tv_selectVolume_volume)).getText().toString());
        confirm(dialog, R.id.btn_confirm_customDialog);
        SwitchButton volume = (SwitchButton) hub.findViewById(R.id.sb_volume_watchInfo);
        // The new volume appears on the row and the dialog closes only after the server accepts
        // it.
        waitFor("the new volume", () -> volume.getText().equals("8") && !dialog.isShowing());
        // The server stores the shown value, not the slider's progress.
        assertEquals("8", param("VOLUME"));
    }

    @Test
    public void theSwitchesSetTheReportToneStrangerCallsAndTakeOffAlarm() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = openSettings("13970000003", "867000000000003");
        waitFor("the stranger-call row", () -> hub.findViewById(R.id.ll_setStrangerCall_watchInfo).isShown());
        // Each entry is a row to click, its switch and the state it must reach; each starts in the
        // opposite state, as the first test shows.
        int[][] rows = {{R.id.ll_setWatchReplay_watchInfo, R.id.sb_replayTones_watchInfo, SwitchButton.ITEM_OFF},
                {R.id.ll_setStrangerCall_watchInfo, R.id.sb_stranger_watchInfo, SwitchButton.ITEM_ON},
                {R.id.ll_setDropWarn_watchInfo, R.id.sb_drop_watchInfo, SwitchButton.ITEM_ON}};
        for (int[] row : rows) {
            hub.findViewById(row[0]).performClick();
            SwitchButton sb = (SwitchButton) hub.findViewById(row[1]);
            // A click sends the change to the server, and the switch flips only on the reply, so
            // each row is awaited before the next click.
            waitFor("the switch's new state", () -> sb.getCurState() == row[2]);
        }
        // The server holds "0" for the switch turned off and "1" for the two turned on.
        assertEquals("0", param("RPTON"));
        assertEquals("1", param("CALLDISP"));
        assertEquals("1", param("DPSKG"));
    }

    @Test
    public void theLanguageDialogSetsTheWatchsLanguage() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = openSettings("13970000004", "867000000000004");
        hub.findViewById(R.id.ll_lang_set).performClick();
        // Until the watch's languages have come, the click fetches them and their arrival opens the list.
        waitFor("the language list", () -> ShadowDialog.getLatestDialog().isShowing() && ((android.view.ViewGroup) ShadowDialog
                .getLatestDialog().findViewById(R.id.fl_custom_customDialog)).getChildAt(0) instanceof ListView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with no language chosen is refused with a toast and the dialog stays open.
        confirm(dialog, R.id.btn_confirm_customDialog);
        assertEquals(hub.getString(R.string.tip_pls_select), ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) ((android.view.ViewGroup) dialog.findViewById(R.id.fl_custom_customDialog)).getChildAt(0);
        // The row is built straight from the adapter rather than taken from the laid-out list; the
        // third row is English.
        View english = list.getAdapter().getView(2, null, list);
        assertEquals("English", ((TextView) english.findViewById(R.id.langRadioButton)).getText().toString());
        english.findViewById(R.id.langRadioButton).performClick();
        confirm(dialog, R.id.btn_confirm_customDialog);
        // The label switches to manual right after confirming, before the server replies, since no
        // wait precedes this assert.
        assertEquals(hub.getString(R.string.ws_lang_manual), ((TextView) hub.findViewById(R.id.tv_lang_set)).getText().toString());
        waitFor("the language set", () -> hub.getString(R.string.tip_setSuc).equals(ShadowToast.getTextOfLatestToast()));
        // Choosing English stores "1" under LANG on the server.
        assertEquals("1", param("LANG"));
    }

    @Test
    public void factoryResetRestoresTheWatchsSettingsAndClosesTheScreen() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = openSettings("13970000005", "867000000000005");
        // Raising the volume on the server gives the reset something to restore; the screen still
        // shows the old value.
        SBHttpClient.setSyncParam(AppTestSupport.app().getWristbandId(), "VOLUME", "9");
        hub.findViewById(R.id.ll_factory_setting).performClick();
        // The reset asks in a different dialog, whose confirm button has its own id.
        confirm(ShadowDialog.getLatestDialog(), R.id.btn_confirm_longTimeDialog);
        // The settings screen finishes itself once the reset succeeds.
        waitFor("the reset", hub::isFinishing);
        assertEquals(hub.getString(R.string.ws_reset_suc), ShadowToast.getTextOfLatestToast());
        // The volume is back to 5, the value a fresh watch starts with.
        assertEquals("5", param("VOLUME"));
    }

    @Test
    public void theToneScreenSetsTheRingToneAndVibration() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = openSettings("13970000006", "867000000000006");
        hub.findViewById(R.id.ll_setWatchVoice_watchInfo).performClick();
        SetToneActivity tone = next(hub, SetToneActivity.class);
        SwitchButton vibrate = (SwitchButton) tone.findViewById(R.id.sb_vibrate);
        // The vibration switch turning on marks the watch's tones as loaded; before that the
        // screen holds its defaults.
        waitFor("the watch's tones", () -> vibrate.getCurState() == SwitchButton.ITEM_ON);
        assertTrue(((android.widget.RadioButton) tone.findViewById(R.id.radioButton1)).isChecked());
        tone.findViewById(R.id.ll_doSave_showGeo).performClick();
        // Saving the loaded tones unchanged is refused with the no-change toast and nothing is
        // sent.
        assertEquals(tone.getString(R.string.tip_noChange), ShadowToast.getTextOfLatestToast());

        tone.findViewById(R.id.radioButton3).performClick();
        vibrate.performClick();
        tone.findViewById(R.id.ll_doSave_showGeo).performClick();
        waitFor("the tones set", () -> tone.getString(R.string.tip_modificationSuc).equals(ShadowToast.getTextOfLatestToast()));
        // The third ring tone and vibration off are stored as these values; turning the switch off
        // changes only VIBRATOR_TALK.
        assertEquals("3", param("BELLTYPE"));
        assertEquals("0", param("VIBRATOR_TALK"));
        assertEquals("1", param("VIBRATOR_CALL"));
    }

    @Test
    public void theSettingsRowsOpenTheGeofenceAndShortNumberScreens() throws Exception {
        AppTestSupport.freshStart();
        More_setWatchInfo_Activity hub = openSettings("13970000007", "867000000000007");
        hub.findViewById(R.id.ll_showElectronFence_watchInfo).performClick();
        // getNextStartedActivity takes the started intent off Robolectric's queue, so each row's
        // intent is checked right after its click.
        assertEquals(Geo_Activity.class.getName(), org.robolectric.Shadows.shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.ll_setWatchShortPhone_watchInfo).performClick();
        assertEquals(ShortnumMgrActivity.class.getName(), org.robolectric.Shadows.shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDrawersWatchRowOpensTheWatchsSettings() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13970000008", "secret7", "867000000000008");
        MapActivity map = AppTestSupport.loginToMap("13970000008", "secret7");
        map.findViewById(R.id.ivTitleBtnLeft).performClick();
        ListView watches = (ListView) map.findViewById(R.id.lv_watches_leftMenu);
        // The drawer loads its watches asynchronously; one row means this account's only watch has
        // arrived.
        waitFor("the drawer's watches", () -> watches.getAdapter().getCount() == 1);
        // The clicked view comes straight from the adapter, as the row may not have been laid out
        // yet.
        watches.performItemClick(watches.getAdapter().getView(0, null, watches), 0, 0);
        More_setWatchInfo_Activity hub = next(map, More_setWatchInfo_Activity.class);
        TextView remark = (TextView) hub.findViewById(R.id.tv_watchRemark_watchInfo);
        waitFor("the watch's settings", () -> remark.getText().toString().equals("Tom"));
    }

    @Test
    public void aWatchWithoutSomeSettingsShowsThemUnsupportedOrHidden() throws Exception {
        AppTestSupport.freshStart();
        // The watch is added and marked as lacking settings before openSettings binds the account
        // to it, so the first load already sees what it lacks.
        AppTestSupport.server().addWatch("867000000000009");
        AppTestSupport.server().watchLacks("867000000000009", "RPTON", "DPSKG", "1", "3");
        More_setWatchInfo_Activity hub = openSettings("13970000009", "867000000000009");
        SwitchButton replay = (SwitchButton) hub.findViewById(R.id.sb_replayTones_watchInfo);
        // An unsupported setting puts its switch in the retry state, with a tip in place of on or
        // off.
        waitFor("the unsupported tip", () -> replay.getCurState() == SwitchButton.ITEM_RETRY);
        assertEquals(hub.getString(R.string.ws_versionNoSupport), replay.getTip());
        hub.findViewById(R.id.ll_setWatchReplay_watchInfo).performClick();
        // Clicking the unsupported row only shows an error toast and sends nothing.
        assertEquals(hub.getString(R.string.error_104), ShadowToast.getTextOfLatestToast());
        // The rows for the lacking functions are hidden, not shown as unsupported.
        assertEquals(View.GONE, hub.findViewById(R.id.ll_setDropWarn_watchInfo).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.ll_setStrangerCall_watchInfo).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.ll_contact_watchInfo).getVisibility());
    }
}
