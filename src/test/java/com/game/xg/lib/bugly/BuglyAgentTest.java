/*
 * Checks that BuglyAgent forwards log lines, script exceptions and the app version to the BuglyLog
 * and CrashReport classes, whose recorded lines, exceptions and version the asserts read.
 */
package com.game.xg.lib.bugly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.game.xg.lib.XGLogger;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuglyAgentTest {

    @Test
    public void logPostAndVersionReachBugly() {
        BuglyLog.lines.clear();
        for (String severity : new String[]{"e", "i", "n", "w", "d", "v"}) {
            BuglyAgent.log(severity, severity + "-line");
        }
        String t = XGLogger.Tag;
        // Severities map e to E, i and n to I, and w to W, each tagged with XGLogger.Tag; d and v
        // must log nothing.
        assertEquals(Arrays.asList("E/" + t + ": e-line", "I/" + t + ": i-line", "I/" + t + ": n-line",
                "W/" + t + ": w-line"), BuglyLog.lines);

        CrashReport.exceptions.clear();
        BuglyAgent.postException(5, "TypeError", "x is undefined", "at main.js:1");
        // The category 5 passes through unchanged; the message becomes name:reason, followed by
        // the reason, the stack and a trailing null.
        assertArrayEquals(new Object[]{5, "TypeError:x is undefined", "x is undefined", "at main.js:1", null},
                CrashReport.exceptions.get(0));

        BuglyAgent.setAppVersion("1.0.3");
        assertEquals("1.0.3", CrashReport.appVersion);
    }
}
