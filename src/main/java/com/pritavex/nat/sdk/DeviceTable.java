/*
 * Reads and writes device rows in a SQLite table. buildDeviceValues packs one row's fields into
 * ContentValues. updateUploadTimestamp writes T9 on the row that DatabaseUtilityFunctions reports
 * as the last one. getDeviceUid reads UID from the row with the lowest _id. setDeviceUid writes
 * UID to the row with _id 1 and then confirms the write by reading it back through getDeviceUid.
 * Exceptions are logged and turned into a fallback value or a false result.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pritavex.utilities.DatabaseUtilityFunctions;
import com.pritavex.utilities.TUException;

class DeviceTable {
   static final String TAG = "TNAT_DBTABLE_Device";
   static final String idColumn = "_id";
   static final String uidColumn = "UID";
   static final String deviceColumn0 = "D0";
   static final String deviceColumn1 = "D1";
   static final String deviceColumn3 = "D3";
   static final String column7 = "T7";
   static final String column8 = "T8";
   static final String column9 = "T9";
   static final String cdColumn = "CD";
   static final String deviceColumn10 = "TD10";
   static final String deviceColumn11 = "TD11";
   static final String deviceColumn12 = "TD12";
   static final String deviceColumn13 = "TD13";
   static final String deviceColumn14 = "TD14";
   static final String deviceColumn16 = "TD16";
   static final String deviceColumn17 = "TD17";
   static final String deviceColumn18 = "TD18";
   static final String deviceColumn19 = "TD19";
   static final String deviceColumn20 = "TD20";
   static final String tableName;

   /**
    * T8, TD19 and TD20 are boxed as Integer and T9, CD, TD11 and TD12 as Long. All other fields
    * are stored as text under keys matching the column constants.
    */
   static ContentValues buildDeviceValues(String UID, String D0, String D1, String D3, String T7, int T8, long T9, long CD, String TD10, long TD11, long TD12, String TD13, String TD14, String TD16, String TD17, String TD18, int TD19, int TD20) {
      ContentValues values = new ContentValues();
      values.put("UID", UID);
      values.put("D0", D0);
      values.put("D1", D1);
      values.put("D3", D3);
      values.put("T7", T7);
      values.put("T8", Integer.valueOf(T8));
      values.put("T9", Long.valueOf(T9));
      values.put("CD", Long.valueOf(CD));
      values.put("TD10", TD10);
      values.put("TD11", Long.valueOf(TD11));
      values.put("TD12", Long.valueOf(TD12));
      values.put("TD13", TD13);
      values.put("TD14", TD14);
      values.put("TD16", TD16);
      values.put("TD17", TD17);
      values.put("TD18", TD18);
      values.put("TD19", Integer.valueOf(TD19));
      values.put("TD20", Integer.valueOf(TD20));
      return values;
   }

   static boolean updateUploadTimestamp(long timestamp) {
      boolean result = true;

      try {
         SQLiteDatabase db = DbUtilities.getDatabase();
         // A returned id of 0 is taken to mean there is no row. In that case nothing is written,
         // but the method still returns true; it returns false only when an exception is thrown.
         int rowId = DatabaseUtilityFunctions.getLastRecordId(db, tableName);
         if(rowId != 0) {
            ContentValues values = new ContentValues();
            values.put("T9", Long.valueOf(timestamp));
            db.update(tableName, values, "_id='" + rowId + '\'', null);
         }
      } catch (Exception ex) {
         NatLogger.logException(TAG, "Error updating the Upload timestamp", ex);
         result = false;
      }

      return result;
   }

   static String getDeviceUid() {
      String query = null;
      // The fallback is the default error code turned into a string. It is returned when the table
      // is empty, when no row comes back, or when the query throws.
      String deviceId = String.valueOf(TUException.getDefaultErrorCode());
      Cursor cursor = null;
      if(!DbUtilities.isTableEmpty(tableName)) {
         try {
            // The row with the lowest _id is read, and cursor.getString returns null if that row's
            // UID column is NULL.
            query = "Select UID FROM " + tableName + " ORDER BY _id ASC LIMIT 1";
            cursor = DbUtilities.getDatabase().rawQuery(query, new String[0]);
            if(cursor != null && cursor.moveToFirst()) {
               deviceId = cursor.getString(0);
            }
         } catch (Exception ex) {
            NatLogger.logException(TAG, "Error retrieving a device ID", ex);
         } finally {
            if(cursor != null && !cursor.isClosed()) {
               cursor.close();
            }

         }
      }

      return deviceId;
   }

   static boolean setDeviceUid(String newUid) {
      boolean result = false;
      // On an empty table nothing is written and the method returns true.
      if(!DbUtilities.isTableEmpty(tableName)) {
         try {
            SQLiteDatabase db = DbUtilities.getDatabase();
            ContentValues values = new ContentValues();
            values.put("UID", newUid);
            // Only the row with _id 1 is updated, so success needs that row to exist. If it is
            // missing, the count is 0 and the result stays false.
            int rowsUpdates = db.update(tableName, values, "_id='1'", new String[0]);
            if(rowsUpdates == 1) {
               // The read-back takes the lowest _id row, which is row 1 whenever row 1 exists, so
               // it checks the value just written.
               String savedUid = getDeviceUid();
               if(savedUid != null && savedUid.equals(newUid)) {
                  result = true;
               }
            }
         } catch (Exception ex) {
            NatLogger.logException(TAG, "Error updating the Upload timestamp", ex);
         }
      } else {
         result = true;
      }

      return result;
   }

   static {
      // The table name comes from Constants and is set once, when the class loads.
      tableName = Constants.deviceTableName;
   }
}
