package android.support.v4.a;

import android.support.v4.graphics.ColorUtils;

/**
 * Colour helpers, on support-compat's ColorUtils.
 */
public final class a_2 {

    /** The colour with its alpha replaced; alpha outside 0..255 throws. */
    public static int b(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, alpha);
    }
}
