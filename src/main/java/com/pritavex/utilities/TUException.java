/*
 * A checked exception plus two sentinel codes that mark numeric results as failed or not measured.
 */
package com.pritavex.utilities;

/**
 * The checked exception of the SDK utilities, and the source of the codes that mark a value as
 * failed or not measured.
 */
public class TUException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Never a valid coordinate, byte count or rate.
     */
    private static final int DEFAULT_ERROR_CODE = Integer.MIN_VALUE / 2;

    public TUException(String message) {
        super(message);
    }

    public static int getDefaultErrorCode() {
        return DEFAULT_ERROR_CODE;
    }

    /**
     * Half the error code, as SdkConfig derives its own not-performed value.
     */
    public static int getDefaultTestNotPerformedCode() {
        // Integer.MIN_VALUE / 2 is -1073741824, so this gives -536870912, distinct from the error
        // code and far from any real reading.
        return DEFAULT_ERROR_CODE / 2;
    }

    public TUException getException() {
        return this;
    }
}
