package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Loads color state lists on any API level, caching inflated lists per Context.
 */
public final class b
{
  /**
   * One reusable TypedValue per thread, so concurrent callers never share one.
   */
  private static final ThreadLocal<TypedValue> a_3 = new ThreadLocal<>();
  /**
   * Weak keys let a cached Context be collected; each context maps resource id to its cached
   * entry.
   */
  private static final WeakHashMap<Context, SparseArray<c>> b = new WeakHashMap<>(0);
  /**
   * Every read and write of the cache locks on this object.
   */
  private static final Object c = new Object();
  
  /**
   * API 23 and up uses the platform; below, cache first, then inflate, then fall back.
   */
  public static ColorStateList a(Context paramContext, int paramInt)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return paramContext.getColorStateList(paramInt);
    }
    ColorStateList localColorStateList = d(paramContext, paramInt);
    if (localColorStateList != null) {
      return localColorStateList;
    }
    localColorStateList = c(paramContext, paramInt);
    if (localColorStateList != null) {
      synchronized (c)
      {
        SparseArray<c> localSparseArray = b.get(paramContext);
        if (localSparseArray == null)
        {
          localSparseArray = new SparseArray<>();
          b.put(paramContext, localSparseArray);
        }
        // append replaces any existing mapping for the id, like put.
        localSparseArray.append(paramInt, new c(localColorStateList, paramContext.getResources().getConfiguration()));
        return localColorStateList;
      }
    }
    // Reached when inflation returns null, for example for a plain color value or a parse error.
    return ContextCompat.getColorStateList(paramContext, paramInt);
  }
  
  public static Drawable b(Context paramContext, int paramInt)
  {
    return ContextCompat.getDrawable(paramContext, paramInt);
  }
  
  /**
   * Returns null for plain color values and for any exception while parsing.
   */
  private static ColorStateList c(Context paramContext, int paramInt)
  {
    Resources localResources = paramContext.getResources();
    TypedValue localTypedValue = a_3.get();
    if (localTypedValue == null)
    {
      localTypedValue = new TypedValue();
      a_3.set(localTypedValue);
    }
    // true follows references to the final value, so an alias to a color is seen as a color.
    localResources.getValue(paramInt, localTypedValue, true);
    // plain color values are not inflated from XML
    if ((localTypedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (localTypedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
      return null;
    }
    Resources localResources2 = paramContext.getResources();
    XmlResourceParser localXmlResourceParser = localResources2.getXml(paramInt);
    try
    {
      return a.a(localResources2, localXmlResourceParser, paramContext.getTheme());
    }
    catch (Exception localException)
    {
      return null;
    }
    finally
    {
      localXmlResourceParser.close();
    }
  }
  
  private static ColorStateList d(Context paramContext, int paramInt)
  {
    synchronized (c)
    {
      SparseArray<c> localSparseArray = b.get(paramContext);
      if ((localSparseArray != null) && (localSparseArray.size() > 0))
      {
        c localEntry = localSparseArray.get(paramInt);
        if (localEntry != null)
        {
          // After a configuration change the entry is dropped, and the caller inflates a fresh
          // list.
          if (localEntry.b.equals(paramContext.getResources().getConfiguration())) {
            return localEntry.a;
          }
          localSparseArray.remove(paramInt);
        }
      }
      return null;
    }
  }
}
