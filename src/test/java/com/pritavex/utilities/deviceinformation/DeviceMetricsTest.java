package com.pritavex.utilities.deviceinformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(Long.parseLong(firstLine.replaceAll("\\D", "")), DeviceMetrics.getTotalMemory());

        double cpu = DeviceMetrics.getCpuUsage();
        assertTrue(String.valueOf(cpu), cpu >= 0 && cpu <= 1);
    }
}
