/*
 * Tests the database size check against its soft and hard limits and the limit-exceeded broadcast
 * it sends, as well as the range rules of the limit setters. Before each test the once-only
 * notified flag is cleared and a fresh collector for limit broadcasts is registered. After each
 * test the limits go back to 5 and 8 MiB, which the third test relies on as its starting values.
 * Files are grown to exact sizes with setLength, and the check helper drains the main looper so
 * that queued broadcasts arrive before it reads them.
 */
package com.pritavex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilityFunctionsTest {

    /**
     * 1024 * 1024 = 1,048,576 bytes; the product fits in an int before it widens to long.
     */
    private static final long MIB = 1024 * 1024;
    private final Context context = PritavexTestSupport.context();
    /**
     * A live list that keeps filling for the whole test; check reads only the entries added during
     * its own call.
     */
    private List<Intent> limitBroadcasts;

    @Before
    public void listen() {
        // Without this, a soft-limit broadcast sent in an earlier test would suppress the one
        // expected here.
        DatabaseUtilityFunctions.setLimitNotified(false);
        limitBroadcasts = PritavexTestSupport.received(BroadcastConstants.getMaximumDBFileSizeLimitExceeded_Action());
    }

    @After
    public void defaultLimits() throws TUException {
        // Soft is set first, so that hard never has to drop below a larger soft value that is
        // still in place, such as soft 10 MiB with hard 16 MiB left over from the range test.
        DatabaseUtilityFunctions.setSoftFileSizeLimitation(5 * MIB);
        DatabaseUtilityFunctions.setHardFileSizeLimitation(8 * MIB);
    }

    private static void sized(File file, long length) throws IOException {
        // The database directory may not exist yet in a fresh application. setLength gives the
        // file its exact size without any content being written.
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(length);
        }
    }

    /** Checks the size and returns the hard-limit flag of each broadcast sent meanwhile. */
    private String check(boolean expectedHard) {
        // Counts the broadcasts that arrived earlier, so that only those from this call are
        // reported.
        int before = limitBroadcasts.size();
        assertEquals(expectedHard, DatabaseUtilityFunctions.checkDatabaseSize(context, "TNData"));
        // Local broadcasts are delivered through the main looper; idling runs them before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder flags = new StringBuilder();
        for (Intent i : limitBroadcasts.subList(before, limitBroadcasts.size())) {
            // A broadcast without the extra reads as false and is reported as "soft".
            flags.append(i.getBooleanExtra(BroadcastConstants.getMaximumDBFileSizeLimitExceeded_Extra(), false) ? "hard " : "soft ");
        }
        // Trimming drops the trailing space: no broadcasts gives "", and one hard broadcast gives
        // "hard".
        return flags.toString().trim();
    }

    @Test
    public void aDatabasePastTheHardLimitIsBroadcast() throws IOException {
        // A file exactly at the 8 MiB hard limit already counts as past it.
        sized(context.getDatabasePath("TNData"), 8 * MIB);
        assertEquals("hard", check(true));
    }

    @Test
    public void theSoftLimitIsBroadcastOnceAndTheArchiveCounts() throws IOException {
        // 4 MiB stays under the 5 MiB soft limit, so nothing is sent.
        sized(context.getDatabasePath("TNData"), 4 * MIB);
        assertEquals("", check(false));
        // The TEMPZIP.zip archive counts toward the total: 4 + 2 = 6 MiB crosses soft but stays
        // under hard.
        sized(new File(context.getFilesDir(), "TEMPZIP.zip"), 2 * MIB);
        assertEquals("soft", check(false));
        // The soft broadcast is sent once, until the notified flag is cleared again.
        assertEquals("", check(false));
        DatabaseUtilityFunctions.setLimitNotified(false);
        assertEquals("soft", check(false));
        // 4 + 4 = 8 MiB reaches hard. The hard broadcast repeats on every check, regardless of the
        // notified flag.
        sized(new File(context.getFilesDir(), "TEMPZIP.zip"), 4 * MIB);
        assertEquals("hard", check(true));
        assertEquals("hard", check(true));
    }

    @Test
    public void sizeLimitsStayInTheirRangesWithSoftNotAboveHard() throws TUException {
        try {
            // Hard is still the default 8 MiB, so a soft limit of 10 MiB is refused and soft stays
            // at 5 MiB.
            DatabaseUtilityFunctions.setSoftFileSizeLimitation(10 * MIB);
            fail("soft above hard");
        } catch (TUException expected) {
            assertEquals(5 * MIB, DatabaseUtilityFunctions.getSoftFileSizeLimitation());
        }
        // Raising hard first makes room for soft 10 MiB.
        DatabaseUtilityFunctions.setHardFileSizeLimitation(16 * MIB);
        DatabaseUtilityFunctions.setSoftFileSizeLimitation(10 * MIB);
        // 9 MiB is below the current soft limit of 10 MiB, and 17 MiB is refused as well. Each
        // refusal leaves hard at 16 MiB.
        for (long hard : new long[] {9 * MIB, 17 * MIB}) {
            try {
                DatabaseUtilityFunctions.setHardFileSizeLimitation(hard);
                fail("hard " + hard);
            } catch (TUException expected) {
                assertEquals(16 * MIB, DatabaseUtilityFunctions.getHardFileSizeLimitation());
            }
        }
        // Soft 4 MiB is refused, so the hard step never runs and the limits stay at 10 and 16 MiB.
        assertFalse(limitsAccepted(4 * MIB, 16 * MIB));
        assertTrue(limitsAccepted(5 * MIB, 8 * MIB));
    }

    /**
     * Stops at the first refusal. A soft change that already succeeded is not undone.
     */
    private static boolean limitsAccepted(long soft, long hard) {
        try {
            DatabaseUtilityFunctions.setSoftFileSizeLimitation(soft);
            DatabaseUtilityFunctions.setHardFileSizeLimitation(hard);
            return true;
        } catch (TUException e) {
            return false;
        }
    }
}
