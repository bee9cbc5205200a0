/*
 * Holds fixed SDK values (id 0, database version 9, a version string and the required
 * permissions). It also gets and sets two file-size limits in InternalPreferences: a hard limit
 * defaulting to 8,388,608 (8 × 1024 × 1024) and a soft limit defaulting to 5,242,880 (5 × 1024 ×
 * 1024).
 */
package com.pritavex.nat.sdk;

class TNAT_SDK_SystemConfiguration {
   private static final String TAG = "TNAT_SDK_SysConfig";
   private static final int database_version = 9;
   private static final int sdkId = 0;
   private static String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.INTERNET"};
   private static final String SDK_Version = "4.5.154";

   static int getSdkId() {
      return sdkId;
   }

   static int getDatabaseVersion() {
      return database_version;
   }

   /**
    * The array itself is returned, so a caller that changes an entry changes it for every later
    * caller.
    */
   static String[] getRequiredPermissions() {
      return REQUIRED_PERMISSIONS;
   }

   static String getSDKVersion() {
      return SDK_Version;
   }

   static long getHardFileSizeLimitation() {
      return InternalPreferences.getLongPreferenceWithDefault(SdkState.getContext(), "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()", 8388608L);
   }

   static long getSoftFileSizeLimitation() {
      return InternalPreferences.getLongPreferenceWithDefault(SdkState.getContext(), "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()", 5242880L);
   }

   /**
    * This writes the key that getHardFileSizeLimitation reads.
    */
   static void setHardFileSizeLimitation(long limit) {
      InternalPreferences.setLongPreference(SdkState.getContext(), "TNAT_SDK_SystemConfiguration.getHardFileSizeLimitation()", limit);
   }

   /**
    * This writes the key that getSoftFileSizeLimitation reads.
    */
   static void setSoftFileSizeLimitation(long limit) {
      InternalPreferences.setLongPreference(SdkState.getContext(), "TNAT_SDK_SystemConfiguration.getSoftFileSizeLimitation()", limit);
   }
}
