/*
 * Lists the events that can trigger a test, each tied to a fixed int. A SparseArray built once at
 * class load maps each int back to its constant.
 */
package com.pritavex.nat.sdk;

import android.util.SparseArray;

enum TNAT_SDK_TEST_TRIGGER_ENUM {
   OnStart(0),
   ConnectionChange(1),
   LocationChange(2),
   BackgroundFetch(3),
   OnStop(4),
   OnEnteringForeground(5),
   OnEnteringBackground(6),
   OnManualRequest(7),
   OnExport(8),
   OnServerResponseTimer(9),
   OnThroughputTimer(10),
   ConnectionEnd(11),
   ExportStart(12);

   private static final SparseArray<TNAT_SDK_TEST_TRIGGER_ENUM> triggersByValue;
   private final int value;

   private TNAT_SDK_TEST_TRIGGER_ENUM(int value) {
      this.value = value;
   }

   public static TNAT_SDK_TEST_TRIGGER_ENUM getTriggerFromInt(int value) {
      // Any int with no constant, such as 13 or -1, gets null from SparseArray.get.
      return triggersByValue.get(value);
   }

   public final int getValue() {
      return this.value;
   }

   static {
      // If two constants share a number, class loading fails with a RuntimeException, so a new
      // constant needs an unused value.
      TNAT_SDK_TEST_TRIGGER_ENUM[] triggers = values();
      triggersByValue = new SparseArray<>(triggers.length);

      for(TNAT_SDK_TEST_TRIGGER_ENUM myEnum : triggers) {
         if(triggersByValue.get(myEnum.value) != null) {
            throw new RuntimeException("Duplicate representation number " + myEnum.value + " for " + myEnum.name() + ", already assigned to " + triggersByValue.get(myEnum.value).name());
         }

         triggersByValue.put(myEnum.value, myEnum);
      }

   }
}
