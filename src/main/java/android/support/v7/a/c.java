package android.support.v7.a;

/**
 * Compile-time int constants; Java inlines them into callers, so changing a value needs callers
 * recompiled.
 */
public final class c
{
  public static final int a = 2131296256;
  public static final int b = 2131296259;
}
