/*
 * Static helpers shared by the SDKs, plus one static timestamp used to notice the wall clock
 * moving back. Database exceptions map to an error enum; permissions, captive portal and package
 * details are read from the platform with a fallback on failure; dotted versions compare
 * numerically; and files are copied, zipped and cleaned up in the files directory, where
 * TEMPZIP.zip and the name_seconds.zip copies live.
 */
package com.pritavex.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Common helpers of the SDKs: files and zips, permissions, versions, time and database errors.
 */
public final class TUUtilityFunctions {
    private static final String TAG = "TUUtilityFunctions";
    /**
     * The database archive that exports upload, in the files directory.
     */
    private static final String ARCHIVE_NAME = "TEMPZIP.zip";
    /**
     * Last wall-clock reading in milliseconds; 0 until the first call, so the first check always
     * reports stable.
     */
    private static long lastSystemTime = 0;

    private TUUtilityFunctions() {
    }

    public enum DBError {
        DB_DISK_FULL, DB_DISK_MALFORMED, DB_DISK_IO_ERROR, DB_CANTOPEN, DB_READ_ONLY, DB_LOCKED, DB_SQL_EXCEPTION, NOT_DB_ERROR
    }

    /**
     * The specific SQLite subclasses are tested first because they all extend SQLException; the
     * other way round, every database error would map to DB_SQL_EXCEPTION.
     */
    public static DBError getDBError(Exception e) {
        if (e instanceof SQLiteFullException) return DBError.DB_DISK_FULL;
        if (e instanceof SQLiteDatabaseCorruptException) return DBError.DB_DISK_MALFORMED;
        if (e instanceof SQLiteDiskIOException) return DBError.DB_DISK_IO_ERROR;
        if (e instanceof SQLiteCantOpenDatabaseException) return DBError.DB_CANTOPEN;
        if (e instanceof SQLiteReadOnlyDatabaseException) return DBError.DB_READ_ONLY;
        if (e instanceof SQLiteDatabaseLockedException) return DBError.DB_LOCKED;
        return (e instanceof SQLException) ? DBError.DB_SQL_EXCEPTION : DBError.NOT_DB_ERROR;
    }

    public static long getCurrentTimeSecondsRounded(long millis) {
        // Rounds half up to the nearest second: 1499 ms gives 1 and 1500 ms gives 2.
        return Math.round(millis / 1000.0);
    }

    /**
     * False when the wall clock went back since the previous call.
     */
    public static synchronized boolean checkSystemTimeStability() {
        long now = System.currentTimeMillis();
        // Equal readings count as stable; the reading is stored either way, so one step back is
        // reported once and later calls compare against the new time.
        boolean stable = now >= lastSystemTime;
        lastSystemTime = now;
        return stable;
    }

