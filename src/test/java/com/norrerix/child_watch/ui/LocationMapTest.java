/*
 * Robolectric tests drive the watch map screen against the local watch server. Each test resets
 * app state with freshStart, registers a user and watch, and has the server report positions or
 * online state. It then logs in to MapActivity, clicks its views, reads its private fields by
 * reflection, and checks toasts, dialogs, started activities, notifications and server-side
 * parameters. The shared helpers find the shown dialog that holds a view, open the "other" menu
 * grid, give the phone a GPS fix and deliver push payloads to PushReceiver. WatchTimesTest also
 * uses dialogWith.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.bean.Online;
import com.norrerix.child_watch.push.PushReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import standin.server.WatchServer;

import cn.sharesdk.onekeyshare.OnekeyShare;

@RunWith(AppTestRunner.class)
public class LocationMapTest {

    /**
     * Calls AppTestSupport.server() once before any test in the class, so the server exists before
     * the first watch is registered.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, so an
        // inherited or renamed field throws NoSuchFieldException; a wrong type surfaces as a
        // ClassCastException at the caller's assignment.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static int imageOf(Object view) {
        // Robolectric's drawable shadow records the resource id the drawable was inflated from,
        // which lets tests compare it with R.drawable constants.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The shown dialog that holds the view, once there is one. */
    public static Dialog dialogWith(int viewId) {
        // A one-element array carries the result out of the lambda, because a lambda can capture
        // only effectively final locals. If several shown dialogs hold the view, the last one in
        // the shown list wins, since the loop keeps overwriting.
        Dialog[] found = new Dialog[1];
        waitFor("a dialog with " + viewId, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d.findViewById(viewId) != null) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the map's "other" menu and picks the item at the given place. */
    static void pickOther(Activity map, int position) {
        // The click opens the menu dialog. The grid item is then clicked with a null view and with
        // the position used as the id too. In these tests item 1 shares, item 2 toggles the map
        // type and item 4 toggles together mode.
        map.findViewById(R.id.tv_otherDialog_map).performClick();
        ((GridView) dialogWith(R.id.gv_otherOperation_map).findViewById(R.id.gv_otherOperation_map))
                .performItemClick(null, position, position);
    }

    @Test
    public void theMapShowsTheWatchsLastPositionWithItsTip() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000001", "secretc1", "863000000000001");
        AppTestSupport.server().reportPosition("863000000000001", 22.54, 114.06, 1, 7);

        MapActivity map = AppTestSupport.loginToMap("13930000001", "secretc1");
        // The address line shows the raw coordinates to five decimals, so 22.54, 114.06 appears as
        // "22.54000, 114.06000".
        waitFor("the address", () -> AppTestSupport.shown(map).contains("22.54000, 114.06000"));
        assertTrue(AppTestSupport.shown(map).contains("Today"));
        assertEquals(R.drawable.ic_marker_gps, imageOf(field(map, "tipType")));
        assertEquals(R.drawable.electric_quantity_5_6, imageOf(field(map, "tipPower")));
        Marker child = field(map, "childMarker");
        Circle circle = field(map, "circle");
        // The marker only has to be within 0.01 degrees of the reported fix, but the circle must
        // share the marker's exact latitude (1e-9), meaning both are centred on one point.
        assertEquals(22.54, child.getPosition().latitude, 0.01);
        assertEquals(child.getPosition().latitude, circle.getCenter().latitude, 1e-9);
        AMap aMap = field(map, "aMap");
        assertEquals(19f, aMap.getCameraPosition().zoom, 0.01);
        // The online flag is stored in the app under WatchMap_Online and can arrive after the map
        // has loaded, so it is polled.
        waitFor("online", () -> Boolean.TRUE.equals(AppTestSupport.app().getOnWatch("WatchMap_Online")));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void locateNowAsksTheWatchOrWakesItBySms() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000002", "secretc2", "863000000000002");
        AppTestSupport.server().reportPosition("863000000000002", 22.54, 114.06, 2, 5);
        MapActivity map = AppTestSupport.loginToMap("13930000002", "secretc2");
        Marker[] child = new Marker[1];
        // childMarker stays null until the first position is drawn, and fieldOrNull turns
        // reflection errors into null so the poll keeps trying. The marker object is kept so the
        // test can later check that this same marker moved.
        waitFor("the marker", () -> (child[0] = fieldOrNull(map, "childMarker")) != null);

        // While the watch is online, the locate button sends a command and reports it with a
        // toast.
        map.findViewById(R.id.tv_doGetPosition_map).performClick();
        waitFor("command sent", () -> "Command sent".equals(ShadowToast.getTextOfLatestToast()));
        // The server now holds a newer fix at 22.60, and a push of type "position" makes the
        // screen reload it. Latitude above 22.58 means the marker left 22.54.
        AppTestSupport.server().reportPosition("863000000000002", 22.60, 114.10, 1, 5);
        Intent push = new Intent().putExtra("payload", "{\"type\":\"position\"}");
        new PushReceiver().onReceive(map, push);
        waitFor("the marker moved", () -> child[0].getPosition().latitude > 22.58);

        // offline, with no SIM number known: the wake-up dialog sends the user to set it
        AppTestSupport.server().watchOnline("863000000000002", false);
        map.findViewById(R.id.tv_doGetPosition_map).performClick();
        // With the watch offline, the locate button shows a confirm dialog instead of sending a
        // command. Confirming with no SIM number stored opens More_SMS_Activity with a toast.
        dialogWith(R.id.btn_doEnsure_diglog).findViewById(R.id.btn_doEnsure_diglog).performClick();
        waitFor("the SIM screen", () -> shadowOf(map).peekNextStartedActivity() != null);
        assertEquals(More_SMS_Activity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Please set the watch SIM number first", ShadowToast.getTextOfLatestToast());

        // offline with a SIM: the server's wake-up SMS brings the watch back online, then it is located
        SBHttpClient.SetSimWithoutCheck(AppTestSupport.app().getWristbandId(), "13912345678");
        // A SIM number is now stored for the wristband, so the same confirm leads to a wake-up
        // toast. The button is enabled again, and the server lists the watch as online.
        map.findViewById(R.id.tv_doGetPosition_map).performClick();
        dialogWith(R.id.btn_doEnsure_diglog).findViewById(R.id.btn_doEnsure_diglog).performClick();
        waitFor("wake-up sent", () -> "Wake-up sent".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("locating again", () -> map.findViewById(R.id.tv_doGetPosition_map).isEnabled());
        assertTrue(((List<Online>) SBHttpClient.getrealOnline(List.of(AppTestSupport.app().getWristbandId())).getResult()).get(0).isOnline());
    }

    /**
     * Returns null on any exception, including a missing field or a value that is not a Marker, so
     * it suits polling loops.
     */
    private static Marker fieldOrNull(Object o, String name) {
        try {
            return field(o, name);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void theMapTypeSwitchesAndTheMapIsShared() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000003", "secretc3", "863000000000003");
        AppTestSupport.server().reportPosition("863000000000003", 22.54, 114.06, 3, 5);
        MapActivity map = AppTestSupport.loginToMap("13930000003", "secretc3");
        // The map starts as MAP_TYPE_NORMAL. Item 2 switches it to satellite, and a second pick
        // switches it back.
        AMap aMap = field(map, "aMap");
        assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());
        pickOther(map, 2);
        assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
        pickOther(map, 2);
        assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());

        // The shared record of shown shares is cleared first, so the check sees only the share
        // from this test. The non-empty file shows that a map image was written for it.
        OnekeyShare.shown.clear();
        pickOther(map, 1);
        waitFor("the share", () -> !OnekeyShare.shown.isEmpty());
        assertTrue(new File(OnekeyShare.shown.get(0).imagePath).length() > 0);
    }

    /** The phone's GPS is on and knows this position. */
    static void phoneAtGps(double latitude, double longitude) {
        // Enables the GPS provider and sets its last known fix in the shadow LocationManager. The
        // fix has 10 m accuracy and is stamped with the current clock.
        LocationManager lm = (LocationManager) AppTestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(latitude);
        phone.setLongitude(longitude);
        phone.setAccuracy(10);
        phone.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
    }

    /** Types into the together-mode dialog and confirms. */
    private static void confirmDistance(String distance) {
        // The together-mode dialog is found by its input field. The text is replaced before
        // confirm, so the same open dialog can be retried with new values.
        Dialog d = dialogWith(R.id.et_input_longTimeDialog);
        ((EditText) d.findViewById(R.id.et_input_longTimeDialog)).setText(distance);
        d.findViewById(R.id.btn_confirm_longTimeDialog).performClick();
    }

    private static void push(String kind) {
        // Builds the JSON payload {"type":kind} and delivers it with the application context
        // rather than an activity.
        new PushReceiver().onReceive(AppTestSupport.app(), new Intent().putExtra("payload", "{\"type\":\"" + kind + "\"}"));
    }

    @Test
    public void togetherModeAlertsWhenTheChildIsFartherThanTheDistance() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000004", "secretc4", "863000000000004");
        WatchServer server = AppTestSupport.server();
        server.reportPosition("863000000000004", 22.54, 114.06, 1, 5);
        // The phone sits about 0.6 km from the watch's 22.54, 114.06 fix: about 300 m north–south
        // and about 520 m east–west.
        phoneAtGps(22.5373, 114.0651);

        MapActivity map = AppTestSupport.loginToMap("13930000004", "secretc4");
        waitFor("the address", () -> AppTestSupport.shown(map).contains("22.54000, 114.06000"));
        // Advances the main looper's clock by 3 s, so delayed work posted by the screen runs
        // before the menu is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pickOther(map, 4);
        // A distance of 200 is rejected as out of range and a non-number as invalid. A distance of
        // 500 opens the mode, and the server's WMODE parameter becomes "2".
        confirmDistance("200");
        assertEquals("The distance is out of range", ShadowToast.getTextOfLatestToast());
        confirmDistance("far");
        assertEquals("Please enter a valid distance", ShadowToast.getTextOfLatestToast());
        confirmDistance("500");
        waitFor("opened", () -> "Together mode opened".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", SBHttpClient.getSyncParam(AppTestSupport.app().getWristbandId(), "WMODE").getResult());

        server.reportPosition("863000000000004", 22.54, 114.06, 1, 5);
        push("position");
        // After a fresh GPS report and push, the shown text gains a "distance " part.
        waitFor("the distance", () -> AppTestSupport.shown(map).contains("distance "));
        server.reportPosition("863000000000004", 22.56, 114.06, 2, 5);
        push("position");
        // The second report carries type 2, which the app stores under WatchMap_Position_Type, and
        // puts the watch at 22.56, about 2.5 km north of the phone.
        waitFor("the LBS point", () -> Integer.valueOf(2).equals(AppTestSupport.app().getOnWatch("WatchMap_Position_Type")));
        // the GPS point's one extra fix of the phone did not end its reports every 10 s
        NotificationManager nm = (NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each poll advances the looper by 10 s, the reporting interval the comment above refers
        // to, until the notification with id 1 is posted.
        waitFor("the alert", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return shadowOf(nm).getNotification(1) != null;
        });
        // The notification's PendingIntent keeps the intent it was built with. Starting
        // TogetherModeActivity from it must centre the camera within 0.005 degrees of 22.557, a
        // range that holds the watch's 22.56 fix.
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        TogetherModeActivity together = Robolectric.buildActivity(TogetherModeActivity.class, open).setup().get();
        AMap tMap = field(together, "aMap");
        assertEquals(22.557, tMap.getCameraPosition().target.latitude, 0.005);

        // Picking item 4 again while together mode is on closes it, and WMODE returns to "0".
        pickOther(map, 4); // closes it
        waitFor("closed", () -> "Together mode closed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", SBHttpClient.getSyncParam(AppTestSupport.app().getWristbandId(), "WMODE").getResult());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aWifiWatchWithAnOlderFixIsWokenAndLocatedOnItsOwn() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000005", "secretc5", "863000000000005");
        WatchServer server = AppTestSupport.server();
        server.reportPosition("863000000000005", 22.54, 114.06, 1, 5);
        // Logs in directly through SBHttpClient to store the SIM number on the id that addWatch
        // returns, then resets the client before the watch goes offline. The screen has to do the
        // rest itself.
        SBHttpClient.login("13930000005", "secretc5", "en");
        SBHttpClient.SetSimWithoutCheck(server.addWatch("863000000000005"), "13912345679");
        SBHttpClient.reSetClient();
        server.watchOnline("863000000000005", false);

        AppTestSupport.loginToMap("13930000005", "secretc5");
        // There is no click on the locate button here, so the watch coming online shows that the
        // map screen sent the wake-up on its own after login.
        waitFor("the watch woken", () -> ((List<Online>) SBHttpClient.getrealOnline(
                List.of(AppTestSupport.app().getWristbandId())).getResult()).get(0).isOnline());
    }
}
