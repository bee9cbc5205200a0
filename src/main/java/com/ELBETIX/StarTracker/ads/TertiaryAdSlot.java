package com.ELBETIX.StarTracker.ads;

final class TertiaryAdSlot extends AdsFetcher {

    @Override
    public final AdsFetcher reset() {
        return initTieredSlots();
    }
    public final TertiaryAdSlot initTieredSlots(){
        super.reset();
        activeSlot = new TieredAdSlot(this).configure();
        standbySlot = new TieredAdSlot(this).configure();
        standbySlot.slotName += adUnitId;
        // The standby slot starts at tier 0, while the active slot keeps the constructor default
        // of 9.
        standbySlot.eCPMIndex = 0;
        return this;
    }
}
