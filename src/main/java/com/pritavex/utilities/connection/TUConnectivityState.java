/*
 * Names the four connection kinds with fixed numbers and turns a number back into its kind.
 */
package com.pritavex.utilities.connection;

/**
 * The kind of data connection, with the number it travels under in broadcasts and records.
 */
public enum TUConnectivityState {
    None(0), Wifi(1), WifiRoaming(2), Mobile(3);

    private final int repNumber;

    TUConnectivityState(int repNumber) {
        this.repNumber = repNumber;
    }

    public int getRepNumber() {
        return repNumber;
    }

    /**
     * An unknown number gives None.
     */
    public static TUConnectivityState fromRepNumber(int repNumber) {
        // Searches the four values in order, so 3 gives Mobile and 7 gives None.
        for (TUConnectivityState state : values()) {
            if (state.repNumber == repNumber) {
                return state;
            }
        }
        return None;
    }
}
