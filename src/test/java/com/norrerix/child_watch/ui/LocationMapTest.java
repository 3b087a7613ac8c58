package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.push.PushReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import cn.sharesdk.onekeyshare.OnekeyShare;

@RunWith(RobolectricTestRunner.class)
public class LocationMapTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static int imageOf(Object view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Opens the map's "other" menu and picks the item at the given place. */
    private static void pickOther(MapActivity map, int position) {
        map.findViewById(R.id.tv_otherDialog_map).performClick();
        waitFor("the other menu", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.gv_otherOperation_map) != null);
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_otherOperation_map);
        grid.performItemClick(null, position, position);
    }

    @Test
    public void theMapShowsTheWatchsLastPositionWithItsTip() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000001", "secretc1", "863000000000001");
        AppTestSupport.server().reportPosition("863000000000001", 22.54, 114.06, 1, 7);

        MapActivity map = AppTestSupport.loginToMap("13930000001", "secretc1");
        waitFor("the address", () -> AppTestSupport.shown(map).contains("22.54000, 114.06000"));
        assertTrue(AppTestSupport.shown(map).contains("Today"));
        assertEquals(R.drawable.ic_marker_gps, imageOf(field(map, "tipType")));
        assertEquals(R.drawable.electric_quantity_5_6, imageOf(field(map, "tipPower")));
        Marker child = field(map, "childMarker");
        Circle circle = field(map, "circle");
        assertEquals(22.54, child.getPosition().latitude, 0.01);
        assertEquals(child.getPosition().latitude, circle.getCenter().latitude, 1e-9);
        AMap aMap = field(map, "aMap");
        assertEquals(19f, aMap.getCameraPosition().zoom, 0.01);
        waitFor("online", () -> Boolean.TRUE.equals(AppTestSupport.app().getOnWatch("WatchMap_Online")));
    }

    @Test
    public void locateNowAsksTheWatchOrWakesItBySms() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000002", "secretc2", "863000000000002");
        AppTestSupport.server().reportPosition("863000000000002", 22.54, 114.06, 2, 5);
        MapActivity map = AppTestSupport.loginToMap("13930000002", "secretc2");
        Marker[] child = new Marker[1];
        waitFor("the marker", () -> (child[0] = fieldOrNull(map, "childMarker")) != null);

        map.findViewById(R.id.tv_doGetPosition_map).performClick();
        waitFor("command sent", () -> "Command sent".equals(ShadowToast.getTextOfLatestToast()));
        AppTestSupport.server().reportPosition("863000000000002", 22.60, 114.10, 1, 5);
        Intent push = new Intent().putExtra("payload", "{\"type\":\"position\"}");
        new PushReceiver().onReceive(map, push);
        waitFor("the marker moved", () -> child[0].getPosition().latitude > 22.58);

        // offline: the wake-up dialog; ensure sends the server's SMS, the watch comes back online
        AppTestSupport.server().watchOnline("863000000000002", false);
        SBHttpClient.SetSimWithoutCheck(AppTestSupport.app().getWristbandId(), "13912345678");
        map.findViewById(R.id.tv_doGetPosition_map).performClick();
        waitFor("the wake-up dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_doEnsure_diglog) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_doEnsure_diglog).performClick();
        waitFor("wake-up sent", () -> "Wake-up sent".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("locating again", () -> map.findViewById(R.id.tv_doGetPosition_map).isEnabled());
    }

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
        AMap aMap = field(map, "aMap");
        assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());
        pickOther(map, 2);
        assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
        pickOther(map, 2);
        assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());

        OnekeyShare.shown.clear();
        pickOther(map, 1);
        waitFor("the share", () -> !OnekeyShare.shown.isEmpty());
        assertTrue(new File(OnekeyShare.shown.get(0).imagePath).length() > 0);
    }
}
