package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartToMapTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    @Test
    public void fromTheLauncherLoginOpensTheMapWithTheBoundWatch() {
        AppTestSupport.registerWithWatch("13800000001", "secret1", "860000000000001");
        AppTestSupport.prepareDevice();
        RuntimeEnvironment.getApplication().getSharedPreferences(SBApplication.SP_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();

        Welcome_Activity welcome = Robolectric.buildActivity(Welcome_Activity.class).setup().get();
        welcome.findViewById(R.id.welcome_skip).performClick();
        Login_Activity login = next(welcome, Login_Activity.class);
        ((EditText) login.findViewById(R.id.et_phone_login)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_password_login)).setText("secret1");
        login.findViewById(R.id.btn_doLogin_login).performClick();

        MapActivity map = next(login, MapActivity.class);
        TextView name = (TextView) map.findViewById(R.id.tv_wristbandName_map);
        waitFor("the watch's name", () -> name.getText().toString().contains("Tom"));
        assertEquals(1, AppTestSupport.app().watchId.size());
    }
}
