/*
 * Checks, with Robolectric's app resources, that SBProtocol.getErrorInfo turns a known negative
 * server code into its string and an unknown one into the generic error-code tip followed by the
 * code.
 */
package com.norrerix.child_watch;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SBProtocolTest {

    @Test
    public void errorInfoTurnsServerCodeIntoItsStringOrTheFallback() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(res.getString(R.string.error_12), SBProtocol.getErrorInfo("-12", res));
        // The fallback drops the sign: "-99999" is expected as tip_errorCode followed by "99999".
        assertEquals(res.getString(R.string.tip_errorCode) + "99999", SBProtocol.getErrorInfo("-99999", res));
    }
}
