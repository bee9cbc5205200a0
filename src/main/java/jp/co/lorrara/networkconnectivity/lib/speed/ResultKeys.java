/*
 * Declares two interface constants, status and message, both always null.
 */
package jp.co.lorrara.networkconnectivity.lib.speed;

/**
 * 測定結果のステータス格納用Key
 *
 */
public interface ResultKeys {

    String status = null;

    String message = null;
}
