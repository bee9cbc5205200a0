/*
 * Supplies a recent device location in two ways. getBestLastLocation reads the last known GPS or
 * network fix and rejects stale or coarse ones. startLocationUpdates registers a
 * LocationUpdateListener that writes each new fix into snapshot. priority must be set before
 * startLocationUpdates, because it chooses the providers. Neither path reads or registers anything
 * unless coarse or fine location permission is granted.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
* 位置情報取得を管理します。
*/
public final class LocationResolver {

  /**
   * 位置情報取得コールバック
   */
  public LocationCallback callback;
  /**
   * 位置情報取得リスナー
   */
  public LocationUpdateListener listener;
  /**
   * 位置情報マネージャー
   */
  public LocationManager locationManager;
  /**
   * アプリケーションコンテキスト
   */
  public Context context;
  /**
   * 位置情報設定値保持(1:高精度, 3:ネットワーク)
   */
  public int priority;
  /**
   * 位置情報保持
   */
  AlarmTaskHolder snapshot;

  /**
   * コンストラクタ
   *
   * @param context 必須
   */
  public LocationResolver(Context context) {
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.context = context;
  }

  /**
   * 最も確からしい位置情報を返す(GPS or NETWORK)
   * 古い、または精度の低い位置情報の場合はnullを返す
   *
   * @return 位置情報
   */
  public final Location getBestLastLocation() {
    Location result = null;
    if (CommonUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || CommonUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
      Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      long diff = 0;
      if (last != null) {
        diff = System.currentTimeMillis() - last.getTime();
      }
      // GPS is kept while its fix is at most 60000 ms old; otherwise the network fix replaces it,
      // even if that one is null.
      if (last == null || diff > 60000) {
        last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      }

      if (last != null) {
        DebugLogger.log(context, "LocationManagerResolver", "Provider:" + last.getProvider());
        DebugLogger.log(context, "LocationManagerResolver", "Accuracy:" + String.valueOf(last.getAccuracy()));
        DebugLogger.log(context, "LocationManagerResolver", "UpdateAt:" + CommonUtils.formatTimestamp(last.getTime()));
        diff = System.currentTimeMillis() - last.getTime();
        DebugLogger.log(context, "LocationManagerResolver", "DiffTime:" + String.valueOf(diff));
        // A GPS fix 90 s old falls back to a network fix 30 s old with accuracy 40 m, which is
        // returned; accuracy 150 m would give null. A fresh but inaccurate GPS fix gives null
        // without trying the network.
        if (diff > 60000 || last.getAccuracy() > 100) {
          DebugLogger.log(context, "LocationManagerResolver", "Location:Expired & Lower Accuracy");
          return result;
        }
      } else {
        DebugLogger.log(context, "LocationManagerResolver", "Location:null");
      }
      result = last;
    }

    return result;
  }

  /**
   * 位置情報の取得を予約
   */
  @SuppressLint("NewApi")
  public final void startLocationUpdates() {
    DebugLogger.log(context, "LocationManagerResolver", "bindLocation");
    // Only the first call registers: once listener is set, later calls return at once, even if no
    // provider was registered.
    if (this.listener == null) {
      this.listener = new LocationUpdateListener(this);
      List<String> provioders = new ArrayList<String>();
      if (this.priority == 1) {
        // 高精度
        Criteria criteria = new Criteria();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        } else {
          criteria.setAccuracy(Criteria.ACCURACY_FINE);
        }
        // getBestProvider may return null; the list then holds that null, so no fallback happens
        // and the loop skips it.
        final String provider = locationManager.getBestProvider(criteria, true);
        provioders.add(provider);
      } else if (this.priority == 3) {
        provioders.add(LocationManager.NETWORK_PROVIDER);
      }
      // Any priority other than 1 or 3 falls back to every provider the manager knows.
      if (provioders.isEmpty()) {
        // 特に無ければデフォルト
        provioders = locationManager.getAllProviders();
      }

      // Updates are delivered on the main looper, and minimum time and distance 0 ask for every
      // fix.
      Looper loop = Looper.getMainLooper();
      try {
		  if (CommonUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || CommonUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
          for (final String provider : provioders) {
            if (provider != null) {
              // A provider is registered only if the manager lists it and it is enabled; any
              // exception here is caught and logged.
              if (locationManager.getAllProviders().contains(provider)) {

                if (locationManager.isProviderEnabled(provider)) {
                  locationManager.requestLocationUpdates(provider, 0, 0, this.listener, loop);
                }

              }
            }
          }
        }
      } catch (Exception e) {
        DebugLogger.logException(context, "LocationManagerResolver", e.getMessage(), e);
      }
    }
  }
}
