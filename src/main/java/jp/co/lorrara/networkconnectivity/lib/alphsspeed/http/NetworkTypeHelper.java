package jp.co.lorrara.networkconnectivity.lib.alphsspeed.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The connection type as the measurement is told it, in the codes of
 * SignalStrengthResolver.getConnectionType: 0 none or other, 1 Wi-Fi, 4 LTE, 6 other mobile.
 */
public final class NetworkTypeHelper {

    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE ? 4 : 6;
        }
        return 0;
    }
}
