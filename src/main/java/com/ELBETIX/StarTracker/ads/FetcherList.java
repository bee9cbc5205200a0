package com.ELBETIX.StarTracker.ads;

import android.os.Build;

import java.util.ArrayList;

/**
 * Builds the fetchers in default load order. AdManager starts one thread per entry, in this order.
 */
final class FetcherList extends ArrayList<AdsFetcher> {

	final AdManager adManager;

	FetcherList(AdManager adManager) {
		super();
		this.adManager = adManager;

		//default load order
		TertiaryAdSlot adsTert = new TertiaryAdSlot();
		add(adsTert.reset());

		DbTables adsSquare = new DbTables();
		add(adsSquare.swapSlots());

		PrimaryAdSlot adsPriSlot = new PrimaryAdSlot();
		add(adsPriSlot.reset());

		DbHolder ads24 = new DbHolder();
		add(ads24.swapSlots());

		// The house ad fetcher is added only on API level 17 and above.
		if (Build.VERSION.SDK_INT >= 17) {
			HouseAdSlotFetcher houseAdSlotFetcher = new HouseAdSlotFetcher();
			add(houseAdSlotFetcher.swapSlots());
		}

	}

}
