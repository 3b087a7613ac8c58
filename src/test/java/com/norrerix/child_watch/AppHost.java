/*
 * Runs the app under Robolectric for a person to watch, not to check. Before the test, WatchServer
 * is started once and its address printed. The test then resets the app's state, opens the
 * launcher screen and prints its texts, taps skip and prints the screen that follows.
 */
package com.norrerix.child_watch;

import static com.norrerix.child_watch.AppTestSupport.shown;

import android.app.Activity;

import com.norrerix.child_watch.ui.Welcome_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a run (not a test): starts the stand-in watch server, points the app at it, starts the app
 * from its launcher activity under Robolectric and prints what the screens show until the log-in screen.
 * Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @BeforeClass
    public static void startServer() throws Exception {
        // server() also sets the system properties that point the app at this address.
        System.out.println("stand-in watch server: " + AppTestSupport.server().address());
    }

    @Test
    public void run() throws Exception {
        AppTestSupport.freshStart();
        Activity screen = Robolectric.buildActivity(Welcome_Activity.class).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName() + "\n" + shown(screen));
        screen.findViewById(R.id.welcome_skip).performClick();
        // next fails after its wait if no screen is started or if the started one is not
        // ShowPhotoActivity.
        Activity next = AppTestSupport.next(screen, com.norrerix.child_watch.photoalbum.ShowPhotoActivity.class);
        System.out.println("== " + next.getClass().getSimpleName() + "\n" + shown(next));
    }
}
