/*
 * Splits log codes 0 to 199 into four bands of fifty.
 */
package com.pritavex.utilities.logger;

/**
 * Severity codes: each level spans low to high, and only ERROR codes count as errors.
 */
public final class TUBaseLogCode {

    private TUBaseLogCode() {
    }

    public static final class DEBUG {
        /**
         * Callers pass these bounds as the code of a logging call, as UpdateManager passes
         * WARNING.high.
         */
        public static final int low = 0, high = 49;
    }

    public static final class INFO {
        public static final int low = 50, high = 99;
    }

    public static final class WARNING {
        public static final int low = 100, high = 149;
    }

    public static final class ERROR {
        public static final int low = 150, high = 199;
    }

    public static boolean isError(int code) {
        // Inclusive at both ends: 150 and 199 are errors, while 149 and 200 are not.
        return code >= ERROR.low && code <= ERROR.high;
    }
}
