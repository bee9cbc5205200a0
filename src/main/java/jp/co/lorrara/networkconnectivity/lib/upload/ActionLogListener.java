/*
 * ActionLogSender reports each upload through these: onSent or onFailed, then onFinished.
 */
package jp.co.lorrara.networkconnectivity.lib.upload;

public interface ActionLogListener {

    /**
     * ログデータ送信成功コールバック
     */
    public void onSent();
    
    /**
     * ログデータ送信失敗コールバック
     */
    public void onFailed();

    /**
     * 通信完了コールバック
     */
    public void onFinished();

}
