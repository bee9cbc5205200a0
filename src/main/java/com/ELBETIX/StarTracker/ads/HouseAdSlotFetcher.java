/*
 * Fetcher whose active and standby slots are both AerServ banners; reset rebuilds both, and
 * adUnitId distinguishes the standby slot's name.
 */
package com.ELBETIX.StarTracker.ads;

final class HouseAdSlotFetcher extends AdsFetcher {

	public final HouseAdSlotFetcher initSlots() {
		super.reset();
		activeSlot = new AerServSlot(this).createBanner();
		standbySlot = new AerServSlot(this).createBanner();
		standbySlot.slotName  += adUnitId;
		return this;
	}

	@Override
	public final AdsFetcher reset() {
		return initSlots();
	}

}
