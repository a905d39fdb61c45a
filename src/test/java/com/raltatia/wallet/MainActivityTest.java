/*
 * Checks that MainActivity's bridge knows both plugins by the names the web app calls: each call,
 * sent through Host, must be answered with success true.
 */
package com.raltatia.wallet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bridgeReachesBothPluginsByTheirNames() throws Exception {
        MainActivity activity = Host.start();
        assertTrue(Host.call(activity, "Widgets", "refresh").contains("\"success\":true"));
        assertTrue(Host.call(activity, "PaymentNotifications", "status").contains("\"success\":true"));
    }
}
