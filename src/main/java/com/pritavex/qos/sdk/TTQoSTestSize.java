/*
 * Maps the configuration's throughput size numbers to TestSize constants.
 */
package com.pritavex.qos.sdk;

/**
 * Holds the throughput test sizes that a test container names by number.
 */
public class TTQoSTestSize {

    /**
     * The sizes TestSizeParams turns into byte counts. Each number is the position of its
     * namesake in ThroughputTestSizes, which the configuration's throughputTestSize carries.
     */
    public enum TestSize {
        MICRO_TEST(1), SMALL_TEST(2), MEDIUM_TEST(3), MEDIUM_LARGE_TEST(4), LARGE_TEST(5), HUGE_TEST(6),
        MASSIVE_TEST2010(7), MASSIVE_TEST3015(8), MASSIVE_TEST5025(9), CONTINUOUS_TEST(10);

        private final int numberValue;

        TestSize(int numberValue) {
            this.numberValue = numberValue;
        }

        public int getNumberValue() {
            return numberValue;
        }

        /**
         * Gets the size with that number, or the SDK's default size for an unknown number.
         */
        public static TestSize getTestSizeFromInt(int numberValue) {
            // A linear scan over the ten constants; their numbers are unique, so at most one
            // matches.
            for (TestSize size : values()) {
                if (size.numberValue == numberValue) {
                    return size;
                }
            }
            // Covers zero, negative numbers and numbers above 10 alike.
            return SdkConfig.getDefaultTestSize();
        }
    }
}
