/*
 * Walks the bind flow through the app's screens against the WatchServer. A watch number is entered
 * by typing or from CaptureActivity, the child is named on Bind_InputInfo_Activity and a relation
 * is chosen. After that comes either SetSimActivity, for a watch without a SIM number, or the
 * guardian invite, for one that has it. Helpers log in an account with no watch, run the
 * name-and-relation step, and replay how Android hands a finished screen's result to the one
 * below. Other tests check each step's input checks and the SIM screen opened from the
 * remote-control page.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.server;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.bean.Wristband;

import com.zijunlin.Zxing.Demo.CaptureActivity;

import org.apache.commons.httpclient.HttpClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Bind a watch (typed or "scanned"), name the child, pick my relation, set the SIM. */
@RunWith(AppTestRunner.class)
public class BindWatchTest {

    /**
     * Starts the server once for the class, before the tests add watches to it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /** An account without a watch logs in and lands on the bind screen. */
    private static Bind_Choice_Activity loginWithoutWatch(String phone) throws Exception {
        // A null watch number registers the account with no watch, so login lands on
        // Bind_Choice_Activity instead of the map.
        AppTestSupport.registerWithWatch(phone, "pw1234", null);
        Login_Activity login = AppTestSupport.launchToLogin();
        AppTestSupport.typeLogin(login, phone, "pw1234");
        return next(login, Bind_Choice_Activity.class);
    }

    /** Types the child's name, taps the first relation and confirms the bind. */
    private static Bind_ChoiceRelation_Activity nameAndBind(Bind_InputInfo_Activity info) {
        ((EditText) info.findViewById(R.id.et_nickName_bind_inputInfo)).setText("Lily");
        // The name must be filled before the relation button opens the relation grid, as the
        // refusal test shows.
        info.findViewById(R.id.btn_relation_bind_inputInfo).performClick();
        Bind_ChoiceRelation_Activity relation = next(info, Bind_ChoiceRelation_Activity.class);
        GridView grid = (GridView) relation.findViewById(R.id.gv_allRelation_bindRelation);
        // populateItems lays out the grid's rows; without it getChildAt(0) would have no view to
        // click.
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // This confirm sends the bind request, and the caller picks up whichever screen follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_customDialog).performClick();
        return relation;
    }

