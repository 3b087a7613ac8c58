package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.app;
import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TalkCallTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /** A guardian with a watch of its own, the watch's SIM and short number as given (null: none), P2P voice as given. */
    private static MapActivity mapWith(String phone, String machineNo, String sim, String shortNo, boolean p2p) throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch(phone, "pw1234", machineNo);
        int watch = AppTestSupport.server().addWatch(machineNo);
        AppTestSupport.server().setFunction(machineNo, 6, p2p);
        SBHttpClient.login(phone, "pw1234", "en");
        if (sim != null) {
            assertEquals((int) SBProtocol.OK, SBHttpClient.editWristbandByGuardian(watch, sim, "Tom").getCode());
        }
        if (shortNo != null) {
            SBHttpClient.edit_short_phone(watch, 0, "", shortNo);
        }
        SBHttpClient.reSetClient();
        MapActivity map = AppTestSupport.loginToMap(phone, "pw1234");
        waitFor("the watch's functions", () -> app().watchId.size() == 1
                && app().sp.contains(app().getWristbandId() + "sp_support1.3.6"));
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
            TextView t = (TextView) d.findViewById(R.id.tv_text_longTimeDialog);
            if (d.isShowing() && t != null && text.equals(t.getText().toString())) {
                return d;
            }
        }
        return null;
    }

    /** Waits for the long-operation dialog with the given text and presses its button. */
    private static void answer(String text, int button) {
        waitFor(text, () -> saying(text) != null);
        saying(text).findViewById(button).performClick();
    }

    private static String dialled(Activity from) {
        waitFor("a call", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent call = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().toString();
    }

    private static String param(String name) {
        @SuppressWarnings("unchecked")
        Map<String, String> m = (Map<String, String>) SBHttpClient.getBatchSyncParam(app().getWristbandId(), name).getResult();
        return m.get(name);
    }

    @Test
    public void theCallButtonDialsTheWatchAfterTurningListeningInOff() throws Exception {
        MapActivity map = mapWith("13940000011", "864000000000011", "13940000111", null, true);
        map.findViewById(R.id.iv_call).performClick();
        answer(map.getString(R.string.dialog_call_text, "13940000111"), R.id.btn_confirm_longTimeDialog);
        assertEquals("tel:13940000111", dialled(map));

        // Listening in is on (a 1.3.6 watch): the app turns it off on the watch before it dials.
        assertEquals((int) SBProtocol.OK, SBHttpClient.setSyncParam(app().getWristbandId(), "CALLJT", "1").getCode());
        map.findViewById(R.id.iv_call).performClick();
        answer(map.getString(R.string.tip_switch_mode_while_call), R.id.btn_confirm_longTimeDialog);
        answer(map.getString(R.string.dialog_call_text, "13940000111"), R.id.btn_confirm_longTimeDialog);
        assertEquals("tel:13940000111", dialled(map));
        assertEquals("0", param("CALLJT"));
    }
}
