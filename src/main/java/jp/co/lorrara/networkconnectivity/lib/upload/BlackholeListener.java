/*
 * Three callbacks, onReady, onError and onClose, stored in BlackholeConfig for its users.
 */
package jp.co.lorrara.networkconnectivity.lib.upload;

public interface BlackholeListener {
	public void onReady();
	
	public void onError();

	public void onClose();
}
