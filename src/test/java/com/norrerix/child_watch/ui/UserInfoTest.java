/*
 * Drives the profile screen reached from the map's drawer through its validation toasts and a
 * successful save, checks the saved guardian on the server, then sets an avatar from a picked
 * picture and compares the stored file with the bytes the server serves. The steps depend on
 * order: the profile must have loaded before any edit, and the avatar check reuses the session
 * cookie left by the login. A final fresh start checks that the app logs in again on its own.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.norrerix.child_watch.AppTestRunner;
import com.norrerix.child_watch.AppTestSupport;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Guardian;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Edit my profile and my avatar (from the map's drawer). */
@RunWith(AppTestRunner.class)
public class UserInfoTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /**
     * Sets the field text directly, with no key events; validation only runs when the modify
     * button is clicked.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Polls instead of asserting once, because a toast can appear after the click returns. The
     * expected text comes from resources, so it matches what the app shows.
     */
    private static void toast(Activity a, int stringId) {
        String text = a.getString(stringId);
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editMyProfileAndAvatar() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.registerWithWatch("13910000031", "secret31", "861000000000031");
        MapActivity map = AppTestSupport.loginToMap("13910000031", "secret31");
        map.findViewById(R.id.ivTitleBtnLeft).performClick();
        map.findViewById(R.id.ll_userInfo_leftMenu).performClick();
        Left_UserInfo_Activity info = next(map, Left_UserInfo_Activity.class);
        EditText password = (EditText) info.findViewById(R.id.et_password_left_userInfo);
        // The password field is filled from the loaded profile, so waiting for the old password
        // keeps a late load from overwriting the edits below.
        waitFor("the profile", () -> password.getText().toString().equals("secret31"));

        // With nothing edited yet, the first click must be refused as no change.
        info.findViewById(R.id.btn_doModification_left_userInfo).performClick();
        toast(info, R.string.tip_noChange);
        type(info, R.id.et_name_left_userInfo, "Dad Li");
        type(info, R.id.et_email_left_userInfo, "dad31.example");
        info.findViewById(R.id.btn_doModification_left_userInfo).performClick();
        toast(info, R.string.tip_inputRightEmail);
        // The email is corrected in the same step as the too-short password, so the next toast can
        // only come from the password check.
        type(info, R.id.et_password_left_userInfo, "s31");
        type(info, R.id.et_email_left_userInfo, "dad31@mail.example");
        info.findViewById(R.id.btn_doModification_left_userInfo).performClick();
        toast(info, R.string.fv_passwordLength);
        type(info, R.id.et_password_left_userInfo, "secret31b");
        type(info, R.id.et_address_left_userInfo, "Garden Road 1");
        info.findViewById(R.id.btn_doModification_left_userInfo).performClick();
        toast(info, R.string.tip_modificationSuc);
        // Reads the guardian back through the app's own client, so each field is checked as the
        // server stored it, including the new password.
        Guardian saved = (Guardian) SBHttpClient.getGuardian().getResult();
        assertEquals("Dad Li", saved.getName());
        assertEquals("dad31@mail.example", saved.getEmail());
        assertEquals("Garden Road 1", saved.getAddress());
        assertEquals("secret31b", saved.getPassword());

        // The avatar: a picture picked from the phone (no crop screen here, so the whole picture).
        File picked = File.createTempFile("picked", ".png");
        // A 120 by 120 solid red bitmap, written as lossless PNG, gives a small known picture to
        // upload.
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        info.findViewById(R.id.iv_doSetUserIcon_userInfo).performClick();
        Intent chooser = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Answers the chooser with a file URI. No crop screen can open here, so the app reports
        // that it cannot crop and uses the whole picture.
        shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        toast(info, R.string.tip_cannotCrop);
        File mine = new File(SBProtocol.TBIT_FILE_ICON + "g" + AppTestSupport.app().getGuardianId() + ".jpg");
        // The map may have saved the old avatar under the same name: wait for the upload's rename of temp.jpg.
        File temp = new File(SBProtocol.TBIT_FILE_ICON + "temp.jpg");
        waitFor("the avatar saved", () -> mine.exists() && !temp.exists());
        // The local avatar file and the server's response must match byte for byte.
        assertArrayEquals(Files.readAllBytes(mine.toPath()), serverAvatar());

        // The app starts again: it logs in by itself with the new password.
        AppTestSupport.freshStart();
        // Reaching MapActivity straight from the launch screen shows that the saved credentials,
        // now with the changed password, were accepted without typing.
        next(AppTestSupport.launchToLogin(), MapActivity.class);
    }

    /** The avatar the server now gives for the logged-in guardian. */
    private static byte[] serverAvatar() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.server().address() + "guardian/getAvatar.do")
                .openConnection();
        // Sends only the first cookie in the shared HTTP client's state. This relies on the login
        // having stored a session cookie there, because indexing an empty cookie array throws.
        c.setRequestProperty("Cookie", SBHttpClient.getClient().getState().getCookies()[0].toString());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
