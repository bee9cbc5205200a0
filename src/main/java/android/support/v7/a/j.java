package android.support.v7.a;

/**
 * Compile-time int constants; Java inlines them into callers, so changing a value needs callers
 * recompiled.
 */
public final class j
{
  public static final int a = 2131230866;
  public static final int b = 2131230973;
  public static final int c = 2131230978;
}
