/*
 * Drives the watch-friends screens end to end in Robolectric against the test server, using
 * GroupJobsTest's helpers for accounts, sessions and list waits. Each test registers its own phone
 * and watch numbers, because the server starts once per JVM and keeps every earlier test's
 * accounts. The app logs in through its own screens, while other accounts act in short sessions
 * opened with as(), which resets the shared SBHttpClient before and after. Server checks made
 * outside as() go out on whatever session the client holds at that moment. Results of finished
 * screens are handed back with receiveResult, because activities built separately by Robolectric
 * are not linked.
 */
package com.norrerix.child_watch.ui.Friends;

import static com.norrerix.child_watch.ui.GroupJobsTest.account;
import static com.norrerix.child_watch.ui.GroupJobsTest.as;
import static com.norrerix.child_watch.ui.GroupJobsTest.list;
import static com.norrerix.child_watch.ui.GroupJobsTest.openFromOtherDialog;
import static com.norrerix.child_watch.ui.GroupJobsTest.row;
import static com.norrerix.child_watch.ui.GroupJobsTest.openWhileServerIsOut;
import static com.norrerix.child_watch.ui.GroupJobsTest.switchAccount;
import static com.norrerix.child_watch.ui.GroupJobsTest.text;
import static com.norrerix.child_watch.ui.GroupJobsTest.type;
import static com.norrerix.child_watch.ui.GroupJobsTest.waitToast;
import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.FriendsApply;
import com.norrerix.child_watch.bean.WristbandFriend;
import com.norrerix.child_watch.ui.WatchTimesTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(AppTestRunner.class)
public class FriendsJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs before any test, so the server exists and the app's server and geocoder settings
        // point at it before the first screen starts the app.
        AppTestSupport.server();
    }

    @SuppressWarnings("unchecked")
    private static List<FriendsApply> requestsTo(int wid) {
        // Lists the pending friend requests sent to the watch with id wid, with the result cast
        // unchecked to the bean list. It runs on SBHttpClient's current session, so callers wrap
        // it in as() unless the app's own log-in should answer.
        return (List<FriendsApply>) SBHttpClient.getFriendsApplyList(wid).getResult();
    }

    @SuppressWarnings("unchecked")
    private static List<WristbandFriend> friendsOf(int wid) {
        // Friends of the watch with id wid, on the client's current session, cast the same way.
        return (List<WristbandFriend>) SBHttpClient.getFriendsByWId(wid).getResult();
    }

    /** Clicks the screen's send button and checks the tip it shows at once. */
    private static void sendShows(Activity a, int tip) {
        // The tip is read right after the click with no waiting, so only a tip from the screen's
        // own check, shown before any answer, can pass here.
        a.findViewById(R.id.tv_send_addGroup).performClick();
        assertEquals(a.getString(tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAFriendWatch() throws Exception {
        AppTestSupport.freshStart();
        account("13960000011", "866000000000011");
        // b is the id of the watch that receives the request; the first account is the one that
        // logs in through the screens below.
        int b = account("13960000012", "866000000000012");
        FriendsActivity friends = openFromOtherDialog("13960000011", "friend", FriendsActivity.class);
        // The add button is used only once the loaded list is known to be empty.
        list(friends, R.id.lv_list_listFrag, 0);
        friends.findViewById(R.id.ib_addGroup_group).performClick();
        Friends_Add_Activity add = next(friends, Friends_Add_Activity.class);
        // The screen checks one field per click: each step below fills in what the last tip asked
        // for, so the tips must come in exactly this order.
        sendShows(add, R.string.error_360002);
        // At 14 characters "Jerry the best" is refused for its length, while "Jerry" (5
        // characters) passes.
        type(add, R.id.group_add_et_nickname, "Jerry the best");
        sendShows(add, R.string.friends_input_nickname_range);
        type(add, R.id.group_add_et_nickname, "Jerry");
        sendShows(add, R.string.friends_input_device_id);
        type(add, R.id.group_add_et_wristbandid, "866000000000011");
        sendShows(add, R.string.friends_input_your_nickname);
        type(add, R.id.group_add_et_mynickname, "Tom the first");
        sendShows(add, R.string.friends_input_nickname_range_me);
        type(add, R.id.group_add_et_mynickname, "Tom");
        sendShows(add, R.string.friends_input_remark);
        type(add, R.id.et_remark_addFiends, "Be my friend");
        // The watch number typed so far is the logged-in account's own watch; with every field
        // filled, the send is still refused at once with error_59.
        sendShows(add, R.string.error_59);
        // A number the server does not know is answered asynchronously with code -20, so the test
        // waits for the app's text for that code.
        type(add, R.id.group_add_et_wristbandid, "866000000009999");
        add.findViewById(R.id.tv_send_addGroup).performClick();
        String unknown = SBProtocol.getErrorInfo("-20", add.getResources());
        waitFor("unknown watch", () -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        type(add, R.id.group_add_et_wristbandid, "866000000000012");
        add.findViewById(R.id.tv_send_addGroup).performClick();
        // A successful send finishes the screen with result code 1.
        waitFor("the request sent", add::isFinishing);
        assertEquals(1, shadowOf(add).getResultCode());

        // Seen by the receiving account, Nickname holds the sender's own name (Tom) and
        // FriendNickname the name it gave the friend (Jerry).
        as("13960000012", () -> {
            List<FriendsApply> requests = requestsTo(b);
            assertEquals(1, requests.size());
            assertEquals("Tom", requests.get(0).getNickname());
            assertEquals("Jerry", requests.get(0).getFriendNickname());
            assertEquals("Be my friend", requests.get(0).getSendMsg());
        });
    }

    @Test
    public void acceptOrRefuseFriendRequests() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000013", "866000000000013");
        int c = account("13960000014", "866000000000014");
        int b = account("13960000015", "866000000000015");
        // Both requests go to the third account's watch, each sent in its own account's session.
        as("13960000013", () -> SBHttpClient.addFriend(a, "866000000000015", "Anna", "Bob", "from Anna"));
        as("13960000014", () -> SBHttpClient.addFriend(c, "866000000000015", "Carl", "Bob", "from Carl"));
        // freshStart again, and auto log-in off, so the log-in typed on the screens decides the
        // app's session.
        switchAccount();
        FriendsActivity friends = openFromOtherDialog("13960000015", "friend", FriendsActivity.class);
        list(friends, R.id.lv_list_listFrag, 0);
        ((RadioButton) friends.findViewById(R.id.rb_message_group)).setChecked(true);
        // Carl's request, sent last, is expected in row 0 and Anna's in row 1.
        ListView requests = list(friends, R.id.lv_list_messageFrag, 2);
        assertTrue(text(row(requests, 0)), text(row(requests, 0)).contains("from Carl"));
        // Accepting removes the row. list() waits for the exact count, so it also waits for the
        // list to shrink before the tip is checked.
        row(requests, 1).findViewById(R.id.tv_accept_gorupApply).performClick();
        list(friends, R.id.lv_list_messageFrag, 1);
        waitToast(friends, R.string.tip_submitSuc);
        // The row view is built again after the change, so row 0 now holds Carl's request.
        row(requests, 0).findViewById(R.id.tv_reject_gorupApply).performClick();
        list(friends, R.id.lv_list_messageFrag, 0);

        ((RadioButton) friends.findViewById(R.id.rb_list_group)).setChecked(true);
        // Only Anna, the accepted request, is in the friend list.
        ListView mine = list(friends, R.id.lv_list_listFrag, 1);
        assertTrue(text(row(mine, 0)), text(row(mine, 0)).contains("Anna"));
        // Outside as(), this runs on the app's session of the receiving account, which has no
        // request left.
        assertTrue(requestsTo(b).isEmpty());
        // Acceptance shows on the sender's side under the name it gave; the refused sender has no
        // friend.
        as("13960000013", () -> assertEquals("Bob", friendsOf(a).get(0).getFriendNickname()));
        as("13960000014", () -> assertTrue(friendsOf(c).isEmpty()));
    }

    @Test
    public void editAFriendsNameAndShortNumber() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000016", "866000000000016");
        int b = account("13960000017", "866000000000017");
        as("13960000016", () -> SBHttpClient.addFriend(a, "866000000000017", "Anna", "Bob", "hi"));
        // handleFriendApply with 1 accepts; the receiving account answers its only request, so the
        // two watches become friends.
        as("13960000017", () -> SBHttpClient.handleFriendApply(requestsTo(b).get(0).getFriendApplyId(), 1));
        switchAccount();
        FriendsActivity friends = openFromOtherDialog("13960000016", "friend", FriendsActivity.class);
        ListView list = list(friends, R.id.lv_list_listFrag, 1);
        row(list, 0).findViewById(R.id.btn_setting_friendItem).performClick();
        FriendsModifyActivity modify = next(friends, FriendsModifyActivity.class);
        // The edit screen opens with the friend's current name filled in.
        assertEquals("Bob", ((EditText) modify.findViewById(R.id.group_add_et_nickname)).getText().toString());
        // Sending unchanged data is refused at once.
        sendShows(modify, R.string.tip_noChange);
        type(modify, R.id.group_add_et_nickname, "");
        sendShows(modify, R.string.friends_input_nickname_range);
        type(modify, R.id.group_add_et_nickname, "Bobby");
        // A short number of two digits is refused; three digits ("123") pass.
        type(modify, R.id.group_add_et_shortnum, "12");
        sendShows(modify, R.string.short_phone_input_atleast);
        type(modify, R.id.group_add_et_shortnum, "123");
        modify.findViewById(R.id.tv_send_addGroup).performClick();
        waitToast(modify, R.string.tip_modificationSuc);
        // The back button finishes the edit screen; its result is then handed to the list screen
        // by hand, which makes the list reload.
        modify.findViewById(R.id.ib_doBack_addGroup).performClick();
        shadowOf(friends).receiveResult(modify.getIntent(), shadowOf(modify).getResultCode(), null);
        // text() ends each TextView's text with a newline, so "Bobby\n123" means the name and the
        // short number sit in neighbouring text views of the row.
        waitFor("the new name", () -> text(row(list, 0)).contains("Bobby\n123"));

        // Opening the row again checks that the saved short number came back from the server.
        list.performItemClick(null, 0, 0);
        FriendsModifyActivity again = next(friends, FriendsModifyActivity.class);
        assertEquals("123", ((EditText) again.findViewById(R.id.group_add_et_shortnum)).getText().toString());
    }

    @Test
    public void deleteAFriend() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000018", "866000000000018");
        int b = account("13960000019", "866000000000019");
        as("13960000018", () -> SBHttpClient.addFriend(a, "866000000000019", "Anna", "Bob", "hi"));
        as("13960000019", () -> SBHttpClient.handleFriendApply(requestsTo(b).get(0).getFriendApplyId(), 1));
        switchAccount();
        // Here the receiving account deletes; the sender's list is checked empty too, so a delete
        // ends the friendship on both sides.
        FriendsActivity friends = openFromOtherDialog("13960000019", "friend", FriendsActivity.class);
        ListView list = list(friends, R.id.lv_list_listFrag, 1);
        // The long-click listener is called directly with no row view; item 0 of the dialog it
        // opens is the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitToast(friends, R.string.deleteSuc);
        assertEquals(0, list.getCount());
        assertTrue(friendsOf(b).isEmpty());
        as("13960000018", () -> assertTrue(friendsOf(a).isEmpty()));
    }

    @Test
    public void aFailedLoadClosesItsSpinnerAndAnswersAfterTheScreenClosedAreDropped() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000023", "866000000000023");
        int b = account("13960000024", "866000000000024");
        int c = account("13960000025", "866000000000025");
        // Carl becomes Bob's friend while Anna's request stays pending: one friend row and one
        // request row.
        as("13960000025", () -> SBHttpClient.addFriend(c, "866000000000024", "Carl", "Bob", "from Carl"));
        as("13960000024", () -> SBHttpClient.handleFriendApply(requestsTo(b).get(0).getFriendApplyId(), 1));
        as("13960000023", () -> SBHttpClient.addFriend(a, "866000000000024", "Anna", "Bob", "from Anna"));
        switchAccount();
        AppTestSupport.loginToMap("13960000024", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class);
        // The first load fails, and the spinner and retry dialog are checked before the retry
        // loads the list.
        ActivityController<FriendsActivity> screen = openWhileServerIsOut(FriendsActivity.class, intent);
        list(screen.get(), R.id.lv_list_listFrag, 1);

        // The screen is closed while the answer to a friend request is on its way.
        ((RadioButton) screen.get().findViewById(R.id.rb_message_group)).setChecked(true);
        ListView requests = list(screen.get(), R.id.lv_list_messageFrag, 1);
        row(requests, 0).findViewById(R.id.tv_accept_gorupApply).performClick();
        // Destroyed right after the click, so the accept's answer comes back to a closed screen;
        // settle() waits for the app's threads, and the server still took the accept (two
        // friends).
        screen.pause().stop().destroy();
        AppTestSupport.settle();
        assertEquals(2, friendsOf(b).size());

        // And while a delete is.
        screen = Robolectric.buildActivity(FriendsActivity.class, intent).setup();
        ListView list = list(screen.get(), R.id.lv_list_listFrag, 2);
        // Row order is not fixed, so Carl's row is found by its text.
        int carl = text(row(list, 0)).contains("Carl") ? 0 : 1;
        WatchTimesTest.deleteRow(list, carl);
        screen.pause().stop().destroy();
        AppTestSupport.settle();
        // Only Carl's friendship was deleted, so Anna's remains.
        assertEquals("Anna", friendsOf(b).get(0).getFriendNickname());
    }

    @Test
    public void answersThatComeAfterAReloadRemoveTheirOwnRows() throws Exception {
        AppTestSupport.freshStart();
        int b = account("13960000028", "866000000000028");
        int c = account("13960000029", "866000000000029");
        int d = account("13960000030", "866000000000030");
        int e = account("13960000031", "866000000000031");
        as("13960000029", () -> SBHttpClient.addFriend(c, "866000000000028", "Carl", "Bob", "from Carl"));
        as("13960000030", () -> SBHttpClient.addFriend(d, "866000000000028", "Dan", "Bob", "from Dan"));
        // An account with no watch of its own, made the watch's assistant guardian below so that
        // it can answer Bob's requests too.
        AppTestSupport.registerWithWatch("13960000032", "secret1", null);
        as("13960000028", () -> {
            requestsTo(b).forEach(r -> SBHttpClient.handleFriendApply(r.getFriendApplyId(), 1));
            SBHttpClient.addAssistant(b, "13960000032", "Bob", "Dad");
        });
        switchAccount();
        AppTestSupport.loginToMap("13960000028", "secret1");
        ActivityController<FriendsActivity> screen = Robolectric.buildActivity(FriendsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class)).setup();
        ListView list = list(screen.get(), R.id.lv_list_listFrag, 2);
        AppTestSupport.settle();
        // The friend above ends the friendship; a reload that no longer has it is answered before the delete.
        int above = ((WristbandFriend) list.getAdapter().getItem(0)).getFriendWristbandId();
        // The top row's watch id decides which account owns that friend, and that account ends the
        // friendship.
        as(above == c ? "13960000029" : "13960000030", () -> assertEquals((int) SBProtocol.OK, SBHttpClient.deleteFriend(above, b).getCode()));
        // as() reset the shared client, so the screen's next requests need Bob's session again.
        SBHttpClient.login("13960000028", "secret1", "en");
        ((FriendsFragment_List) screen.get().getSupportFragmentManager().findFragmentByTag("friends_list")).updateData();
        // settle(false) lets the reload's answer arrive without running it on the main thread; the
        // delete of row 1 is answered after it and the next settle runs both in that order. The
        // reload leaves one row, so the friend deleted as row 1 now sits at row 0; a count of 0
        // shows the answer removed its own row, not the one at its old position.
        AppTestSupport.settle(false);
        WatchTimesTest.deleteRow(list, 1);
        AppTestSupport.settle();
        assertEquals(0, list.getCount());

        // Likewise an accepted request, when the one above it was refused by the watch's other guardian.
        as("13960000029", () -> SBHttpClient.addFriend(c, "866000000000028", "Carl", "Bob", "again"));
        as("13960000031", () -> SBHttpClient.addFriend(e, "866000000000028", "Eve", "Bob", "from Eve"));
        SBHttpClient.login("13960000028", "secret1", "en");
        ((RadioButton) screen.get().findViewById(R.id.rb_message_group)).setChecked(true);
        ListView requests = list(screen.get(), R.id.lv_list_messageFrag, 2);
        int refused = ((FriendsApply) requests.getAdapter().getItem(0)).getFriendApplyId();
        // Result 0 refuses. The assistant guardian refuses the top request, so the reload drops it
        // and the request accepted below moves from row 1 to row 0 before the accept's answer
        // comes.
        as("13960000032", () -> assertEquals((int) SBProtocol.OK, SBHttpClient.handleFriendApply(refused, 0).getCode()));
        SBHttpClient.login("13960000028", "secret1", "en");
        ((FriendsFragment_Message) screen.get().getSupportFragmentManager().findFragmentByTag("friends_message")).getGroupMessage();
        AppTestSupport.settle(false);
        row(requests, 1).findViewById(R.id.tv_accept_gorupApply).performClick();
        AppTestSupport.settle();
        // Both request rows are gone and Bob has exactly the one accepted friend, the two earlier
        // ones having been deleted above.
        assertEquals(0, requests.getCount());
        assertEquals(1, friendsOf(b).size());
    }

    @Test
    public void atMostTenFriends() throws Exception {
        AppTestSupport.freshStart();
        int a = account("13960000020", "866000000000020");
        int[] w = new int[10];
        for (int i = 0; i < 10; i++) {
            // Ten more watches, numbered 866000000020000 to 866000000020009 by the three-digit
            // suffix.
            w[i] = AppTestSupport.server().addWatch(String.format("866000000020%03d", i));
        }
        as("13960000020", () -> {
            for (int i = 0; i < 10; i++) {
                String no = String.format("866000000020%03d", i);
                // The same account becomes main guardian of each new watch, sends the request from
                // watch a, and answers it for the other watch in the same session.
                assertEquals((int) SBProtocol.OK, SBHttpClient.addMain(no, "Kid" + i, "Dad").getCode());
                assertEquals((int) SBProtocol.OK, SBHttpClient.addFriend(a, no, "Anna", "Kid" + i, "hi").getCode());
                SBHttpClient.handleFriendApply(requestsTo(w[i]).get(0).getFriendApplyId(), 1);
            }
        });
        switchAccount();
        FriendsActivity friends = openFromOtherDialog("13960000020", "friend", FriendsActivity.class);
        // With ten friends listed, the add button only shows the limit tip (the same text as for
        // groups) and starts no screen.
        list(friends, R.id.lv_list_listFrag, 10);
        friends.findViewById(R.id.ib_addGroup_group).performClick();
        assertEquals(friends.getString(R.string.group_maximunTwo), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(friends).getNextStartedActivity());
    }
}
