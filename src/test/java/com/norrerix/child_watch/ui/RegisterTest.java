/*
 * Drives the register, forgotten-password and country-list screens end to end under Robolectric
 * against the WatchServer from AppTestSupport, and checks each step by the toast it shows. Each
 * test starts with freshStart, launches to Login_Activity and follows clicks into the next
 * activity through next. It reads SMS or picture codes back from the server to finish each flow.
 * Invalid input is entered first, so every validation toast is seen before the valid path. The
 * test then logs in, and landing on Bind_Choice_Activity proves the account works.
 */
package com.norrerix.child_watch.ui;

import static com.norrerix.child_watch.AppTestSupport.next;
import static com.norrerix.child_watch.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import standin.server.WatchServer;

/** Register (SMS code; abroad with the picture code and email), reset a forgotten password, pick a country. */
@RunWith(AppTestRunner.class)
public class RegisterTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Called before any test so the server is up before the first activity launches.
        AppTestSupport.server();
    }

    /**
     * Sets the text of the view with this id, which must be an EditText; any other view type fails
     * with ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Polls through waitFor until the latest toast equals the resolved string, so toasts posted
     * after a network reply are still caught. If the previous toast already has the same text, the
     * wait passes at once.
     */
    private static void toast(Activity a, int stringId) {
        String text = a.getString(stringId);
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** On the log-in screen: the country list, filtered by the typed name, its first row picked. */
    private static void pickCountry(Login_Activity login, String name) {
        // Tapping the country code on the log-in screen opens the country list for a result.
        login.findViewById(R.id.tv_countryCode_login).performClick();
        // Captured now because receiveResult at the end must be given the same intent the log-in
        // screen started for a result.
        Intent started = shadowOf(login).peekNextStartedActivityForResult().intent;
        CountryListActivity countries = next(login, CountryListActivity.class);
        type(countries, R.id.et_countrySearch, name);
        ListView list = (ListView) countries.findViewById(R.id.lv_showCountries);
        // The typed filter must leave exactly one row, so position 0 is the intended country; both
        // 'japan' and '44' are expected to narrow the list to one.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(countries.isFinishing());
        // Delivers the list's result code and intent back to the log-in screen by hand, which is
        // how it learns the code, e.g. +81 after 'japan'.
        shadowOf(login).receiveResult(started, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
    }

    @Test
    public void registerWithAnSmsCodeThenLogIn() throws Exception {
        AppTestSupport.freshStart();
        Login_Activity login = AppTestSupport.launchToLogin();
        login.findViewById(R.id.tv_register_login).performClick();
        Register_Identify_Activity reg = next(login, Register_Identify_Activity.class);

        // Getting a code is tried three times: with an empty phone, with the ten-digit 1391000001,
        // and with the eleven-digit 13910000011, which is the only one that gets a code.
        View getCode = reg.findViewById(R.id.iv_getIdenfity_register);
        getCode.performClick();
        toast(reg, R.string.register_inputPhoneNumber);
        type(reg, R.id.et_inputPhone_register, "1391000001");
        getCode.performClick();
        toast(reg, R.string.register_inputRightNumber);
        type(reg, R.id.et_inputPhone_register, "13910000011");
        getCode.performClick();
        toast(reg, R.string.register_getVerifySuc);

        View doRegister = reg.findViewById(R.id.btn_doRegister_register);
        type(reg, R.id.et_password_resigter_inputInfo, "pass11");
        // With the code field still empty, the code prompt wins even though the password is valid,
        // so the code is checked before the password length.
        doRegister.performClick();
        toast(reg, R.string.register_inputVerifyCode);
        type(reg, R.id.et_inputIdentify_resigter, "0000000");
        type(reg, R.id.et_password_resigter_inputInfo, "pass");
        // The four-character 'pass' is refused by fv_passwordLength; the six-character 'pass11'
        // passes the same check below.
        doRegister.performClick();
        toast(reg, R.string.fv_passwordLength);
        type(reg, R.id.et_password_resigter_inputInfo, "pass11");
        // All local checks pass, so the request reaches the server, which refuses the made-up code
        // with error_13, and the screen stays open.
        doRegister.performClick();
        toast(reg, R.string.error_13);
        assertFalse(reg.isFinishing());

        // lastSmsCode returns the code the server issued for this number, so registration succeeds
        // and the screen closes.
        type(reg, R.id.et_inputIdentify_resigter, AppTestSupport.server().lastSmsCode("13910000011"));
        doRegister.performClick();
        toast(reg, R.string.register_registerSuc);
        assertTrue(reg.isFinishing());

        // The new account logs in; it has no watch yet.
        AppTestSupport.typeLogin(login, "13910000011", "pass11");
        // Landing on Bind_Choice_Activity shows the log-in succeeded for an account with no watch
        // yet.
        next(login, Bind_Choice_Activity.class);
    }

    @Test
    public void abroadPickACountryAndRegisterWithThePictureCodeAndEmail() throws Exception {
        AppTestSupport.freshStart();
        Login_Activity login = AppTestSupport.launchToLogin();
        // With a foreign country picked, the register link opens the picture-code screen instead
        // of the SMS one used in the first test.
        pickCountry(login, "japan");
        assertEquals("+81", ((TextView) login.findViewById(R.id.tv_countryCode_login)).getText().toString());

        login.findViewById(R.id.tv_register_login).performClick();
        Register_Identify_Activity_Img reg = next(login, Register_Identify_Activity_Img.class);
        View picture = reg.findViewById(R.id.iv_verificationImage_register);
        // The picture-code image becomes visible only once it has loaded, and lastCaptcha below
        // relies on that picture having been requested.
        waitFor("the picture code", () -> picture.getVisibility() == View.VISIBLE);

        type(reg, R.id.et_inputPhone_register, "13910000012");
        type(reg, R.id.et_password_resigter_inputInfo, "pass12");
        // An email without '@' is refused locally with tip_inputRightEmail before anything is
        // sent.
        type(reg, R.id.et_email_resigter_inputInfo, "kid12.example");
        type(reg, R.id.et_inputIdentify_resigter, "00");
        View doRegister = reg.findViewById(R.id.btn_doRegister_register);
        doRegister.performClick();
        toast(reg, R.string.tip_inputRightEmail);
        type(reg, R.id.et_email_resigter_inputInfo, "kid12@mail.example");
        doRegister.performClick();
        // With a valid email, the wrong picture code '00' reaches the server and comes back as
        // error_14.
        toast(reg, R.string.error_14);

        // lastCaptcha gives the code behind the picture the screen fetched, so this attempt
        // succeeds.
        type(reg, R.id.et_inputIdentify_resigter, AppTestSupport.server().lastCaptcha());
        doRegister.performClick();
        toast(reg, R.string.register_registerSuc);
        assertTrue(reg.isFinishing());

        AppTestSupport.typeLogin(login, "13910000012", "pass12");
        next(login, Bind_Choice_Activity.class);
        // getGuardian uses the session the log-in just opened and proves the email was stored with
        // the account.
        assertEquals("kid12@mail.example", ((Guardian) SBHttpClient.getGuardian().getResult()).getEmail());
    }

    @Test
    public void resetAForgottenPasswordWithAnSmsCode() throws Exception {
        AppTestSupport.freshStart();
        // The null third argument registers the account without a watch, which is why the final
        // log-in lands on Bind_Choice_Activity.
        AppTestSupport.registerWithWatch("13910000013", "oldpw13", null);
        Login_Activity login = AppTestSupport.launchToLogin();
        // The number typed on the log-in screen carries over into the forgotten-password screen;
        // it is not registered, so the first code request fails with error_11.
        type(login, R.id.et_phone_login, "13910009998");
        login.findViewById(R.id.tv_forgotPsw_login).performClick();
        ForgotPsw_Activity forgot = next(login, ForgotPsw_Activity.class);
        assertEquals("13910009998", ((EditText) forgot.findViewById(R.id.et_inputPhone_forgotPsw)).getText().toString());

        View getCode = forgot.findViewById(R.id.iv_getIdenfity_forgotPsw);
        getCode.performClick();
        toast(forgot, R.string.error_11);
        type(forgot, R.id.et_inputPhone_forgotPsw, "13910000013");
        getCode.performClick();
        toast(forgot, R.string.register_getVerifySuc);

        View verify = forgot.findViewById(R.id.btn_verify_forgotPsw);
        verify.performClick();
        // Verifying with no code typed is refused locally with register_inputVerificationCode.
        toast(forgot, R.string.register_inputVerificationCode);
        type(forgot, R.id.et_inputIdentify_forgotPsw, "0000000");
        verify.performClick();
        toast(forgot, R.string.error_13);
        // After a wrong code the submit button stays disabled; it is enabled only after a
        // successful verify.
        assertFalse(forgot.findViewById(R.id.btn_submit_forgotPsw).isEnabled());
        type(forgot, R.id.et_inputIdentify_forgotPsw, AppTestSupport.server().lastSmsCode("13910000013"));
        verify.performClick();
        toast(forgot, R.string.forgot_verifySuc);

        View submit = forgot.findViewById(R.id.btn_submit_forgotPsw);
        assertTrue(submit.isEnabled());
        // The three-character 'new' fails the same length rule as registration, and 'newpw13'
        // passes it.
        type(forgot, R.id.et_password_resigter_forgotPsw, "new");
        submit.performClick();
        toast(forgot, R.string.fv_passwordLength);
        type(forgot, R.id.et_password_resigter_forgotPsw, "newpw13");
        submit.performClick();
        toast(forgot, R.string.forgot_submitSuc);
        assertTrue(forgot.isFinishing());

        // The old password is now refused with error_12, and only the new one reaches
        // Bind_Choice_Activity.
        AppTestSupport.typeLogin(login, "13910000013", "oldpw13");
        toast(login, R.string.error_12);
        AppTestSupport.typeLogin(login, "13910000013", "newpw13");
        next(login, Bind_Choice_Activity.class);
    }

    @Test
    public void abroadResetAForgottenPasswordByEmail() throws Exception {
        AppTestSupport.freshStart();
        WatchServer server = AppTestSupport.server();
        // Fetching a picture into a temp file makes the server issue a captcha, which lastCaptcha
        // then hands to foreignRegister, so the account is created without the UI.
        File picture = File.createTempFile("captcha", ".png");
        assertEquals((int) SBProtocol.OK, SBHttpClient.getVerificationImg(picture.getPath()).getCode());
        Guardian g = new Guardian();
        g.setPhone("13910000014");
        g.setPassword("pass14");
        g.setEmail("kid14@mail.example");
        assertEquals((int) SBProtocol.OK, SBHttpClient.foreignRegister(g, server.lastCaptcha()).getCode());
        // Called after the direct SBHttpClient calls and before the UI launches, as accountWithSim
        // also does.
        SBHttpClient.reSetClient();

        Login_Activity login = AppTestSupport.launchToLogin();
        // Filtering by '44' picks a country by its dialing code, and with it the forgot link opens
        // the email-based screen.
        pickCountry(login, "44");
        login.findViewById(R.id.tv_forgotPsw_login).performClick();
        ForgotPsw_Foreign_Activity forgot = next(login, ForgotPsw_Foreign_Activity.class);
        View submit = forgot.findViewById(R.id.btn_submit_forgotPswForeign);
        // First an empty email gives forgot_inputEmail, then an unknown email gives error_11 and
        // keeps the screen open, and last the registered email gives tip_sendSuc and closes it.
        submit.performClick();
        toast(forgot, R.string.forgot_inputEmail);
        type(forgot, R.id.et_inputEmail_forgotPswForeign, "nobody14@mail.example");
        submit.performClick();
        toast(forgot, R.string.error_11);
        assertFalse(forgot.isFinishing());
        type(forgot, R.id.et_inputEmail_forgotPswForeign, "kid14@mail.example");
        submit.performClick();
        toast(forgot, R.string.tip_sendSuc);
        assertTrue(forgot.isFinishing());
    }
}
