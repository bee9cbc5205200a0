package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Drawable loader singleton, on support-compat's ContextCompat.
 */
public final class z {

    private static final z INSTANCE = new z();

    public static z a() {
        return INSTANCE;
    }

    public Drawable a(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }
}
