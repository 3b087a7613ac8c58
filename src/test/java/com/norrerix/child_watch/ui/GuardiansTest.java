package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.server;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        invite(add, "13920000162", "Mum");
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
}
