/*
 * Runs the app's start under Robolectric against the server that startServer brings up once for
 * the class. The path covers Welcome_Activity, the first-run pages, the log-in screen, a welcome
 * ad's web page and the update offer. Each test calls AppTestSupport.freshStart and builds the
 * activity. Where a timed hand-off is due, it moves the main looper's clock with idle, and it
 * follows each started activity with next. Between starts within one test, state carries through
 * the app's preferences (isFirst, welcomeAd_url) and the server's version, which the last test
 * changes and puts back.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.photoalbum.ShowPhotoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import standin.server.WatchServer;

/** First-run pages, the welcome ad and its link, and the update check. */
@RunWith(AppTestRunner.class)
public class WelcomeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Called only to bring the server up before any test; the tests later reach it again
        // through the same call.
        AppTestSupport.server();
    }

    /**
     * This is the same preference file the app reads, so tests can inspect what a start saved and
     * preset what the next start sees.
     */
    private static SharedPreferences sp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Advances the main looper's clock by millis, which runs the posts that fall due in that
     * window, so a delayed hand-off happens only when a test asks for it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firstRunShowsThePagesThenLaterRunsGoStraightToLogin() throws Exception {
        // This run is a first run, so the welcome screen must hand off to the pages and not to the
        // log-in screen.
        AppTestSupport.freshStart();
        Welcome_Activity welcome = Robolectric.buildActivity(Welcome_Activity.class).setup().get();
        // The hand-off falls between 1900 and 2100 ms: at 1900 nothing has started, and after 200
        // ms more the pages are up.
        idle(1900);
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        idle(200);
        ShowPhotoActivity pages = next(welcome, ShowPhotoActivity.class);

        View start = pages.findViewById(R.id.btn_start_showPhoto);
        // The start button stays hidden until the pager reaches its last page; with 3 pages that
        // is index 2.
        assertEquals(View.INVISIBLE, start.getVisibility());
        ViewPager pager = (ViewPager) pages.findViewById(R.id.vp_pages_showPhoto);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        next(pages, Login_Activity.class);

        // freshStart keeps the preference the first run wrote, so this second start skips the
        // pages and reaches log-in after 2000 ms.
        AppTestSupport.freshStart();
        welcome = Robolectric.buildActivity(Welcome_Activity.class).setup().get();
        idle(2000);
        next(welcome, Login_Activity.class);
    }

    @Test
    public void theAdFetchedByTheMapShowsAtTheNextStartAndOpensItsLink() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13910000021", "secret21", "861000000000021");
        MapActivity map = AppTestSupport.loginToMap("13910000021", "secret21");
        // The map fetches the ad on this pool, so the test reads the pool through reflection to
        // know when its work is done.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(map, "pool");
        // The test waits until the link is saved and every task the pool was given has completed,
        // so nothing of the map is still writing when the next start reads it.
        waitFor("the ad saved", () -> sp().contains("welcomeAd_url")
                && pool.getCompletedTaskCount() == pool.getTaskCount());
        String link = sp().getString("welcomeAd_url", "");
        assertTrue(link, link.startsWith(AppTestSupport.server().address()));

        AppTestSupport.freshStart();
        Welcome_Activity welcome = Robolectric.buildActivity(Welcome_Activity.class).setup().get();
        View ad = welcome.findViewById(R.id.welcome_image);
        // A bitmap background shows the next start loaded the saved ad image.
        assertTrue(ad.getBackground() instanceof BitmapDrawable);
        // With the ad showing, 2000 ms pass with no hand-off, although without an ad the first
        // test reached log-in by then.
        idle(2000);
        assertNull(shadowOf(welcome).peekNextStartedActivity());

        // Tapping the ad leads to log-in, which at once opens the web page with the saved link and
        // the app's name as its title.
        ad.performClick();
        Login_Activity login = next(welcome, Login_Activity.class);
        Web_Activity web = next(login, Web_Activity.class);
        assertEquals(link, shadowOf((WebView) web.findViewById(R.id.wv_content_web)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.app_name), ((TextView) web.findViewById(R.id.tv_title_web)).getText().toString());
        // Tapping the ad turns the automatic log-in off: the log-in screen opened nothing else.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionIsOfferedAtTheStartAndInTheSupportCentre() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13910000022", "secret22", "861000000000022");
        // Marking the first run done skips the pages, so the start goes to the update check.
        sp().edit().putBoolean("isFirst", false).commit();
        WatchServer server = AppTestSupport.server();
        // The server now reports version 2, which the start offers as an update; the app reports
        // version 1 as newest at 141–144, so the app itself is not at 2.
        server.setVersion(2);
        try {
            Welcome_Activity welcome = Robolectric.buildActivity(Welcome_Activity.class).setup().get();
            waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(welcome.getString(R.string.update_title), shadowOf(offer).getTitle().toString());
            assertEquals("Version 2", shadowOf(offer).getMessage().toString().trim());
            // Declining the offer lets the start go on to log-in.
            offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Login_Activity login = next(welcome, Login_Activity.class);

            AppTestSupport.typeLogin(login, "13910000022", "secret22");
            MapActivity map = next(login, MapActivity.class);
            map.findViewById(R.id.ib_toMore_map).performClick();
            More_Activity more = next(map, More_Activity.class);
            more.findViewById(R.id.tv_showAbout_more).performClick();
            SupportCenterActivity support = next(more, SupportCenterActivity.class);
            // Clearing the dialog from the start's offer lets the wait below see only the offer
            // raised from the support centre.
            ShadowAlertDialog.reset();
            support.findViewById(R.id.tv_checkUpdate_about).performClick();
            waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Accepting the offer opens the store page for this package.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("the store", () -> shadowOf(support).peekNextStartedActivity() != null);
            Intent store = shadowOf(support).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + support.getPackageName(), store.getDataString());

            // Back at version 1 there is no offer, only a toast saying the app is newest.
            server.setVersion(1);
            support.findViewById(R.id.tv_checkUpdate_about).performClick();
            String newest = support.getString(R.string.update_isNewest);
            waitFor("the newest tip", () -> newest.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Puts the version back even if an assertion fails, so the other tests see no offer.
            server.setVersion(1);
        }
    }
}
