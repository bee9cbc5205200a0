package com.ELBETIX.StarTracker.ads;

final class TierTask implements Runnable{
    TieredAdSlot slot;

    @Override
    public final void run() {
    }
}
