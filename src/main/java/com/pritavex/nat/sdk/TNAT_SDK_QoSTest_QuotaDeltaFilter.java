/*
 * Decides whether a throughput test may run for a test container, and keeps the byte quota the
 * decision relies on. hasMinDeltaElapsed compares the time since the stored last test time with
 * the container's minimum gap. isWithinQuota estimates the wire bytes for the container's test
 * size. When the monthly quota is non-zero, it resets the stored usage if the period has expired
 * and then adds the estimate to usage only if it fits. consumeTestQuota subtracts the same
 * estimate, floored at zero. All state is kept in TNAT_SDK_QoSTEST_Preference keyed by the
 * container's unique id.
 */
package com.pritavex.nat.sdk;

import android.content.Context;

import com.pritavex.qos.sdk.TTQoSDynamicTestContainer;
import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;
import com.pritavex.qos.sdk.TestSizeParams;

public class TNAT_SDK_QoSTest_QuotaDeltaFilter {
   /**
    * This lock covers only the read-compare-add in tryConsumeQuota. Resets and deductQuota write
    * the same preferences without it.
    */
   private static final Object canExecuteOperationObject = new Object();
   private static final int MAX_TCP_PAYLOAD_SIZE = 1500;
   private static final int TCP_IP_HEADER_SIZE = 40;
   static final long numberOfDaysForQuota = 30L;
   /**
    * This is 30 days × 86,400,000 ms. It is not final, so it can be changed at run time.
    */
   static long numberOfMillisecondsQuota = 2592000000L;

   // Estimates the bytes on the wire: payload split into packets with TCP/IP headers, plus three extra packets.
   private static long wireSizeOf(long tcpPayloadBytes) {
      long wireSizeBytes = tcpPayloadBytes;
      if(0L != tcpPayloadBytes) {
         long tcpPacketPayloadSize = MAX_TCP_PAYLOAD_SIZE;
         if(tcpPayloadBytes <= MAX_TCP_PAYLOAD_SIZE) {
            tcpPacketPayloadSize = tcpPayloadBytes;
         }

         long tcpPacketSize = TCP_IP_HEADER_SIZE + tcpPacketPayloadSize;
         // One packet is always added, even when the payload divides evenly, and then three more.
         // For 1,000,000 bytes: 666 + 1 + 3 = 670 packets of 1,540 bytes, or 1,031,800. For 500
         // bytes: 5 packets of 540 bytes, or 2,700. Zero bytes stays zero.
         long numberOfTcpPackets = tcpPayloadBytes / tcpPacketPayloadSize + 1L;
         numberOfTcpPackets += 3L;
         wireSizeBytes = numberOfTcpPackets * tcpPacketSize;
      }

      return wireSizeBytes;
   }

   private static long sumWireSizes(long downloadBytes, long uploadBytes) {
      return wireSizeOf(downloadBytes) + wireSizeOf(uploadBytes);
   }

   /**
    * The last test time defaults to 0, so with nothing stored any current time at least the delta
    * passes. This class only reads that value.
    */
   static boolean hasMinDeltaElapsed(Context context, long currentTime, TTQoSDynamicTestContainer container) {
      long minThroughputTestDelta = Long.valueOf(container.getMinThroughputTestDelta()).longValue();
      long lastThroughputTestTime = getLastTestTime(context, container.getUniqueId(), 0L);
      return currentTime - lastThroughputTestTime >= minThroughputTestDelta;
   }

   /**
    * A monthly quota of 0 means no limit, and true is returned without recording any usage. When
    * the test fits, the usage is recorded as a side effect of the check.
    */
   protected static boolean isWithinQuota(Context context, TTQoSDynamicTestContainer container) {
      boolean result = true;
      if(container.getMonthlyQuota() != 0L) {
         TestSizeParams testSize = new TestSizeParams(TestSize.getTestSizeFromInt(Integer.valueOf(container.getThroughputTestSize())));
         long uploadBytes = testSize.getUploadTestSize();
         long downloadBytes = testSize.getDownloadTestSize();
         result = checkAndConsumeMonthlyQuota(context, downloadBytes, uploadBytes, container);
      }

      return result;
   }

   private static boolean checkAndConsumeMonthlyQuota(Context context, long downloadBytes, long uploadBytes, TTQoSDynamicTestContainer container) {
      // The reset runs first so usage from an expired period cannot block a new test.
      resetQuotaIfExpired(context, container);
      long totalUsage = sumWireSizes(downloadBytes, uploadBytes);
      return tryConsumeQuota(context, totalUsage, container);
   }

