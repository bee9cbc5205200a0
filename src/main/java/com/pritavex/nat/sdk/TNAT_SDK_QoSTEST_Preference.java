/*
 * Keeps QoS quota bookkeeping in a private SharedPreferences file. For each test id it stores a
 * last test time, a used-quota amount and a quota start time, under keys made of a prefix plus the
 * id. It also stores one full dynamic config string under a key with no id. The public methods
 * only build keys and delegate to four private helpers. Those helpers return the default or false
 * when the context is null, and log any exception instead of throwing it. Writes use apply, so a
 * true result means the edit was queued and is visible in memory, not that it has reached disk.
 */
package com.pritavex.nat.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.pritavex.utilities.logger.TUBaseLogCode;

public class TNAT_SDK_QoSTEST_Preference {
   /**
    * clearPreferences wipes every key in this file, including the entries for all test ids.
    */
   private static final String PREFERENCE_FILE = "com.Tutela.NAT.SDK:QoSTests";
   private static final String TAG = "TNAT_SDK_QoSTEST_Preference";
   /**
    * Keys are the prefix plus the id: an id of "abc" gives "TestSizeLastTestTime:abc".
    */
   private static final String PREFERENCE_LAST_TEST_TIME_PREFIX = "TestSizeLastTestTime:";
   private static final String PREFERENCE_CURRENT_QUOTA__PREFIX = "TestSizeCurrentQuota:";
   private static final String PREFERENCE_QUOTA_STARTTIME_PREFIX = "TestSizeQuotaStartTime:";
   /**
    * This is a single key for the whole file and takes no id suffix.
    */
   private static final String PREFERENCE_FULL_DYNAMIC_CONFIG = "TestSize_FullConfig:";

   static boolean setLastTestTime(Context context, String uniqueID, long time) {
      return setPreferenceLong(context, PREFERENCE_LAST_TEST_TIME_PREFIX + uniqueID, time);
   }

   static boolean setCurrentQuota(Context context, String uniqueID, long currentQuota) {
      return setPreferenceLong(context, PREFERENCE_CURRENT_QUOTA__PREFIX + uniqueID, currentQuota);
   }

   static boolean setFullDynamicConfig(Context context, String configString) {
      return setPreferenceString(context, PREFERENCE_FULL_DYNAMIC_CONFIG, configString);
   }

   static boolean setQuotaStartTime(Context context, String uniqueID, long startTime) {
      return setPreferenceLong(context, PREFERENCE_QUOTA_STARTTIME_PREFIX + uniqueID, startTime);
   }

   static String getFullDynamicConfig(Context context, String defaultValue) {
      return getPreferenceString(context, PREFERENCE_FULL_DYNAMIC_CONFIG, defaultValue);
   }

   static long getLastTestTime(Context context, String uniqueID, long defaultValue) {
      return getPreferenceLong(context, PREFERENCE_LAST_TEST_TIME_PREFIX + uniqueID, defaultValue);
   }

   static long getCurrentQuota(Context context, String uniqueID, long defaultValue) {
      return getPreferenceLong(context, PREFERENCE_CURRENT_QUOTA__PREFIX + uniqueID, defaultValue);
   }

   /**
    * The result is false when the context is null or the clear throws.
    */
   static boolean clearPreferences(Context context) {
      boolean retValue = false;
      if(null != context) {
         try {
            SharedPreferences.Editor editor = context.getSharedPreferences(getPreferenceFile(), Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.apply();

            retValue = true;
         } catch (Exception ex) {
            NatLogger.logException(TAG, "Error clearing the QOS Test Preferences", ex);
         }
      }

      return retValue;
   }

   static long getQuotaStartTime(Context context, String uniqueID, long defaultValue) {
      return getPreferenceLong(context, PREFERENCE_QUOTA_STARTTIME_PREFIX + uniqueID, defaultValue);
   }

   /**
    * The result is true once apply has queued the write.
    */
   private static boolean setPreferenceString(Context context, String preference, String value) {
      boolean returnValue = false;
      if(null != context) {
         try {
            SharedPreferences preferences = context.getSharedPreferences(getPreferenceFile(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(preference, value);
            editor.apply();

            returnValue = true;
         } catch (Exception ex) {
            NatLogger.logException(TAG, "Error setting the " + preference + " Preference with: " + value, ex);
         }
      }

      return returnValue;
   }

   /**
    * Unlike the other helpers, a failure here is logged at the low warning level.
    */
   private static boolean setPreferenceLong(Context context, String preference, long value) {
      boolean returnValue = false;
      if(null != context) {
         try {
            SharedPreferences preferences = context.getSharedPreferences(getPreferenceFile(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(preference, value);
            editor.apply();

            returnValue = true;
         } catch (Exception ex) {
            NatLogger.logExceptionAtLevel(TUBaseLogCode.WARNING.low, TAG, "Error setting the " + preference + " Preference with: " + value, ex);
         }
      }

      return returnValue;
   }

   private static String getPreferenceFile() {
      return PREFERENCE_FILE;
   }

   /**
    * The default is returned when the context is null or the key is absent. It is also returned
    * when reading throws, for example a ClassCastException if the key holds a different type.
    */
   private static long getPreferenceLong(Context context, String preference, long defaultValue) {
      long retValue = defaultValue;
      if(null != context) {
         try {
            SharedPreferences preferences = context.getSharedPreferences(getPreferenceFile(), Context.MODE_PRIVATE);
            retValue = preferences.getLong(preference, retValue);
         } catch (Exception ex) {
            NatLogger.logException(TAG, "Error getting the " + preference + " preference", ex);
         }
      }

      return retValue;
   }

   /**
    * The default is returned when the context is null, the key is absent or reading throws.
    */
   private static String getPreferenceString(Context context, String preference, String defaultValue) {
      String retValue = defaultValue;
      if(null != context) {
         try {
            SharedPreferences preferences = context.getSharedPreferences(getPreferenceFile(), Context.MODE_PRIVATE);
            retValue = preferences.getString(preference, retValue);
         } catch (Exception ex) {
            NatLogger.logException(TAG, "Error getting the " + preference + " preference. " + retValue + " will be used as the supplied default instead.", ex);
         }
      }

      return retValue;
   }
}
