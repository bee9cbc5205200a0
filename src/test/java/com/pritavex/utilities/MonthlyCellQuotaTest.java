/*
 * Tests the monthly cellular quota. Consumption is counted in packet units with overhead and
 * stored in the "CurrentMonthlyCellUsage" preference. A request is refused when it would pass the
 * configured quota, and the count starts again once 30 days have passed since the stored start
 * time. Without a configuration, a default quota applies.
 */
package com.pritavex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pritavex.utilities.dsc.CPPSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonthlyCellQuotaTest {

    private final Context context = PritavexTestSupport.context();

    private String usage() {
        return TUConfiguration.getValueFromPreferenceKey(context, "CurrentMonthlyCellUsage");
    }

    @Test
    public void theConfiguredQuotaRefusesUntilThirtyDaysHavePassed() {
        // With a quota of 11000: the first call brings usage to 4160, the second to 8320, and a
        // third would reach 12480, so it is refused and usage stays at 8320.
        new CPPSharedPreferences(context).putLatestConfiguration("tut", "{\"tutMonthlyCellularQuota\": 11000}");
        // 1000 bytes count as 4 packets of 1040: 4160
        assertTrue(MonthlyCellQuota.tryConsumeBytes(context, 1000));
        assertTrue(MonthlyCellQuota.tryConsumeBytes(context, 1000));
        assertFalse(MonthlyCellQuota.tryConsumeBytes(context, 1000));
        assertEquals("8320", usage());

        long now = System.currentTimeMillis();
        // A start time 29 days back keeps the current period, so the call is still refused.
        TUConfiguration.setValueFromPreferenceKey(context, "MonthlyCellQuotaStartTime", String.valueOf(now - 29L * 24 * 3600 * 1000));
        assertFalse(MonthlyCellQuota.tryConsumeBytes(context, 1000));
        // At 30 days a new period begins: usage restarts from 0, and the call brings it to 4160.
        TUConfiguration.setValueFromPreferenceKey(context, "MonthlyCellQuotaStartTime", String.valueOf(now - 30L * 24 * 3600 * 1000));
        assertTrue(MonthlyCellQuota.tryConsumeBytes(context, 1000));
        assertEquals("4160", usage());
    }

    @Test
    public void withoutConfigurationTheDefaultQuotaApplies() {
        // The default quota admits 2,000,000,000 bytes plus their overhead, but not a further
        // 1,000,000,000.
        assertTrue(MonthlyCellQuota.tryConsumeBytes(context, 2_000_000_000L));
        assertFalse(MonthlyCellQuota.tryConsumeBytes(context, 1_000_000_000L));
    }
}
