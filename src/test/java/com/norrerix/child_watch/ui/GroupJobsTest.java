/*
 * Drives the watch-group screens end to end in Robolectric against the test server, and holds the
 * helpers that FriendsJobsTest reuses. account() registers a phone with its own watch; as() runs
 * server calls in another account's session on a reset shared client; group() and answerAll() set
 * up groups and invitations through as(); openFromOtherDialog() walks launcher, log-in and the
 * map's dialog to a screen. list(), row(), text(), toast() and waitToast() read lists and tips,
 * waiting where the app answers asynchronously. Every test uses its own phone and watch numbers,
 * because the server keeps all accounts for the JVM's lifetime.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.shown;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.GroupApply;
import com.norrerix.child_watch.bean.MenuBean;
import com.norrerix.child_watch.bean.WristbandGroup;
import com.norrerix.child_watch.push.PushReceiver;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(AppTestRunner.class)
public class GroupJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs before any test, so the app's server settings point at the running server before
        // the first screen starts the app.
        AppTestSupport.server();
    }

    /** Another account on this phone: the last one's work ends, and its stored account does not log in by itself. */
    public static void switchAccount() throws Exception {
        // freshStart first, since it sets autoLogin back to true; turning it off afterwards keeps
        // the stored account from logging in on the next launch.
        AppTestSupport.freshStart();
        SBApplication.autoLogin = false;
    }

    /** Registers the account with its own watch (password "secret1"); answers the watch's id. */
    public static int account(String phone, String machineNo) throws Exception {
        // Every account gets the password "secret1", which as() and the tests' log-ins rely on.
        AppTestSupport.registerWithWatch(phone, "secret1", machineNo);
        // registerWithWatch already added this watch; the value returned by this second addWatch
        // for the same number is what callers use as the watch id.
        return AppTestSupport.server().addWatch(machineNo);
    }

    /** Runs the calls in a session of the given account, on a client of their own. */
    public static void as(String phone, Runnable calls) {
        // Resetting before the log-in keeps these calls off the app's session; resetting after
        // leaves no session of this account on the shared client, so the tests log the app's
        // account in again where its requests follow.
        SBHttpClient.reSetClient();
        assertEquals((int) SBProtocol.OK, SBHttpClient.login(phone, "secret1", "en").getCode());
        calls.run();
        SBHttpClient.reSetClient();
    }

    /** A group made by the watch, with the other watches invited; answers its id. */
    private static int group(String phone, int wid, String name, String... invited) {
        // A one-element array, because the lambda cannot assign a local; it stays 0 if no group
        // has the name, and with duplicate names the last match wins.
        int[] id = new int[1];
        as(phone, () -> {
            assertEquals((int) SBProtocol.OK, SBHttpClient.createGroup(name, wid, "remark").getCode());
            for (WristbandGroup g : groupsOf(wid)) {
                id[0] = g.getTeamName().equals(name) ? g.getTeamId() : id[0];
            }
            // Each invited number gets a request with the text "join us".
            for (String no : invited) {
                assertEquals((int) SBProtocol.OK, SBHttpClient.addWristband2Group(id[0], no, "join us").getCode());
            }
        });
        return id[0];
    }

    /** The account answers all its group requests. */
    private static void answerAll(String phone, int result) {
        as(phone, () -> {
            // Result 1 accepts and 0 refuses, as the tests use them; every answer must be OK.
            for (GroupApply a : (List<GroupApply>) SBHttpClient.getApplyList().getResult()) {
                assertEquals((int) SBProtocol.OK, SBHttpClient.handleApply(a.getTeamApplyId(), result).getCode());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static List<WristbandGroup> groupsOf(int wid) {
        // Groups of the watch with id wid, on the client's current session, cast unchecked.
        return (List<WristbandGroup>) SBHttpClient.getGroupByWId(wid).getResult();
    }

    /** From the launcher, logged in, through the map's "other" dialog to the group screen. */
    private static GroupActivity openGroups(String phone) {
        return openFromOtherDialog(phone, "group", GroupActivity.class);
    }

    /** From the launcher, logged in, through the item of the map's "other" dialog with the given key to its screen. */
    public static <T extends Activity> T openFromOtherDialog(String phone, String key, Class<T> screen) {
        // Logs in through the launcher with "secret1" and ends on the map.
        MapActivity map = AppTestSupport.loginToMap(phone, "secret1");
        map.findViewById(R.id.tv_otherDialog_map).performClick();
        GridView[] grid = new GridView[1];
        // The dialog opens after the click; the first showing dialog found with the grid is kept,
        // and later passes leave it unchanged.
        waitFor("the other dialog", () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                grid[0] = d.isShowing() && grid[0] == null ? (GridView) d.findViewById(R.id.gv_otherOperation_map) : grid[0];
            }
            return grid[0] != null;
        });
        for (int i = 0; i < grid[0].getAdapter().getCount(); i++) {
            // Items are matched by their MenuBean key rather than position, since an assistant
            // guardian's grid has fewer items; next() also checks the started screen's class.
            if (((MenuBean) grid[0].getAdapter().getItem(i)).getKey().equals(key)) {
                grid[0].performItemClick(null, i, i);
                return next(map, screen);
            }
        }
        // Reached only when no item in the grid has the key.
        throw new AssertionError("no " + key + " item in the grid");
    }

    public static ListView list(Activity a, int id, int rows) {
        // Waits until the list view exists and holds exactly rows items, so it also waits for a
        // list to shrink; after 20 seconds waitFor fails the test.
        waitFor(rows + " rows", () -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getCount() == rows);
        return (ListView) a.findViewById(id);
    }

    public static View row(ListView list, int position) {
        // A new row view from the adapter with no convert view, not the one on screen; its texts
        // reflect the adapter's data at this moment, and clicks on its children reach the
        // listeners getView sets.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of a list row. */
    public static String text(View v) {
        // Depth-first, each TextView's text followed by a newline, visible or not; a row with a
        // name and a remark view gives "Class One\nYear two\n".
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void toast(Activity a, int id) {
        // Read at once, for tips shown by the screen's own checks before any request.
        assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
    }

    public static void waitToast(Activity a, int id) {
        // Polls until the latest toast has this text, for tips that follow a server answer.
        waitFor(a.getString(id), () -> a.getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void createAGroupAtMostTwoPerWatch() throws Exception {
        AppTestSupport.freshStart();
        int wid = account("13960000001", "866000000000001");
        GroupActivity groups = openGroups("13960000001");
        list(groups, R.id.lv_list_listFrag, 0);
        groups.findViewById(R.id.ib_addGroup_group).performClick();
        Group_Add_Activity add = next(groups, Group_Add_Activity.class);
        // Each click below is answered by the screen's own check, so the tip is read without
        // waiting; the fields are filled in the order the tips ask for them.
        add.findViewById(R.id.tv_send_addGroup).performClick();
        toast(add, R.string.group_inputName);
        type(add, R.id.et_name_addGroup, "Class");
        add.findViewById(R.id.tv_send_addGroup).performClick();
        // "Class" and then "1234567" are both refused as names, while "Class One" passes.
        toast(add, R.string.group_illegalName);
        type(add, R.id.et_name_addGroup, "1234567");
        add.findViewById(R.id.tv_send_addGroup).performClick();
        toast(add, R.string.group_illegalName);
        type(add, R.id.et_name_addGroup, "Class One");
        add.findViewById(R.id.tv_send_addGroup).performClick();
        toast(add, R.string.group_inputRemark);
        type(add, R.id.et_remark_addGroup, "Year two");
        add.findViewById(R.id.tv_send_addGroup).performClick();
        waitFor("the group made", add::isFinishing);
        // Activities built separately are not linked, so the add screen's result is handed to the
        // list screen by hand; the list then reloads.
        shadowOf(groups).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        ListView list = list(groups, R.id.lv_list_listFrag, 1);
        assertTrue(text(row(list, 0)), text(row(list, 0)).contains("Class One"));
        assertTrue(text(row(list, 0)).contains("Year two"));
        // The row shows the member count, 1 for the creator's watch alone, followed by the people
        // label.
        assertTrue(text(row(list, 0)).contains("1" + groups.getString(R.string.people)));

        // A second group made directly on the app's session; passing result code 1, as after an
        // add, makes the list reload to two rows.
        assertEquals((int) SBProtocol.OK, SBHttpClient.createGroup("Class Two", wid, "r").getCode());
        shadowOf(groups).receiveResult(add.getIntent(), 1, null);
        list(groups, R.id.lv_list_listFrag, 2);
        // With two groups the add button only shows the limit tip and starts no screen.
        groups.findViewById(R.id.ib_addGroup_group).performClick();
        toast(groups, R.string.group_maximunTwo);
        assertNull(shadowOf(groups).getNextStartedActivity());
    }

    @Test
    public void editAGroupsNameRemarkSwitchAndLimit() throws Exception {
        AppTestSupport.freshStart();
        int wid = account("13960000002", "866000000000002");
        // A group with no invited watches, made in the account's own session.
        int id = group("13960000002", wid, "Class Edit");
        GroupActivity groups = openGroups("13960000002");
        ListView list = list(groups, R.id.lv_list_listFrag, 1);
        // The row's settings button opens the add screen in edit mode.
        row(list, 0).findViewById(R.id.ib_setting_group).performClick();
        Group_Add_Activity edit = next(groups, Group_Add_Activity.class);
        EditText limit = (EditText) edit.findViewById(R.id.group_add_et_voice_limit);
        // The limit is filled in once the group's details load; 10 is what a new group has.
        waitFor("the group's limit", () -> limit.getText().toString().equals("10"));
        assertEquals("Class Edit", ((EditText) edit.findViewById(R.id.et_name_addGroup)).getText().toString());
        // An empty limit is refused at once.
        limit.setText("");
        edit.findViewById(R.id.tv_send_addGroup).performClick();
        toast(edit, R.string.group_inpus_limit);

        type(edit, R.id.et_name_addGroup, "Class Renamed");
        type(edit, R.id.et_remark_addGroup, "New remark");
        limit.setText("5");
        // One click on the switch turns routeSwitch off, as checked below.
        edit.findViewById(R.id.group_add_switch).performClick();
        edit.findViewById(R.id.tv_send_addGroup).performClick();
        waitToast(edit, R.string.tip_modificationSuc);
        // getGroupDetail's result is a JSON string, parsed with fastjson; the call runs on the
        // app's session of this account.
        JSONObject detail = JSON.parseObject((String) SBHttpClient.getGroupDetail(wid, id).getResult());
        assertEquals(5, detail.getIntValue("maxRouteCnt"));
        assertFalse(detail.getBooleanValue("routeSwitch"));
        assertEquals("New remark", groupsOf(wid).get(0).getTeamRemark());
        edit.findViewById(R.id.ib_doBack_addGroup).performClick();
        // The edit screen's result goes back by hand, and the list reloads with the new name.
        shadowOf(groups).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        waitFor("the new name", () -> text(row(list, 0)).contains("Class Renamed"));
    }

    @Test
    public void deleteAGroupOnlyItsCreatorCanAndMembersSetTheirLimit() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000003", "866000000000003");
        int b = account("13960000004", "866000000000004");
        // a creates the group and invites b's watch; b accepts, so it is a member and not the
        // creator.
        int id = group("13960000003", a, "Class Delete", "866000000000004");
        answerAll("13960000004", 1);
        switchAccount();
        GroupActivity groups = openGroups("13960000004");
        ListView list = list(groups, R.id.lv_list_listFrag, 1);
        // A member's long click only tips that it cannot delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        toast(groups, R.string.group_cannotDelete);
        row(list, 0).findViewById(R.id.ib_setting_group).performClick();
        Group_Add_Activity member = next(groups, Group_Add_Activity.class);
        // In a member's edit screen the name field is hidden, leaving the limit to change.
        assertEquals(View.GONE, member.findViewById(R.id.et_name_addGroup).getVisibility());
        EditText limit = (EditText) member.findViewById(R.id.group_add_et_voice_limit);
        waitFor("the group's limit", () -> limit.getText().toString().equals("10"));
        limit.setText("3");
        member.findViewById(R.id.tv_send_addGroup).performClick();
        waitToast(member, R.string.tip_modificationSuc);
        // The detail read for b's watch shows the limit of 3 that the member set.
        assertEquals(3, JSON.parseObject((String) SBHttpClient.getGroupDetail(b, id).getResult()).getIntValue("maxRouteCnt"));

        switchAccount();
        groups = openGroups("13960000003");
        ListView mine = list(groups, R.id.lv_list_listFrag, 1);
        mine.getOnItemLongClickListener().onItemLongClick(mine, null, 0, 0);
        // Item 0 of the creator's long-click dialog deletes the group.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitToast(groups, R.string.deleteSuc);
        assertEquals(0, mine.getCount());
        // The server has no group left for a.
        assertTrue(groupsOf(a).isEmpty());
    }

    @Test
    public void membersRenameRemoveAndLeave() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000005", "866000000000005");
        account("13960000006", "866000000000006");
        // Two groups with the same invited watch: one to remove it from, one for it to leave.
        group("13960000005", a, "Class Members", "866000000000006");
        group("13960000005", a, "Class Leave", "866000000000006");
        answerAll("13960000006", 1);
        switchAccount();
        GroupActivity groups = openGroups("13960000005");
        ListView list = list(groups, R.id.lv_list_listFrag, 2);
        // Row order is not fixed, so the group is found by its name.
        int first = text(row(list, 0)).contains("Class Members") ? 0 : 1;
        list.performItemClick(null, first, first);
        Group_WristbandList_Activity members = next(groups, Group_WristbandList_Activity.class);
        ListView watches = list(members, R.id.lv_list_groupWristbandList, 2);
        // Row 0 is the creator's watch and row 1 the invited one.
        assertTrue(text(row(watches, 1)), text(row(watches, 1)).contains("866000000000006"));
        waitFor("the usage", () -> shown(members).contains("(10/10)"));

        // Clicking a watch opens a dialog to rename it; an empty name is refused at once.
        watches.performItemClick(null, 0, 0);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm_customDialog).performClick();
        toast(members, R.string.group_tip_nickname_empty);
        ((EditText) dialog.findViewById(R.id.et_input_customDialog)).setText("Tommy");
        dialog.findViewById(R.id.btn_confirm_customDialog).performClick();
        waitFor("the nickname", () -> text(row(watches, 0)).contains("Tommy"));

        // The creator's own watch cannot be removed; the invited one is, after item 0 of the
        // dialog.
        watches.getOnItemLongClickListener().onItemLongClick(watches, null, 0, 0);
        toast(members, R.string.group_cannotDeleteCreator);
        watches.getOnItemLongClickListener().onItemLongClick(watches, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitToast(members, R.string.group_removeSuc);
        assertEquals(1, watches.getCount());

        switchAccount();
        groups = openGroups("13960000006");
        // Removed from Class Members, the invited watch is left with Class Leave only.
        list = list(groups, R.id.lv_list_listFrag, 1);
        list.performItemClick(null, 0, 0);
        Group_WristbandList_Activity leave = next(groups, Group_WristbandList_Activity.class);
        list(leave, R.id.lv_list_groupWristbandList, 2);
        // A member sees no add button.
        assertEquals(View.GONE, leave.findViewById(R.id.ib_add_groupWristbandList).getVisibility());
        leave.findViewById(R.id.tv_exit_groupWristbandList).performClick();
        waitFor("leaving", leave::isFinishing);
        // The exit tip is still the latest toast once the screen has finished.
        toast(leave, R.string.tip_exitSuc);
        shadowOf(groups).receiveResult(leave.getIntent(), shadowOf(leave).getResultCode(), null);
        list(groups, R.id.lv_list_listFrag, 0);
    }

    @Test
    public void inviteAWatchThenAcceptOrRefuse() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000007", "866000000000007");
        account("13960000008", "866000000000008");
        // A group with only its creator, so the member list starts with one row.
        group("13960000007", a, "Class Refused");
        switchAccount();
        GroupActivity groups = openGroups("13960000007");
        ListView list = list(groups, R.id.lv_list_listFrag, 1);
        list.performItemClick(null, 0, 0);
        Group_WristbandList_Activity members = next(groups, Group_WristbandList_Activity.class);
        list(members, R.id.lv_list_groupWristbandList, 1);
        members.findViewById(R.id.ib_add_groupWristbandList).performClick();
        Group_AddWristband_Activity invite = next(members, Group_AddWristband_Activity.class);
        invite.findViewById(R.id.tv_send_addGroup).performClick();
        // The invite screen checks the number, then the invite text, then whether the watch is
        // already a member (the creator's own number here), each tip shown at once.
        toast(invite, R.string.tip_inputMachineNo);
        type(invite, R.id.et_name_addGroup, "866000000000007");
        invite.findViewById(R.id.tv_send_addGroup).performClick();
        toast(invite, R.string.tip_inputInviteInfo);
        type(invite, R.id.et_remark_addGroup, "Please join");
        invite.findViewById(R.id.tv_send_addGroup).performClick();
        toast(invite, R.string.group_already_addWristband);
        type(invite, R.id.et_name_addGroup, "866000000009999");
        invite.findViewById(R.id.tv_send_addGroup).performClick();
        // -20 is the server's answer for an unknown number; its text comes from SBProtocol.
        String unknown = SBProtocol.getErrorInfo("-20", invite.getResources());
        waitFor("unknown watch", () -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        type(invite, R.id.et_name_addGroup, "866000000000008");
        invite.findViewById(R.id.tv_send_addGroup).performClick();
        waitToast(invite, R.string.tip_sendSuc);
        // After a sent invite the number field is cleared for the next one.
        assertEquals("", ((EditText) invite.findViewById(R.id.et_name_addGroup)).getText().toString());
        // Logged in elsewhere meanwhile: the next invite leads back to the log-in screen, with no crash and no error tip.
        LoginTest.loginElsewhere("13960000007", "secret1");
        type(invite, R.id.et_name_addGroup, "866000000000008");
        type(invite, R.id.et_remark_addGroup, "Please join");
        invite.findViewById(R.id.tv_send_addGroup).performClick();
        // Both the invite screen and the member list close on the way back to log-in.
        waitFor("back to the log-in screen", () -> invite.isFinishing() && members.isFinishing());
        AppTestSupport.settle();
        assertTrue(SBApplication.tipRelogin);
        // Nothing was started from the invite screen, where a crash report would open.
        assertNull("no crash report", shadowOf(invite).getNextStartedActivity());
        // The latest toast is still the earlier send tip, so no error tip appeared.
        assertEquals(invite.getString(R.string.tip_sendSuc), ShadowToast.getTextOfLatestToast());

        switchAccount();
        groups = openGroups("13960000008");
        ((RadioButton) groups.findViewById(R.id.rb_message_group)).setChecked(true);
        // Only the first invite reached 008; the second was stopped by the log-in elsewhere.
        ListView applies = list(groups, R.id.lv_list_messageFrag, 1);
        assertTrue(text(row(applies, 0)), text(row(applies, 0)).contains("Class Refused"));
        AppTestSupport.settle();
        // A second invite made through as(), which resets the shared client; the app's session for
        // 008 is restored on the next line, before the push arrives.
        group("13960000007", a, "Class Accepted", "866000000000008");
        SBHttpClient.login("13960000008", "secret1", "en");
        // A push whose payload type tells of a new group request makes the message list reload to
        // two rows.
        Intent push = new Intent().putExtra("payload", "{\"type\":\"hasNewGroupApply\"}");
        new PushReceiver().onReceive(RuntimeEnvironment.getApplication(), push);
        list(groups, R.id.lv_list_messageFrag, 2);
        // Row order is not fixed, so the accepted group's row is found by name.
        int accepted = text(row(applies, 0)).contains("Class Accepted") ? 0 : 1;
        row(applies, accepted).findViewById(R.id.tv_accept_gorupApply).performClick();
        list(groups, R.id.lv_list_messageFrag, 1);
        toast(groups, R.string.tip_submitSuc);
        // The remaining row is Class Refused's request, which is refused.
        row(applies, 0).findViewById(R.id.tv_reject_gorupApply).performClick();
        list(groups, R.id.lv_list_messageFrag, 0);
        ((RadioButton) groups.findViewById(R.id.rb_list_group)).setChecked(true);
        ListView mine = list(groups, R.id.lv_list_listFrag, 1);
        assertTrue(text(row(mine, 0)).contains("Class Accepted"));
        // A group the watch only joined: its row does not call it the creator.
        assertEquals(View.INVISIBLE, row(mine, 0).findViewById(R.id.tv_creator).getVisibility());
    }

    private static Intent groupIntent() {
        // The intent the tests build by hand to open the group screen without the map, with the
        // isMain extra set to true.
        return new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("isMain", true);
    }

    /** The group screen opened with its controller, so that a test can close it while a request is out. */
    private static ActivityController<GroupActivity> groupScreen() {
        // Returns the controller so that a test can pause, stop and destroy the screen itself.
        return Robolectric.buildActivity(GroupActivity.class, groupIntent()).setup();
    }

    /** Opens the screen while the server is out of reach: no spinner is left over the retry dialog, and the retry loads. */
    public static <T extends Activity> ActivityController<T> openWhileServerIsOut(Class<T> screen, Intent intent) throws Exception {
        // An unreachable local address, so the screen's first load fails and the retry dialog
        // shows.
        SBHttpClient.setAddress("http://127.0.0.1:1/");
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // LocationMapTest.dialogWith finds the dialog holding the ensure button, which is the
        // retry.
        Dialog retry = LocationMapTest.dialogWith(R.id.btn_doEnsure_diglog);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // No progress dialog may still be showing over the retry dialog.
            assertFalse("the spinner stays over the retry dialog", d instanceof CustomProgressDialog && d.isShowing());
        }
        // The address must be restored before the retry click, or the retry fails as well.
        SBHttpClient.setAddress(AppTestSupport.server().address());
        retry.findViewById(R.id.btn_doEnsure_diglog).performClick();
        return controller;
    }

    @Test
    public void aFailedLoadClosesItsSpinnerAndAnswersAfterTheScreenClosedAreDropped() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000021", "866000000000021");
        int b = account("13960000022", "866000000000022");
        // Class Joined invites b, but b has not answered, so b has one group in its list and one
        // request.
        group("13960000021", a, "Class Joined", "866000000000022");
        group("13960000022", b, "Class Mine");
        switchAccount();
        AppTestSupport.loginToMap("13960000022", "secret1");
        ActivityController<GroupActivity> screen = openWhileServerIsOut(GroupActivity.class, groupIntent());
        list(screen.get(), R.id.lv_list_listFrag, 1);

        // The screen is closed while the answer to a group request is on its way.
        ((RadioButton) screen.get().findViewById(R.id.rb_message_group)).setChecked(true);
        ListView applies = list(screen.get(), R.id.lv_list_messageFrag, 1);
        row(applies, 0).findViewById(R.id.tv_accept_gorupApply).performClick();
        // Destroyed right after the click, so the accept's answer comes back to a closed screen;
        // the server still took it (two groups).
        screen.pause().stop().destroy();
        AppTestSupport.settle();
        assertEquals(2, groupsOf(b).size());

        // And while a delete is.
        screen = groupScreen();
        ListView list = list(screen.get(), R.id.lv_list_listFrag, 2);
        // Row order is not fixed, so b's own group is found by name.
        int mine = text(row(list, 0)).contains("Class Mine") ? 0 : 1;
        WatchTimesTest.deleteRow(list, mine);
        screen.pause().stop().destroy();
        AppTestSupport.settle();
        // Only Class Mine was deleted, so Class Joined remains.
        assertEquals("Class Joined", groupsOf(b).get(0).getTeamName());
    }

    @Test
    public void answersThatComeAfterAReloadRemoveTheirOwnRows() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000026", "866000000000026");
        int b = account("13960000027", "866000000000027");
        // b accepts Class Joined; Class First and Class Second are invites left pending.
        int joined = group("13960000026", a, "Class Joined", "866000000000027");
        answerAll("13960000027", 1);
        group("13960000027", b, "Class Mine");
        group("13960000026", a, "Class First", "866000000000027");
        int second = group("13960000026", a, "Class Second", "866000000000027");
        switchAccount();
        AppTestSupport.loginToMap("13960000027", "secret1");
        ActivityController<GroupActivity> screen = groupScreen();
        ListView list = list(screen.get(), R.id.lv_list_listFrag, 2);
        // Class Mine is row 1, so Class Joined is row 0.
        assertTrue(text(row(list, 1)).contains("Class Mine"));
        AppTestSupport.settle();
        // The joined group is deleted by its creator; a reload that no longer has it is answered before the delete.
        as("13960000026", () -> assertEquals((int) SBProtocol.OK, SBHttpClient.deleteGroup(joined).getCode()));
        // as() reset the shared client, so the screen's next requests need b's session again.
        SBHttpClient.login("13960000027", "secret1", "en");
        ((GroupFragment_List) screen.get().getSupportFragmentManager().findFragmentByTag("group_list")).updateData();
        // The reload's answer waits in the main queue; the delete of row 1 (Class Mine) is
        // answered after it. The reload leaves only Class Mine, now at index 0; a count of 0 shows
        // the delete's answer removed that row and not the one at its old index.
        AppTestSupport.settle(false);
        WatchTimesTest.deleteRow(list, 1);
        AppTestSupport.settle();
        assertEquals(0, list.getCount());

        // Likewise an accepted request, when a push's reload has dropped the request above it.
        ((RadioButton) screen.get().findViewById(R.id.rb_message_group)).setChecked(true);
        ListView applies = list(screen.get(), R.id.lv_list_messageFrag, 2);
        // Class First is row 1, so Class Second's request is row 0.
        assertTrue(text(row(applies, 1)).contains("Class First"));
        // Deleting Class Second drops its request on the reload below, moving Class First's
        // request from index 1 to 0 before the accept's answer comes.
        as("13960000026", () -> assertEquals((int) SBProtocol.OK, SBHttpClient.deleteGroup(second).getCode()));
        SBHttpClient.login("13960000027", "secret1", "en");
        ((GroupFragment_Message) screen.get().getSupportFragmentManager().findFragmentByTag("group_message")).getGroupMessage();
        AppTestSupport.settle(false);
        row(applies, 1).findViewById(R.id.tv_accept_gorupApply).performClick();
        AppTestSupport.settle();
        assertEquals(0, applies.getCount());
        // b is now in Class First only: Class Mine and Class Joined were deleted above.
        assertEquals("Class First", groupsOf(b).get(0).getTeamName());
    }

    @Test
    public void onlyTheMainGuardianIsOfferedGroupsAndFriends() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000009", "866000000000009");
        AppTestSupport.registerWithWatch("13960000010", "secret1", null);
        // Account 010 becomes assistant guardian of a's watch, not its main guardian.
        as("13960000009", () -> assertEquals((int) SBProtocol.OK,
                SBHttpClient.addAssistant(a, "13960000010", "Tom", "Mum").getCode()));
        switchAccount();
        MapActivity map = AppTestSupport.loginToMap("13960000010", "secret1");
        map.findViewById(R.id.tv_otherDialog_map).performClick();
        // The latest dialog is read at once after the click, with no wait.
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_otherOperation_map);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String key = ((MenuBean) grid.getAdapter().getItem(i)).getKey();
            assertFalse(key, key.equals("group") || key.equals("friend"));
        }
        // The assistant's grid keeps five items, with neither group nor friend among them.
        assertEquals(5, grid.getAdapter().getCount());
    }
}
