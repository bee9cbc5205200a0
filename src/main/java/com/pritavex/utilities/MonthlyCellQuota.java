package com.pritavex.utilities;

import android.content.Context;

import com.pritavex.utilities.dsc.TUUpdaterFactory;

/**
 * Tracks cellular bytes used in a 30-day window stored in preferences, and admits a cost only
 * while it fits in the remaining quota.
 */
public class MonthlyCellQuota
	{
	private static final int MAX_TCP_PAYLOAD_SIZE = 1500;
	private static final int UDP_IP_HEADER_SIZE = 28;
	private static final int TCP_IP_HEADER_SIZE = 40; // IPv4 header + TCP header
	static final long numberOfDaysForQuota = 30;
	/**
	 * 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, beyond int range; the long first operand keeps
	 * the whole product in long.
	 */
	static long numberOfMillisecondsQuota = numberOfDaysForQuota * 24 * 60 * 60 * 1000;
	private static final Object canExecuteOperationObject = new Object();

	/**
	 * Gets the quota start time from the preferences. If not set, the quota start time is set to
	 * current time.
	 * @param context the context used to access the preferences
	 * @return the quota start time in milliseconds
	 */
	private static long getQuotaStartTime(final Context context)
		{
		long quotaStartTime;
		// Stored as a decimal string; a non-numeric value throws NumberFormatException. The first
		// call stores the current time.
		final String quotaStartTimeValue = TUConfiguration.getValueFromPreferenceKey(context, "MonthlyCellQuotaStartTime");

		if (quotaStartTimeValue != null)
			{
			quotaStartTime = Long.parseLong(quotaStartTimeValue);
			}
		else
			{
			quotaStartTime = System.currentTimeMillis();

			TUConfiguration.setValueFromPreferenceKey(context, "MonthlyCellQuotaStartTime", String.valueOf(quotaStartTime));
			}

		return quotaStartTime;
		}

	private static void resetQuotaStartTime(final Context context)
		{
		TUConfiguration.setValueFromPreferenceKey(context, "MonthlyCellQuotaStartTime", String.valueOf(System.currentTimeMillis()));
		}

	/**
	 * Checks if quotaStartTime is more than or equal to numberOfMillisecondsQuota away. If so, resets the cell usage.
	 * @param context
	 * @return true if quota was reset and false if quota should not reset.
	 */
	private static boolean checkAndResetMonthlyQuota(final Context context)
		{
		// Under the lock of tryConsume, so a reset never falls between another caller's read and
		// write of the usage.
		synchronized (canExecuteOperationObject)
			{
			final long quotaStartTime = getQuotaStartTime(context);
			final long currentTime = System.currentTimeMillis();

			// The new window starts now, not where the old one ended, so a late check pushes later
			// windows back.
			if (currentTime - quotaStartTime >= numberOfMillisecondsQuota)
				{
				resetQuotaStartTime(context);
				resetCurrentUsage(context);

				return true;
				}

			return false;
			}
		}

	private static long getMonthlyQuotaLimit(final Context context)
		{
		return TUUpdaterFactory.getATuUpdater(context).getMobileMonthlyQuota();
		}
    
    private static long computeCombinedCost(
    	final int udpPacketCount, 
    	final int udpPayloadSize,
        final long txtBytes,
        final long rxtBytes)
    {
    return calculatePacketCost(udpPacketCount, udpPayloadSize)
    		+ computeTotalCost(txtBytes, rxtBytes);
    }
    
    
    private static long computeTotalCost(final long txtBytes,
            					  		final long rxtBytes)
    {
	final long r = toPacketizedBytes(rxtBytes);
	final long t = toPacketizedBytes(txtBytes);
	
    final long totalCost = r + t;
    
    return totalCost;
    }

	/**
	 * Attempts to apply the cost of the given UDP packets to the quota.
	 * @param context the context used to access the preferences
	 * @return true if the quota was not exceeded and the cost was applied
	 */
	public static boolean tryConsumePackets (final Context context,
			final int udpPacketCount,
			final int udpPayloadSize)
		{
		checkAndResetMonthlyQuota(context);

        final long valueToAdd = calculatePacketCost(udpPacketCount, udpPayloadSize);
        
		return tryConsume(context, valueToAdd);
		}

	public static boolean tryConsumePacketsAndBytes (final Context context,
			final int udpPacketCount, 				// UDP Packet count
			final int udpPayloadSize, 				// pk byte count
			final long reportedRxBytesStartCount, 	// report current RX byte count      
			final long reportedTxBytesStartCount)   // report current TX byte count      
		{
		checkAndResetMonthlyQuota(context);

        // Rx and Tx arrive in swapped parameter slots, which changes nothing because both are
        // packetized the same way and summed.
        final long valueToAdd = computeCombinedCost(udpPacketCount, udpPayloadSize, reportedRxBytesStartCount, reportedTxBytesStartCount);
        
		return tryConsume(context, valueToAdd);
		}

	private static long getCurrentMonthlyUsage (final Context context)
		{
		final String monthlyUsageValue = TUConfiguration.getValueFromPreferenceKey(context, "CurrentMonthlyCellUsage");
		long monthlyUsage = 0;

		if (monthlyUsageValue == null)
			{
			TUConfiguration.setValueFromPreferenceKey(context, "CurrentMonthlyCellUsage", "0");
			}
		else
			{
			monthlyUsage = Long.parseLong(monthlyUsageValue);
			}

		return monthlyUsage;
		}

	private static long getRemainingQuota (final Context context)
		{
		return getMonthlyQuotaLimit(context) - getCurrentMonthlyUsage(context);
		}

	private static void resetCurrentUsage (final Context context)
		{
		TUConfiguration.setValueFromPreferenceKey(context, "CurrentMonthlyCellUsage", "0");
		}

	private static long calculatePacketCost (final int packetCount,
			final int payLoadSize)
		{

		final long headerSize = UDP_IP_HEADER_SIZE;

        final long packetSize = payLoadSize + headerSize;

        // Each packet costs payload plus 28 header bytes; 10 packets of 100 bytes cost 10 * 128 =
        // 1,280.
        final long totalCost = packetCount * packetSize;

		return totalCost;
		}

	/**
	 * Attempts to apply the cost of a tx packet.
	 * @param context
	 * @param txtBytes the application-level bytes to be transmitted to the network socket on the wire
	 * @return true the bytes may be sent -- cell quota not exceeded
	 * 			false the bytes may NOT be sent -- cell quota would be exceeded
	 */
	public static boolean tryConsumeBytes (final Context context,
			final long txtBytes)
		{
		checkAndResetMonthlyQuota(context);

        final long inflatedBytes = toPacketizedBytes(txtBytes);

		return tryConsume(context, inflatedBytes);
		}

	/**
	 * Attempts to apply the given cost to the quota
	 */
	private static boolean tryConsume (final Context context,
			final long costDelta)
		{
		// The check and the add share one lock, so two callers cannot both pass against the same
		// remaining amount.
		synchronized (canExecuteOperationObject)
			{
			// A cost exactly equal to the remainder is accepted; once the remainder is negative,
			// every positive cost is refused.
			if (getRemainingQuota(context) >= costDelta)
				{
				addCellUsage(context, costDelta);
				return true;
				}

			return false;
			}
		}

	private static void addCellUsage (final Context context,
			final long value)
		{
		long currentUsage = getCurrentMonthlyUsage(context);

		currentUsage += value;

		TUConfiguration.setValueFromPreferenceKey(context, "CurrentMonthlyCellUsage",
				String.valueOf(currentUsage));
		}

	/**
	 * Maps raw bytes into actual on-the-wire bytes
	 */
	private static long toPacketizedBytes(final long rawBytes)
	{
	long c;

	if (rawBytes == 0)
		c = 0;
	else
		{
		long divisor = rawBytes;
		long count = 1;

		// Up to 1500 bytes form one segment of the raw size; anything larger is cut into 1500-byte
		// segments.
		if (rawBytes > MAX_TCP_PAYLOAD_SIZE)
			divisor = MAX_TCP_PAYLOAD_SIZE;

		// The segments, rounded up, plus three more, each carrying 40 header bytes. For example,
		// 100 bytes gives 4 * 140 = 560, and 3000 bytes gives (2 + 3) * 1540 = 7,700.
		count = (rawBytes + divisor - 1) / divisor;
		count += 3;

		c = count * (divisor + TCP_IP_HEADER_SIZE);
		}

	//returns number of bytes
	return c;
	}
}
