package android.support.v7.a;

/**
 * Compile-time int constants; Java inlines them into callers, so changing a value needs callers
 * recompiled.
 */
public final class i
{
  public static final int a = 2131099649;
  public static final int b = 2131099652;
  public static final int c = 2131099653;
  public static final int d = 2131099659;
}
