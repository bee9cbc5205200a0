/*
 * Gives typed access to the library's stored settings through PreferenceHelper, with one fixed key
 * per setting and a fresh helper created on each call. Most getters supply a default when the key
 * is absent. The authentication key and server base URL are kept encrypted with AesCipher: setters
 * store the cipher text, and getters decrypt it and fall back to built-in defaults when nothing
 * usable comes back. setMaxAlarm is the flag written by MultiRunChecker.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;

public final class PreferenceUtil
{
  /**
   * Reads false until setStartAlarm has stored a value.
   */
  public static boolean isStartAlarm(Context paramContext)
  {
    return new PreferenceHelper(paramContext).getBoolean("pref_is_start_alarm", false);
  }

  public static void setStartAlarm(Context paramContext, Boolean paramBoolean)
  {
    // The Boolean is unboxed, so a null argument throws NullPointerException; the same holds for
    // every Boolean-object setter here.
    new PreferenceHelper(paramContext).putBoolean("pref_is_start_alarm", paramBoolean.booleanValue());
  }

  public static boolean isStartSpeedAlarm(Context paramContext)
  {
    return new PreferenceHelper(paramContext).getBoolean("pref_is_start_speed_alarm", false);
  }

  public static void setStartSpeedAlarm(Context paramContext, Boolean paramBoolean)
  {
    new PreferenceHelper(paramContext).putBoolean("pref_is_start_speed_alarm", paramBoolean.booleanValue());
  }

  public static void setStayIn(Context paramContext, Boolean paramBoolean)
  {
    new PreferenceHelper(paramContext).putBoolean("pref_is_stay_in", paramBoolean.booleanValue());
  }

  public static void setStopAlarm(Context paramContext, Boolean paramBoolean)
  {
    new PreferenceHelper(paramContext).putBoolean("pref_is_stop_alarm", paramBoolean.booleanValue());
  }

  public static void setMaxAlarm(Context paramContext, Boolean paramBoolean)
  {
    new PreferenceHelper(paramContext).putBoolean("pref_is_max_alarm", paramBoolean.booleanValue());
  }

  public static int getLogInterval(Context paramContext)
  {
    // Defaults to 1800 when no interval has been stored.
    return new PreferenceHelper(paramContext).getInt("pref_log_interval_key", 1800);
  }

  public static void setTrafficMobileDown(Context paramContext, long paramLong)
  {
    new PreferenceHelper(paramContext).putLong("pref_key_traffic_mobiledown", paramLong);
  }

  public static void setTrafficMobileUp(Context paramContext, long paramLong)
  {
    new PreferenceHelper(paramContext).putLong("pref_key_traffic_mobileup", paramLong);
  }

  public static void setTrafficWifiDown(Context paramContext, long paramLong)
  {
    new PreferenceHelper(paramContext).putLong("pref_key_traffic_wifidown", paramLong);
  }

  public static void setTrafficWifiUp(Context paramContext, long paramLong)
  {
    new PreferenceHelper(paramContext).putLong("pref_key_traffic_wifiup", paramLong);
  }

  public static void setLogHighPrecise(Context paramContext, String paramString)
  {
    new PreferenceHelper(paramContext).putString("pref_key_log_high_precise", paramString);
  }

  public static void setLogServerSendOnOff(Context paramContext, boolean paramBoolean)
  {
    new PreferenceHelper(paramContext).putBoolean("pref_key_log_server_send_onoff", paramBoolean);
  }

  public static void setContinueLogSendFlag(Context paramContext, boolean paramBoolean)
  {
    new PreferenceHelper(paramContext).putBoolean("pref_config_continue_log_send_flag", paramBoolean);
  }

  public static int getLogUnsendLimit(Context paramContext)
  {
    // Defaults to 1 when no limit has been stored.
    return new PreferenceHelper(paramContext).getInt("pref_log_unsend_limit", 1);
  }

  public static void setLogUnsendLimit(Context paramContext, int paramInt)
  {
    new PreferenceHelper(paramContext).putInt("pref_log_unsend_limit", paramInt);
  }

  public static String getAuthenticationKey(Context paramContext) {
    PreferenceHelper localPreferenceHelper = new PreferenceHelper(paramContext);
    String str1 = null;
    try
    {
      // A missing key passes null to decrypt; any exception from reading or decrypting is logged
      // and leaves str1 null.
      String str2 = localPreferenceHelper.getString("pref_key_lorrara_authentication_key", null);
      str1 = AesCipher.decrypt("PLACEHOLDER_KEY1", str2);
    }
    catch (Exception localException)
    {
      LorraraLogger.log(paramContext, "Preference", localException.getMessage());
    }
    // Null or empty results fall back to the built-in key, so callers never receive null or an
    // empty string.
    if ((str1 == null) || ("".equals(str1))) {
      str1 = "YOUR_AUTHENTICATION_KEY";
    }
    return str1;
  }

  public static void setAuthenticationKey(Context paramContext, String paramString) {
    PreferenceHelper localPreferenceHelper = new PreferenceHelper(paramContext);
    String str = "";
    try
    {
      // If encryption throws, the message is logged and an empty string is stored in place of the
      // key.
      str = AesCipher.encrypt("PLACEHOLDER_KEY1", paramString);
    }
    catch (Exception localException)
    {
      LorraraLogger.log(paramContext, "Preference", localException.getMessage());
    }
    localPreferenceHelper.putString("pref_key_lorrara_authentication_key", str);
  }

  public static String getServerBaseUrl(Context paramContext) {
    PreferenceHelper localPreferenceHelper = new PreferenceHelper(paramContext);
    String str1 = null;
    try
    {
      String str2 = localPreferenceHelper.getString("pref_key_lorrara_server_base_url_key", null);
      // Decrypted with a different key string from the authentication key; failures and missing
      // values fall back to the built-in base URL below.
      str1 = AesCipher.decrypt("PLACEHOLDER_KEY2", str2);
    }
    catch (Exception localException)
    {
      LorraraLogger.log(paramContext, "Preference", localException.getMessage());
    }
    if ((str1 == null) || ("".equals(str1))) {
      str1 = "https://log.example/mobile";
    }
    return str1;
  }

  public static void setServerBaseUrl(Context paramContext, String paramString) {
    PreferenceHelper localPreferenceHelper = new PreferenceHelper(paramContext);
    String str = "";
    try
    {
      // Uses the same key string as getServerBaseUrl so the getter can decrypt it; on failure an
      // empty string is stored.
      str = AesCipher.encrypt("PLACEHOLDER_KEY2", paramString);
    }
    catch (Exception localException)
    {
      LorraraLogger.log(paramContext, "Preference", localException.getMessage());
    }
    localPreferenceHelper.putString("pref_key_lorrara_server_base_url_key", str);
  }

  public static String getListenerKey(Context paramContext) {
    // Returns null when no listener key has been stored.
    return new PreferenceHelper(paramContext).getString("pref_on_network_connectivity_listener_key", null);
  }

  public static void setListenerKey(Context paramContext, String paramString)
  {
    new PreferenceHelper(paramContext).putString("pref_on_network_connectivity_listener_key", paramString);
  }

  public static String getDownloadUrl(Context paramContext)
  {
    // Returns an empty string, not null, when no download URL has been stored.
    return new PreferenceHelper(paramContext).getString("pref_download_url", "");
  }

  public static void setDownloadUrl(Context paramContext, String paramString)
  {
    new PreferenceHelper(paramContext).putString("pref_download_url", paramString);
  }
}
