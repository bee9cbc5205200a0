/*
 * Tests a full database export. A "TNData" database with one row in "qos" is exported over a
 * mobile network, and the test waits for the export-complete broadcast and then inspects the local
 * server's upload store. The server and database are set up before each test, and the database is
 * closed before the server stops.
 */
package com.pritavex.utilities.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.pritavex.utilities.BroadcastConstants;
import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.PritavexTestSupport;
import com.pritavex.utilities.TUConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseExporterTest {

    private final Context context = PritavexTestSupport.context();
    private LocalServer server;
    private SQLiteDatabase db;

    @Before
    public void database() throws Exception {
        server = PritavexTestSupport.startServer();
        // "TNData" is the database name the exporter is given below.
        db = context.openOrCreateDatabase("TNData", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE qos (_id INTEGER PRIMARY KEY AUTOINCREMENT, latency REAL)");
        db.execSQL("INSERT INTO qos (latency) VALUES (12.5)");
    }

    @After
    public void stop() {
        db.close();
        server.stop();
    }

    @Test
    public void theDatabaseIsZippedChargedOnMobileUploadedAndReported() throws Exception {
        // A mobile network makes the upload count against the cellular quota, which the test
        // checks afterward.
        PritavexTestSupport.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        // Registered before the export starts, so the completion broadcast cannot be missed.
        List<Intent> done = PritavexTestSupport.received(BroadcastConstants.getExportComplete_Action());

        DatabaseExporter.startExport(context, "TNData", db, "key-1", true);
        // The export finishes away from the test's own flow; await runs the main looper until the
        // completion broadcast has arrived.
        PritavexTestSupport.await("the export to complete", () -> !done.isEmpty());

        assertTrue(done.get(0).getBooleanExtra(BroadcastConstants.getExportCompleteSuccess_Extra(), false));
        assertTrue(done.get(0).getBooleanExtra(BroadcastConstants.getExportPendingExtra(), false));
        // Exactly one upload, named TNData_ followed by digits, is expected.
        File[] uploads = server.pritavex.uploads.toFile().listFiles();
        assertEquals(1, uploads.length);
        assertTrue(uploads[0].getName(), uploads[0].getName().matches("TNData_\\d+\\.zip"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(uploads[0]))) {
            // Collects every entry name; the database file itself must be stored as "TNData".
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("TNData"));
        // the upload was charged to the cellular quota, the rows were cleared, the copies removed
        assertTrue(Long.parseLong(TUConfiguration.getValueFromPreferenceKey(context, "CurrentMonthlyCellUsage")) > uploads[0].length());
        // The exported rows are deleted from the table.
        assertEquals(0, DatabaseUtilityFunctions.getRowCount(db, "qos"));
        assertFalse(new File(context.getFilesDir(), "TEMPZIP.zip").exists());
        // No zip remains in the files directory, TEMPZIP.zip included.
        assertEquals(0, context.getFilesDir().listFiles((d, n) -> n.endsWith(".zip")).length);
    }
}
