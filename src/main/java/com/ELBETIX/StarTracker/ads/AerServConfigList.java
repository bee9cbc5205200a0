/*
 * Builds the slot's placement configs, each paired with its price, in falling order from 3.0 to
 * 1.0, so the first entry is the highest. Every config is created on the running PSTActivity and
 * reports its events to the slot.
 */
package com.ELBETIX.StarTracker.ads;

import android.support.v4.util.Pair;

import com.ELBETIX.StarTracker.PSTActivity;
import com.aerserv.sdk.AerServConfig;

import java.util.ArrayList;

/**
 * The AerServ slot's price ladder, highest price first. Each config delivers its events to the
 * slot.
 */
final class AerServConfigList extends ArrayList<Pair<Float, AerServConfig>> {

	AerServConfigList(AerServSlot slot) {
		super();
		add(Pair.create(Float.valueOf(3.0f), new AerServConfig(PSTActivity.instance, "PLACEMENT_ID_01").setEventListener(slot)));
		add(Pair.create(Float.valueOf(2.0f), new AerServConfig(PSTActivity.instance, "PLACEMENT_ID_02").setEventListener(slot)));
		add(Pair.create(Float.valueOf(1.0f), new AerServConfig(PSTActivity.instance, "PLACEMENT_ID_03").setEventListener(slot)));
	}

}
