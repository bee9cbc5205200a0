/*
 * Tests version-string comparison and the mapping of SQLite exceptions to DBError values.
 */
package com.pritavex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import com.pritavex.utilities.TUUtilityFunctions.DBError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TUUtilityFunctionsTest {

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers: 154 > 99, although "154" sorts before "99" as text.
        assertTrue(TUUtilityFunctions.versionStringIncreased("4.5.154", "4.5.99"));
        // 10 > 9 in the second part decides the result before the extra third part matters.
        assertTrue(TUUtilityFunctions.versionStringIncreased("4.10", "4.9.9"));
        // A null old version counts as an increase but never as a decrease.
        assertTrue(TUUtilityFunctions.versionStringIncreased("4.5.154", null));
        assertFalse(TUUtilityFunctions.versionStringIncreased("4.5.154", "4.5.154"));
        // 4.5 against 4.5.1: the missing third part makes "4.5" the lower version, so it has
        // decreased.
        assertTrue(TUUtilityFunctions.versionStringDecreased("4.5", "4.5.1"));
        assertFalse(TUUtilityFunctions.versionStringDecreased("4.5.154", null));
    }

    @Test
    public void databaseErrorsAreToldApart() {
        // Specific subclasses get their own values. A plain SQLiteException maps to
        // DB_SQL_EXCEPTION, and any non-SQLite exception maps to NOT_DB_ERROR.
        assertEquals(DBError.DB_DISK_FULL, TUUtilityFunctions.getDBError(new SQLiteFullException()));
        assertEquals(DBError.DB_DISK_MALFORMED, TUUtilityFunctions.getDBError(new SQLiteDatabaseCorruptException()));
        assertEquals(DBError.DB_SQL_EXCEPTION, TUUtilityFunctions.getDBError(new SQLiteException("no such table")));
        assertEquals(DBError.NOT_DB_ERROR, TUUtilityFunctions.getDBError(new IllegalStateException()));
    }
}
