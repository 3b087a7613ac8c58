/*
 * Drives the app's settings, support centre, feedback and forum screens through Robolectric
 * against the test server, and checks both what each screen shows and what it stores or sends.
 * Every test calls AppTestSupport.freshStart, registers a new phone and watch number, logs in to
 * the map and walks the menus by clicking views, taking each started screen with next. Moves
 * between screens are checked on the Intent the previous activity started, while server state is
 * read back through SBHttpClient calls. Results that arrive asynchronously are awaited with
 * waitFor rather than asserted at once.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static org.robolectric.Shadows.shadowOf;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.igexin.sdk.PushManager;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.bean.Feedback;
import com.norrerix.child_watch.bean.MenuBean;
import com.norrerix.child_watch.widgets.SwitchMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class SupportSettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class and the server lives through all tests, so each test uses its
        // own phone and machine number to keep accounts apart.
        AppTestSupport.server();
    }


    /** From the launcher, logged in, to the map's "More" menu. */
    private static More_Activity openMore(String phone, String machineNo) {
        // Registration has to come before the login, which goes through the UI to the map screen.
        AppTestSupport.registerWithWatch(phone, "pw1234", machineNo);
        MapActivity map = AppTestSupport.loginToMap(phone, "pw1234");
        map.findViewById(R.id.ib_toMore_map).performClick();
        return next(map, More_Activity.class);
    }

    @Test
    public void theAlertSoundSwitchIsKeptOnThePhone() throws Exception {
        AppTestSupport.freshStart();
        More_Activity more = openMore("13980000101", "868000000000101");
        more.findViewById(R.id.tv_toSetting_more).performClick();
        More_Setting_Activity setting = next(more, More_Setting_Activity.class);
        SwitchMenuItem tone = (SwitchMenuItem) setting.findViewById(R.id.smi_tipVoice_setting);
        assertEquals(SwitchMenuItem.ITEM_ON, tone.getCurState());

        tone.performClick();
        assertEquals(SwitchMenuItem.ITEM_OFF, tone.getCurState());
        // Reading with the opposite default (true here, false below) makes each assertion prove
        // the value was written, not just that the key is missing.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE)
                .getBoolean("sp_tipVoice", true));
        tone.performClick();
        assertEquals(SwitchMenuItem.ITEM_ON, tone.getCurState());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE)
                .getBoolean("sp_tipVoice", false));
    }

    @Test
    public void offlineMessagesDecideWhetherPushStopsAtLogout() throws Exception {
        AppTestSupport.freshStart();
        More_Activity more = openMore("13980000102", "868000000000102");
        more.findViewById(R.id.tv_toSetting_more).performClick();
        More_Setting_Activity setting = next(more, More_Setting_Activity.class);
        SwitchMenuItem push = (SwitchMenuItem) setting.findViewById(R.id.smi_push_setting);
        // The switch state comes from the server after the screen opens, so it is polled instead
        // of read once.
        waitFor("the server's push setting", () -> push.getCurState() == SwitchMenuItem.ITEM_ON);

        push.performClick();
        waitFor("push turned off", () -> push.getCurState() == SwitchMenuItem.ITEM_OFF);
        // The change must also reach the server, whose push status now reports false.
        assertEquals(false, SBHttpClient.getPushStatus().getResult());
        // Calls recorded during login would otherwise satisfy or spoil the checks below, so the
        // record is emptied right before logout.
        PushManager.getInstance().calls.clear();
        more.findViewById(R.id.btn_doLogout_setting).performClick();
        waitFor("push stopped", () -> PushManager.getInstance().calls.contains("stopService"));
        waitFor("the menu closed", more::isFinishing);
        // With push turned off, logout stops the service and does not set the heartbeat interval.
        assertFalse(PushManager.getInstance().calls.contains("setHeartbeatInterval 60"));
    }

    private static SupportCenterActivity openSupport(String phone, String machineNo) {
        More_Activity more = openMore(phone, machineNo);
        more.findViewById(R.id.tv_showAbout_more).performClick();
        return next(more, SupportCenterActivity.class);
    }

    /** The page a tap on the view opens: its title and address. */
    private static String pageOf(Activity from, int viewId) {
        // getNextStartedActivity also removes the Intent it returns, so successive calls each see
        // only the newest start.
        from.findViewById(viewId).performClick();
        Intent page = shadowOf(from).getNextStartedActivity();
        assertEquals(Web_Activity.class.getName(), page.getComponent().getClassName());
        // Title and URL are joined with a space so one assertEquals checks both, e.g. "Help
        // http...".
        return page.getStringExtra("title") + " " + page.getStringExtra("web_url");
    }

    @Test
    public void theSupportCentreCallsTheHotlineAndOpensTheServicePages() throws Exception {
        AppTestSupport.freshStart();
        SupportCenterActivity support = openSupport("13980000103", "868000000000103");
        // Built from the default locale as language and country, e.g. "en-US"; the help and terms
        // URLs carry it as their language parameter.
        String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

        // The hotline entry is hidden until this tap reveals it, which the isShown check confirms.
        support.findViewById(R.id.tv_callService_about).performClick();
        assertTrue(support.findViewById(R.id.tv_costomeService_call).isShown());
        support.findViewById(R.id.tv_costomeService_call).performClick();
        Intent call = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + support.getString(R.string.tbitTel), call.getDataString());
        assertEquals("Online service " + SupportCenterActivity.WEB_ONLINE_COSTOME, pageOf(support, R.id.tv_costomeService_online));
        String help = pageOf(support, R.id.tv_toHelp_about);
        // The trailing "&" makes sure the language value ends there and is not only the start of a
        // longer one.
        assertTrue(help, help.startsWith("Help http") && help.contains("type=help&language=" + lang + "&"));

        // The terms entry is only shown after this second tap, so it must come before pageOf can
        // tap it.
        support.findViewById(R.id.ll_callService_about).performClick();
        assertTrue(support.findViewById(R.id.tv_toServiceTerms_about).isShown());
        String terms = pageOf(support, R.id.tv_toServiceTerms_about);
        assertTrue(terms, terms.startsWith("Terms of service http") && terms.contains("type=fwtk&language=" + lang + "&"));
        // The expected URL is the WEB_NEW_EDITION template filled with the language tag and
        // version "1.0.0".
        assertEquals("What is new " + String.format(SupportCenterActivity.WEB_NEW_EDITION, lang, "1.0.0"),
                pageOf(support, R.id.tv_introduce_about));

        // The earlier taps only checked Intents; this one lets Web_Activity really start, to prove
        // it shows the title and loads the URL.
        support.findViewById(R.id.tv_toHelp_about).performClick();
        Web_Activity web = next(support, Web_Activity.class);
        assertEquals("Help", ((TextView) web.findViewById(R.id.tv_title_web)).getText().toString());
        assertTrue(shadowOf((WebView) web.findViewById(R.id.wv_content_web)).getLastLoadedUrl().contains("type=help"));
    }

    /**
     * Fills both fields, presses send and returns the latest toast, which is how the screen
     * reports both validation errors and success.
     */
    private static String typeFeedback(More_Feedback_Activity feedback, String contact, String content) {
        ((EditText) feedback.findViewById(R.id.et_contact_feedback)).setText(contact);
        ((EditText) feedback.findViewById(R.id.et_content_feedback)).setText(content);
        feedback.findViewById(R.id.btn_doSend).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void feedbackIsSentAndListedAsNotHandled() throws Exception {
        AppTestSupport.freshStart();
        SupportCenterActivity support = openSupport("13980000104", "868000000000104");
        support.findViewById(R.id.tv_toFeedback_about).performClick();
        More_Feedback_Activity feedback = next(support, More_Feedback_Activity.class);

        // Each rule is checked alone: empty contact, a 41-character contact, then empty content;
        // only the fourth call passes them all.
        assertEquals("Please enter your contact", typeFeedback(feedback, "", "The map is slow"));
        assertEquals("Contact is too long", typeFeedback(feedback, "12345678901234567890123456789012345678901", "The map is slow"));
        assertEquals("Please enter your feedback", typeFeedback(feedback, "13980000104", ""));
        typeFeedback(feedback, "13980000104", "The map is slow");
        // Sending is asynchronous, so the "Sent" toast is awaited; after it the content field must
        // have been cleared.
        waitFor("the feedback sent", () -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) feedback.findViewById(R.id.et_content_feedback)).getText().toString());

        feedback.findViewById(R.id.ll_doSend_feedback).performClick();
        FeedbackActivity mine = next(feedback, FeedbackActivity.class);
        ListView list = (ListView) mine.findViewById(R.id.lv_showWarnInfo_message);
        waitFor("my feedback", () -> list.getAdapter().getCount() == 1);
        // Rows of this list are maps; "describe" holds the text and "status" the handling label.
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("The map is slow", row.get("describe"));
        assertEquals("Not handled", row.get("status"));
    }

    @Test
    public void aRepliedFeedbackShowsTheReplyAndAnUnansweredOneNone() throws Exception {
        AppTestSupport.freshStart();
        SupportCenterActivity support = openSupport("13980000105", "868000000000105");
        // Sent through SBHttpClient rather than the screen, so the server holds both before the
        // list opens.
        SBHttpClient.sendFeedback("13980000105", "Voice is quiet");
        SBHttpClient.sendFeedback("13980000105", "Battery drains");
        List<Feedback> sent = JSON.parseArray((String) SBHttpClient.getFeedBack().getResult(), Feedback.class);
        // Only the first sent item gets a reply, so item 0 shows "Handled" and item 1 has no
        // reply.
        AppTestSupport.server().replyFeedback(sent.get(0).getId(), "Turn the volume up in the watch settings");

        support.findViewById(R.id.tv_toFeedback_about).performClick();
        More_Feedback_Activity feedback = next(support, More_Feedback_Activity.class);
        feedback.findViewById(R.id.ll_doSend_feedback).performClick();
        FeedbackActivity mine = next(feedback, FeedbackActivity.class);
        ListView list = (ListView) mine.findViewById(R.id.lv_showWarnInfo_message);
        waitFor("my feedback", () -> list.getAdapter().getCount() == 2);
        assertEquals("Handled", ((Map<?, ?>) list.getAdapter().getItem(0)).get("status"));

        list.performItemClick(null, 0, 0);
        FeedbackDetailActivity detail = next(mine, FeedbackDetailActivity.class);
        assertEquals("Voice is quiet", ((TextView) detail.findViewById(R.id.tv_chatcontent)).getText().toString());
        // A replied item shows the reply section with the reply text; the unanswered one keeps it
        // hidden.
        assertTrue(detail.findViewById(R.id.ll_feedback).isShown());
        assertEquals("Turn the volume up in the watch settings",
                ((TextView) detail.findViewById(R.id.tv_chatcontent_feedback)).getText().toString());
        list.performItemClick(null, 1, 1);
        FeedbackDetailActivity open = next(mine, FeedbackDetailActivity.class);
        assertEquals("Battery drains", ((TextView) open.findViewById(R.id.tv_chatcontent)).getText().toString());
        assertFalse(open.findViewById(R.id.ll_feedback).isShown());
    }

    @Test
    public void theMapsMoreGridOpensTheForum() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13980000106", "pw1234", "868000000000106");
        MapActivity map = AppTestSupport.loginToMap("13980000106", "pw1234");
        map.findViewById(R.id.tv_otherDialog_map).performClick();
        // A one-element array, because the lambda below can only capture effectively final locals
        // but must hand the grid out.
        GridView[] grid = new GridView[1];
        waitFor("the grid of other functions", () -> {
            // Every poll scans all shown dialogs and keeps the one still showing that holds the
            // grid view.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(R.id.gv_otherOperation_map) != null) {
                    grid[0] = (GridView) d.findViewById(R.id.gv_otherOperation_map);
                }
            }
            return grid[0] != null;
        });
        for (int i = 0; i < grid[0].getAdapter().getCount(); i++) {
            // The forum entry is found by its "bbs" key rather than by position, so the grid's
            // order does not matter.
            if (((MenuBean) grid[0].getAdapter().getItem(i)).getKey().equals("bbs")) {
                grid[0].performItemClick(null, i, i);
            }
        }
        // The forum opens in Web_Activity with the title "Forum" and a URL containing "/bbs/".
        Intent forum = shadowOf(map).getNextStartedActivity();
        assertEquals(Web_Activity.class.getName(), forum.getComponent().getClassName());
        assertEquals("Forum", forum.getStringExtra("title"));
        assertTrue(forum.getStringExtra("web_url").contains("/bbs/"));
    }
}
