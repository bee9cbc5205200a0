/*
 * AdsSlot backed by an AerServ banner and a list of (price, config) pairs from AerServConfigList.
 * startLoad picks the pair at eCPMIndex after adjustToThreshold, then posts AerServFetchTask to
 * the UI thread. SDK events arrive in onAerServEvent and feed the base state machine. A failure
 * moves to the next pair, wrapping to 0 after the last one, and a successful load resets the index
 * to 0.
 */
package com.ELBETIX.StarTracker.ads;

import android.support.v4.util.Pair;
import android.view.ViewGroup;

import com.ELBETIX.StarTracker.PSTActivity;
import com.ELBETIX.StarTracker.RemoteConfig;
import com.aerserv.sdk.AerServBanner;
import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServVirtualCurrency;

import java.util.List;

final class AerServSlot extends AdsSlot implements AerServEventListener {

	AerServBanner banner;
	private List<Pair<Float, AerServConfig>> configs;
	AerServConfig config;
	private int noFillWaitTime;

	AerServSlot(AdsFetcher adsFetcher) {
		super(adsFetcher);
	}

	@Override
	protected final float priceAt(int index) {
		// Needs createBanner to have filled configs first.
		index = PSTActivity.clamp(index, 0, configs.size()-1);
		return configs.get(index).first;
	}

	public final AerServSlot createBanner() {
		slotName = "AerServ_Banner";
		super.init();
        configs = new AerServConfigList(this);

		banner = new AerServBanner(PSTActivity.instance);
		banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		view = banner;

		return this;
	}

	@Override
	public final void startLoad() {
		// The base call sets ADS_LOADING before the banner is shown, so the SDK's load or fail
		// callback passes the state check.
		super.startLoad();
		new StringBuilder().append(slotName).append(" start fetchAds(), aerservView=").append(banner);
		if (banner != null) {
			if (banner != null) {
				priceRatio = RemoteConfig.getFloat("ads_aerserv_price_ratio_android", 1.0f);
				noFillWaitTime = RemoteConfig.getInt("ads_aerserv_NoFill_WaitTime_android", 0);
				eCPMIndex = PSTActivity.clamp(eCPMIndex, 0, configs.size()-1);
				adjustToThreshold();
				// load
				price = configs.get(eCPMIndex).first;
				config = configs.get(eCPMIndex).second;
			}
        	PSTActivity.instance.uiHandler.post(new AerServFetchTask(this));
		}
	}


	// for AerServ banner
	@Override
	public final AdsSlot init() {
		return createBanner();
	}

	@Override
	public final int getWaitTime() {
		return 10;
	}

	public final void onAerServEvent(AerServEvent event, List<Object> args){

		switch(event){

		// Called when an ad successfully loads
		case AD_LOADED:
			onLoaded();
			// Reset after onLoaded, so the slot enters the list at the price of the config that
			// filled.
			eCPMIndex = 0;
			break;

		// Called when an ad fails to load
		case AD_FAILED:
			new StringBuilder("Ad failed:").append(args.get(0).toString());
			onLoadFailed("", args.get(0).toString());
        	// requestCount keeps growing across failures until a load, so the delay rises by 2 for
        	// each full pass through configs. With 4 configs and 9 requests, 9/4*2 = 4 ticks plus
        	// noFillWaitTime, then clamped to 0 through 10.
        	waitTicks = requestCount/configs.size()*2 + noFillWaitTime;
        	waitTicks = PSTActivity.clamp(waitTicks, 0, WAIT_TIME_60/6);
        	if (args.get(0).toString().contains("Could not fetch")) {
				waitTicks = WAIT_TIME_60/2;
        	}
			if (!PSTActivity.isNetworkAvailable()) {
				waitTicks = WAIT_TIME_60;
			}
			if (eCPMIndex == configs.size()-1) {
				eCPMIndex = 0;
			} else {
				eCPMIndex++;
			}
			break;

		// Called when a virtual currency is rewarded
		case AD_REWARDED:
			AerServVirtualCurrency avc = (AerServVirtualCurrency) args.get(0);
			new StringBuilder("Virtual Currency rewarded! ").append(avc.getAmount()).append(" ").append(avc.getName());
			break;

		// Called when a virtual currency is ready
		case AD_VCS:
			avc = (AerServVirtualCurrency) args.get(0);
			new StringBuilder("Virtual Currency ready! ").append(avc.getAmount()).append(" ").append(avc.getName());
			break;

		// Called when an ad is clicked
		case AD_CLICKED:
			onClicked();
			break;

		// The application is entering an external app
		case EXTERNAL_APPLICATION_ENTERED:
			break;

		// The user returns from an external application
		case EXTERNAL_APPLICATION_EXITED:
			break;

		default:
			String newLine=event.toString() + " event fired with args " + args.toString();
			break;
		}
	}

}
