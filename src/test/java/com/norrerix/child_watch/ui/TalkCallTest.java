/*
 * Tests calling the watch from the phone: the map's call button, the remote-control screen's
 * listening-in and call-mode switches, and a recorded monitor that comes back as a voice message.
 * mapWith prepares each case on the server through SBHttpClient (watch, SIM, short number, P2P
 * support) and then logs in through the UI, so the screens load that state as a new user would.
 * The dialog helpers find the app's long-operation dialog by its text and press its buttons, and
 * dialled takes the call Intent off the activity. After each UI action the watch's settings are
 * checked on the server by reading sync parameters such as CALLJT and THMODE.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.app;
import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.VoiceMessage;
import com.norrerix.child_watch.push.PushReceiver;
import com.norrerix.child_watch.widgets.SwitchButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(AppTestRunner.class)
public class TalkCallTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class; each test goes through mapWith, which calls freshStart and uses
        // its own numbers.
        AppTestSupport.server();
    }

    /** A guardian with a watch of its own, the watch's SIM and short number as given (null: none), P2P voice as given. */
    static MapActivity mapWith(String phone, String machineNo, String sim, String shortNo, boolean p2p) throws Exception {
        // freshStart comes first, so a second call within one test, as in the short-number test,
        // starts from a fresh app again.
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch(phone, "pw1234", machineNo);
        // The returned id is what the wristband edit calls below take.
        int watch = AppTestSupport.server().addWatch(machineNo);
        if (!p2p) {
            // Marks the watch as lacking function "6", which the comment above names P2P voice.
            AppTestSupport.server().watchLacks(machineNo, "6");
        }
        // The server edits below need a login of their own, made before the UI login at the end.
        SBHttpClient.login(phone, "pw1234", "en");
        if (sim != null) {
            assertEquals((int) SBProtocol.OK, SBHttpClient.editWristbandByGuardian(watch, sim, "Tom").getCode());
        }
        if (shortNo != null) {
            // The short number is set for the pair of watch and guardian, so the logged-in
            // guardian's id is fetched first.
            int me = ((Guardian) SBHttpClient.getGuardian().getResult()).getGuardianId();
            assertEquals((int) SBProtocol.OK, SBHttpClient.edit_short_phone(watch, me, "", shortNo).getCode());
        }
        SBHttpClient.reSetClient();
        MapActivity map = AppTestSupport.loginToMap(phone, "pw1234");
        // Waits until the app holds exactly one watch and its preferences contain the key made of
        // the wristband id and "sp_support1.3.6".
        waitFor("the watch's functions", () -> app().watchId.size() == 1
                && app().sp.contains(app().getWristbandId() + "sp_support1.3.6"));
        if (p2p) {
            // Only for a P2P watch is the call button awaited as visible.
            waitFor("the call button of a P2P watch", () -> map.findViewById(R.id.rl_call).getVisibility() == View.VISIBLE);
        }
        return map;
    }

    /** The dialog on screen that has the given view. */
    private static Dialog shownWith(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    /** The app's long-operation dialog on screen with the given text. */
    private static Dialog saying(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The lookup is null for dialogs without the long-operation text view, hence the null
            // check before reading its text.
            TextView t = (TextView) d.findViewById(R.id.tv_text_longTimeDialog);
            if (d.isShowing() && t != null && text.equals(t.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    /** Waits for the long-operation dialog with the given text and presses its button. */
    private static void answer(String text, int button) {
        // The dialog may appear only after a server reply, so it is awaited before its button is
        // pressed.
        waitFor(text, () -> saying(text) != null);
        saying(text).findViewById(button).performClick();
    }

    private static String dialled(Activity from) {
        // peekNextStartedActivity waits without removing the Intent; getNextStartedActivity then
        // removes it, so a later dialled only sees newer starts.
        waitFor("a call", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent call = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().toString();
    }

    private static String param(String name) {
        // The result maps parameter names to string values, and only the one asked for is
        // returned, e.g. "0" or "1" for CALLJT.
        @SuppressWarnings("unchecked")
        Map<String, String> m = (Map<String, String>) SBHttpClient.getBatchSyncParam(app().getWristbandId(), name).getResult();
        return m.get(name);
    }

    @Test
    public void theCallButtonDialsTheWatchAfterTurningListeningInOff() throws Exception {
        MapActivity map = mapWith("13940000011", "864000000000011", "13940000111", null, true);
        map.findViewById(R.id.iv_call).performClick();
        // With CALLJT not set, the tap goes straight to the confirm dialog showing the SIM number.
        answer(map.getString(R.string.dialog_call_text, "13940000111"), R.id.btn_confirm_longTimeDialog);
        assertEquals("tel:13940000111", dialled(map));

        // Listening in is on (a 1.3.6 watch): the app turns it off on the watch before it dials.
        assertEquals((int) SBProtocol.OK, SBHttpClient.setSyncParam(app().getWristbandId(), "CALLJT", "1").getCode());
        map.findViewById(R.id.iv_call).performClick();
        // The switch-mode tip comes first and must be confirmed before the call dialog appears.
        answer(map.getString(R.string.tip_switch_mode_while_call), R.id.btn_confirm_longTimeDialog);
        answer(map.getString(R.string.dialog_call_text, "13940000111"), R.id.btn_confirm_longTimeDialog);
        assertEquals("tel:13940000111", dialled(map));
        // Proves the confirm turned listening in off on the server.
        assertEquals("0", param("CALLJT"));
    }

    @Test
    public void withoutANumberNoCallAndTheShortNumberGoesBeforeTheSim() throws Exception {
        MapActivity map = mapWith("13940000012", "864000000000012", null, null, true);
        map.findViewById(R.id.iv_call).performClick();
        // With neither SIM nor short number, the tap only shows a toast and starts nothing.
        waitFor("the refusal", () -> map.getString(R.string.tip_setSimNoFirst).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(map).getNextStartedActivity());

        MapActivity map2 = mapWith("13940000013", "864000000000013", "13940000113", "6613", true);
        map2.findViewById(R.id.iv_call).performClick();
        // With both numbers set, the dialog and the dial use short number 6613, not SIM
        // 13940000113.
        answer(map2.getString(R.string.dialog_call_text, "6613"), R.id.btn_confirm_longTimeDialog);
        assertEquals("tel:6613", dialled(map2));
    }

    /** From the map through the menu to the remote control screen. */
    private static More_SMS_Activity remote(MapActivity map) {
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toSMSControl_more).performClick();
        More_SMS_Activity sms = next(more, More_SMS_Activity.class);
        // The missing-SIM hint disappears once the screen has loaded the watch's SIM, which the
        // listening-in and call steps need.
        waitFor("the watch's SIM", () -> sms.findViewById(R.id.tv_noSmiTip_moreSMS).getVisibility() == View.GONE);
        return sms;
    }

    @Test
    public void theWatchSwitchesBetweenVoiceMessagesAndCalls() throws Exception {
        MapActivity map = mapWith("13940000014", "864000000000014", "13940000114", null, false);
        // The long press below is only made once the map holds the watch's call mode in its global
        // state.
        waitFor("the watch's mode", () -> app().getOnGlobal().containsKey("WatchMap_CallMode"));
        // On a watch without P2P, a long press on the voice button offers call mode, after which a
        // tap dials instead of opening the voice screen.
        map.findViewById(R.id.tv_toVoice_map).performLongClick();
        answer(map.getString(R.string.tip_changeTo_callMode), R.id.btn_confirm_longTimeDialog);
        waitFor("call mode", () -> Boolean.TRUE.equals(app().getOnWatch("WatchMap_CallMode")));
        // THMODE is "1" in call mode and "0" in voice mode on the server, as the two reads in this
        // test show.
        assertEquals("1", param("THMODE"));
        map.findViewById(R.id.tv_toVoice_map).performClick();
        answer(map.getString(R.string.dialog_call_text, "13940000114"), R.id.btn_confirm_longTimeDialog);
        assertEquals("tel:13940000114", dialled(map));

        More_SMS_Activity sms = remote(map);
        SwitchButton callMode = (SwitchButton) sms.findViewById(R.id.sb_callModeSwitch_sms);
        assertTrue(callMode.isOpen());
        // Switching call mode off on the remote screen resets the app flag and THMODE, so the
        // voice button opens Map_Voice_Activity again.
        callMode.performClick();
        waitFor("voice mode", () -> Boolean.FALSE.equals(app().getOnWatch("WatchMap_CallMode")));
        assertEquals("0", param("THMODE"));
        sms.findViewById(R.id.ib_doBack_moreSMS).performClick();
        map.findViewById(R.id.tv_toVoice_map).performClick();
        next(map, Map_Voice_Activity.class);
    }

    @Test
    public void listeningInIsTurnedOnThenTheWatchIsDialled() throws Exception {
        MapActivity map = mapWith("13940000015", "864000000000015", "13940000115", null, false);
        More_SMS_Activity sms = remote(map);
        Button listen = (Button) sms.findViewById(R.id.btn_doSpecialMonitor_sms);
        // Listening in stays disabled until the real-time monitor switch is on.
        assertFalse(listen.isEnabled());
        sms.findViewById(R.id.sb_realTimeMonitorSwitch_sms).performClick();
        waitFor("listening in allowed", listen::isEnabled);
        assertEquals("1", param("CALLJT"));
        listen.performClick();
        // This confirm dialog is taken as the latest dialog rather than found by text.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_doEnsure_diglog).performClick();
        assertEquals("tel:13940000115", dialled(sms));

        // In call mode the watch can't be listened to.
        sms.findViewById(R.id.sb_callModeSwitch_sms).performClick();
        // Turning call mode on disables listening in again.
        waitFor("call mode", () -> !listen.isEnabled());
        sms.findViewById(R.id.sb_realTimeMonitorSwitch_sms).performClick();
        // With call mode on, the monitor switch refuses with a toast and CALLJT stays "1" on the
        // server.
        assertEquals(sms.getString(R.string.sms_closeCallMode), ShadowToast.getTextOfLatestToast());
        assertEquals("1", param("CALLJT"));
    }

    @Test
    public void aRecordedMonitorComesBackAsAVoiceMessage() throws Exception {
        String machineNo = "864000000000016";
        MapActivity map = mapWith("13940000016", machineNo, "13940000116", null, false);
        More_SMS_Activity sms = remote(map);
        sms.findViewById(R.id.btn_doCommonMonitor_sms).performClick();
        answer(sms.getString(R.string.sms_recordMonitorDeclare), R.id.btn_confirm_longTimeDialog);
        // The watch starts offline, so the recording fails with a dialog, which is dismissed with
        // its cancel button.
        waitFor("the offline watch", () -> saying(sms.getString(R.string.tip_recordMonitorFail)) != null);
        saying(sms.getString(R.string.tip_recordMonitorFail)).findViewById(R.id.btn_cancle_longTimeDialog).performClick();

        AppTestSupport.server().watchOnline(machineNo, true);
        sms.findViewById(R.id.btn_doCommonMonitor_sms).performClick();
        answer(sms.getString(R.string.sms_recordMonitorDeclare), R.id.btn_confirm_longTimeDialog);
        waitFor("the watch recording", () -> saying(sms.getString(R.string.sms_waittingVoice)) != null);
        // A voice of only the six-byte AMR header, added with last argument 2, followed by a
        // "message" push makes the app open the voice screen with it.
        AppTestSupport.server().watchVoice(machineNo, new byte[] {'#', '!', 'A', 'M', 'R', '\n'}, 2);
        new PushReceiver().onReceive(app(), new Intent().putExtra("payload", "{\"type\":\"message\"}"));
        Map_Voice_Activity voice = next(sms, Map_Voice_Activity.class);
        ListView list = (ListView) voice.findViewById(R.id.lv_dateList_voice);
        assertEquals(1, list.getCount());
        assertEquals(-100, (int) ((VoiceMessage) list.getItemAtPosition(0)).getGuardId());
    }
}