    /** What Android does when a screen started for a result finishes: hands its result to the screen below. */
    private static void returnResult(Activity parent, Activity child) {
        // Only a finishing child hands back a result. Its result code and intent go to the parent
        // together with the child's launch intent, which ties them to the original request.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void typedNumberBindsTheWatchThenTheSimIsSetAndTheMapOpens() throws Exception {
        // The watch is added to the server before the account exists, so the typed number is known
        // and unbound.
        String watch = "862000000000121";
        server().addWatch(watch);
        AppTestSupport.freshStart();
        Bind_Choice_Activity choice = loginWithoutWatch("13920000121");
        choice.findViewById(R.id.btn_bindWatch_bind_choice).performClick();
        Bind_DoBind_Activity doBind = next(choice, Bind_DoBind_Activity.class);
        ((EditText) doBind.findViewById(R.id.et_inputNum_bind_doBind)).setText(watch);
        doBind.findViewById(R.id.btn_doBind_bind_doBind).performClick();
        Bind_InputInfo_Activity info = next(doBind, Bind_InputInfo_Activity.class);
        // The info screen shows the number that was entered, proving it was passed along.
        assertTrue(AppTestSupport.shown(info).contains(watch));

        // The new watch has no SIM number yet: the SIM screen comes first.
        Bind_ChoiceRelation_Activity relation = nameAndBind(info);
        SetSimActivity sim = next(relation, SetSimActivity.class);
        ((EditText) sim.findViewById(R.id.et_set_sim_register)).setText("13920000122");
        ((EditText) sim.findViewById(R.id.et_doubleCheck_register)).setText("13920000122");
        // With both SIM fields matching, the offer to add a guardian appears once the server
        // answers, so the test waits for a shown dialog that has a cancel button.
        sim.findViewById(R.id.btn_set_simr_register).performClick();
        waitFor("the offer to add a guardian", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.btn_cancle_longTimeDialog) != null;
        });
        // Not now: the SIM screen closes with RESULT_OK and the bind screen goes on to the map.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle_longTimeDialog).performClick();
        // Robolectric does not deliver the result by itself, so it is replayed here; the bind
        // screen then opens the map.
        returnResult(relation, sim);
        MapActivity map = next(relation, MapActivity.class);
        // The server record, read by the app's current watch id, must carry the typed number and
        // the SIM number from the SIM screen, and the map must show the child's name.
        Wristband bound = (Wristband) SBHttpClient.getWristbandById(AppTestSupport.app().getWristbandId()).getResult();
        assertEquals(watch, bound.getMachineNO());
        assertEquals("13920000122", bound.getSimNO());
        assertEquals("Lily", ((TextView) map.findViewById(R.id.tv_wristbandName_map)).getText().toString());
    }

    @Test
    public void scannedNumberFromTheMenuBindsAWatchWithASimThenSkipsTheInvite() throws Exception {
        AppTestSupport.freshStart();
        // This account already has a watch, so it reaches the map and binds a second watch from
        // the menu.
        GuardiansTest.withWatch("13920000131", "862000000000131");
        // A watch that had been bound, given a SIM number, and left again by its guardian.
        String watch = "862000000000132";
        // Another account binds the watch, sets its SIM number without the check and removes
        // itself. That leaves a watch with a SIM number and no guardian.
        HttpClient other = GuardiansTest.withWatch("13920000133", watch);
        // server().addWatch supplies the numeric id that the raw calls below pass as wristbandId.
        String wid = String.valueOf(server().addWatch(watch));
        // guardian/get.do is read for the other account's guardian id, which bound/remove.do
        // needs.
        String otherId = GuardiansTest.call(other, "guardian/get.do").getJSONObject("data").getString("guardianId");
        GuardiansTest.call(other, "simNO/setSimNONotCheck.do", "wristbandId", wid, "simNO", "13920000134");
        GuardiansTest.call(other, "bound/remove.do", "wristbandId", wid, "guardianId", otherId);

        MapActivity map = AppTestSupport.loginToMap("13920000131", "pw1234");
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toBindWatch_more).performClick();
        Bind_DoBind_Activity doBind = next(more, Bind_DoBind_Activity.class);
        doBind.findViewById(R.id.btn_doScan_bind_doBind).performClick();
        CaptureActivity scan = next(doBind, CaptureActivity.class);
        // The scanner stand-in: the number it would read is typed, then OK.
        ViewGroup scanView = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) scanView.getChildAt(0)).setText(watch);
        // The scan screen's content is reached by position: child 0 takes the number and child 1
        // confirms it.
        scanView.getChildAt(1).performClick();
        Bind_InputInfo_Activity info = next(scan, Bind_InputInfo_Activity.class);
        assertTrue(AppTestSupport.shown(info).contains(watch));

        // The watch has a SIM number: the invite screen comes next; leaving it ends the bind.
        Bind_ChoiceRelation_Activity relation = nameAndBind(info);
        // A watch that already has a SIM number goes straight to the invite screen, which is
        // prefilled with the child's name.
        ActivityAddSeconderyGuardian invite = next(relation, ActivityAddSeconderyGuardian.class);
        assertEquals("Lily", ((EditText) invite.findViewById(R.id.et_set_watchRemark_register)).getText().toString());
        // Back asks before leaving. Confirming finishes the invite screen, and its result is then
        // replayed to the relation screen.
        invite.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_longTimeDialog).performClick();
        returnResult(relation, invite);
        // The bound_success notice appears after that result is handled; confirming it closes the
        // bind screens back to More_Activity.
        waitFor("the bound notice", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView content = d.findViewById(R.id.tv_content_customDialog);
            return d.isShowing() && content.getText().toString().equals(relation.getString(R.string.bound_success));
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_customDialog).performClick();
        // Only the menu stays open, and the account now lists two watches, one of them the watch
        // just bound.
        waitFor("back on the menu", () -> relation.isFinishing() && info.isFinishing() && doBind.isFinishing() && !more.isFinishing());
        assertEquals(2, AppTestSupport.app().watchId.size());
        assertTrue(AppTestSupport.app().watchId.contains(Integer.valueOf(wid)));
    }

    @Test
    public void bindingRefusesEmptyOrTooLongInputAndAWatchThatIsUnknownOrTaken() throws Exception {
        AppTestSupport.freshStart();
        // A second account binds 862000000000142, so that number is taken when this account tries
        // it later.
        GuardiansTest.withWatch("13920000142", "862000000000142");
        Bind_Choice_Activity choice = loginWithoutWatch("13920000141");
        choice.findViewById(R.id.btn_bindWatch_bind_choice).performClick();
        Bind_DoBind_Activity doBind = next(choice, Bind_DoBind_Activity.class);
        // With no number typed, only a toast appears and no screen is started.
        doBind.findViewById(R.id.btn_doBind_bind_doBind).performClick();
        assertEquals(doBind.getString(R.string.bound_inputWatchNo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(doBind).peekNextStartedActivity());

        ((EditText) doBind.findViewById(R.id.et_inputNum_bind_doBind)).setText("862000000000149");
        // An unknown number still reaches the info screen; the server only refuses it at the final
        // confirm.
        doBind.findViewById(R.id.btn_doBind_bind_doBind).performClick();
        Bind_InputInfo_Activity info = next(doBind, Bind_InputInfo_Activity.class);
        // An empty name, then a 30-character one, are each refused with their own toast, and no
        // relation screen opens.
        info.findViewById(R.id.btn_relation_bind_inputInfo).performClick();
        assertEquals(info.getString(R.string.gm_inputRemark), ShadowToast.getTextOfLatestToast());
        ((EditText) info.findViewById(R.id.et_nickName_bind_inputInfo)).setText("abcdefghijklmnopqrstuvwxyz1234");
        info.findViewById(R.id.btn_relation_bind_inputInfo).performClick();
        assertEquals(info.getString(R.string.tip_nikename_too_long), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).peekNextStartedActivity());

        // A relation of my own: empty, then longer than 15 characters, are refused.
        ((EditText) info.findViewById(R.id.et_nickName_bind_inputInfo)).setText("Lily");
        info.findViewById(R.id.btn_relation_bind_inputInfo).performClick();
        Bind_ChoiceRelation_Activity relation = next(info, Bind_ChoiceRelation_Activity.class);
        // Other relation opens a dialog where a relation of one's own is typed.
        relation.findViewById(R.id.btn_otherRelation_bindRelation).performClick();
        Dialog own = ShadowDialog.getLatestDialog();
        own.findViewById(R.id.btn_confirm_customDialog).performClick();
        assertEquals(relation.getString(R.string.bound_inputGuardianRemark), ShadowToast.getTextOfLatestToast());
        ((EditText) own.findViewById(R.id.et_input_customDialog)).setText("Big brother Jim!");
        // "Big brother Jim!" counts 16 characters with its spaces and mark, one over the limit of
        // 15.
        own.findViewById(R.id.btn_confirm_customDialog).performClick();
        assertEquals(relation.getString(R.string.tip_relation_too_long), ShadowToast.getTextOfLatestToast());
        ((EditText) own.findViewById(R.id.et_input_customDialog)).setText("Uncle");
        // "Uncle" is accepted, and the next confirm sends the bind, which the server refuses with
        // error_20 for the unknown watch.
        own.findViewById(R.id.btn_confirm_customDialog).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_customDialog).performClick();
        String unknown = relation.getString(R.string.error_20);
        waitFor("the unknown-watch tip", () -> unknown.equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) doBind.findViewById(R.id.et_inputNum_bind_doBind)).setText("862000000000142");
        // The doBind screen is still open, so it is reused to try the number that is taken, which
        // comes back as error_21.
        doBind.findViewById(R.id.btn_doBind_bind_doBind).performClick();
        relation = nameAndBind(next(doBind, Bind_InputInfo_Activity.class));
        String taken = relation.getString(R.string.error_21);
        waitFor("the taken-watch tip", () -> taken.equals(ShadowToast.getTextOfLatestToast()));
        // Neither refusal adds a watch to the account.
        assertEquals(0, AppTestSupport.app().watchId.size());
    }

    @Test
    public void simNumberSetFromTheRemoteControlPageAfterTheChecksOfItsInput() throws Exception {
        AppTestSupport.freshStart();
        GuardiansTest.withWatch("13920000151", "862000000000151");
        MapActivity map = AppTestSupport.loginToMap("13920000151", "pw1234");
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        // This time the SIM screen is reached from the remote-control page of the More menu.
        more.findViewById(R.id.tv_toSMSControl_more).performClick();
        More_SMS_Activity sms = next(more, More_SMS_Activity.class);
        sms.findViewById(R.id.btn_doSetSimNo_moreSMS).performClick();
        SetSimActivity sim = next(sms, SetSimActivity.class);
        EditText number = (EditText) sim.findViewById(R.id.et_set_sim_register);
        EditText again = (EditText) sim.findViewById(R.id.et_doubleCheck_register);
        // Each row holds the number, its repeat and the expected toast: empty fields, a mismatch,
        // 2 digits and 16 digits. The valid number used afterwards has 11 digits.
        String[][] refused = {{"", "", sim.getString(R.string.tip_inputPhoneNumber)},
                {"13920000152", "13920000153", sim.getString(R.string.sms_doubelCheck_notEqual)},
                {"12", "12", sim.getString(R.string.sms_lengthTip)},
                {"1234567890123456", "1234567890123456", sim.getString(R.string.sms_lengthTip)}};
        for (String[] r : refused) {
            number.setText(r[0]);
            again.setText(r[1]);
            sim.findViewById(R.id.btn_set_simr_register).performClick();
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        number.setText("13920000152");
        again.setText("13920000152");
        // A valid matching pair closes the screen. Once its result is replayed, the remote-control
        // button shows the new number.
        sim.findViewById(R.id.btn_set_simr_register).performClick();
        waitFor("the SIM screen to close", sim::isFinishing);
        returnResult(sms, sim);
        Button shown = (Button) sms.findViewById(R.id.btn_doSetSimNo_moreSMS);
        waitFor("the new SIM number", () -> shown.getText().toString().equals("13920000152"));
    }
}
