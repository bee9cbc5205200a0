/*
 * Applies the slot's chosen config to its banner and shows it, on the UI thread.
 */
package com.ELBETIX.StarTracker.ads;

final class AerServFetchTask implements Runnable
{

	final AerServSlot slot;

	AerServFetchTask(AerServSlot slot)
	{
		this.slot = slot;
	}

	@Override
	public final void run() {
		slot.banner.configure(slot.config).show();
	}

}
