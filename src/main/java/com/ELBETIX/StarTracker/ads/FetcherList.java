/*
 * Builds the fetchers in a fixed order, each set up by its own initSlots or initTieredSlots call;
 * AdManager.init starts one thread per entry. The AerServ house fetcher is added only on API 17
 * (JELLY_BEAN_MR1) or newer.
 */
package com.ELBETIX.StarTracker.ads;

import android.os.Build;

import java.util.ArrayList;

final class FetcherList extends ArrayList<AdsFetcher> {

	final AdManager adManager;

	FetcherList(AdManager adManager) {
		super();
		this.adManager = adManager;

		//default load order
		TertiaryAdSlot adsTert = new TertiaryAdSlot();
		add(adsTert.initTieredSlots());

		SquareAdSlotFetcher adsSquare = new SquareAdSlotFetcher();
		add(adsSquare.initSlots());

		PrimaryAdSlot adsPriSlot = new PrimaryAdSlot();
		add(adsPriSlot.initSlots());

		Ads24SlotFetcher ads24 = new Ads24SlotFetcher();
		add(ads24.initSlots());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			HouseAdSlotFetcher houseAdSlotFetcher = new HouseAdSlotFetcher();
			add(houseAdSlotFetcher.initSlots());
		}

	}

}
