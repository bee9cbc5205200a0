package com.ELBETIX.StarTracker.ads;

final class SecondaryAdSlot extends AdsSlot {
    SecondaryAdSlot(AdsFetcher parent){
        super(parent);
    }

    @Override
    public final void startLoad() {
        super.startLoad();
    }
    @Override
    public final AdsSlot init() {
        return configure();
    }

    /**
     * Returns this so construction can be chained.
     */
    public final SecondaryAdSlot configure(){
        return this;
    }
}
