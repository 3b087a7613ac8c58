/*
 * Drives the app's guardians page under Robolectric: inviting a secondary guardian with or without
 * an account, refusing bad input, handing over the main role, removing a guardian, and leaving a
 * watch as main or secondary guardian. Set-up talks to the server through commons-httpclient
 * clients of its own, made by loggedIn and withWatch, which post to paths such as
 * bound/addMain.do, while the app's screens use SBHttpClient. Each test then logs in through
 * MapActivity, opens More and the guardians page, and acts on rows and dialogs. Screens started
 * for a result are finished, then returnResult hands their result to the screen below.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.server;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ListView;

import java.util.List;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.bean.Bound;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.WatchServer;

/** Invite a secondary guardian, see the guardians, hand over the main role, remove or unbind. */
@RunWith(AppTestRunner.class)
public class GuardiansTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before the tests, so the server the accounts below talk to is in place first.
        AppTestSupport.server();
    }

    /** From the launcher, logged in, through the map's "More" page to the guardians page, loaded. */
    private static GuardianMgr_Activity openGuardians(String phone) {
        // Every account in these tests uses the password pw1234.
        MapActivity map = AppTestSupport.loginToMap(phone, "pw1234");
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toGuardianManager_more).performClick();
        GuardianMgr_Activity mgr = next(more, GuardianMgr_Activity.class);
        // The page counts as loaded once the gm_guardian_no label of the caller's own entry is
        // shown.
        waitFor("my own row", () -> AppTestSupport.shown(mgr).contains(mgr.getString(R.string.gm_guardian_no)));
        return mgr;
    }

    /** What Android does when a screen started for a result finishes: hands its result to the screen below. */
    private static void returnResult(Activity parent, Activity child) {
        // Fails if the child has not finished, so it is called only after waiting for isFinishing.
        assertTrue(child.isFinishing());
        // Passes the child's intent, result code and result intent to the parent's
        // onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * A client of the stand-in server of its own, logged in with that account (password pw1234): the tests' set-up
     * goes through it, so that work the app's screens left running keeps to the app's own client.
     */
    static HttpClient loggedIn(String phone) throws Exception {
        // A new HttpClient keeps its own cookie state, so its session is apart from the app's.
        HttpClient c = new HttpClient();
        call(c, "account/login.do", "name", phone, "password", "pw1234");
        return c;
    }

    /** Posts to a path of the stand-in server; returns its answer, after checking that it succeeded. */
    static JSONObject call(HttpClient c, String path, String... params) throws Exception {
        PostMethod post = new PostMethod(server().address() + path);
        // params is read as name, value pairs; an odd count throws at the last name.
        for (int i = 0; i < params.length; i += 2) {
            post.addParameter(params[i], params[i + 1]);
        }
        c.executeMethod(post);
        JSONObject answer = JSON.parseObject(post.getResponseBodyAsString());
        // Success means ret is 1; on failure the assertion message is the whole answer as JSON.
        assertEquals(answer.toJSONString(), 1, answer.getIntValue("ret"));
        return answer;
    }

    /** Registers the account the app's way and binds it, on a client of its own, as main guardian of the watch ("Tom", "Dad"). */
    static HttpClient withWatch(String phone, String machineNo) throws Exception {
        // The account is registered with no watch, the watch is added to the server, and the
        // account is then bound as its main guardian over its own client.
        AppTestSupport.registerWithWatch(phone, "pw1234", null);
        server().addWatch(machineNo);
        HttpClient c = loggedIn(phone);
        call(c, "bound/addMain.do", "machineNO", machineNo, "wristbandRemark", "Tom", "guardianRemark", "Dad");
        return c;
    }

    /** The main guardian adds a secondary one, before the app logs in. */
    static void addGuardian(HttpClient main, String machineNo, String phone, String relation) throws Exception {
        // The watch id comes from addWatch with the same machine number, which answers the id of
        // the watch already added.
        call(main, "bound/addAssistant.do", "wristbandId", String.valueOf(server().addWatch(machineNo)),
                "phone", phone, "wristbandRemark", "Tom", "guardianRemark", relation);
    }

    /** Taps a guardian's row and picks an entry of its list dialog, then confirms. */
    private static void rowAction(GuardianMgr_Activity mgr, int row, int item) {
        ListView list = (ListView) mgr.findViewById(R.id.lv_showGuardian_guradianMgr);
        // populateItems lays out the rows so that getChildAt finds them.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
        // The row tap opens a list dialog whose item is picked, then a second dialog is confirmed;
        // the tests use item 0 to hand over the main role and item 1 to remove a guardian.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_longTimeDialog).performClick();
    }

    private static int rows(GuardianMgr_Activity mgr) {
        // Counts only the other guardians: a page with just the main guardian has 0 rows.
        return ((ListView) mgr.findViewById(R.id.lv_showGuardian_guradianMgr)).getAdapter().getCount();
    }

    private static void invite(ActivityAddSeconderyGuardian add, String phone, String relation) {
        ((EditText) add.findViewById(R.id.et_set_sim_register)).setText(phone);
        ((EditText) add.findViewById(R.id.et_relation_secondery)).setText(relation);
        add.findViewById(R.id.btn_set_secondery_guardian).performClick();
    }

    @Test
    public void mainGuardianInvitesAnAccountAndAPhoneThatIsVerifiedFirst() throws Exception {
        AppTestSupport.freshStart();
        withWatch("13920000161", "862000000000161");
        AppTestSupport.registerWithWatch("13920000162", "pw1234", null);
        GuardianMgr_Activity mgr = openGuardians("13920000161");
        assertTrue(AppTestSupport.shown(mgr).contains("Dad"));
        // Only the main guardian so far, so no rows.
        assertEquals(0, rows(mgr));

        mgr.findViewById(R.id.ib_addGuardian_guardianMgr).performClick();
        ActivityAddSeconderyGuardian add = next(mgr, ActivityAddSeconderyGuardian.class);
        // The watch remark field comes filled with the remark given when the watch was bound.
        assertEquals("Tom", ((EditText) add.findViewById(R.id.et_set_watchRemark_register)).getText().toString());
        // The relation picked from the drop-down list of relations.
        add.findViewById(R.id.btn_showAllRelation_addGuardianDialog).performClick();
        ListView relations = (ListView) shadowOf(add.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_items_spinerWindow);
        shadowOf(relations).populateItems();
        // Item 1 of the drop-down fills the relation field with "Mum".
        relations.performItemClick(relations.getChildAt(1), 1, 1);
        EditText relation = (EditText) add.findViewById(R.id.et_relation_secondery);
        assertEquals("Mum", relation.getText().toString());
        ((EditText) add.findViewById(R.id.et_set_sim_register)).setText("13920000162");
        add.findViewById(R.id.btn_set_secondery_guardian).performClick();
        waitFor("the invite to go through", add::isFinishing);
        returnResult(mgr, add);
        // The new row is polled for, as the page reloads after the result comes back.
        waitFor("the new guardian's row", () -> rows(mgr) == 1 && AppTestSupport.shown(mgr).contains("Mum"));

        // A phone without an account: the server asks for it to be verified by SMS code, then takes the invite.
        mgr.findViewById(R.id.ib_addGuardian_guardianMgr).performClick();
        ActivityAddSeconderyGuardian add2 = next(mgr, ActivityAddSeconderyGuardian.class);
        // This phone has no account, so the invite opens IdentifyActivity instead of finishing the
        // add screen.
        invite(add2, "13920000163", "Grandma");
        IdentifyActivity identify = next(add2, IdentifyActivity.class);
        assertTrue(AppTestSupport.shown(identify).contains("13920000163"));
        identify.findViewById(R.id.btn_getIdentify_identify).performClick();
        WatchServer server = server();
        // The code is read from the server's record of sent SMS and typed in.
        waitFor("the SMS code", () -> server.lastSmsCode("13920000163") != null);
        ((EditText) identify.findViewById(R.id.et_inputIdentify_identify)).setText(server.lastSmsCode("13920000163"));
        identify.findViewById(R.id.btn_doIdentify_identify).performClick();
        waitFor("the phone to be verified", identify::isFinishing);
        // Once verified, IdentifyActivity finishes; its result goes back to the add screen, which
        // then sends the invite and finishes.
        returnResult(add2, identify);
        waitFor("the invite to go through", add2::isFinishing);
        returnResult(mgr, add2);
        waitFor("both guardians' rows", () -> rows(mgr) == 2 && AppTestSupport.shown(mgr).contains("Grandma"));
    }

    @Test
    public void inviteRefusesBadInputAGuardianTwiceAndAWrongSmsCode() throws Exception {
        AppTestSupport.freshStart();
        withWatch("13920000171", "862000000000171");
        GuardianMgr_Activity mgr = openGuardians("13920000171");
        mgr.findViewById(R.id.ib_addGuardian_guardianMgr).performClick();
        ActivityAddSeconderyGuardian add = next(mgr, ActivityAddSeconderyGuardian.class);
        EditText remark = (EditText) add.findViewById(R.id.et_set_watchRemark_register);
        // Each row is phone, relation, watch remark and expected toast: a ten-digit phone, an
        // empty relation, an empty remark and a 31-character remark are each refused before any
        // request.
        String[][] refused = {{"1392000017", "Mum", "Tom", add.getString(R.string.phone_digit_num)},
                {"13920000172", "", "Tom", add.getString(R.string.gm_input_viceGuard_relation)},
                {"13920000172", "Mum", "", add.getString(R.string.tip_inputWatchRemark)},
                {"13920000172", "Mum", "abcdefghijklmnopqrstuvwxyz12345", add.getString(R.string.tip_nikename_too_long)}};
        for (String[] r : refused) {
            remark.setText(r[2]);
            invite(add, r[0], r[1]);
            assertEquals(r[3], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused inputs started a screen.
        assertNull(shadowOf(add).peekNextStartedActivity());

        // Myself: already bound to the watch.
        remark.setText("Tom");
        // The caller's own phone is refused by the server with the error_25 text, as it is already
        // bound to the watch.
        invite(add, "13920000171", "Dad");
        String twice = add.getString(R.string.error_25);
        waitFor("the already-bound tip", () -> twice.equals(ShadowToast.getTextOfLatestToast()));

        invite(add, "13920000172", "Mum");
        IdentifyActivity identify = next(add, IdentifyActivity.class);
        // Verifying with no code is refused at once; after a code is sent, the wrong code "000" is
        // refused with error_13 and the screen stays open.
        identify.findViewById(R.id.btn_doIdentify_identify).performClick();
        assertEquals(identify.getString(R.string.register_inputVerifyCode), ShadowToast.getTextOfLatestToast());
        identify.findViewById(R.id.btn_getIdentify_identify).performClick();
        String sent = identify.getString(R.string.register_getVerifySuc);
        waitFor("the code sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) identify.findViewById(R.id.et_inputIdentify_identify)).setText("000");
        identify.findViewById(R.id.btn_doIdentify_identify).performClick();
        String wrong = identify.getString(R.string.error_13);
        waitFor("the wrong-code tip", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(identify.isFinishing());
        // The watch still has a single bound entry, so no invite was taken.
        assertEquals(1, ((List<?>) SBHttpClient.getByWristbandId(AppTestSupport.app().getWristbandId()).getResult()).size());
    }

    @Test
    public void mainGuardianHandsTheMainRoleToAnotherGuardian() throws Exception {
        AppTestSupport.freshStart();
        HttpClient main = withWatch("13920000181", "862000000000181");
        AppTestSupport.registerWithWatch("13920000182", "pw1234", null);
        // The secondary guardian is added over the main guardian's own client before the app logs
        // in, so the page loads it from the server.
        addGuardian(main, "862000000000181", "13920000182", "Mum");
        GuardianMgr_Activity mgr = openGuardians("13920000181");
        assertTrue(AppTestSupport.shown(mgr).contains(mgr.getString(R.string.gm_main)));
        // Row 0, item 0 hands the main role to that guardian.
        rowAction(mgr, 0, 0);
        View add = mgr.findViewById(R.id.ib_addGuardian_guardianMgr);
        waitFor("me as a secondary guardian", () -> AppTestSupport.shown(mgr).contains(mgr.getString(R.string.gm_vice)));
        // No longer main, the caller loses the add button.
        assertEquals(View.GONE, add.getVisibility());
        // On the server, only the guardian with remark "Mum" is now main and the caller's entry
        // has isMain 0.
        for (Object o : (List<?>) SBHttpClient.getByWristbandId(AppTestSupport.app().getWristbandId()).getResult()) {
            Bound b = (Bound) o;
            assertEquals(b.getGuardianRemark().equals("Mum") ? 1 : 0, (int) b.getIsMain());
        }
    }

    @Test
    public void mainGuardianRemovesOneGuardianThenLeavesHandingTheWatchToTheOther() throws Exception {
        AppTestSupport.freshStart();
        HttpClient main = withWatch("13920000191", "862000000000191");
        AppTestSupport.registerWithWatch("13920000192", "pw1234", null);
        AppTestSupport.registerWithWatch("13920000193", "pw1234", null);
        addGuardian(main, "862000000000191", "13920000192", "Mum");
        addGuardian(main, "862000000000191", "13920000193", "Grandpa");
        GuardianMgr_Activity mgr = openGuardians("13920000191");
        assertEquals(2, rows(mgr));
        // Row 0, "Mum", is removed through item 1.
        rowAction(mgr, 0, 1);
        waitFor("one guardian left", () -> rows(mgr) == 1 && !AppTestSupport.shown(mgr).contains("Mum"));

        // Leaving as the main guardian: first pick who takes over.
        mgr.findViewById(R.id.btn_doCancleMyBound_guardianMgr).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        // The candidates list is the first child of the custom dialog's frame; with one guardian
        // left, it sits at row 0.
        ListView candidates = (ListView) ((ViewGroup) pick.findViewById(R.id.fl_custom_customDialog)).getChildAt(0);
        shadowOf(candidates).populateItems();
        RadioButton grandpa = (RadioButton) candidates.getChildAt(0).findViewById(R.id.langRadioButton);
        assertEquals("Grandpa", grandpa.getText().toString());
        grandpa.performClick();
        pick.findViewById(R.id.btn_confirm_customDialog).performClick();
        // No watch left: every screen but the log-in one closes.
        waitFor("the app back at log-in", mgr::isFinishing);
        // With no watch left, the app's watchId list is emptied.
        assertTrue(AppTestSupport.app().watchId.isEmpty());

        // Checked through a client logged in as the remaining guardian: one bound entry is left,
        // and it is now main.
        JSONArray left = call(loggedIn("13920000193"), "bound/getByWristbandId.do", "wristbandId",
                String.valueOf(server().addWatch("862000000000191"))).getJSONArray("data");
        assertEquals(1, left.size());
        assertEquals(1, left.getJSONObject(0).getIntValue("isMain"));
    }

    @Test
    public void secondaryGuardianUnbindsAndTheMapGoesOnWithTheOtherWatch() throws Exception {
        AppTestSupport.freshStart();
        HttpClient main = withWatch("13920000201", "862000000000201");
        // This account is main guardian of a watch of its own, so after unbinding from the other
        // watch it still has one.
        withWatch("13920000202", "862000000000202");
        addGuardian(main, "862000000000201", "13920000202", "Mum");
        // The id of the watch to leave, looked up by its machine number.
        int leaving = server().addWatch("862000000000201");
        MapActivity map = AppTestSupport.loginToMap("13920000202", "pw1234");
        // That watch is made the current one before the page opens, so the page shows it.
        AppTestSupport.app().setWristbandId(leaving);
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toGuardianManager_more).performClick();
        GuardianMgr_Activity mgr = next(more, GuardianMgr_Activity.class);
        waitFor("me as a secondary guardian", () -> AppTestSupport.shown(mgr).contains(mgr.getString(R.string.gm_vice)));
        assertEquals(1, rows(mgr));
        assertEquals(View.GONE, mgr.findViewById(R.id.ib_addGuardian_guardianMgr).getVisibility());
        mgr.findViewById(R.id.btn_doCancleMyBound_guardianMgr).performClick();
        // A secondary guardian only confirms; there is no handover.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_longTimeDialog).performClick();
        waitFor("the guardians page to close", mgr::isFinishing);
        // The page finishes with result code 1, and the app keeps one watch, its own, as the
        // current one.
        assertEquals(1, shadowOf(mgr).getResultCode());
        assertEquals(1, AppTestSupport.app().watchId.size());
        assertEquals(server().addWatch("862000000000202"), AppTestSupport.app().getWristbandId());
    }
}
