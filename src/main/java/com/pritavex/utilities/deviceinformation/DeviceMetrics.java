package com.pritavex.utilities.deviceinformation;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides functionality to gather device specific metrics.
 * 
 */
public class DeviceMetrics {

    /**
     * The Bundle Key for our Memory - Free metric.
     */
    public static final String    MEMORY_FREE_KEY  = "MEMORY_FREE";
    /**
     * The Bundle Key for our Memory - Used metric.
     */
    public static final String    MEMORY_USED_KEY  = "MEMORY_USED";
    /**
     * The Bundle Key for our Memory - Total metric.
     */
    public static final String    MEMORY_TOTAL_KEY = "MEMORY_TOTAL";
    /**
     * The Bundle Key for our Disk - Free metric.
     */
    public static final String    DISK_FREE_KEY    = "DISK_FREE";
    /**
     * The Bundle Key for our Disk - Total metric.
     */
    private static final String   DISK_TOTAL_KEY   = "DISK_TOTAL";

    private static final String   TAG              = "TUDeviceMetrics";

    /**
     * Returns free, used and total device memory.
     * 
     * @param context
     *            The context used to reach the activity manager
     * @return Bundle
     *         The Bundle holding the memory metrics
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("resource")
    public static Bundle getMemoryBundle(Context context) {

        // Each value keeps the default error code if its branch fails before assigning it.
        long memoryFree = TUException.getDefaultErrorCode();
        long memoryUsed = TUException.getDefaultErrorCode();
        long memoryTotal = TUException.getDefaultErrorCode();

        // MemoryInfo.totalMem only exists from API 16, so older releases parse /proc/meminfo
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            BufferedReader tuDeviceMetricsBufferedReader;

            try {
                tuDeviceMetricsBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo"), "UTF-8"), 8192);

                StringBuilder appendString = new StringBuilder();

                for (int i = 0; i < 2; i++) {
                    appendString.append(" ");
                    appendString.append(tuDeviceMetricsBufferedReader.readLine());
                }

                // Each line is prefixed with a space, so the split yields a leading empty token.
                // For "MemTotal: 2048000 kB" and "MemFree: 512000 kB" the tokens are ["",
                // "MemTotal:", "2048000", "kB", "MemFree:", "512000", "kB"]. That puts total at
                // index 2 and free at index 5, both in kB, turned into bytes as MemoryInfo gives
                // them on newer releases.
                String[] memSplit = appendString.toString().split("\\s+");

                // Return total.
                memoryTotal = Long.parseLong(memSplit[2]) * 1024;
                // Return free.
                memoryFree = Long.parseLong(memSplit[5]) * 1024;
                // Compute and return used.
                memoryUsed = memoryTotal - memoryFree;

                tuDeviceMetricsBufferedReader.close();

            } catch (IOException e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
            }
        } else {
            try {
                ActivityManager tuDeviceMetricsActivityManager;

                tuDeviceMetricsActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                tuDeviceMetricsActivityManager.getMemoryInfo(mi);

                // Return total.
                memoryTotal = mi.totalMem;

                // Return free.
                memoryFree = mi.availMem;

                // Compute and return used.
                memoryUsed = memoryTotal - memoryFree;

            } catch (Exception e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "getDeviceMemory failed: " + e.getMessage(), e);
            }
        }

        // Store in bundle
        Bundle memoryBundle = new Bundle();
        memoryBundle.putLong(MEMORY_FREE_KEY, memoryFree);
        memoryBundle.putLong(MEMORY_USED_KEY, memoryUsed);
        memoryBundle.putLong(MEMORY_TOTAL_KEY, memoryTotal);

        return memoryBundle;
    }

    /**
     * Returns free and total disk space of internal and external storage.
     * 
     * @param context
     *            The context used for the storage permission checks
     * @return Bundle
     *         The Bundle holding the disk metrics
     */
    public static Bundle getStorageBundle(Context context) {
        // Sizes start at zero rather than the error code, so a failed measurement adds nothing to
        // the sums below.
        long available = 0;
        long total = 0;
        long availableSD = 0;
        long totalSD = 0;
        List<String> additionalPaths;
        boolean isPrimarySdCardPresent = false;

        //Calculate data storage
        try {
            total = getTotalSpace(Environment.getDataDirectory().toString());
            available = getAvailableSpace(Environment.getDataDirectory().toString());
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Internal data storage not accessible: " + e.getMessage(), e);
        }

        //We check to see if we have either the write or read external storage permission
        // if we don't then get our SD card storage size
        // Otherwise we do advanced checks because something was requested
        // if either are present then we get our SD card storage size
        // if both are false then we don't have permission so we cant access our SD card
        if ((!TUUtilityFunctions.checkPermissionRequested(context, "android.permission.WRITE_EXTERNAL_STORAGE"))
                && (!TUUtilityFunctions.checkPermissionRequested(context, "android.permission.READ_EXTERNAL_STORAGE"))) {
            // Neither storage permission is reported as requested, so external storage is measured
            // without further checks. Otherwise at least one of the two must pass
            // advancedCheckforPermission. The flag gates measurement; it does not detect a card.
            isPrimarySdCardPresent = true;
        } else {
            if ((TUUtilityFunctions.advancedCheckforPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE"))
                    || (TUUtilityFunctions.advancedCheckforPermission(context, "android.permission.READ_EXTERNAL_STORAGE"))) {
                isPrimarySdCardPresent = true;
            }
        }

        if (isPrimarySdCardPresent) {
            //Use proc/mounts file to find paths for our secondary external SD cards
            try {
                additionalPaths = readMountPoints();
            } catch (Exception e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Accessing proc/mounts failed: " + e.getMessage(), e);
                // With no mount list, only the data partition and primary external storage are
                // counted.
                additionalPaths = null;
            }

            //Get size of primary external storage
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Emulated external storage lives on the data partition already measured
                    // above, so it is skipped rather than counted twice.
                    if (!Environment.isExternalStorageEmulated()) {
                        totalSD = getTotalSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
                        availableSD = getAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
                else {
                    // Before API 21 the same decision rests on the path containing "emulated".
                    if (!Environment.getExternalStorageDirectory().getAbsoluteFile().toString().contains("emulated")) {
                        totalSD = getTotalSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
                        availableSD = getAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Getting primary storage size failed: " + e.getMessage(), e);
            }

            //Get sizes of our additional external storage
            if (additionalPaths != null && additionalPaths.size() != 0) {
                // Each extra mount is added on its own; an unreadable path is logged and skipped
                // without discarding the others.
                for (String file : additionalPaths) {
                    try {
                        totalSD += getTotalSpace(file);
                        availableSD += getAvailableSpace(file);
                    }
                    catch (IllegalArgumentException e) {
                        // StatFs throws IllegalArgumentException when the path cannot be queried.
                        TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "External SD card path not accessible1: " + e.getMessage(), e);
                    }
                    catch (Exception e) {
                        TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "External SD card path not accessible2: " + e.getMessage(), e);
                    }
                }
            }
        }

        long mTotalOfAllStorage = total + totalSD;
        long mTotalAvailableOfAllStorage = available + availableSD;

        // Check if values are 0, if they are error value
        if (mTotalAvailableOfAllStorage == 0) {
            mTotalAvailableOfAllStorage = TUException.getDefaultErrorCode();
        }

        if (mTotalOfAllStorage == 0) {
            mTotalOfAllStorage = TUException.getDefaultErrorCode();
        }

        // Store in bundle
        Bundle storageBundle = new Bundle();
        storageBundle.putLong(DISK_FREE_KEY, mTotalAvailableOfAllStorage);
        storageBundle.putLong(DISK_TOTAL_KEY, mTotalOfAllStorage);

        return storageBundle;
    }

    /**
     * Returns total memory as read from /proc/meminfo.
     * 
     * @return The total memory, or the default error code on failure
     */
    public static long getTotalMemory() {
        long retMem = TUException.getDefaultErrorCode();

        try {
            // The value is in kB, as /proc/meminfo reports it.
            retMem = readTotalMemory().longValue();
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
        }

        return retMem;
    }

    /**
     * Formats total memory as a readable string with a unit.
     * 
     * @return The formatted total memory, or null on failure
     */
    static String getFormattedTotalMemory() {
        // Stays null when reading or formatting fails.
        String retMem = null;

        try {
            retMem = formatKilobytes(readTotalMemory());
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
        }

        return retMem;
    }

    // Reads the last number on the first line of /proc/meminfo
    private static Double readTotalMemory() {

        double retMem = TUException.getDefaultErrorCode();

        // Read meminfo file
        try {
            RandomAccessFile tuDeviceMetricsRandomAccessFile = new RandomAccessFile("/proc/meminfo", "r");
            String loadLine = tuDeviceMetricsRandomAccessFile.readLine();
            String totalString = "";
            // Keeps the last run of digits on the first line, so "MemTotal:  2048000 kB" yields
            // "2048000" (kB). A line with no digits makes parseDouble("") throw
            // NumberFormatException. That exception is not caught here and reaches the callers'
            // catch (Exception).
            Matcher totalMatcher = Pattern.compile("(\\d+)").matcher(loadLine);

            while (totalMatcher.find()) {
                totalString = totalMatcher.group(1);
            }

            tuDeviceMetricsRandomAccessFile.close();
            retMem = Double.parseDouble(totalString);
        } catch (IOException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
        }

        return retMem;
    }

    /**
     * Retrieves the current cpu usage percentage.
     * 
     * @return double
     *         The requested CPU Usage value
     */
    @SuppressWarnings("resource")
    public static double getCpuUsage() {
        double mCpuUsage = TUException.getDefaultErrorCode();
        // The file is closed on every path, also when the sleep is interrupted or a field fails
        // to parse.
        try (RandomAccessFile cpuUsageReaderFirst = new RandomAccessFile("/proc/stat", "r")) {
            String[] cpuInfoBefore, cpuInfoAfter;
            long totalBefore, totalAfter, idleBefore, idleAfter;

            String load = cpuUsageReaderFirst.readLine();
            // /proc/stat begins "cpu  user nice system idle iowait irq softirq ...". Splitting on
            // runs of spaces makes index 1 user through index 7 softirq, with idle at index 4.
            cpuInfoBefore = load.split(" +");

            // Idle.
            idleBefore = Long.parseLong(cpuInfoBefore[4]);
            // User + system + nice + iowait + irq + softirq.
            totalBefore = Long.parseLong(cpuInfoBefore[1]) + Long.parseLong(cpuInfoBefore[2]) + Long.parseLong(cpuInfoBefore[3])
                    + Long.parseLong(cpuInfoBefore[5]) + Long.parseLong(cpuInfoBefore[6]) + Long.parseLong(cpuInfoBefore[7]);

            // The two readings are 360 ms apart, so this call blocks its thread at least that
            // long. An interrupt during the sleep lands in the generic catch and returns the error
            // code.
            Thread.sleep(360);
            // Seeking back to 0 on the same handle rereads the file, which the kernel regenerates
            // with current counters.
            cpuUsageReaderFirst.seek(0);
            load = cpuUsageReaderFirst.readLine();
            cpuUsageReaderFirst.close();

            cpuInfoAfter = load.split(" +");

            //Total all usages from our reported cpu use after time.
            idleAfter = Long.parseLong(cpuInfoAfter[4]);
            totalAfter = Long.parseLong(cpuInfoAfter[1]) + Long.parseLong(cpuInfoAfter[2]) + Long.parseLong(cpuInfoAfter[3])
                    + Long.parseLong(cpuInfoAfter[5]) + Long.parseLong(cpuInfoAfter[6]) + +Long.parseLong(cpuInfoAfter[7]);

            // Busy ticks are divided by busy-plus-idle ticks over the sample window, so the result
            // is a fraction from 0 to 1, not a percentage. Example: busy 1000→1060 and idle
            // 4000→4080 give 60 / 140 = 0.43.
            double totalFinal = totalAfter - totalBefore;
            double totalUsage = totalAfter + idleAfter - totalBefore - idleBefore;

            //Calculate CPU usage by dividing difference in total before and after with the difference of total usage with idle usage
            double checkDivide = (totalFinal / totalUsage);

            //Check our calculation is within acceptable bounds, if not, return an error value
            if (checkDivide < 0 || checkDivide > 1) {
                mCpuUsage = TUException.getDefaultErrorCode();
            } else {
                // If neither counter moved, 0 / 0 gives NaN. NaN passes the bounds check because
                // every comparison with it is false. new BigDecimal(NaN) then throws
                // NumberFormatException, and the catch returns the error code.
                mCpuUsage = new BigDecimal((totalFinal / totalUsage)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }

        } catch (IOException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
            mCpuUsage = TUException.getDefaultErrorCode();
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
            mCpuUsage = TUException.getDefaultErrorCode();
        }

        return mCpuUsage;
    }

    // Parse /proc/mounts for our mount points and append path to output list
    private static List<String> readMountPoints() throws IOException
    {
        List<String> output = new ArrayList<String>();
        File procMountsFile = new File("/proc/mounts");
        // Without /proc/mounts an empty list is returned, not null.
        if (procMountsFile.exists())
        {
            BufferedReader procMountsReader = new BufferedReader(new InputStreamReader(new FileInputStream(procMountsFile), "UTF-8"));
            String line;

            while ((line = procMountsReader.readLine()) != null)
            {
                if (line.contains(" /storage/"))
                {
                    String[] parts = line.split(" ");

                    // parts[1] is the mount-point field of a /proc/mounts line. The primary
                    // external directory, emulated views and "self" paths are excluded so they are
                    // not counted again. Duplicates are dropped because one path can be mounted
                    // more than once.
                    if ((!parts[1].equals(Environment.getExternalStorageDirectory().getAbsolutePath())) && (!parts[1].contains("emulated")) && (!parts[1].contains("self")))
                    {
                        if (!output.contains(parts[1])) {
                            output.add(parts[1]);
                        }
                    }
                }
            }

            procMountsReader.close();
        }
        return output;
    }

    //Returns the total number of bytes on a particular path
    @SuppressWarnings("deprecation")
    private static long getTotalSpace(String path)
    {
        StatFs stats = new StatFs(path);

        long result;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            result = stats.getBlockCountLong() * stats.getBlockSizeLong();
        }
        else
        {
            // Before API 18 only int getters exist. Casting one operand first keeps the product in
            // long: 4,000,000 blocks × 4096 bytes = 16,384,000,000, past the int limit.
            result = (long)stats.getBlockCount() * stats.getBlockSize();
        }

        return result;
    }


    //Returns the total number of available bytes on a particular path
    @SuppressWarnings("deprecation")
    private static long getAvailableSpace(String path)
    {
        StatFs stats = new StatFs(path);

        long result;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            result = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
        }
        else
        {
            result = (long)stats.getAvailableBlocks() * stats.getBlockSize();
        }

        return result;
    }

    //utility method to convert a kilobyte count to a string representing KB, MB, GB or TB.
    private static String formatKilobytes(double kilobytes) {
        String convertedString = null;

        // The error code is passed through as null rather than formatted.
        if (kilobytes != TUException.getDefaultErrorCode())
            try {
                DecimalFormat twoDecimals = new DecimalFormat("#.##");
                double megabytes = kilobytes / 1024;
                double gigabytes = kilobytes / (1024 * 1024);
                double terabytes = kilobytes / (1024 * 1024 * 1024);
                if (terabytes > 1) {
                    convertedString = twoDecimals.format(terabytes).concat(" TB");
                } else if (gigabytes > 1) {
                    convertedString = twoDecimals.format(gigabytes)
                            .concat(" GB");
                } else if (megabytes > 1) {
                    convertedString = twoDecimals.format(megabytes)
                            .concat(" MB");
                } else {
                    convertedString = twoDecimals.format(kilobytes).concat(
                            " KB");
                }
            } catch (Exception e) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, e.getMessage(), e);
            }

        return convertedString;
    }

}
