package com.android.a;

import android.util.Base64;

/**
 * Base64 for XorCipher, on the platform's codec.
 */
public final class a {

    public static String a(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException on bad input. */
    public static byte[] a(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
