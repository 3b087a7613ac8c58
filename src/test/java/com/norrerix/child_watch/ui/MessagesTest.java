/*
 * Drives the message centre, the lists of watch alarms and activities, the new-version page, and
 * the notifications posted while the app is in the background. The server state is prepared
 * through WatchServer, or through SBHttpClient calls made as another account before the client is
 * reset. The map is then opened, and the unread total on it is polled until it reaches the
 * expected sum. Pushes are simulated by handing PushReceiver a JSON payload, and pressHome stops
 * the resumed screens so that a later push counts as arriving in the background. The helpers rows
 * and alarms flatten lists to text so the assertions can compare whole lists at once.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.shown;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Geo;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.WarnBean;
import com.norrerix.child_watch.bean.WristbandGroup;
import com.norrerix.child_watch.push.PushReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.server.WatchServer;

/** The message centre, watch alarms, background notifications, activities, the new-version page. */
@RunWith(AppTestRunner.class)
public class MessagesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /** The push transport hands the server's message to the app's push receiver. */
    private static void push(String type) {
        // The type is put into the JSON without escaping, so it must be a plain word such as
        // "message".
        new PushReceiver().onReceive(AppTestSupport.app(), new Intent().putExtra("payload", "{\"type\":\"" + type + "\"}"));
    }

    private static void ok(SResponse response) {
        // Checks only the response code, comparing it with SBProtocol.OK as an int.
        assertEquals((int) SBProtocol.OK, response.getCode());
    }

    private static MapActivity map(String phone) {
        // The password is fixed to "secret1", so only accounts registered with that password can
        // be opened this way.
        MapActivity map = AppTestSupport.loginToMap(phone, "secret1");
        TextView name = (TextView) map.findViewById(R.id.tv_wristbandName_map);
        waitFor("the watch's name", () -> name.getText().toString().contains("Tom"));
        return map;
    }

    private static MessageCentreActivity centre(MapActivity map) {
        map.findViewById(R.id.tv_toWarn_map).performClick();
        return next(map, MessageCentreActivity.class);
    }

    /** The rows of the message centre: title, and the unread count where one shows. */
    private static String rows(MessageCentreActivity centre) {
        ListView list = (ListView) centre.findViewById(R.id.lv_message_centre);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row on every call, so the text
            // read is current.
            View row = list.getAdapter().getView(i, null, list);
            TextView count = (TextView) row.findViewById(R.id.tv_count_messageCentreItem);
            sb.append(((TextView) row.findViewById(R.id.tv_message_messageCentreItem)).getText())
                    .append(count.getVisibility() == View.VISIBLE ? " " + count.getText() : "").append('\n');
        }
        return sb.toString();
    }

    private static Warn_Activity warnList(MessageCentreActivity centre) {
        ListView list = (ListView) centre.findViewById(R.id.lv_message_centre);
        // Row 0 of the message centre is the Alerts row.
        list.performItemClick(null, 0, 0);
        return next(centre, Warn_Activity.class);
    }

    private static String alarms(Warn_Activity warn) {
        ListView list = (ListView) warn.findViewById(R.id.lv_showWarnInfo_message);
        StringBuilder sb = new StringBuilder();
        // Lists the WarnBean messages in adapter order, one per line, so the order itself is
        // asserted.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(((WarnBean) list.getAdapter().getItem(i)).getMessage()).append('\n');
        }
        return sb.toString();
    }

    /** Home: every screen of the app that is on screen stops. */
    private static void pressHome() {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // The list is copied first because the pause and stop calls below move these activities to
        // other stages while the loop runs.
        List<Activity> shown = new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED));
        for (Activity a : shown) {
            in.callActivityOnPause(a);
            in.callActivityOnStop(a);
        }
    }

    @Test
    public void messageCentreCountsEachKindOfUnreadMessage() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = AppTestSupport.server();
        AppTestSupport.registerWithWatch("13950000001", "secret1", "865000000000001");
        AppTestSupport.registerWithWatch("13950000002", "secret2", "865000000000002");
        // addWatch returns the watch's id on the server, which the group and friend calls below
        // take as the wristband id.
        int other = server.addWatch("865000000000002");
        // Logs in as the second account straight through SBHttpClient to send group and friend
        // requests to the first watch. reSetClient then drops that session before the app logs in.
        ok(SBHttpClient.login("13950000002", "secret2", "en"));
        ok(SBHttpClient.createGroup("Class 3", other, ""));
        @SuppressWarnings("unchecked")
        int teamId = ((List<WristbandGroup>) SBHttpClient.getGroupByWId(other).getResult()).get(0).getTeamId();
        ok(SBHttpClient.addWristband2Group(teamId, "865000000000001", "Join us"));
        ok(SBHttpClient.addFriend(other, "865000000000001", "Ann", "Tom", "Hello"));
        SBHttpClient.reSetClient();
        server.publishActivity("Summer camp");
        server.reportPosition("865000000000001", 30.5, 114.3, 1, 8);
        server.watchAlarm("865000000000001", "ALARM:0");
        server.watchAlarm("865000000000001", "ALARM:2");

        MapActivity map = map("13950000001");
        TextView warnSum = (TextView) map.findViewById(R.id.btn_unreadWarnSum_map);
        // The 6 is 2 alerts + 1 group request + 1 friend request + 1 new version + 1 activity.
        waitFor("all unread on the map", () -> warnSum.getText().toString().equals("6"));
        MessageCentreActivity centre = centre(map);
        assertEquals("Alerts 2\nGroup requests 1\nFriend requests 1\nNew version 1\nActivities 1\n", rows(centre));
        ListView list = (ListView) centre.findViewById(R.id.lv_message_centre);
        // Opening the group row (index 1) and the friend row (index 2) marks them read. The rows
        // asserted below lose only those two counts.
        list.performItemClick(null, 1, 0);
        next(centre, GroupActivity.class);
        list.performItemClick(null, 2, 0);
        next(centre, com.norrerix.child_watch.ui.Friends.FriendsActivity.class);
        // Closes this centre, so centre(map) opens a new one built from fresh counts.
        centre.finish();
        assertEquals("Alerts 2\nGroup requests\nFriend requests\nNew version 1\nActivities 1\n", rows(centre(map)));
    }

    @Test
    public void watchAlarmsAreListedNewestFirstAndDeleted() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = AppTestSupport.server();
        AppTestSupport.registerWithWatch("13950000003", "secret1", "865000000000003");
        int watch = server.addWatch("865000000000003");
        ok(SBHttpClient.login("13950000003", "secret1", "en"));
        Geo school = new Geo();
        school.setWristbandId(watch);
        school.setName("School");
        school.setInWarn(1);
        school.setOutWarn(1);
        school.setDeviant(200);
        // The zone points are written longitude first, so "114.3,30.5" matches the report at
        // latitude 30.5 and longitude 114.3.
        school.setPoints("114.3,30.5");
        ok(SBHttpClient.addGeo(school));
        SBHttpClient.reSetClient();
        // The first report is north of the zone point and the second is on it, so the watch moves
        // into the zone. That gives the zone entry alarm.
        server.reportPosition("865000000000003", 30.6, 114.3, 1, 8);
        server.reportPosition("865000000000003", 30.5, 114.3, 1, 8);
        server.watchAlarm("865000000000003", "ALARM:50");

        MapActivity map = map("13950000003");
        TextView warnSum = (TextView) map.findViewById(R.id.btn_unreadWarnSum_map);
        // The 3 is the 2 alarms plus the new-version count of 1, which every fresh account has.
        waitFor("the alarms", () -> warnSum.getText().toString().equals("3"));
        Warn_Activity warn = warnList(centre(map));
        // The direct alarm was raised after the zone entry, and it leads the list: the newest
        // comes first.
        assertEquals("The watch was taken off\nEntered the safe zone School\n", alarms(warn));
        assertTrue(shown(warn).contains("Tom"));

        ListView list = (ListView) warn.findViewById(R.id.lv_showWarnInfo_message);
        // A long press on row 0 opens a dialog. Its first item deletes that alarm, the newest one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Entered the safe zone School\n", alarms(warn));
        warn.finish();
        MessageCentreActivity again = centre(map);
        // Once the list has been seen, the Alerts row has no count.
        assertTrue(rows(again).startsWith("Alerts\n"));
        // The list opened again from a new centre still lacks the deleted alarm, so the deletion
        // reached the server.
        assertEquals("Entered the safe zone School\n", alarms(warnList(again)));
    }

    @Test
    public void anAlarmOpensTheMapWhereItHappened() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = AppTestSupport.server();
        AppTestSupport.registerWithWatch("13950000004", "secret1", "865000000000004");
        // The alarm is raised before any position exists for this watch.
        server.watchAlarm("865000000000004", "ALARM:2");
        MapActivity map = map("13950000004");
        TextView warnSum = (TextView) map.findViewById(R.id.btn_unreadWarnSum_map);
        waitFor("the alarm", () -> warnSum.getText().toString().equals("2"));
        Warn_Activity warn = warnList(centre(map));
        ListView list = (ListView) warn.findViewById(R.id.lv_showWarnInfo_message);
        list.performItemClick(null, 0, 0);
        // An alarm with no known place shows the warn_tip_wait toast instead of opening a map.
        waitFor("no place known yet", () -> warn.getString(R.string.warn_tip_wait).equals(ShadowToast.getTextOfLatestToast()));

        server.reportPosition("865000000000004", 30.5, 114.3, 1, 8);
        server.watchAlarm("865000000000004", "ALARM:0");
        push("message");
        // The push makes the list already on screen reload, bringing it to 2 rows.
        waitFor("the new alarm in the open list", () -> list.getAdapter().getCount() == 2);
        // Row 0 is now the newer alarm, raised after the position report, so it opens the place
        // map.
        list.performItemClick(null, 0, 0);
        HistoryMapActivity place = next(warn, HistoryMapActivity.class);
        waitFor("the address", () -> shown(place).contains("30.50000, 114.30000\nLow battery"));
    }

    @Test
    public void newMessagesInTheBackgroundPostANotificationThatOpensTheMap() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = AppTestSupport.server();
        AppTestSupport.registerWithWatch("13950000005", "secret1", "865000000000005");
        server.reportPosition("865000000000005", 30.5, 114.3, 1, 8);
        MapActivity map = map("13950000005");
        NotificationManager nm = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        TextView warnSum = (TextView) map.findViewById(R.id.btn_unreadWarnSum_map);
        // Only the new-version count is on the map at first.
        waitFor("the new-version count", () -> warnSum.getText().toString().equals("1"));

        server.watchAlarm("865000000000005", "ALARM:0");
        push("message");
        waitFor("the alarm while on screen", () -> warnSum.getText().toString().equals("2"));
        // A push that arrives while the map is resumed raises the count but posts no notification
        // with id 2.
        assertNull(shadowOf(nm).getNotification(2));

        pressHome();
        server.watchAlarm("865000000000005", "ALARM:50");
        push("message");
        // After pressHome, the same kind of push posts notification 2.
        waitFor("the notification", () -> shadowOf(nm).getNotification(2) != null);
        Notification n = shadowOf(nm).getNotification(2);
        // The notification's content intent leads back to MapActivity.
        assertEquals(MapActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Reads the map's private MediaPlayer by reflection. STARTED shows that a sound began
        // playing with the notification.
        Field player = MapActivity.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(map)).getState());

        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Brings the map back through restart, start and resume, the order of a return from the
        // background.
        in.callActivityOnRestart(map);
        in.callActivityOnStart(map);
        in.callActivityOnResume(map);
        // Resuming removes notification 2 and shows both alarms: 1 new version + 2 alarms gives 3.
        assertNull(shadowOf(nm).getNotification(2));
        assertEquals("3", warnSum.getText().toString());
    }

    @Test
    public void activitiesAreListedAndMarkedRead() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = AppTestSupport.server();
        AppTestSupport.registerWithWatch("13950000006", "secret1", "865000000000006");
        server.publishActivity("Summer camp");
        server.publishActivity("Science fair");
        MapActivity map = map("13950000006");
        TextView warnSum = (TextView) map.findViewById(R.id.btn_unreadWarnSum_map);
        // The 3 is 1 new version + 2 activities.
        waitFor("the activities", () -> warnSum.getText().toString().equals("3"));
        MessageCentreActivity centre = centre(map);
        assertTrue(rows(centre).endsWith("Activities 2\n"));
        ListView rows = (ListView) centre.findViewById(R.id.lv_message_centre);
        // Activities is the last row of the centre.
        rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
        Activitites_Activity activities = next(centre, Activitites_Activity.class);
        ListView list = (ListView) activities.findViewById(R.id.lv_activities);
        waitFor("the list", () -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Summer camp", ((TextView) first.findViewById(R.id.tv_whatHappen_warnItem)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_unreadActivity).getVisibility());

        list.performItemClick(null, 0, 0);
        // After the click, the unread badge of the first activity turns INVISIBLE. The list is
        // polled because the read mark goes through the server.
        waitFor("read", () -> list.getAdapter().getView(0, null, list).findViewById(R.id.btn_unreadActivity)
                .getVisibility() == View.INVISIBLE);
        // The server's unread count of activities drops from 2 to 1, returned as the string "1".
        assertEquals("1", SBHttpClient.getActivityMsgCount().getResult());
        activities.finish();
        assertTrue(rows(centre(map)).endsWith("Activities 1\n"));
    }

    @Test
    public void theNewVersionPageOpensFromTheMessageCentreAndTheSupportCentre() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13950000007", "secret1", "865000000000007");
        MapActivity map = map("13950000007");
        MessageCentreActivity centre = centre(map);
        assertTrue(rows(centre).contains("New version 1\n"));
        ListView rows = (ListView) centre.findViewById(R.id.lv_message_centre);
        // New version is the next-to-last row, just above Activities.
        rows.performItemClick(null, rows.getAdapter().getCount() - 2, 0);
        Web_Activity page = next(centre, Web_Activity.class);
        assertEquals("New version", ((TextView) page.findViewById(R.id.tv_title_web)).getText().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.wv_content_web)).getLastLoadedUrl();
        // The page URL ends with "version=V" followed by the app_version string.
        assertTrue(url, url.endsWith("version=V" + map.getString(R.string.app_version)));
        page.finish();
        // After the page has been seen, the row shows no count.
        assertTrue(rows(centre(map)).contains("New version\n"));

        map.findViewById(R.id.ib_toMore_map).performClick();
        More_Activity more = next(map, More_Activity.class);
        more.findViewById(R.id.tv_showAbout_more).performClick();
        SupportCenterActivity support = next(more, SupportCenterActivity.class);
        // The support centre's introduction opens the same page under another title. Its URL must
        // equal the one loaded from the message centre.
        support.findViewById(R.id.tv_introduce_about).performClick();
        Web_Activity intro = next(support, Web_Activity.class);
        assertEquals("What is new", ((TextView) intro.findViewById(R.id.tv_title_web)).getText().toString());
        assertEquals(url, shadowOf((WebView) intro.findViewById(R.id.wv_content_web)).getLastLoadedUrl());
    }

    @Test
    public void onTheBaiduMapAnAlarmOpensTheBaiduPlaceMap() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = AppTestSupport.server();
        AppTestSupport.registerWithWatch("13950000008", "secret1", "865000000000008");
        server.reportPosition("865000000000008", 30.5, 114.3, 1, 8);
        // Stores MAP_BAIDU before launch, so log-in opens MapActivity_Baidu. commit writes it at
        // once.
        AppTestSupport.app().getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE).edit().putInt(SBProtocol.SP_MAP_TYPE, SBProtocol.MAP_BAIDU).commit();
        Login_Activity login = AppTestSupport.launchToLogin();
        AppTestSupport.typeLogin(login, "13950000008", "secret1");
        MapActivity_Baidu map = next(login, MapActivity_Baidu.class);
        TextView warnSum = (TextView) map.findViewById(R.id.btn_unreadWarnSum_map);
        waitFor("the new-version count", () -> warnSum.getText().toString().equals("1"));
        NotificationManager nm = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        pressHome();
        server.watchAlarm("865000000000008", "ALARM:0");
        push("message");
        // In the background the push first posts the notification, and the count on the Baidu map
        // then rises to 2.
        waitFor("the notification", () -> shadowOf(nm).getNotification(2) != null);
        waitFor("the alarm", () -> warnSum.getText().toString().equals("2"));
        map.findViewById(R.id.tv_toWarn_map).performClick();
        Warn_Activity warn = warnList(next(map, MessageCentreActivity.class));
        ((ListView) warn.findViewById(R.id.lv_showWarnInfo_message)).performItemClick(null, 0, 0);
        // On the Baidu map, an alarm with a place opens the Baidu place map,
        // HistoryMapActivity_Baidu.
        HistoryMapActivity_Baidu place = next(warn, HistoryMapActivity_Baidu.class);
        waitFor("the address", () -> shown(place).contains("30.50000, 114.30000\nLow battery"));
    }
}
