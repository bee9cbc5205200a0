package jp.co.lorrara.networkconnectivity.lib.util;

/**
 * Receives each new fix after it has been stored in lastLocation of the resolver.
 */
public abstract interface LocationCallback
{
  public abstract void onLocation(AlarmTaskHolder paramAlarmTaskHolder);
}
