/*
 * Gets and sets QoS test settings kept in InternalPreferences under the SdkState context. Each
 * getter falls back to a TTQoSTestLimits default when nothing is stored. Each setter writes under
 * the exact key string its matching getter reads, so a key must be changed in both places
 * together. The throughput test size is stored as its int number value and turned back into a
 * TestSize on read.
 */
package com.pritavex.nat.sdk;

import com.pritavex.qos.sdk.TTQoSTestLimits;
import com.pritavex.qos.sdk.TTQoSTestSize.TestSize;

public class TNAT_SDK_QOS_Configuration {
   /**
    * The size is stored as an int from getNumberValue, and getThroughputTestSize turns it back
    * with getTestSizeFromInt.
    */
   static void setThroughputTestSize(TestSize size) {
      int num = size.getNumberValue();
      InternalPreferences.setIntPreference(SdkState.getContext(), "TTQoSSDK.getThroughputTestSize()", num);
   }

   static int getServerResponseTestTimeOut() {
      return InternalPreferences.getIntPreferenceWithDefault(SdkState.getContext(), "TTQoSSDK.getServerResponseTestTimeOut()", TTQoSTestLimits.defaultServerResponseTestTimeOut.intValue());
   }

   static int getThroughputTestDownloadTimeOut() {
      return InternalPreferences.getIntPreferenceWithDefault(SdkState.getContext(), "TTQoSSDK.getThroughputTestDownloadTimeOut()", TTQoSTestLimits.defaultThroughputTestDownloadTimeOut.intValue());
   }

   static int getThroughputTestUploadTimeOut() {
      return InternalPreferences.getIntPreferenceWithDefault(SdkState.getContext(), "TTQoSSDK.getThroughputTestUploadTimeOut()", TTQoSTestLimits.defaultThroughputTestUploadTimeOut.intValue());
   }

   static TestSize getThroughputTestSize() {
      // The default is the number value of defaultThroughputTestSize, so an unset preference
      // yields that default size.
      int pref = InternalPreferences.getIntPreferenceWithDefault(SdkState.getContext(), "TTQoSSDK.getThroughputTestSize()", TTQoSTestLimits.defaultThroughputTestSize.getNumberValue());
      return TestSize.getTestSizeFromInt(pref);
   }

   static String getDynamicTestString() {
      // The default is null, so callers get null until setDynamicTestString has stored a value.
      // This key's text differs from the other keys in this class.
      return InternalPreferences.getStringPreferenceWithDefault(SdkState.getContext(), "TNAT_SDK_SystemConfiguration.getDynamicTestString", null);
   }

   static void setDynamicTestString(String tests) {
      InternalPreferences.setStringPreference(SdkState.getContext(), "TNAT_SDK_SystemConfiguration.getDynamicTestString", tests);
   }

   static int getNumberOfServerResponseTestPackets() {
      return InternalPreferences.getIntPreferenceWithDefault(SdkState.getContext(), "TTQoSSDK.getNumberOfServerResponseTestPackets()", TTQoSTestLimits.defaultServerResponseTestNumberOfPackets.intValue());
   }

   static int getServerResponseTestPacketDelay() {
      // The stored key says DelayBetweenPackets, not PacketDelay; the setter below uses the same
      // string.
      return InternalPreferences.getIntPreferenceWithDefault(SdkState.getContext(), "TTQoSSDK.getServerResponseTestDelayBetweenPackets()", TTQoSTestLimits.defaultServerResponseTestDelayBetweenPackets.intValue());
   }

   static int getServerResponseTestPacketSize() {
      return InternalPreferences.getIntPreferenceWithDefault(SdkState.getContext(), "TTQoSSDK.getServerResponseTestPacketSize()", TTQoSTestLimits.defaultServerResponseTestPacketSize.intValue());
   }

   /**
    * This writes the key that getServerResponseTestTimeOut reads.
    */
   static void setServerResponseTestTimeOut(int testTimeOut) {
      InternalPreferences.setIntPreference(SdkState.getContext(), "TTQoSSDK.getServerResponseTestTimeOut()", testTimeOut);
   }

   static void setThroughputTestDownloadTimeOut(int testTimeOut) {
      InternalPreferences.setIntPreference(SdkState.getContext(), "TTQoSSDK.getThroughputTestDownloadTimeOut()", testTimeOut);
   }

   static void setThroughputTestUploadTimeOut(int testTimeOut) {
      InternalPreferences.setIntPreference(SdkState.getContext(), "TTQoSSDK.getThroughputTestUploadTimeOut()", testTimeOut);
   }

   /**
    * This writes the key that getNumberOfServerResponseTestPackets reads.
    */
   static void setNumberOfServerResponseTestPackets(int numberPing) {
      InternalPreferences.setIntPreference(SdkState.getContext(), "TTQoSSDK.getNumberOfServerResponseTestPackets()", numberPing);
   }

   static void setServerResponseTestPacketDelay(int delay) {
      InternalPreferences.setIntPreference(SdkState.getContext(), "TTQoSSDK.getServerResponseTestDelayBetweenPackets()", delay);
   }

   static void setServerResponseTestPacketSize(int packetSize) {
      InternalPreferences.setIntPreference(SdkState.getContext(), "TTQoSSDK.getServerResponseTestPacketSize()", packetSize);
   }
}
