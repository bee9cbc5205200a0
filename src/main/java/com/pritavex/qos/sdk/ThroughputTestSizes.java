/*
 * Lists the throughput test sizes, each with a label and a minimum and maximum byte count held as
 * ints.
 */
package com.pritavex.qos.sdk;

/**
 * Enum representing list of all available test sizes
 */
enum ThroughputTestSizes {
        /**
         * Sizes are in binary units. SMALL_TEST spans 256,000 to 512,000 bytes, and
         * CONTINUOUS_TEST's maximum is 1,073,741,824 bytes, which still fits in an int.
         */
        SUPER_MICRO_TEST("", 100 * 1024, 100 * 1024), MICRO_TEST("", 250 * 1024, 250 * 1024), SMALL_TEST("", 250 * 1024, 500 * 1024), MEDIUM_TEST("", 500 * 1024, 1 * 1024 * 1024), MEDIUM_LARGE_TEST("", 1 * 1024 * 1024, 2 * 1024 * 1024), LARGE_TEST("", 1 * 1024 * 1024, 5 * 1024 * 1024), HUGE_TEST("", 5 * 1024 * 1024, 10 * 1024 * 1024), MASSIVE_TEST2010("", 10 * 1024 * 1024, 20 * 1024 * 1024), MASSIVE_TEST3015("", 15 * 1024 * 1024, 30 * 1024 * 1024), MASSIVE_TEST5025("",
                        25 * 1024 * 1024, 50 * 1024 * 1024), CONTINUOUS_TEST("",
                        25 * 1024 * 1024, 1 * 1024 * 1024 *1024);//max continuous size is 1GB

        private final String label;
        private final int minBytes;
        private final int maxBytes;

        /**
         * Creates a test size entry.
         * 
         * @param label
         * @param minBytes
         * @param maxBytes
         */
        ThroughputTestSizes(String label, int minBytes, final int maxBytes) {
                this.label = label;
                this.minBytes = minBytes;
                this.maxBytes = maxBytes;
        }

        protected final int getMinBytes() {
                return minBytes;
        }

        protected final int getMaxBytes() {
                return maxBytes;
        }

        protected final String getLabel() {
                return label;
        }
}