    /**
     * The app's uid, or 0 when it cannot be read, which makes callers use the device totals.
     */
    public static int getUidFromName(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
        } catch (Exception e) {
            return 0;
        }
    }

    public static <P> void executeConcurrentAsync(AsyncTask<P, ?, ?> task, P[] params) {
        // Uses the shared thread pool so tasks run in parallel, unlike execute, which on recent
        // platforms runs them one at a time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    // ---------------------------------------------------------------------------------------------
    // Permissions
    // ---------------------------------------------------------------------------------------------

    /**
     * Is the permission granted at run time?
     */
    public static boolean advancedCheckforPermission(Context context, String permission) {
        // Checks this process's own pid and uid, so it reflects what the app itself holds.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does the manifest request the permission?
     */
    public static boolean checkPermissionRequested(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none, which gives false
            // here.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Logs each permission the manifest does not request.
     */
    public static void checkAllPermissionStrings(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Each permission is a separate package lookup, and the loop never stops early, so
            // every missing one is logged.
            if (!checkPermissionRequested(context, permission)) {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Missing permission: " + permission, null);
            }
        }
    }

    public static boolean checkLocationPermissionAvailability(Context context) {
        return advancedCheckforPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            || advancedCheckforPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Is the active network held by a captive portal? Gives unknownValue where the platform cannot tell.
     */
    public static boolean checkIfOnCaptivePortal(Context context, boolean unknownValue) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetwork exists only from API 23, so on older platforms the network stays
            // null and the unknown value is returned.
            Network network = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? cm.getActiveNetwork() : null;
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            return caps == null ? unknownValue : caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        } catch (Exception e) {
            return unknownValue;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Versions
    // ---------------------------------------------------------------------------------------------

    public static String getSDKVersionPreference(Context context) {
        return TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceSDKVersion);
    }

    public static void setSDKVersionPreference(Context context, String version) {
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceSDKVersion, version);
    }

    /**
     * Stores the app's current version and target SDK.
     */
    public static void resetPackageInfoPrefs(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Stored as name and code joined by a colon, for example 2.1:37.
            TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceVersionNameAndCode, info.versionName + ":" + info.versionCode);
            TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceAppSDKTargetVersion, String.valueOf(context.getApplicationInfo().targetSdkVersion));
        } catch (Exception e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low, TAG, "Package info not stored: " + e.getMessage(), e);
        }
    }

    /**
     * Compares dotted versions part by part; a missing stored version counts as the lowest.
     */
    private static int compareVersions(String current, String stored) {
        String[] a = current == null ? new String[0] : current.split("\\.");
        String[] b = stored == null ? new String[0] : stored.split("\\.");
        // Runs to the longer length, padding the shorter with zeros: 1.10 against 1.9 gives 10 >
        // 9, so positive; 1.0 against 1 is equal.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(versionPart(a, i), versionPart(b, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            // A part that is not a plain integer, such as 2a or the empty part in 1..2, counts as
            // 0.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean versionStringIncreased(String current, String stored) {
        // With no stored version any current version with a non-zero part counts as increased; 0
        // or 0.0 does not.
        return compareVersions(current, stored) > 0;
    }

    public static boolean versionStringDecreased(String current, String stored) {
        // A null stored version never counts as decreased, even though it compares lowest.
        return stored != null && compareVersions(current, stored) < 0;
    }

    // ---------------------------------------------------------------------------------------------
    // Files and zips
    // ---------------------------------------------------------------------------------------------

    public static boolean copy(File src, File dst) {
        // Overwrites dst; both streams close even when the copy fails, and only IOException is
        // caught.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            pipe(in, out);
            return true;
        } catch (IOException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Copy failed: " + e.getMessage(), e);
            return false;
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop; on a zip input that is
        // the end of the current entry.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private static void addEntry(ZipOutputStream zip, File file) throws IOException {
        // Entries are named by file name only, so two files with the same name from different
        // folders collide, and ZipOutputStream rejects a duplicate entry with ZipException.
        zip.putNextEntry(new ZipEntry(file.getName()));
        try (InputStream in = new FileInputStream(file)) {
            pipe(in, zip);
        }
        zip.closeEntry();
    }

    public static ArrayList<File> findFilesWithExtension(File dir, String extension) {
        ArrayList<File> found = new ArrayList<File>();
        // listFiles gives null when dir is not a directory or cannot be read, which yields an
        // empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // The extension is given without its dot: log matches a.log but not alog or
                // a.log.bak.
                if (f.isFile() && f.getName().endsWith("." + extension)) {
                    found.add(f);
                }
            }
        }
        return found;
    }

    /**
     * Zips every file of the directory except the zip itself.
     */
    public static void zipDirectory(File dir, File outZip) throws IOException {
        File[] files = dir.listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outZip))) {
            for (File f : files == null ? new File[0] : files) {
                // Only top-level regular files are zipped; outZip is skipped because it may sit in
                // the same directory and is being written during the loop.
                if (f.isFile() && !f.equals(outZip)) {
                    addEntry(zip, f);
                }
            }
        }
    }

    /**
     * Rewrites the zip with the file added; a null file leaves it as it is.
     */
    public static void addFilesToExistingZip(File zipFile, File file) throws IOException {
        if (file == null) {
            return;
        }
        // The new zip is built beside the old one and swapped in at the end, so the original stays
        // intact if copying fails.
        File temp = new File(zipFile.getPath() + ".tmp");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Only entry names carry over into fresh entries, and each entry's data is copied
                // by reading to the end of that entry.
                out.putNextEntry(new ZipEntry(e.getName()));
                pipe(in, out);
                out.closeEntry();
            }
            // A file whose name already exists in the zip makes this throw ZipException, leaving
            // the original zip untouched.
            addEntry(out, file);
        }
        // Delete comes before rename so the rename meets no existing file; if either step fails an
        // IOException is thrown and the .tmp file stays.
        if (!zipFile.delete() || !temp.renameTo(zipFile)) {
            throw new IOException("Cannot replace " + zipFile);
        }
    }

    /**
     * Zips the database file, with its journal files, into TEMPZIP.zip in the files directory.
     */
    public static boolean archiveExistingDBFile(Context context, String dbName) {
        File db = context.getDatabasePath(dbName);
        if (!db.isFile()) {
            return false;
        }
        // Takes every file in the database folder whose name starts with dbName, which includes
        // journal, WAL and shared-memory files named after it.
        File[] files = db.getParentFile().listFiles();
        // FileOutputStream truncates, so each call replaces the previous archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(context.getFilesDir(), ARCHIVE_NAME)))) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(dbName)) {
                    addEntry(zip, f);
                }
            }
            return true;
        } catch (IOException e) {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high, TAG, "Archiving " + dbName + " failed: " + e.getMessage(), e);
            return false;
        }
    }

    public static long getArchiveZipFileSize(Context context) {
        // File.length gives 0 when the archive does not exist.
        return new File(context.getFilesDir(), ARCHIVE_NAME).length();
    }

    /**
     * Deletes the given file, or with null the archive and every export copy (name_seconds.zip)
     * in the files directory. True when everything asked for is gone.
     */
    public static boolean cleanUpTempDBFiles(Context context, String path) {
        if (path != null) {
            File f = new File(path);
            // A file that is already absent counts as deleted.
            return !f.exists() || f.delete();
        }
        boolean deleted = true;
        File[] files = context.getFilesDir().listFiles();
        for (File f : files == null ? new File[0] : files) {
            // The pattern needs at least one character, an underscore, digits and .zip:
            // export_42.zip matches, export_.zip and export_42.zip.bak do not.
            if (f.isFile() && (f.getName().equals(ARCHIVE_NAME) || f.getName().matches(".+_\\d+\\.zip"))) {
                // &= keeps deleting after a failure and reports false at the end if any file
                // stayed.
                deleted &= f.delete();
            }
        }
        return deleted;
    }
}
