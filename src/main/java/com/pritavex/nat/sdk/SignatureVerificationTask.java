package com.pritavex.nat.sdk;

import android.content.Context;

/**
 * Runs the update manager, then always sends exactly one configuration broadcast telling whether
 * the signature changed.
 */
public class SignatureVerificationTask implements Runnable {
	private boolean checkSignature = false;
	private boolean forceUpdate = false;
	Context context = null;
	
	SignatureVerificationTask(Context context,boolean checkSignature,boolean forceUpdate) {
		this.context = context;
		this.checkSignature = checkSignature;
		this.forceUpdate = forceUpdate;
	}
	
	@Override
	public void run() {
		
		// Starts as changed; only the signature check path can clear it.
		boolean signatureChanged = true;
		
		if(this.checkSignature) { // if this is the case we need to verify signature is different
			// before we say it's a new config
			String oldSig = ConfigurationContainer.getSignature();
			// The signature is read before and after the update so the two can be compared.
			ConfigurationContainer.getUpdateManager(this.context, this.checkSignature, this.forceUpdate);
			String newSig = ConfigurationContainer.getSignature();

			// Counts as unchanged when both signatures are null, when the new one is null, or when
			// both are equal. A null old signature with a non-null new one counts as changed.
			if(oldSig!=null) {
				if(newSig==null) {
					signatureChanged = false;
				} else {
					if (oldSig.equals(newSig)) {
						signatureChanged = false;
					}
				}
			} else {
				if(newSig==null) {
					signatureChanged = false;
				}
			}

		} else { // if this is the case we know there is a new config, so we can just run the manager
			// Without the check the broadcast always reports a change.
			ConfigurationContainer.getUpdateManager(this.context, false, this.forceUpdate);
		}
		
		ConfigurationContainer.sendConfigurationBroadcast(signatureChanged);
	}

}
