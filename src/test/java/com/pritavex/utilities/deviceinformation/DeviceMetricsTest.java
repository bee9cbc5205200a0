/*
 * Checks the memory and CPU figures against /proc on the host running the tests. The first line of
 * /proc/meminfo holds the total memory in kB. The second test pretends to run on API 15 by
 * overwriting Build.VERSION.SDK_INT and restores it afterward.
 */
package com.pritavex.utilities.deviceinformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeviceMetricsTest {

    @Test
    public void memoryAndCpuFiguresComeFromProc() throws IOException {
        String firstLine;
        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            firstLine = meminfo.readLine();
        }
        // Stripping every non-digit turns a line such as "MemTotal: 16384 kB" into 16384.
        // getTotalMemory returns that kB figure unchanged.
        assertEquals(Long.parseLong(firstLine.replaceAll("\\D", "")), DeviceMetrics.getTotalMemory());

        double cpu = DeviceMetrics.getCpuUsage();
        // The CPU usage is a fraction from 0 to 1; the message shows the value when the check
        // fails.
        assertTrue(String.valueOf(cpu), cpu >= 0 && cpu <= 1);
    }

    @Test
    public void memoryBeforeApi16IsInBytesLikeOnNewerReleases() throws IOException {
        String firstLine;
        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            firstLine = meminfo.readLine();
        }
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared with later tests, so it is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            long total = DeviceMetrics.getMemoryBundle(RuntimeEnvironment.getApplication()).getLong(DeviceMetrics.MEMORY_TOTAL_KEY);
            // The bundle holds bytes: a first line of 16384 kB must give 16,777,216.
            assertEquals(Long.parseLong(firstLine.replaceAll("\\D", "")) * 1024, total);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
