/*
 * Tests the voice screens: hold-to-talk sending, download and playback of the child's voices, read
 * marks, deletion, failed sends and resending, the two P2P conversations, and finding voices by
 * day. talk presses the record button with touch events and writes the AMR file the recording is
 * read from; amr builds such files, whose frame count sets the duration. push hands PushReceiver
 * the payload for server news, after the test has put voices on the server through WatchServer.
 * row lays the list out so its row views can be inspected, and mapWith reuses TalkCallTest's
 * setup.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.app;
import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.VoiceMessage;
import com.norrerix.child_watch.push.PushReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.time.Duration;

import standin.server.WatchServer;

@RunWith(AppTestRunner.class)
public class TalkVoiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /** An AMR-NB file of the given number of 20 ms frames (12.2 kbit/s). */
    private static byte[] amr(int frames) {
        // Six header bytes plus 32 bytes per frame, so amr(100) is 3206 bytes lasting 100 × 20 ms
        // = 2 s, and amr(150) lasts 3 s.
        byte[] b = new byte[6 + frames * 32];
        System.arraycopy("#!AMR\n".getBytes(), 0, b, 0, 6);
        for (int i = 0; i < frames; i++) {
            // Only the first byte of each frame is set; the rest stay zero.
            b[6 + i * 32] = 0x3C;
        }
        return b;
    }

    /** Logs in to the map with a watch of its own (no SIM or short number); P2P voice (code 6) as given. */
    private static MapActivity mapWith(String phone, String machineNo, boolean p2p) throws Exception {
        return TalkCallTest.mapWith(phone, machineNo, null, null, p2p);
    }

    private static void touch(Activity a, int action) {
        View button = a.findViewById(R.id.tv_doRecording_voice);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Down and up land 5 px inside the button's top-left corner; a move goes 50 px above its
        // top, outside the button, which is how a recording is cancelled.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 5,
                action == MotionEvent.ACTION_MOVE ? at[1] - 50 : at[1] + 5, 0));
    }

    /** Holds the talk button for a little over a second; the microphone's stand-in writes the given file. */
    private static void talk(Activity a, byte[] file, boolean slideAway) throws IOException {
        ListView list = (ListView) a.findViewById(R.id.lv_dateList_voice);
        // The file name follows the last row's voice id; with an empty list it is 0, so the first
        // file ends in "-1.amr".
        int last = list.getCount() == 0 ? 0 : ((VoiceMessage) list.getItemAtPosition(list.getCount() - 1)).getVoiceId();
        touch(a, MotionEvent.ACTION_DOWN);
        long t0 = System.currentTimeMillis();
        if (file != null) {
            // Math.abs keeps the number positive when the last id is negative; the file is written
            // after the press, before the release reads it.
            File recorded = new File(SBProtocol.TBIT_FILE_MY + "-" + (Math.abs(last) + 1) + ".amr");
            try (FileOutputStream out = new FileOutputStream(recorded)) {
                out.write(file);
            }
        }
        // Polls wall-clock time until more than 700 ms have passed since the press.
        waitFor("a second of talk", () -> System.currentTimeMillis() - t0 > 700);
        if (slideAway) {
            touch(a, MotionEvent.ACTION_MOVE);
        }
        touch(a, MotionEvent.ACTION_UP);
    }

    /** What the push transport hands the app's receiver when the server has news. */
    private static void push(String kind) {
        // The payload is the JSON {"type": kind}; "message" makes the app fetch new voices.
        new PushReceiver().onReceive(app(), new Intent().putExtra("payload", "{\"type\":\"" + kind + "\"}"));
    }

    private static View row(ListView list, int position) {
        waitFor("row " + position, () -> {
            // The list is laid out on every poll so that rows added by adapter changes get child
            // views.
            list.layout(0, 0, 480, 800);
            // Child views exist only for visible rows, so the position is offset by the first
            // visible one.
            return list.getChildCount() > position - list.getFirstVisiblePosition();
        });
        return list.getChildAt(position - list.getFirstVisiblePosition());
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

    @Test
    public void holdToTalkSendsTheVoiceAndTheChildsAnswerPlays() throws Exception {
        String machineNo = "864000000000001";
        MapActivity map = mapWith("13940000001", machineNo, false);
        map.findViewById(R.id.tv_toVoice_map).performClick();
        Map_Voice_Activity voice = next(map, Map_Voice_Activity.class);

        talk(voice, amr(100), false);
        ListView list = (ListView) voice.findViewById(R.id.lv_dateList_voice);
        waitFor("the voice sent", () -> list.getCount() == 1
                && ((VoiceMessage) list.getItemAtPosition(0)).getStatus() == 1);
        View sent = row(list, 0);
        // The unread mark on a sent voice stays until the watch plays it.
        assertEquals(View.VISIBLE, sent.findViewById(R.id.iv_noRead).getVisibility());
        assertTrue(((TextView) sent.findViewById(R.id.tv_time)).getText().toString().startsWith("1"));

        WatchServer server = AppTestSupport.server();
        byte[] childSaid = amr(150);
        // The returned id names the file the app downloads below.
        int childVoice = server.watchVoice(machineNo, childSaid, 0);
        push("message");
        waitFor("the child's voice", () -> list.getCount() == 2);
        View answer = row(list, 1);
        assertEquals("Tom", ((TextView) answer.findViewById(R.id.tv_sendName_item)).getText().toString());
        // 150 frames of 20 ms give the 3 s shown as 3".
        assertEquals("3\"", ((TextView) answer.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(View.VISIBLE, answer.findViewById(R.id.iv_noRead).getVisibility());

        String downloaded = SBProtocol.TBIT_FILE + childVoice + ".amr";
        // ShadowMediaPlayer needs media info registered for a data source before it can play it;
        // 3000 ms matches the 3 s clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded), new ShadowMediaPlayer.MediaInfo(3000, 0));
        answer.findViewById(R.id.tv_chatcontent).performClick();
        // The tap downloads and plays the voice; the downloaded file is compared byte for byte and
        // the unread mark must clear.
        waitFor("the child's voice downloaded and heard", () -> new File(downloaded).length() == childSaid.length
                && answer.findViewById(R.id.iv_noRead).getVisibility() == View.GONE);
        assertArrayEquals(childSaid, Files.readAllBytes(new File(downloaded).toPath()));

        // The watch plays the voice sent to it: the screen's next unread poll (every 10 s) clears the mark.
        server.watchHeard(machineNo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the watch heard the voice", () -> row(list, 0).findViewById(R.id.iv_noRead).getVisibility() == View.GONE);

        // A long press on a voice offers to delete it; a voice that comes in meanwhile is kept, and the pressed one
        // stays deleted on the screen's next start.
        int mine = ((VoiceMessage) list.getItemAtPosition(0)).getVoiceId();
        row(list, 1).findViewById(R.id.tv_chatcontent).performLongClick();
        // The long press shows a popup window, kept so its first item can be pressed later.
        PopupWindow actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // This voice arrives while the popup is open, to show that the delete removes only the
        // pressed row.
        int later = server.watchVoice(machineNo, amr(100), 0);
        push("message");
        waitFor("the later voice", () -> list.getCount() == 3);
        // Lays the list out so the new third row exists before the delete.
        row(list, 2);
        ((ViewGroup) actions.getContentView().findViewById(R.id.ll_items_popuJar)).getChildAt(0).performClick();
        // Of the 3 rows, only the pressed child's voice is removed.
        assertEquals(2, list.getCount());
        voice.findViewById(R.id.ib_doBack_voice).performClick();
        map.findViewById(R.id.tv_toVoice_map).performClick();
        ListView again = (ListView) next(map, Map_Voice_Activity.class).findViewById(R.id.lv_dateList_voice);
        assertEquals(2, again.getCount());
        assertEquals(mine, ((VoiceMessage) again.getItemAtPosition(0)).getVoiceId());
        assertEquals(later, ((VoiceMessage) again.getItemAtPosition(1)).getVoiceId());
    }

    @Test
    public void aVoiceThatCantGoIsKeptBackAndResentFromItsRow() throws Exception {
        MapActivity map = mapWith("13940000002", "864000000000002", false);
        map.findViewById(R.id.tv_toVoice_map).performClick();
        Map_Voice_Activity voice = next(map, Map_Voice_Activity.class);
        ListView list = (ListView) voice.findViewById(R.id.lv_dateList_voice);

        // No file, then 2000 zero bytes without the AMR header, then 20 frames (0.4 s) each get
        // their own refusal without adding a row.
        talk(voice, null, false);
        assertEquals(voice.getString(R.string.voice_noFile), ShadowToast.getTextOfLatestToast());
        talk(voice, new byte[2000], false);
        assertEquals(voice.getString(R.string.voice_errorFile), ShadowToast.getTextOfLatestToast());
        talk(voice, amr(20), false);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.rl_tooShort_voiceWindow).getVisibility());
        // Sliding away before release cancels: the recorder view hides and the list stays empty.
        talk(voice, amr(100), true);
        assertEquals(View.GONE, voice.findViewById(R.id.rv_recorder_voice).getVisibility());
        assertEquals(0, list.getCount());

        // The watch went into call mode elsewhere: the server refuses the voice (-29).
        int watch = app().getWristbandId();
        // Set through the client rather than the screen, so the app learns of call mode only when
        // the send is refused.
        assertEquals((int) SBProtocol.OK, SBHttpClient.setSyncParam(watch, "THMODE", "1").getCode());
        talk(voice, amr(100), false);
        waitFor("the refusal", () -> shownWith(R.id.tv_content_customDialog) != null);
        Dialog refused = shownWith(R.id.tv_content_customDialog);
        assertEquals(voice.getString(R.string.voice_cannotRecording),
                ((TextView) refused.findViewById(R.id.tv_content_customDialog)).getText().toString());
        // The refusal also sets the app's own call-mode flag to true.
        assertEquals(Boolean.TRUE, app().getOnWatch("WatchMap_CallMode"));
        View failed = row(list, 0);
        // The refused voice stays as a row with its resend button shown.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.ib_sendFail).getVisibility());

        assertEquals((int) SBProtocol.OK, SBHttpClient.setSyncParam(watch, "THMODE", "0").getCode());
        failed.findViewById(R.id.ib_sendFail).performClick();
        // A resent voice gets a positive id from the server, and the count stays 1, so it takes
        // the failed row's place.
        waitFor("the voice resent", () -> list.getCount() == 1 && ((VoiceMessage) list.getItemAtPosition(0)).getVoiceId() > 0
                && ((VoiceMessage) list.getItemAtPosition(0)).getStatus() == 1);
        // Confirming the refusal dialog, still open, closes the voice screen.
        refused.findViewById(R.id.btn_confirm_customDialog).performClick();
        assertTrue(voice.isFinishing());
    }

    @Test
    public void onAP2pWatchTheFamilyGroupAndTheChildAloneAreTwoConversations() throws Exception {
        String machineNo = "864000000000003";
        MapActivity map = mapWith("13940000003", machineNo, true);
        map.findViewById(R.id.tv_toVoice_map).performClick();
        // A P2P watch opens Map_Voice_Activity_New, whose spinner picks the conversation: position
        // 0 is the family group, 1 the child alone.
        Map_Voice_Activity_New chat = next(map, Map_Voice_Activity_New.class);
        ListView list = (ListView) chat.findViewById(R.id.lv_dateList_voice);
        Spinner to = (Spinner) chat.findViewById(R.id.spinner_title_voice);
        assertEquals(0, to.getSelectedItemPosition());

        talk(chat, amr(100), false);
        waitFor("the voice to the family", () -> list.getCount() == 1 && ((VoiceMessage) list.getItemAtPosition(0)).getStatus() == 1);
        to.setSelection(1);
        // The child's conversation starts empty, so the voice sent to the family is not listed
        // there.
        waitFor("the child's conversation", () -> list.getCount() == 0);
        talk(chat, amr(100), false);
        waitFor("the voice to the child", () -> list.getCount() == 1 && ((VoiceMessage) list.getItemAtPosition(0)).getStatus() == 1);

        WatchServer server = AppTestSupport.server();
        // Two voices, added with last arguments 5 and 0; after the push one joins the child's
        // conversation and the other counts as unread in the family group.
        server.watchVoice(machineNo, amr(100), 5);
        server.watchVoice(machineNo, amr(100), 0);
        push("message");
        waitFor("the child's answer to me", () -> list.getCount() == 2);
        waitFor("the family group's unread mark", () -> "1".equals(((TextView) to.getSelectedView().findViewById(R.id.tv_unread_sum)).getText().toString()));
        to.setSelection(0);
        // The family group now lists the new voice, with guard id 0, after the one sent earlier.
        waitFor("the family group", () -> list.getCount() == 2 && ((VoiceMessage) list.getItemAtPosition(1)).getGuardId() == 0);

        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        java.util.List<Integer> types = new java.util.ArrayList<>();
        // The range from 00:00:00 to 23:59:59 today covers every voice this test made.
        for (Object q : (java.util.List<?>) SBHttpClient.getVoiceHistory(app().getWristbandId(), today + " 00:00:00", today + " 23:59:59").getResult()) {
            types.add(((com.norrerix.child_watch.bean.VoiceQuery) q).getType());
        }
        // The four type codes are the server's record of this test's two sent and two received
        // voices, in that order.
        assertEquals(Arrays.asList(0, 105, 5, 0), types);
    }

    /** Picks a day in the voice screen's date dialog. */
    private static void pickDay(Activity voice, int year, int month, int day) {
        voice.findViewById(R.id.ib_showSearchDialog_voice).performClick();
        // The date dialog is awaited before its picker is used.
        waitFor("the date dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.dp_date_datePicker)).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pastVoicesAreFoundByTheirDay() throws Exception {
        String machineNo = "864000000000004";
        MapActivity map = mapWith("13940000004", machineNo, false);
        AppTestSupport.server().watchVoice(machineNo, amr(100), 0);
        AppTestSupport.server().watchVoice(machineNo, amr(250), 2);
        map.findViewById(R.id.tv_toVoice_map).performClick();
        Map_Voice_Activity voice = next(map, Map_Voice_Activity.class);

        Calendar now = Calendar.getInstance();
        // January 1 of last year has no voices, so the screen only shows a toast.
        pickDay(voice, now.get(Calendar.YEAR) - 1, Calendar.JANUARY, 1);
        waitFor("the answer for an empty day", () -> voice.getString(R.string.voice_noVoice).equals(ShadowToast.getTextOfLatestToast()));

        // Today holds both voices, so the history screen opens.
        pickDay(voice, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        Map_Voice_History_Activity history = next(voice, Map_Voice_History_Activity.class);
        ListView list = (ListView) history.findViewById(R.id.lv_displayVoiceHistory_voiceHistory);
        assertEquals(2, list.getCount());
        // 100 frames give 2" and 250 frames 5"; the second row, added with last argument 2, is
        // labelled as a monitor voice.
        assertEquals("2\"", ((TextView) row(list, 0).findViewById(R.id.tv_time)).getText().toString());
        assertEquals(history.getString(R.string.voice_monitorVoice),
                ((TextView) row(list, 1).findViewById(R.id.tv_sendName_item)).getText().toString());
        assertEquals("5\"", ((TextView) row(list, 1).findViewById(R.id.tv_time)).getText().toString());

        // The phone is turned: the history screen is made again.
        history.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating destroys this instance, which is all that is checked here.
        assertTrue(history.isDestroyed());
    }
}
