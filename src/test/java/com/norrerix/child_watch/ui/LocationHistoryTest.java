/*
 * Tests the history screen under Robolectric: positions are reported for a watch, the app logs in
 * and opens history from the map's other menu, the day picker's offered day is taken, and the
 * drawn track is checked. The screen's private fields (pointList, trackMarker, tipTime) are read
 * through LocationMapTest.field. The track is played by advancing the main looper, sought with the
 * seek bar, and shared as an image through OnekeyShare. track() removes the map's shift so drawn
 * points compare with the reported coordinates.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import cn.sharesdk.onekeyshare.OnekeyShare;
import standin.server.WatchServer;

@RunWith(AppTestRunner.class)
public class LocationHistoryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs before the first test so logins and position reports have a server to reach.
        AppTestSupport.server();
    }

    private static History_Activity openHistory(MapActivity map) {
        // Item 0 of the map's other menu opens the history screen.
        LocationMapTest.pickOther(map, 0);
        return AppTestSupport.next(map, History_Activity.class);
    }

    /** Opens the day picker of the history screen and takes the day it offers (today). */
    private static void pickToday(History_Activity history) {
        history.findViewById(R.id.btn_doSearch_history).performClick();
        // The picker is awaited because it may show only after the click has been handled.
        waitFor("the date picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The track's points to 0.01°, less the map's shift (that of the first point, reported at 22.50,114.00). */
    private static String track(List<LatLng> line) {
        // Worked example: a first point drawn at 22.503,114.005 gives a shift of 0.003,0.005, so a
        // point drawn at 22.513,114.025 prints as (22.51,114.02).
        double shiftLat = line.get(0).latitude - 22.50, shiftLng = line.get(0).longitude - 114.00;
        StringBuilder sb = new StringBuilder();
        for (LatLng p : line) {
            // Locale.US keeps a dot as the decimal separator whatever the default locale is, so
            // the text matches the expected literal.
            sb.append(String.format(Locale.US, "(%.2f,%.2f)", p.latitude - shiftLat, p.longitude - shiftLng));
        }
        return sb.toString();
    }

    @Test
    public void aDaysTrackIsFilteredPlayedSoughtAndShared() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000011", "secretc11", "863000000000011");
        WatchServer server = AppTestSupport.server();
        String no = "863000000000011";
        server.reportPosition(no, 22.50, 114.00, 1, 5);
        server.reportPosition(no, 22.50, 114.00, 1, 5); // the same point again: dropped
        server.reportPosition(no, 22.51, 114.00, 2, 5); // a base-station point
        server.reportPosition(no, 22.51, 114.01, 1, 5); // in line with its neighbours: dropped
        server.reportPosition(no, 22.51, 114.02, 1, 5);
        server.reportPosition(no, 22.50, 114.00, 1, 5); // back again, then a right-angled turn: all kept
        server.reportPosition(no, 22.51, 114.01, 1, 5);
        server.reportPosition(no, 22.50, 114.02, 1, 5);

        MapActivity map = AppTestSupport.loginToMap("13930000011", "secretc11");
        History_Activity history = openHistory(map);

        pickToday(history);
        waitFor("the track", () -> "Query done".equals(ShadowToast.getTextOfLatestToast()));
        List<LatLng> line = LocationMapTest.field(history, "pointList");
        // Of eight reports, the repeat and the in-line point are dropped and the base-station
        // point is hidden, which leaves these five.
        assertEquals("(22.50,114.00)(22.51,114.02)(22.50,114.00)(22.51,114.01)(22.50,114.02)", track(line)); // GPS points only
        CheckBox baseStations = (CheckBox) history.findViewById(R.id.btn_isShowBaseStation_history);
        // line still refers to the screen's list, which this click refills with the base-station
        // point added, six points in all with it second.
        baseStations.performClick();
        assertEquals(6, line.size());
        assertEquals(22.51, line.get(1).latitude, 0.01);

        history.findViewById(R.id.btn_doPlay_history).performClick();
        Marker marker = LocationMapTest.field(history, "trackMarker");
        waitFor("the end of the play", () -> {
            // Each poll advances the main looper by 400 ms so playback steps run; the search
            // button turning enabled again marks the end of the play.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            return history.findViewById(R.id.btn_doSearch_history).isEnabled();
        });
        // After playing, the marker rests on the last point, at longitude 114.02.
        assertEquals(114.02, marker.getPosition().longitude, 0.01);
        SeekBar bar = (SeekBar) history.findViewById(R.id.sb_selectPoint_history);
        // Setting the bar to 0 moves the marker to the first point, at 114.00, and sets the time
        // tip.
        bar.setProgress(0);
        assertEquals(114.00, marker.getPosition().longitude, 0.01);
        assertTrue(((TextView) LocationMapTest.field(history, "tipTime")).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

        // Cleared first so only the share started below is counted; the shared image file must not
        // be empty.
        OnekeyShare.shown.clear();
        history.findViewById(R.id.tv_share_history).performClick();
        waitFor("the share", () -> !OnekeyShare.shown.isEmpty());
        assertTrue(new File(OnekeyShare.shown.get(0).imagePath).length() > 0);
    }

    @Test
    public void aDayWithoutPointsSaysSo() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13930000012", "secretc12", "863000000000012");
        MapActivity map = AppTestSupport.loginToMap("13930000012", "secretc12");
        History_Activity history = openHistory(map);
        pickToday(history);
        // A watch with no reports gets this toast instead of a track.
        waitFor("no track", () -> "No track in this period".equals(ShadowToast.getTextOfLatestToast()));
    }
}
