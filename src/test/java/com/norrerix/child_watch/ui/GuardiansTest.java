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

import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.bean.Bound;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.WatchServer;

/** Jobs 15 to 18: invite a secondary guardian, see the guardians, hand over the main role, remove or unbind. */
@RunWith(RobolectricTestRunner.class)
public class GuardiansTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /** From the launcher, logged in, through the map's "More" page to the guardians page, loaded. */
    private static GuardianMgr_Activity openGuardians(String phone) {
        MapActivity map = AppTestSupport.loginToMap(phone, "pw1234");
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toGuardianManager_more).performClick();
        GuardianMgr_Activity mgr = next(more, GuardianMgr_Activity.class);
        waitFor("my own row", () -> AppTestSupport.shown(mgr).contains(mgr.getString(R.string.gm_guardian_no)));
        return mgr;
    }

    /** What Android does when a screen started for a result finishes: hands its result to the screen below. */
    private static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The main guardian adds a secondary one through the app's server client, before the app logs in. */
    private static void addGuardian(String mainPhone, String machineNo, String phone, String relation) throws Exception {
        SBHttpClient.login(mainPhone, "pw1234", "en");
        assertEquals(1, SBHttpClient.addAssistant(server().addWatch(machineNo), phone, "Tom", relation).getCode());
        SBHttpClient.reSetClient();
    }

    /** Taps a guardian's row and picks an entry of its list dialog, then confirms. */
    private static void rowAction(GuardianMgr_Activity mgr, int row, int item) {
        ListView list = (ListView) mgr.findViewById(R.id.lv_showGuardian_guradianMgr);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_longTimeDialog).performClick();
    }

    private static int rows(GuardianMgr_Activity mgr) {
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
        AppTestSupport.registerWithWatch("13920000161", "pw1234", "862000000000161");
        AppTestSupport.registerWithWatch("13920000162", "pw1234", null);
        GuardianMgr_Activity mgr = openGuardians("13920000161");
        assertTrue(AppTestSupport.shown(mgr).contains("Dad"));
        assertEquals(0, rows(mgr));

        mgr.findViewById(R.id.ib_addGuardian_guardianMgr).performClick();
        ActivityAddSeconderyGuardian add = next(mgr, ActivityAddSeconderyGuardian.class);
        assertEquals("Tom", ((EditText) add.findViewById(R.id.et_set_watchRemark_register)).getText().toString());
        // The relation picked from the drop-down list of relations.
        add.findViewById(R.id.btn_showAllRelation_addGuardianDialog).performClick();
        ListView relations = (ListView) shadowOf(add.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_items_spinerWindow);
        shadowOf(relations).populateItems();
        relations.performItemClick(relations.getChildAt(1), 1, 1);
        EditText relation = (EditText) add.findViewById(R.id.et_relation_secondery);
        assertEquals("Mum", relation.getText().toString());
        ((EditText) add.findViewById(R.id.et_set_sim_register)).setText("13920000162");
        add.findViewById(R.id.btn_set_secondery_guardian).performClick();
        waitFor("the invite to go through", add::isFinishing);
        returnResult(mgr, add);
        waitFor("the new guardian's row", () -> rows(mgr) == 1 && AppTestSupport.shown(mgr).contains("Mum"));

        // A phone without an account: the server asks for it to be verified by SMS code, then takes the invite.
        mgr.findViewById(R.id.ib_addGuardian_guardianMgr).performClick();
        ActivityAddSeconderyGuardian add2 = next(mgr, ActivityAddSeconderyGuardian.class);
        invite(add2, "13920000163", "Grandma");
        IdentifyActivity identify = next(add2, IdentifyActivity.class);
        assertTrue(AppTestSupport.shown(identify).contains("13920000163"));
        identify.findViewById(R.id.btn_getIdentify_identify).performClick();
        WatchServer server = server();
        waitFor("the SMS code", () -> server.lastSmsCode("13920000163") != null);
        ((EditText) identify.findViewById(R.id.et_inputIdentify_identify)).setText(server.lastSmsCode("13920000163"));
        identify.findViewById(R.id.btn_doIdentify_identify).performClick();
        waitFor("the phone to be verified", identify::isFinishing);
        returnResult(add2, identify);
        waitFor("the invite to go through", add2::isFinishing);
        returnResult(mgr, add2);
        waitFor("both guardians' rows", () -> rows(mgr) == 2 && AppTestSupport.shown(mgr).contains("Grandma"));
    }

    @Test
    public void inviteRefusesBadInputAGuardianTwiceAndAWrongSmsCode() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13920000171", "pw1234", "862000000000171");
        GuardianMgr_Activity mgr = openGuardians("13920000171");
        mgr.findViewById(R.id.ib_addGuardian_guardianMgr).performClick();
        ActivityAddSeconderyGuardian add = next(mgr, ActivityAddSeconderyGuardian.class);
        EditText remark = (EditText) add.findViewById(R.id.et_set_watchRemark_register);
        String[][] refused = {{"1392000017", "Mum", "Tom", add.getString(R.string.phone_digit_num)},
                {"13920000172", "", "Tom", add.getString(R.string.gm_input_viceGuard_relation)},
                {"13920000172", "Mum", "", add.getString(R.string.tip_inputWatchRemark)},
                {"13920000172", "Mum", "abcdefghijklmnopqrstuvwxyz12345", add.getString(R.string.tip_nikename_too_long)}};
        for (String[] r : refused) {
            remark.setText(r[2]);
            invite(add, r[0], r[1]);
            assertEquals(r[3], ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(add).peekNextStartedActivity());

        // Myself: already bound to the watch.
        remark.setText("Tom");
        invite(add, "13920000171", "Dad");
        String twice = add.getString(R.string.error_25);
        waitFor("the already-bound tip", () -> twice.equals(ShadowToast.getTextOfLatestToast()));

        invite(add, "13920000172", "Mum");
        IdentifyActivity identify = next(add, IdentifyActivity.class);
        identify.findViewById(R.id.btn_doIdentify_identify).performClick();
        assertEquals(identify.getString(R.string.register_inputVerifyCode), ShadowToast.getTextOfLatestToast());
        identify.findViewById(R.id.btn_getIdentify_identify).performClick();
        ((EditText) identify.findViewById(R.id.et_inputIdentify_identify)).setText("000");
        identify.findViewById(R.id.btn_doIdentify_identify).performClick();
        String wrong = identify.getString(R.string.error_13);
        waitFor("the wrong-code tip", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(identify.isFinishing());
        assertEquals(1, ((List<?>) SBHttpClient.getByWristbandId(AppTestSupport.app().getWristbandId()).getResult()).size());
    }

    @Test
    public void mainGuardianHandsTheMainRoleToAnotherGuardian() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13920000181", "pw1234", "862000000000181");
        AppTestSupport.registerWithWatch("13920000182", "pw1234", null);
        addGuardian("13920000181", "862000000000181", "13920000182", "Mum");
        GuardianMgr_Activity mgr = openGuardians("13920000181");
        assertTrue(AppTestSupport.shown(mgr).contains(mgr.getString(R.string.gm_main)));
        rowAction(mgr, 0, 0);
        View add = mgr.findViewById(R.id.ib_addGuardian_guardianMgr);
        waitFor("me as a secondary guardian", () -> AppTestSupport.shown(mgr).contains(mgr.getString(R.string.gm_vice)));
        assertEquals(View.GONE, add.getVisibility());
        for (Object o : (List<?>) SBHttpClient.getByWristbandId(AppTestSupport.app().getWristbandId()).getResult()) {
            Bound b = (Bound) o;
            assertEquals(b.getGuardianRemark().equals("Mum") ? 1 : 0, (int) b.getIsMain());
        }
    }

    @Test
    public void mainGuardianRemovesOneGuardianThenLeavesHandingTheWatchToTheOther() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13920000191", "pw1234", "862000000000191");
        AppTestSupport.registerWithWatch("13920000192", "pw1234", null);
        AppTestSupport.registerWithWatch("13920000193", "pw1234", null);
        addGuardian("13920000191", "862000000000191", "13920000192", "Mum");
        addGuardian("13920000191", "862000000000191", "13920000193", "Grandpa");
        GuardianMgr_Activity mgr = openGuardians("13920000191");
        assertEquals(2, rows(mgr));
        rowAction(mgr, 0, 1);
        waitFor("one guardian left", () -> rows(mgr) == 1 && !AppTestSupport.shown(mgr).contains("Mum"));

        // Leaving as the main guardian: first pick who takes over.
        mgr.findViewById(R.id.btn_doCancleMyBound_guardianMgr).performClick();
        Dialog pick = ShadowDialog.getLatestDialog();
        ListView candidates = (ListView) ((ViewGroup) pick.findViewById(R.id.fl_custom_customDialog)).getChildAt(0);
        shadowOf(candidates).populateItems();
        RadioButton grandpa = (RadioButton) candidates.getChildAt(0).findViewById(R.id.langRadioButton);
        assertEquals("Grandpa", grandpa.getText().toString());
        grandpa.performClick();
        pick.findViewById(R.id.btn_confirm_customDialog).performClick();
        // No watch left: every screen but the log-in one closes.
        waitFor("the app back at log-in", mgr::isFinishing);
        assertTrue(AppTestSupport.app().watchId.isEmpty());

        SBHttpClient.login("13920000193", "pw1234", "en");
        List<?> left = (List<?>) SBHttpClient.getByWristbandId(server().addWatch("862000000000191")).getResult();
        assertEquals(1, left.size());
        assertEquals(1, (int) ((Bound) left.get(0)).getIsMain());
    }

    @Test
    public void secondaryGuardianUnbindsAndTheMapGoesOnWithTheOtherWatch() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13920000201", "pw1234", "862000000000201");
        AppTestSupport.registerWithWatch("13920000202", "pw1234", "862000000000202");
        addGuardian("13920000201", "862000000000201", "13920000202", "Mum");
        int leaving = server().addWatch("862000000000201");
        MapActivity map = AppTestSupport.loginToMap("13920000202", "pw1234");
        AppTestSupport.app().setWristbandId(leaving);
        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_toGuardianManager_more).performClick();
        GuardianMgr_Activity mgr = next(more, GuardianMgr_Activity.class);
        waitFor("the guardians", () -> rows(mgr) == 1);
        assertEquals(View.GONE, mgr.findViewById(R.id.ib_addGuardian_guardianMgr).getVisibility());
        mgr.findViewById(R.id.btn_doCancleMyBound_guardianMgr).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_longTimeDialog).performClick();
        waitFor("the guardians page to close", mgr::isFinishing);
        assertEquals(1, shadowOf(mgr).getResultCode());
        assertEquals(1, AppTestSupport.app().watchId.size());
        assertEquals(server().addWatch("862000000000202"), AppTestSupport.app().getWristbandId());
    }
}
