/*
 * Turns one finished network test into a stored action log row. writeActionLog first reconciles
 * the download's redirect URL with the last one kept in preferences. It then picks a result code
 * from the download's error code and, on CDMA without Wi-Fi, from the phone's call state. The row
 * is built from all the passed-in state and saved through ActionLogDao into the general table or
 * the stay table, chosen by the log type argument paramInt1.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import jp.co.lorrara.networkconnectivity.lib.db.ActionLogDao;
import jp.co.lorrara.networkconnectivity.lib.db.dto.ActionLog;
import jp.co.lorrara.networkconnectivity.lib.speed.MeasuredData;
import jp.co.lorrara.networkconnectivity.lib.task.DownloadResult;
import jp.co.lorrara.networkconnectivity.lib.task.NetworkTestResult;

public final class ActionLogWriter
{
  /**
   * Writes one log row. paramNetworkTestResult and its downloadResult must be non-null. An empty
   * errorCode gives result code 8. Otherwise the code is 100, 11 or 12 by error code, or 13 for a
   * call on CDMA without Wi-Fi.
   */
  public static void writeActionLog(Context paramContext, SignalStrengthResolver paramSignalStrengthResolver, AlarmTaskHolder paramAlarmTaskHolder, NetworkTestResult paramNetworkTestResult, ActivityState paramActivityState, MeasuredData paramMeasuredData, int paramInt1, NetworkSnapshot paramNetworkSnapshot, boolean paramBoolean)
  {
    ActionLogDao.getInstance();
    DownloadResult localDownloadResult = paramNetworkTestResult.downloadResult;
    String errorCode = localDownloadResult.errorCode;
    // A missing redirect URL is filled from the last one stored in preferences, and a present one
    // replaces that stored value. The downloadResult is changed in place before the ActionLog is
    // built from the same test result.
    if (("".equals(localDownloadResult.redirectUrl)) || (localDownloadResult.redirectUrl == null)) {
      localDownloadResult.redirectUrl = new PreferenceHelper(paramContext).getString("pref_response_redirect_url", "");
    } else {
      new PreferenceHelper(paramContext).putString("pref_response_redirect_url", localDownloadResult.redirectUrl);
    }
    if (TextUtils.isEmpty(errorCode))
    {
      ActionLog localActionLog1 = new ActionLog(paramContext, paramSignalStrengthResolver, paramAlarmTaskHolder, paramNetworkTestResult, paramNetworkSnapshot, paramActivityState, paramMeasuredData, 8, paramInt1, paramBoolean);
      String tableName = "ActionLog";
      // stay-related log types go to their own table
      if ((paramInt1 == 25) || (paramInt1 == 26) || (paramInt1 == 27) || (paramInt1 == 28))
        tableName = "StayActionLog";
      ActionLogDao.save(paramContext, localActionLog1, tableName);
    }
    else
    {
      // Error codes not matched below keep 100; for example "-1003" gives 11 and "-2004" gives 12.
      int resultCode = 100;
      if (errorCode.equals("-1003")) {
        resultCode = 11;
      } else if ((errorCode.equals("-1001")) || (errorCode.equals("-1004")) || (errorCode.equals("-2001")) || (errorCode.equals("-2004"))) {
        resultCode = 12;
      }
      if (paramSignalStrengthResolver.isCdmaSignal()) {
        ConnectivityManager localConnectivityManager = (ConnectivityManager)paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
        // Counts as Wi-Fi only when an active network exists, is of Wi-Fi type and is connected; a
        // null active network means not Wi-Fi.
        boolean wifiConnected = localNetworkInfo != null ? localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ? (localNetworkInfo.isConnected()) : false : false;
        if (!wifiConnected)
        {
          // a call in progress on mobile data is logged with its own code
          int callState;
          if (paramSignalStrengthResolver.telephonyManager == null) {
            // With no TelephonyManager the sentinel matches neither call state below, so the code
            // from the error check stands.
            callState = Integer.MAX_VALUE;
          } else {
            callState = paramSignalStrengthResolver.telephonyManager.getCallState();
          }
          if ((callState == TelephonyManager.CALL_STATE_OFFHOOK) || (callState == TelephonyManager.CALL_STATE_RINGING)) {
            resultCode = 13;
          }
        }
      }
      ActionLog localActionLog2 = new ActionLog(paramContext, paramSignalStrengthResolver, paramAlarmTaskHolder, paramNetworkTestResult, paramNetworkSnapshot, paramActivityState, paramMeasuredData, resultCode, paramInt1, paramBoolean);
      // Same routing as the success branch: log types 25 to 28 are saved to the stay table.
      String tableName = "ActionLog";
      if ((paramInt1 == 25) || (paramInt1 == 26) || (paramInt1 == 27) || (paramInt1 == 28))
        tableName = "StayActionLog";
      ActionLogDao.save(paramContext, localActionLog2, tableName);
    }
  }
}
