/*
 * Drives one full initialization under Robolectric and checks what it leaves behind: the
 * completion callback, authentication, the loaded native library, the started proxy, the enabled
 * proxy selector and a single session-init call to the stub. It then exercises the public
 * acceleration and log-level setters.
 */
package com.ixmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.SdkManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest extends SdkTestBase {

    @Test
    public void initializeFetchesConfigStartsProxyAndRunsCallbackOnce() throws Exception {
        AtomicInteger callbacks = new AtomicInteger();
        // The callback counts its runs, and the test expects exactly one, both right after startup
        // and again at the end after the setters have run.
        Ixmelor.initialize(RuntimeEnvironment.getApplication(), KEY, callbacks::incrementAndGet);
        waitFor(Ixmelor::isInitialized, "SDK initialized");
        waitFor(() -> callbacks.get() == 1, "callback");

        assertTrue(Ixmelor.isAuthenticated());
        assertTrue(CProxyJNI.loaded);
        SdkManager sdk = SdkManager.getInstance();
        assertTrue(sdk.cproxy.started);
        assertTrue(sdk.proxySelector.enabled);
        // Exactly one /session/init request is expected, so initialization must not fetch its
        // session twice.
        assertEquals(1, stub.received("/session/init").size());
        // 50: the native proxy was handed the name of its static metrics callback.
        assertEquals(1, (int) ReflectionHelpers.callStaticMethod(CProxyJNI.class, "getValue", ClassParameter.from(int.class, 50)));

        Ixmelor.setAcceleration(false);
        assertFalse(Ixmelor.isAccelerated());
        Ixmelor.setAcceleration(true);
        assertTrue(Ixmelor.isAccelerated());

        // The test expects level 4 to read back as LOG_ERROR.
        Ixmelor.setLogLevel(4);
        assertEquals(Ixmelor.LOG_ERROR, Ixmelor.getLogLevel());
        assertEquals(1, callbacks.get());
    }
}
