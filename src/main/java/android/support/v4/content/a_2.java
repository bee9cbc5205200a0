package android.support.v4.content;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Context helpers, on support-compat's ContextCompat.
 */
public final class a_2 {

    public static ColorStateList b(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }
}
