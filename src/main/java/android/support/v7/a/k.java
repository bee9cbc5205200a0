package android.support.v7.a;

/**
 * Styleables: the attributes of a colour-state-list item, sorted by id, and their indexes.
 */
public final class k {
    public static final int[] aD = { android.R.attr.color, android.R.attr.alpha, b.p };
    public static final int aE = 2;
    public static final int aF = 1;
    public static final int aG = 0;
}
