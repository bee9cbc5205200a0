package com.pritavex.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.logger.TUBaseLogCode;
import com.pritavex.utilities.logger.TULog;

/**
 * A Set Of Common Database Utility Functions
 */
public class DatabaseUtilityFunctions
    {
    private static final String TAG = "TUDBUtilityFunctions";
    /**
     * Setter bounds in bytes: soft stays within 5 to 10 MiB and hard within 8 to 16 MiB; 5 * 1024
     * * 1024 is 5,242,880 bytes.
     */
    private static final long minSoftFileSizeLimitation = 5 * 1024 * 1024;
    private static final long minHardFileSizeLimitation = 8 * 1024 * 1024;
    private static final long maxSoftFileSizeLimitation = 10 * 1024 * 1024;
    private static final long maxHardFileSizeLimitation = 16 * 1024 * 1024;
    /**
     * Set once the soft-limit broadcast has gone out, so checkDatabaseSize sends it only once
     * until setLimitNotified(false) is called.
     */
    private static boolean limitNotified = false;
    /**
     * Defaults sit at the minimums, 5 MiB soft and 8 MiB hard, so soft starts at or below hard as
     * both setters require.
     */
    private static long softFileSizeLimitation = 5 * 1024 * 1024;
    private static long hardFileSizeLimitation = 8 * 1024 * 1024;

    /**
     * Passing false re-arms the one-time soft-limit broadcast in checkDatabaseSize.
     */
    public static void setLimitNotified(boolean notification)
        {
        DatabaseUtilityFunctions.limitNotified = notification;
        }

    /**
     * Get a Cursor to a set of rows in a Table
     * based on a minimum and maximum record IDs.
     * @param db: SQLiteDatabase Class Object (Writable DB)
     * @param tableName: String Value of the Name of the Table you want Data from
     * @param minID: int Value for the Lowest Record ID to Collect Data
     * @param maxID: int Value for the Highest Record ID to Collect Data
     * @return A Cursor Object with the Rows From The Database
     */
    public static Cursor queryRowRange(SQLiteDatabase db,
            String tableName, int minID, int maxID)
        {
        Cursor c = null;
        // Both bounds are inclusive and rows come back in ascending _id order, so the table needs
        // an _id column. The table name and IDs go into the SQL text as given.
        String squery =  "SELECT " + tableName
                + ".* FROM " +
                tableName   +
                " WHERE " + "_id" +
                " BETWEEN " + minID + " AND " + maxID +
                "  ORDER BY " + "_id";

        // On SQLException the error is logged and null is returned; otherwise the caller owns the
        // cursor and must close it.
        try
            {
            c = db.rawQuery(squery, null);
            }
        catch (SQLException sqle)
            {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low,
                    TAG, "Get cursor for table "  + tableName + " failed: " +
                            sqle.getMessage(),
                    sqle);
            }

        return c;
        }

    /**
     * Delete all Table Rows From All Tables in the Database
     * and Optionally Clear the _Auto-Increment Index
     * @param db: SQLiteDatabase Class Object (Writable DB)
     * @param resetAutoIncrementIndex: Reset Auto Increment When True
     */
    public static void clearDatabase(SQLiteDatabase db,
            boolean resetAutoIncrementIndex)
        {
        Cursor c = null;

        // Lists every table, including SQLite and Android internal ones, which the loop filters
        // out below.
        String squery = "SELECT name FROM sqlite_master WHERE type='table'";
        try
            {
            c = db.rawQuery(squery, null);

            //Clear Auto-Increment Values if specified
            if(resetAutoIncrementIndex)
                {
                // Emptying sqlite_sequence makes AUTOINCREMENT counters start again, so new rows
                // reuse IDs from 1. This happens only when the flag is true.
                db.delete("sqlite_sequence", null, null);
                }


            if(c.moveToFirst())
                {
                while(!c.isAfterLast())
                    {
                    String tName = c.getString(0);

                    // Internal tables are skipped; sqlite_sequence is handled above only when the
                    // flag asks for it.
                    if((!(tName.equals("android_metadata")))&&
                             (!(tName.equals("sqlite_sequence"))))
                        {
                        db.delete(tName, null, null);
                        }

                    c.moveToNext();
                    }
                }
            }
         catch (Exception e)
             {
             // No transaction wraps the deletes, so a failure mid-loop leaves the tables already
             // emptied empty and the rest untouched.
             TULog.utilitiesLog(TUBaseLogCode.ERROR.high,
                     TAG, "Clear DB failed: " + e.getMessage(),
                     e);
             }
        finally
           {
           if(c != null && !c.isClosed())
               {
               try
                   {
                   c.close();
                   }
               catch (Exception e)
                   {
                   e.printStackTrace();
                   }
               }
           }
        }

    /**
     * Delete all the rows of a table.
     *
     * @param db
     *            - The SQLiteDatabase to need to query.
     * @param tableName
     *            - Table name you want to delete the rows of.
     * @return if rows were deleted or not.
     */
    public static boolean deleteTableRows(final SQLiteDatabase db,
            String tableName)
        {
        boolean rowsDeleted = false;
        // A where clause of "1" matches every row; the platform returns the removed-row count only
        // for a non-null clause, so the true/false result depends on it.
        String tableDeleteTag = "1";

        try
            {
            int r = db.delete(tableName, tableDeleteTag, null);
            // False covers both an already empty table and a logged failure.
            if (r > 0)
                {
                rowsDeleted = true;
                }
            }
        catch (Exception e)
            {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.high,
                    TAG, "Delete table rows failed: " + e.getMessage(), e);
            }

        return rowsDeleted;
        }

    /**
     * Delete the last row of a table.
     *
     * @param db
     *            - The SQLiteDatabase to need to query.
     * @param tableName
     *            - Table name you want to delete the rows of.
     * @param IdColumnName
     * 			  - Id Column Name
     * @return if rows were deleted or not.
     */
    public static boolean deleteLastTableRow(
            final SQLiteDatabase db,
            String tableName,
            String IdColumnName)
        {
        boolean rowsDeleted = false;

        try
            {
            // Builds "id = (SELECT MAX( id) FROM table)". On an empty table MAX is NULL, nothing
            // matches, and false is returned.
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(IdColumnName);
            strBuilder.append(" = (");
            strBuilder.append("SELECT MAX( ");
            strBuilder.append(IdColumnName);
            strBuilder.append(") FROM ");
            strBuilder.append(tableName);
            strBuilder.append(")");

            int r = db.delete(tableName, strBuilder.toString(), null);
            if (r > 0)
                {
                rowsDeleted = true;
                }
            }
        catch (Exception e)
            {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.high,
                    TAG, "Delete Last Table Row failed: " + e.getMessage(), e);
            }

        return rowsDeleted;
        }


    /**
     * Returns a Cursor to all rows in a table from the database
     * @param db: SQLiteDatabase Class Object (Writable Database)
     * @param tableName: String Value of the Name of the Table you want Data from
     * @return A cursor object with the rows from the database
     */
    public static Cursor getAllTableData(SQLiteDatabase db, String tableName)
        {
        Cursor c = null;
        // Same contract as queryRowRange without bounds: null on SQLException, otherwise the
        // caller closes the cursor.
        String squery =  "SELECT " + tableName
                + ".* FROM " +
                tableName   + " ORDER BY " + "_id";
        try
            {
            c = db.rawQuery(squery, null);
            }
        catch (SQLException sqle)
            {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.low,
                            TAG, "Get all data from table failed: " + sqle.getMessage(),
                            sqle);
            }

        return c;
        }



    /**
     * This function takes a cursor and converts all the information
     * within to a stringTable and returns that data.
     *
     * @param c ; Cursor of data to convert
     *
     * @return ; String Table of Cursor data.
     */
    public static String[][] cursorToStringTable(Cursor c)
        {
        // Reads from the first row whatever the cursor's position, and always closes the passed
        // cursor. Returns null for an empty cursor; a failure part-way returns the partly filled
        // table.
        int i = 0;
        int j = 0;
        String[][] sTable = null;
        try
            {
            j = 0;
            if (c.moveToFirst())
                {
                int cols = c.getColumnCount();
                int rows = c.getCount();
                sTable = new String[rows][cols];

                for (i = 0; i < rows; i++)
                    {
                    for (j = 0; j < cols; j++)
                        {
                        sTable[i][j] = c.getString(j);
                        }
                    c.moveToNext();
                    }
                }
            }
        catch (Exception e)
            {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low,
                    TAG, "Get cursor data failed: " + e.getMessage(), e);
            }
        finally
           {
           if(c != null && !c.isClosed())
               {
               c.close();
               }
           }

        return sTable;
        }

    /**
     * Returns the column names associated with a table.
     *
     * @param db
     *            - The database where the table were looking for resides.
     * @param table
     *            - Table in which we're looking for the column names.
     *
     * @return list of column keys, null indicates and error.
     */
    public static String[] getColumnNames(SQLiteDatabase db, String table)
        {
        String keyList[] = null;
        Cursor c = null;

        // LIMIT 1 keeps the read small. Column names come from the statement, so an empty table
        // still yields them.
        String squery = "SELECT * FROM " + table + " LIMIT 1";

        try
            {
            c = db.rawQuery(squery, null);
            keyList = c.getColumnNames();
            }
        catch (Exception e)
            {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low,
                    TAG, "Get column names failed: " + e.getMessage(), e);
            }
        finally
           {
           if(c != null && !c.isClosed())
               {
               c.close();
               }
           }
        return keyList;
        }

    /**
     * This is a function used to check if a database has any data.
     *
     * Warning! This function expects that there are at least 3 tables
     * in the database.
     *
     * @param db: SQLiteDatabase Class Object (Writable Database)
     * @return 1 if there is no useful data in the database
     * @return 0 if there is data in the database
     * @return -2 if there is not the right number of tables
     * @return -1 if there is an error with the db.
     */
    public static int isDatabaseEmpty(SQLiteDatabase db)
        {
        Cursor c = null;
        int flag = -1;
        String tName;

        String squery = "SELECT name FROM sqlite_master WHERE type='table'";

        try
            {
            c = db.rawQuery(squery, null);

            // The threshold counts every table listed, including android_metadata and
            // sqlite_sequence.
            if((c == null)||(c.getCount() < 3))
                {
                TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                        TAG, "DB contains: " + c.getCount()
                         + " but should have 7 tables.", null);

                flag = -2;
                }
            else
                {
                // Returns 0 at the first user table with rows; the finally block still closes the
                // cursor on that early return.
                if(c.moveToFirst())
                    {
                    while(!c.isAfterLast())
                        {
                        tName = c.getString(0);

                        if((!(tName.equals("android_metadata")))&&
                                (!(tName.equals("sqlite_sequence"))))
                            {
                            // getRowCount yields 0 on error, so an unreadable table counts as
                            // empty here.
                            int numberOfRows = getRowCount(db, tName);
                            if(numberOfRows > 0)
                                {
                                flag = 0;
                                return flag;
                                }
                            }
                        c.moveToNext();
                        }
                    // Reached only when every user table has zero rows.
                    flag = 1;
                    }
                }
            }
        catch (Exception e)
            {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                    TAG, "Is DB Empty query failed: " + e.getMessage(), e);
            }
        finally
           {
           if(c != null && !c.isClosed())
               {
               c.close();
               }
           }

        return flag;
        }

    /**
     * This function returns the id of the last record inserted in the specified table.
     *
     * @param db - Database to access table from
     * @param tableName- Name of table to query on
     * @return the id of the last record inserted or -1 if there was an error.
     */
    public static int getLastRecordId(SQLiteDatabase db, String tableName)
        {
        int lastEntry = -1;
        Cursor c = null;

        // MAX always yields exactly one row, even for an empty table; -1 survives only when the
        // query throws.
        String squery = "SELECT MAX(" + "_id" + ") FROM " + tableName;

        try
            {
            c = db.rawQuery(squery, null);

            if(c != null)
                {
                if(c.moveToNext())
                    {
                    lastEntry = c.getInt(0);
                    }
                }

            }
        catch (Exception e)
            {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                    TAG, "Get Last Record from table failed: " + tableName + " msg:" + e.getMessage(),
                       e);
            }
        finally
           {
           if(c != null && !c.isClosed())
               {
               c.close();
               }
           }

        return lastEntry;
        }

    /**
     * This function returns the total number of rows in a given table.
     *
     * @param db - Database to access table from
     * @param t - Name of table to query on
     * @return: The row count
     * @return: 0 if there was an error getting Data
     */
    public static int getRowCount(SQLiteDatabase db, String t)
        {
        Cursor c = null;
        // 0 doubles as the error value, so callers cannot tell an empty table from a failed count.
        int tCount = 0;

        String squery = "SELECT COUNT(*) FROM " + t;

        try
            {
            c = db.rawQuery(squery, null);

            if(c != null)
                {
                if(c.moveToNext())
                    {
                    tCount = c.getInt(0);
                    }
                }
            }
        catch (Exception e)
            {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                    TAG, "Get Total count from table " + t + " failed: " + e.getMessage(),
                       e);
            tCount = 0;
            }
        finally
           {
           if(c != null && !c.isClosed())
               {
               c.close();
               }
           }

        return tCount;
        }

    /**
     * Counts every table of the database, android_metadata and sqlite_sequence included.
     * @return the table count, 0 on error
     */
    public static int getTableCount(SQLiteDatabase db)
        {
        try
            {
            return Integer.parseInt(cursorToStringTable(db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table'", null))[0][0]);
            }
        catch (Exception e)
            {
            TULog.utilitiesLog(TUBaseLogCode.WARNING.high,
                    TAG, "Get table count failed: " + e.getMessage(), e);
            return 0;
            }
        }

    private static boolean getLimitNotified()
        {
        return limitNotified;
        }

    /**
     * This function returns the total number of rows in a given table based on the ID.
     *
     * @param db - Database to access table from
     * @param t - Name of table to query on
     * @return: The row count based on IDs
     * @return: -1 if there was an error getting Data
     */
    public static int getMaxIdFromTable(SQLiteDatabase db, String t)
        {
        int tCount = -1;
        Cursor c = null;

        // This is the largest _id, not a count. It matches the row count only when IDs run 1..n
        // with no gaps; IDs 1, 2, 5 give 5.
        String squery = "SELECT MAX(" + "_id" + ") FROM " + t;

        try
            {
            c = db.rawQuery(squery, null);

            if(!c.moveToFirst())
                {
                tCount = -1;
                } 
            else
                {
                tCount = c.getInt(0);
                }
            }
        catch (Exception e)
            {
            TULog.utilitiesLog(TUBaseLogCode.ERROR.low,
                    TAG, "Get Total count based on ID from table " + t + " failed: ", e);
            }
        finally
           {
           if(c != null && !c.isClosed())
               {
               c.close();
               }
           }
        return tCount;
        }

    public static long getHardFileSizeLimitation()
        {
        return hardFileSizeLimitation;
        }
    
    public static long getSoftFileSizeLimitation()
        {
        return softFileSizeLimitation;
        }

    private static long getDatabaseFileLength(Context context,
            String databaseName)
        {
        // File.length() is 0 when the file does not exist, so a missing database adds nothing to
        // the size check.
        return context.getDatabasePath(databaseName).length();
        }
    /**
     * Checks the database file size (plus the archive zip file size). If it's
     * above the hard limit, then returns TRUE; Otherwise, returns FALSE.
     * A broadcast is sent when the hard limit is reached, or once when the
     * soft limit is reached.
     * 
     * @param context the context used to locate the files
     * @param databaseName the name of the database file
     * @return true if the hard limit has been reached
     */
    public static boolean checkDatabaseSize(
            Context context,
            String databaseName)
        {
        boolean flag = false;
        long archiveZipFileSize = 0;
        long currentFileLength = -1;
        // The checked size is the database file plus the archive zip. For example, 7 MiB plus 1.5
        // MiB is 8.5 MiB, which meets the default 8 MiB hard limit and returns true.
        long sizeToCheck = getHardFileSizeLimitation(); //Hard Limit
        boolean hasExceededHardLimit = true;

        archiveZipFileSize = TUUtilityFunctions.getArchiveZipFileSize(context);
        currentFileLength   = getDatabaseFileLength(context, databaseName);
        currentFileLength += archiveZipFileSize;

        // The hard-limit broadcast goes out on every call at or above the limit; only the soft one
        // is limited to once.
        if (currentFileLength >= sizeToCheck)
            {
            flag = true;
            sendSizeLimitBroadcast(context, hasExceededHardLimit);
            }
        else
            {
            sizeToCheck = getSoftFileSizeLimitation(); //Soft Limit
            hasExceededHardLimit = false;
            
            // limitNotified is never cleared here, so dropping back under the soft limit does not
            // re-arm the broadcast.
            if(currentFileLength >= sizeToCheck 
                    && !getLimitNotified())
                {
                sendSizeLimitBroadcast(context, hasExceededHardLimit);
                setLimitNotified(true);
                }
            }

        return flag;
        }

    private static void sendSizeLimitBroadcast(Context context,
            boolean hasExceededHardLimit)
        {
        // The extra is true for the hard limit and false for the soft one. LocalBroadcastManager
        // delivers only to receivers in this app process.
        Intent intent = new Intent();
        intent.setAction(BroadcastConstants.getMaximumDBFileSizeLimitExceeded_Action());
        intent.putExtra(BroadcastConstants.getMaximumDBFileSizeLimitExceeded_Extra(), hasExceededHardLimit);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    /**
     * This method sets the hard limit for the file size in bytes
     * @param value the hard limit on file size in bytes
     * @throws TUException if the value is below the minimum, less than the soft limit or above the maximum limit
     */
    public static void setHardFileSizeLimitation(long value)
        throws TUException
        {
        // Hard must stay at or above the current soft limit. To raise both, set hard first; to
        // lower both, set soft first. With soft at 5 MiB and hard at 8 MiB, soft 10 MiB fails
        // until hard is at least 10 MiB.
        if (value >= minHardFileSizeLimitation && 
                value >= softFileSizeLimitation &&
                value <= maxHardFileSizeLimitation)
            {
            hardFileSizeLimitation = value;
            }
        else
            {
            throw new TUException("Specified value is below minimum or above maximum threshold. See the Documentation for help.");
            }
        }
    
    /**
     * This method sets the soft limit for the file size in bytes
     * @param value the soft limit on file size in bytes
     * @throws TUException if the value is less than minimum limit, above the hard limit or above the maximum limit
     */
    public static void setSoftFileSizeLimitation(long value)
        throws TUException
        {
        // Soft must stay at or below the current hard limit, so order the two setters as noted on
        // the hard setter.
        if (value >= minSoftFileSizeLimitation && 
                value <= hardFileSizeLimitation &&
                value <= maxSoftFileSizeLimitation)
            {
            softFileSizeLimitation = value;
            }
        else
            {
            throw new TUException("Specified value is below minimum or above maximum threshold. See the Documentation for help.");
            }
        }

    }
