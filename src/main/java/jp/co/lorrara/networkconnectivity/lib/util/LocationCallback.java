/*
 * One-method callback that receives a location result wrapped in an AlarmTaskHolder.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

/**
* 位置情報取得用のコールバックです。
*/
public interface LocationCallback {
  public abstract void onLocation(AlarmTaskHolder paramAlarmTaskHolder);
}