   // Adds the usage to the stored quota only if enough quota remains.
   private static boolean tryConsumeQuota(Context context, long totalUsage, TTQoSDynamicTestContainer container) {
      // Example: with a quota of 5,000,000, usage of 4,000,000 and a cost of 1,031,800, only
      // 968,200 remains. The call returns false and records nothing.
      synchronized(canExecuteOperationObject) {
         long remainingQuota = getRemainingQuota(context, container);
         if(remainingQuota >= totalUsage) {
            String uniqueID = container.getUniqueId();
            addQuotaUsage(context, totalUsage, uniqueID);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * This lowers the recorded usage by the same estimate isWithinQuota adds for this test size, so
    * the two calls balance each other out.
    */
   protected static boolean consumeTestQuota(Context context, TTQoSDynamicTestContainer container) {
      TestSizeParams testSize = new TestSizeParams(TestSize.getTestSizeFromInt(Integer.valueOf(container.getThroughputTestSize())));
      long uploadBytes = testSize.getUploadTestSize();
      long downloadBytes = testSize.getDownloadTestSize();
      return deductQuota(context, uploadBytes, downloadBytes, container.getUniqueId());
   }

   private static long getQuotaStartTime(Context context, TTQoSDynamicTestContainer container) {
      long currentTime = System.currentTimeMillis();
      long startTimeInMillisec = TNAT_SDK_QoSTEST_Preference.getQuotaStartTime(context, container.getUniqueId(), currentTime);
      // The current time is both the default and the marker for "nothing stored". When they match,
      // the start is saved so the period begins now.
      if(startTimeInMillisec == currentTime) {
         TNAT_SDK_QoSTEST_Preference.setQuotaStartTime(context, container.getUniqueId(), currentTime);
         startTimeInMillisec = currentTime;
      }

      return startTimeInMillisec;
   }

   private static boolean resetQuotaIfExpired(Context context, TTQoSDynamicTestContainer container) {
      long quotaStartTime = getQuotaStartTime(context, container);
      boolean resetTriggered = false;
      // Example: if the start is 30 days or more ago, both the start and the usage are reset.
      if(System.currentTimeMillis() - quotaStartTime >= numberOfMillisecondsQuota) {
         resetQuotaStart(context, container.getUniqueId());
         resetUsedQuota(context, container.getUniqueId());
         resetTriggered = true;
      }

      return resetTriggered;
   }

   private static long getRemainingQuota(Context context, TTQoSDynamicTestContainer container) {
      long currentUsage = getUsedQuota(context, container.getUniqueId());
      // This can be negative if the monthly quota was lowered below the usage already recorded.
      return container.getMonthlyQuota() - currentUsage;
   }

   private static void resetQuotaStart(Context context, String uniqueID) {
      TNAT_SDK_QoSTEST_Preference.setQuotaStartTime(context, uniqueID, System.currentTimeMillis());
   }

   private static void addQuotaUsage(Context context, long amountToAdd, String uniqueID) {
      long currentQuota = getUsedQuota(context, uniqueID);
      currentQuota += amountToAdd;
      TNAT_SDK_QoSTEST_Preference.setCurrentQuota(context, uniqueID, currentQuota);
   }

   private static long getUsedQuota(Context context, String uniqueID) {
      return TNAT_SDK_QoSTEST_Preference.getCurrentQuota(context, uniqueID, 0L);
   }

   private static long getLastTestTime(Context context, String uniqueID, long defaultValue) {
      return TNAT_SDK_QoSTEST_Preference.getLastTestTime(context, uniqueID, defaultValue);
   }

   private static void resetUsedQuota(Context context, String uniqueID) {
      TNAT_SDK_QoSTEST_Preference.setCurrentQuota(context, uniqueID, 0L);
   }

   private static boolean deductQuota(Context context, long uploadBytes, long downloadBytes, String uniqueID) {
      // Passing the sizes in swapped order does not matter, because the two wire sizes are simply
      // added.
      long totalUsage = sumWireSizes(downloadBytes, uploadBytes);
      long currentQuota = getUsedQuota(context, uniqueID);
      currentQuota -= totalUsage;
      // The usage is floored at zero so a deduction can never leave a negative stored usage.
      if(currentQuota < 0L) {
         currentQuota = 0L;
      }

      return TNAT_SDK_QoSTEST_Preference.setCurrentQuota(context, uniqueID, currentQuota);
   }
}
