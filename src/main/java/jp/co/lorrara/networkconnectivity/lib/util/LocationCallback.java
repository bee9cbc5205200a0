package jp.co.lorrara.networkconnectivity.lib.util;

/**
* 位置情報取得用のコールバックです。
*/
public interface LocationCallback {
}
