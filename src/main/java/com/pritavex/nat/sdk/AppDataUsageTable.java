/*
 * Stores one row of per-app data usage per record in a SQLite table reached through DbUtilities.
 * buildUsageValues packs the CD, CID and TA0 to TA9 fields into ContentValues.
 * getUsageByConnection maps the TA1 text of each row for one CID to its _id, which is the id
 * updateUsageRecord expects. getPackageNames lists TA1 for every row. Each read or write first
 * checks that the table has rows, and logs any exception as a warning instead of throwing it, so
 * callers get an empty result rather than an error.
 */
package com.pritavex.nat.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class AppDataUsageTable {
   protected static final String TAG = "TNAT_DBTABLE_AppDataUsage";
   private static final String idColumn = "_id";
   static final String cdColumn = "CD";
   static final String connectionIdColumn = "CID";
   private static final String dataColumn0 = "TA0";
   private static final String dataColumn1 = "TA1";
   private static final String dataColumn2 = "TA2";
   private static final String dataColumn3 = "TA3";
   private static final String dataColumn4 = "TA4";
   private static final String dataColumn5 = "TA5";
   private static final String dataColumn6 = "TA6";
   private static final String dataColumn7 = "TA7";
   private static final String dataColumn8 = "TA8";
   private static final String dataColumn9 = "TA9";
   static final String tableName;

   /**
    * The list is empty when the table is empty or the query fails. The query has no ORDER BY or
    * DISTINCT, so duplicate TA1 values are all kept and the order is whatever SQLite returns.
    */
   static List<String> getPackageNames() {
      List<String> packageNames = new ArrayList<>();
      Cursor cursor = null;
      String query = null;
      if(!DbUtilities.isTableEmpty(tableName)) {
         try {
            query = "Select TA1 FROM " + tableName;
            cursor = DbUtilities.getDatabase().rawQuery(query, new String[0]);

            while(cursor.moveToNext()) {
               packageNames.add(cursor.getString(0));
            }
         } catch (Exception ex) {
            NatLogger.w(TAG, "Error retrieving a ADU records(list of packages)");
         } finally {
            if(cursor != null && !cursor.isClosed()) {
               cursor.close();
            }

         }
      }

      return packageNames;
   }

   /**
    * Only the row whose _id equals ID is changed, and a failed update is logged rather than
    * thrown.
    */
   static boolean updateUsageRecord(ContentValues values, int ID) {
      boolean result = false;
      if(!DbUtilities.isTableEmpty(tableName)) {
         try {
            DbUtilities.getDatabase().update(tableName, values, "_id='" + ID + '\'', null);
         } catch (Exception ex) {
            NatLogger.w(TAG, "Error Executing Update of ADU record in DB");
         }
      } else {
         result = true;
      }

      return result;
   }

   /**
    * Each key matches a column constant above. CD and TA2 to TA9 are boxed as Long, CID as
    * Integer, and TA0 and TA1 are stored as text.
    */
   static ContentValues buildUsageValues(long CD, int CID, String TA0, String TA1, long TA2, long TA3, long TA4, long TA5, long TA6, long TA7, long TA8, long TA9) {
      ContentValues values = new ContentValues();
      values.put("CD", Long.valueOf(CD));
      values.put("CID", Integer.valueOf(CID));
      values.put("TA0", TA0);
      values.put("TA1", TA1);
      values.put("TA2", Long.valueOf(TA2));
      values.put("TA3", Long.valueOf(TA3));
      values.put("TA4", Long.valueOf(TA4));
      values.put("TA5", Long.valueOf(TA5));
      values.put("TA6", Long.valueOf(TA6));
      values.put("TA7", Long.valueOf(TA7));
      values.put("TA8", Long.valueOf(TA8));
      values.put("TA9", Long.valueOf(TA9));
      return values;
   }

   static Bundle getUsageByConnection(int sessionID) {
      String query = null;
      Bundle result = new Bundle();
      Cursor cursor = null;
      if(!DbUtilities.isTableEmpty(tableName)) {
         try {
            // Rows come newest-first by _id, and a later putInt on the same TA1 key overwrites an
            // earlier one, so a repeated TA1 ends up mapped to its lowest _id. For example, if
            // rows 9 and 5 share TA1 "x", 9 is put first and 5 replaces it.
            query = "Select _id, TA1 FROM " + tableName + " WHERE CID=" + sessionID + " ORDER BY _id DESC";
            cursor = DbUtilities.getDatabase().rawQuery(query, new String[0]);

            while(cursor.moveToNext()) {
               int rowId = cursor.getInt(0);
               result.putInt(cursor.getString(1), rowId);
            }
         } catch (Exception ex) {
            NatLogger.w(TAG, "Error retrieving a ADU records");
         } finally {
            if(cursor != null && !cursor.isClosed()) {
               cursor.close();
            }

         }
      }

      return result;
   }

   static {
      // The table name comes from Constants and is set once, when the class loads.
      tableName = Constants.appDataUsageTableName;
   }
}
