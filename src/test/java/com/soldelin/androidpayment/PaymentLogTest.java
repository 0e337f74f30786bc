/*
 * Checks, under Robolectric where ShadowLog captures every android.util.Log write, that PaymentLog
 * output reaches Android's log and, once CoreLoggerWrapper has the Unity logger on, also appears
 * under "PaymentAndroid_"-prefixed tags. It also checks that IGPaymentLog hands messages to its
 * delegate only for the levels its current setting lets through. IGPaymentLog's level and delegate
 * are static state, so the second test restores both before it ends.
 */
package com.soldelin.androidpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.soldelin.androidpaymentunity.CoreLoggerWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentLogTest {

    /**
     * Scans every entry ShadowLog has captured and returns true on the first one whose level, tag
     * and message all match exactly.
     */
    private static boolean logged(int level, String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == level && item.tag.equals(tag) && item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void paymentLogReachesAndroidsLogAndCoreLoggerThroughTheUnityWrappers() {
        // Switching off and then on leaves the Unity logger on whatever an earlier test left. The
        // clear that follows keeps only this test's writes for matching.
        CoreLoggerWrapper.SetUnityLogger(false);
        CoreLoggerWrapper.SetUnityLogger(true);
        ShadowLog.clear();

        // Formats like String.format, so "lost %s" with "connection" gives the "lost connection"
        // searched for below.
        PaymentLog.w("Billing", "lost %s", "connection");

        assertTrue(logged(Log.WARN, "Billing", "lost connection"));
        // The same message also appears under the tag prefixed with "PaymentAndroid_", with the
        // enum name in brackets before it.
        assertTrue(logged(Log.WARN, "PaymentAndroid_Billing", "[Payment.Logger.PaymentLogAndroidEnum] lost connection"));
        // The detailed entry carries the caller's class, method, file and line number. The line
        // number changes whenever this file is edited, so only the text before it and the content
        // after it are matched.
        String caller = "[Payment.Logger.PaymentLogAndroidEnum] [Class:]" + PaymentLogTest.class.getName()
                + "|[Method:]paymentLogReachesAndroidsLogAndCoreLoggerThroughTheUnityWrappers|[File:]PaymentLogTest.java|[Line:]";
        boolean advanced = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PaymentAndroid_" + PaymentLogTest.class.getName())) {
            // The |= keeps the flag true once any entry under the class-named tag matches.
            advanced |= item.msg.startsWith(caller) && item.msg.endsWith("|[Content:]lost connection");
        }
        assertTrue(advanced);
    }

    @Test
    public void igPaymentLogPassesOnlyTheLevelsUpToItsOwn() {
        final List<String> passed = new ArrayList<>();
        IGPaymentLog.setPaymentLogDelegate(new IGPaymentLog.IGPaymentLogDelegate() {
            public void d(String tag, String msg) { passed.add("d " + msg); }
            public void i(String tag, String msg) { passed.add("i " + msg); }
            public void e(String tag, String msg) { passed.add("e " + msg); }
            public void e(String tag, String msg, Throwable e) { passed.add("e " + msg); }
        });
        // The finally block puts back the Info level and a LogcatDebugLog delegate, so a failed
        // assertion cannot leave this test's recording delegate active for later tests.
        try {
            IGPaymentLog.setLogLevel(IGPaymentLog.Level.Debug);
            IGPaymentLog.i("T", "info");
            IGPaymentLog.d("T", "debug");
            IGPaymentLog.e("T", "error");
            IGPaymentLog.setLogLevel(IGPaymentLog.Level.None);
            IGPaymentLog.e("T", "dropped", new RuntimeException());
        } finally {
            IGPaymentLog.setLogLevel(IGPaymentLog.Level.Info);
            IGPaymentLog.setPaymentLogDelegate(new IGPaymentLog.LogcatDebugLog());
        }
        // At Debug, "info" is dropped while "debug" and "error" pass. At None, even the error with
        // a throwable is dropped, which leaves exactly two entries.
        assertEquals(List.of("d debug", "e error"), passed);
    }
}
