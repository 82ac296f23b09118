/*
 * Checks Ixmelor.initialize's argument handling. A short key without client data and a null
 * context each throw IllegalArgumentException with a fixed message, while a short key with client
 * data passes the check and only leaves the SDK unauthenticated.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.ixmelor.api.Ixmelor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeArgumentsTest {

    @Test
    public void refusesBadKeyOrContextAndAcceptsAnyKeyLengthWithClientData() throws Exception {
        // assertThrows returns the thrown exception, so its message can be compared.
        IllegalArgumentException badKey = assertThrows(IllegalArgumentException.class,
                () -> Ixmelor.initialize(RuntimeEnvironment.getApplication(), "short-key"));
        assertEquals("Please call initialize with a valid client key", badKey.getMessage());

        IllegalArgumentException nullContext = assertThrows(IllegalArgumentException.class,
                () -> Ixmelor.initialize(null, "0123456789abcdef"));
        assertEquals("Invalid context object for Ixmelor", nullContext.getMessage());

        // Any key length passes the check when client data is given; the device (API 35 here)
        // is then refused by SdkManager without an exception.
        Ixmelor.initialize(RuntimeEnvironment.getApplication(), "short-key", new JSONObject().put("user", "u1"));
        assertFalse(Ixmelor.isAuthenticated());
    }
}
