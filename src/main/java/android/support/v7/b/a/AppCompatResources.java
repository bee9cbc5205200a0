/*
 * Returns a ColorStateList for a resource id on any API level. On API 23 and up, getColorStateList
 * hands off to the platform. Below that it tries getCachedColorStateList, then
 * inflateColorStateList, which parses the XML with ColorStateListInflater, and finally
 * ContextCompat. Inflated lists are stored per Context and per id, together with the Configuration
 * in force at the time, and a lookup drops any entry whose configuration no longer matches. The
 * cache reader and writer both hold cacheLock, but inflation runs outside the lock, so two threads
 * can inflate the same id and the later one overwrites the earlier entry.
 */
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
public final class AppCompatResources
{
  /**
   * One reusable TypedValue per thread, so concurrent callers never share one.
   */
  private static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
  /**
   * Weak keys let a cached Context be collected; each context maps resource id to its cached
   * entry.
   */
  private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> colorStateCaches = new WeakHashMap<>(0);
  /**
   * Every read and write of the cache locks on this object.
   */
  private static final Object cacheLock = new Object();
  
  /**
   * API 23 and up uses the platform; below, cache first, then inflate, then fall back.
   */
  public static ColorStateList getColorStateList(Context paramContext, int paramInt)
  {
    // The cache is never read or written on these versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return paramContext.getColorStateList(paramInt);
    }
    ColorStateList localColorStateList = getCachedColorStateList(paramContext, paramInt);
    if (localColorStateList != null) {
      return localColorStateList;
    }
    // Inflation runs without the lock held; the lock is taken only to store the result.
    localColorStateList = inflateColorStateList(paramContext, paramInt);
    if (localColorStateList != null) {
      synchronized (cacheLock)
      {
        SparseArray<ColorStateListCacheEntry> localSparseArray = colorStateCaches.get(paramContext);
        if (localSparseArray == null)
        {
          // The first cached id for a Context creates its map, with the Context held weakly as the
          // key.
          localSparseArray = new SparseArray<>();
          colorStateCaches.put(paramContext, localSparseArray);
        }
        // append replaces any existing mapping for the id, like put.
        localSparseArray.append(paramInt, new ColorStateListCacheEntry(localColorStateList, paramContext.getResources().getConfiguration()));
        return localColorStateList;
      }
    }
    // Reached when inflation returns null, for example for a plain color value or a parse error.
    return ContextCompat.getColorStateList(paramContext, paramInt);
  }
  
  public static Drawable getDrawable(Context paramContext, int paramInt)
  {
    // Drawables are not cached here; each call goes straight to ContextCompat.
    return ContextCompat.getDrawable(paramContext, paramInt);
  }
  
  /**
   * Returns null for plain color values and for any exception while parsing.
   */
  private static ColorStateList inflateColorStateList(Context paramContext, int paramInt)
  {
    Resources localResources = paramContext.getResources();
    // Each thread reuses one TypedValue instead of allocating one per lookup, and getValue below
    // overwrites its fields every time.
    TypedValue localTypedValue = TYPED_VALUE.get();
    if (localTypedValue == null)
    {
      localTypedValue = new TypedValue();
      TYPED_VALUE.set(localTypedValue);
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
      return ColorStateListInflater.createFromXml(localResources2, localXmlResourceParser, paramContext.getTheme());
    }
    catch (Exception localException)
    {
      return null;
    }
    finally
    {
      // The parser is closed on every path, including the null return after an exception.
      localXmlResourceParser.close();
    }
  }
  
  private static ColorStateList getCachedColorStateList(Context paramContext, int paramInt)
  {
    synchronized (cacheLock)
    {
      SparseArray<ColorStateListCacheEntry> localSparseArray = colorStateCaches.get(paramContext);
      // An empty map is treated the same as a missing one, so the lookup returns null.
      if ((localSparseArray != null) && (localSparseArray.size() > 0))
      {
        ColorStateListCacheEntry localEntry = localSparseArray.get(paramInt);
        if (localEntry != null)
        {
          // After a configuration change the entry is dropped, and the caller inflates a fresh
          // list.
          if (localEntry.configuration.equals(paramContext.getResources().getConfiguration())) {
            return localEntry.value;
          }
          localSparseArray.remove(paramInt);
        }
      }
      return null;
    }
  }
}
