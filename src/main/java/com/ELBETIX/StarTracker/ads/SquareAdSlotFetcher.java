/*
 * An ad fetcher for the square format whose reset builds two new SecondaryAdSlot objects bound to
 * it, one active and one standby.
 */
package com.ELBETIX.StarTracker.ads;

final class SquareAdSlotFetcher extends AdsFetcher {

    @Override
    public final AdsFetcher reset() {
        return initSlots();
    }

    /**
     * Resets the fetcher, then builds both slots; only the standby slot name gets adUnitId
     * appended.
     */
    public final SquareAdSlotFetcher initSlots() {
        super.reset();
        activeSlot = new SecondaryAdSlot(this).configure();
        standbySlot = new SecondaryAdSlot(this).configure();
        standbySlot.slotName += adUnitId;
        return this;
    }
}
