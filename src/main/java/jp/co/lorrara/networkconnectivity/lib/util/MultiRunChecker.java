/*
 * Decides whether this app should run its alarm work when several installed apps share the same
 * start-alarm broadcast action. findMaxWeightPackage scans the receivers of that action and reads
 * each one's integer weight from meta-data. It checks other packages' opt-in through their
 * permit-log content provider and returns the highest-weighted eligible package. isMultiRunAllowed
 * compares that package to its own, records the outcome with PreferenceUtil.setMaxAlarm, and
 * returns false only when another package wins.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.List;

public final class MultiRunChecker
{
  public static boolean isMultiRunAllowed(Context paramContext)
  {
    String maxPackage;
    LorraraLogger.log(paramContext, paramContext.getApplicationInfo().packageName, "isMutilRun:Judge ");
    if ((!TextUtils.isEmpty("201")) && (!"-1".equals("201")))
    {
      maxPackage = findMaxWeightPackage(paramContext);
      // A null result means this package declares no weight or there are no receivers, and startup
      // proceeds without touching the max-alarm flag.
      if (maxPackage == null)
        LorraraLogger.log(paramContext, paramContext.getApplicationInfo().packageName, "Weight is not defined:start");
      else if (paramContext.getApplicationInfo().packageName.equals(maxPackage))
      {
        LorraraLogger.log(paramContext, paramContext.getApplicationInfo().packageName, "MaxWeight:will be started");
        PreferenceUtil.setMaxAlarm(paramContext, Boolean.valueOf(true));
      }
      else
      {
        LorraraLogger.log(paramContext, paramContext.getApplicationInfo().packageName, "Not MaxWeight:will be stopped");
        PreferenceUtil.setMaxAlarm(paramContext, Boolean.valueOf(false));
        return false;
      }
    }
    else
    {
      LorraraLogger.log(paramContext, paramContext.getApplicationInfo().packageName, "NoWeight:-1");
    }
    return true;
  }

  private static boolean queryPermitFlag(Context paramContext, String paramString)
  {
    Cursor localCursor = null;
    boolean permitted = false;
    try
    {
      // Reads column 0 of the first row. Boolean.valueOf yields true only for the text "true" in
      // any case, so any other value, an empty cursor whose read throws, or a failed query all
      // give false.
      localCursor = paramContext.getContentResolver().query(AbstractPermitLogProvider.getProviderUri(paramString), null, null, null, null);
      if (localCursor != null)
      {
        localCursor.moveToFirst();
        String value = localCursor.getString(0);
        permitted = Boolean.valueOf(value).booleanValue();
      }
    }
    catch (Exception localException)
    {
      LorraraLogger.logException(paramContext, paramContext.getApplicationInfo().packageName, "ContentsProvideError", localException);
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
    return permitted;
  }

  // Returns the opted-in package with the highest "weight", or null when this package does not declare one
  private static String findMaxWeightPackage(Context paramContext)
  {
    PackageManager localPackageManager = paramContext.getPackageManager();
    Intent localIntent = new Intent();
    localIntent.setAction("jp.co.lorrara.networkconnectivity.ACT_START_ALARM");
    List<ResolveInfo> localList = localPackageManager.queryBroadcastReceivers(localIntent, PackageManager.GET_META_DATA);
    // No receivers for the action means no weights to compare.
    if ((localList == null) || (localList.size() == 0)) {
      return null;
    }
    boolean selfRegistered = false;
    String maxPackage = null;
    int maxWeight = -1;
    String ownPackage = paramContext.getApplicationInfo().packageName;
    for (ResolveInfo localResolveInfo : localList)
    {
      String packageName = localResolveInfo.activityInfo.packageName;
      int weight = -1;
      try
      {
        // A receiver with no meta-data bundle throws here and keeps -1, the value that marks an
        // undeclared weight.
        weight = localResolveInfo.activityInfo.metaData.getInt("weight", -1);
      }
      catch (Exception localException)
      {
        // receivers without meta-data keep -1
      }
      if (weight != -1)
      {
        if (ownPackage.equals(packageName))
          selfRegistered = true;
        LorraraLogger.log(paramContext, paramContext.getApplicationInfo().packageName, "package:" + packageName + ":weight:" + weight);
        // Only other packages need the opt-in flag; this package always competes with its declared
        // weight.
        if (!ownPackage.equals(packageName))
        {
          boolean permitted = queryPermitFlag(paramContext, packageName);
          LorraraLogger.log(paramContext, paramContext.getApplicationInfo().packageName, packageName + ":permitFlag:" + permitted);
          if (!permitted)
          {
            LorraraLogger.log(paramContext, paramContext.getApplicationInfo().packageName, "package:" + packageName + ":OPTIN: OFF");
            continue;
          }
        }
        // The strict comparison keeps the first package seen on a tie: with weights 5 and 5, the
        // earlier receiver in the list stays the maximum.
        if (maxWeight < weight)
        {
          maxWeight = weight;
          maxPackage = packageName;
        }
      }
    }
    // If this package declared no weight, null is returned even when others did, so the caller
    // lets it start.
    if (selfRegistered)
    {
      LorraraLogger.log(paramContext, paramContext.getApplicationInfo().packageName, "MaxWeightPackageName:" + maxPackage);
      return maxPackage;
    }
    return null;
  }
}
