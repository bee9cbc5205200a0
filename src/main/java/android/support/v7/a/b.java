package android.support.v7.a;

/**
 * Attribute ids.
 */
public final class b {
    /** The app's own alpha attribute. */
    public static final int p = com.ELBETIX.StarTracker.R.attr.alpha;
}
