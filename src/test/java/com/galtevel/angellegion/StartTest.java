/*
 * Checks that launching MainActivity alone connects billing and logs the setup result under the
 * "unity" tag.
 */
package com.galtevel.angellegion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startConnectsBillingAndLogsTheAnswer() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs queued main-looper work so the connection's answer is logged before the check,
        // which expects BILLING_UNAVAILABLE here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("unity").stream()
                .anyMatch(l -> l.msg.equals("startServiceConnection() finished code: BILLING_UNAVAILABLE")));
    }
}
