/*
 * An ad fetcher whose reset always rebuilds a fresh active slot and a fresh standby slot, each a
 * configured SecondaryAdSlot tied to this fetcher.
 */
package com.ELBETIX.StarTracker.ads;

final class Ads24SlotFetcher extends AdsFetcher {

    @Override
    public final AdsFetcher reset() {
        return initSlots();
    }

    /**
     * Resets the fetcher, then builds both slots; only the standby slot name gets adUnitId
     * appended.
     */
    public final Ads24SlotFetcher initSlots() {
        super.reset();
        activeSlot = new SecondaryAdSlot(this).configure();
        standbySlot = new SecondaryAdSlot(this).configure();
        standbySlot.slotName += adUnitId;
        return this;
    }
}
