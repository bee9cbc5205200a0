package com.ELBETIX.StarTracker.ads;

final class DbTables extends AdsFetcher {

    @Override
    public final AdsFetcher reset() {
        return swapSlots();
    }

    /**
     * Resets the fetcher, then builds both slots; only the standby slot name gets adUnitId
     * appended.
     */
    public final DbTables swapSlots() {
        super.reset();
        activeSlot = new SecondaryAdSlot(this).configure();
        standbySlot = new SecondaryAdSlot(this).configure();
        standbySlot.slotName += adUnitId;
        return this;
    }
}
