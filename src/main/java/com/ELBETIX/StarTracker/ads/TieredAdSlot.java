package com.ELBETIX.StarTracker.ads;

import android.support.v4.util.Pair;

import com.ELBETIX.StarTracker.PSTActivity;
import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

final class TieredAdSlot extends AdsSlot {

    /**
     * Ordered by falling price, so a higher index means a cheaper tier: index 0 is 99.0 and index
     * 14 is 1.0.
     */
    static final List<Pair<Float,String>> tiers = new ArrayList<Pair<Float,String>>(){
        {
            add(Pair.create(Float.valueOf(99.0f),"AD_UNIT_ID_01"));
            add(Pair.create(Float.valueOf(70.0f),"AD_UNIT_ID_02"));
            add(Pair.create(Float.valueOf(50.0f),"AD_UNIT_ID_03"));
            add(Pair.create(Float.valueOf(35.0f),"AD_UNIT_ID_04"));
            add(Pair.create(Float.valueOf(25.0f),"AD_UNIT_ID_05"));
            add(Pair.create(Float.valueOf(15.0f),"AD_UNIT_ID_06"));
            add(Pair.create(Float.valueOf(10.0f),"AD_UNIT_ID_07"));
            add(Pair.create(Float.valueOf(8.0f),"AD_UNIT_ID_08"));
            add(Pair.create(Float.valueOf(6.0f),"AD_UNIT_ID_09"));
            add(Pair.create(Float.valueOf(5.0f),"AD_UNIT_ID_10"));
            add(Pair.create(Float.valueOf(4.0f),"AD_UNIT_ID_11"));
            add(Pair.create(Float.valueOf(3.0f),"AD_UNIT_ID_12"));
            add(Pair.create(Float.valueOf(2.0f),"AD_UNIT_ID_13"));
            add(Pair.create(Float.valueOf(1.5f),"AD_UNIT_ID_14"));
            add(Pair.create(Float.valueOf(1.0f),"AD_UNIT_ID_15"));
        }
    };

    int delayOffset;
    String mode;

    @Override
    protected final float priceAt(int p){
        // Out-of-range indexes are clamped: -1 gives 99.0 and 20 gives 1.0.
        p = PSTActivity.clamp(p, 0, tiers.size()-1);
        return tiers.get(p).first;
    }
    private final List items = new ArrayList();

    @Override
    public final AdsSlot init() {
        return configure();
    }
    public final TieredAdSlot configure(){
        return this;
    }

    @Override
    public final boolean canShowOnScreenUp(){
        return false;
    }

    TieredAdSlot(AdsFetcher parent){
        super(parent);
        // Starts at tier 9, priced 5.0.
        eCPMIndex = 9;
        // the listener is created here but not kept or attached
        new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Codes 0 to 3 get names; any other code is shown by its number.
                String errStr = errorCode==0 ? "Internal Error":errorCode==1? "Invalid Request":errorCode==2? "Network Error"
                        :errorCode==3? "No Fill":
                            String.format("err code: %d",errorCode);
                onLoadFailed(String.valueOf(errorCode),errStr);
                int delay = 10;
                switch(errorCode){
                    case 3://No Fill
                        // 2 ticks per full pass through the tiers, plus delayOffset, capped at 10:
                        // requestCount 32 and offset 0 give 32/15 = 2, so 4 ticks.
                        int passes = requestCount/tiers.size();
                        delay = passes*2+delayOffset;
                        delay = PSTActivity.clamp(delay,0,10);
                        break;
                    case 2://Network Error
                        // Returns early, so eCPMIndex stays the same and the 60-tick override
                        // below is skipped.
                        waitTicks = 30;
                        return;
                }
                waitTicks = delay;
                if(!PSTActivity.canLoadAds())
                    waitTicks = WAIT_TIME_60;
                // In mode "org" the tier stays fixed; otherwise each failure moves one tier
                // cheaper, and the cheapest wraps back to 0.
                if (!mode.equals("org")) {
                    if (eCPMIndex == tiers.size() - 1) eCPMIndex = 0;
                    else {
                        eCPMIndex++;
                        eCPMIndex = PSTActivity.clamp(eCPMIndex, 0, tiers.size() - 1);
                    }
                }
            }
            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                onLoaded();
                // After a load, "chain" jumps back to the top tier; other modes except "org" move
                // two tiers up, so 5 becomes 3 and 1 becomes 0.
                if(!mode.equals("org") && eCPMIndex != 0){
                    if(mode.equals("chain"))
                        eCPMIndex=0;
                    else{
                        eCPMIndex -= 2;
                        if(eCPMIndex<0)eCPMIndex=0;
                    }
                }
            }
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // An opened ad is reported as a click.
                onClicked();
            }
        };
    }
    @Override
    public final void startLoad() {super.startLoad();}
    private int startTick = 9;

}
