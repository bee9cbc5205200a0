/*
 * Stores SDK settings and bookkeeping for several SDKs as strings in Android SharedPreferences, in
 * one of two per-package files: a configuration file used when no file name is given, and a
 * multi-SDK file. Lists are saved as comma-joined text by turnListToCSV and read back by
 * getArrayListFromString, and ids and times are saved as decimal text and parsed on read, with -1
 * when absent. The sorted priority list is the saved priority list kept only for ids that also
 * appear in the init-attempt list, and isSDKTopPriority reads it. checkIfPrioritySDKAvailable
 * resets the init-attempt list and last-run name when the saved class name cannot be loaded.
 */
package com.pritavex.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

public class TUConfiguration
{
    ///////////////
    // Constants //
    /////////////
    public static final String sharedPreferencesErrorBucket = "ErrorBucket_PREFERENCE";
    public static final String sharedPreferenceDKValidationRetryAttempts = "DKRetryAttempts";
    public static final String sharedPreferenceHasErrorInLogs = "GetHasErrorInLogs";
    public static final String sharedPreferenceDeploymentKeyExpired = "GetDKExpired";
    // Current version name of the client app
    public static final String sharedPreferenceVersionNameAndCode = "VersionNameAndVersionCode";
    // Current SDK version of the client app
    public static final String sharedPreferenceSDKVersion = "sdk_vrs";
    // Target SDK version of the client app
    public static final String sharedPreferenceAppSDKTargetVersion = "AppSDKTargetVersion";
    public static final String sharedPreferencesimei = "ANDROID_ID_IMEI";
    public static final String sharedPreferencesimsi = "ANDROID_ID_IMSI";
    public static final String sharedPreferencesaaid = "AppAAID";
    public static final String sharedPreferenceDeviceID = "DeviceID";
    public static final String sharedPreferenceGetDKExpirationTime = "GetDKExpirationTime";
    public static final String sharedPreferenceGetDKFromKeyRetryAttempts = "GetDKFromKeyRetryAttempts";
    public static final String sharedPreferenceDeviceIDCreationDate = "DeviceCreationDate";
    // Last signature content
    public static final String sharedPreferenceSignatureKey = "LastSuccessfulDSCSignature";
    // Deployment key for the client app
    public static final String sharedPreferenceDeploymentKey = "DeploymentKey";
    // Saves the last time this SDK failed to initialize
    public static final String sharedPreferenceLastFailTime = "com.pritavex.Last_SDK_Fail_Time";
    /**
     * These two keys, LastFailTime above, and PrioritySDKIdList through LastRunningSDKName below
     * are read and written only in the multi-SDK file by the methods of this class.
     */
    public static final String sharedPreferenceLastRunningSDKId = "LastRunningSDKIdPref";
    public static final String sharedPreferenceLastRunningSDKBehaviorTime = "LAST_RUNNING_SDK_BEHAVIOR_TIME";
    public static final String sharedPreferencesDeviceIDRefreshFreq = "DeviceIDRefreshFreq";
    // Current monthly cell quota usage
    static final String sharedPreferenceCurrentMonthlyCellUsageKey = "CurrentMonthlyCellUsage";
    // Last time we reset the current monthly cell quota
    static final String sharedPreferenceMonthlyCellQuotaStartTimeKey = "MonthlyCellQuotaStartTime";
    /**
     * The product is 172,800,000 milliseconds, which is two days.
     */
    @SuppressWarnings("unused")
    public static final int MILLISECONDS_TO_RECHECK_CONFIG = 60*60*24*2*1000;
    public static final String sharedPreferencePrioritySDKIdList = "PrioritySDKIdList";
    public static final String sharedPreferenceInitializingSDK = "InitializingSDKPref";
    public static final String sharedPreferenceInitSDKIdList = "InitializationSDKIdList";
    public static final String sharedPreferenceSortedPriorityIdList = "SortedPriorityIdList";
    public static final String sharedPreferenceLastRunningSDKName = "LastRunningSDKNamePref";
    ////////////
    // Fields //
    //////////
    private static final String TAG = "TUConfiguration";
    /**
     * Evaluates to 1440 and is returned unchanged by getDefaultDeviceIDRefreshFrequency.
     */
    private static final long defaultDeviceIDRefreshFrequency = 60*24;
    /**
     * Appended to the package name, so a package com.example.app gives the file
     * com.example.app:Configuration.
     */
    private static final String sharedPreferenceConfigFile = ":Configuration";
    /**
     * Appended with no separator, so com.example.app gives com.example.appMultiSDKPrefsFileName.
     */
    private static final String sharedPreferenceMultiSDKFile = "MultiSDKPrefsFileName";
    private static final int minimumAPIVersionSupported = 17;

    //////////////
    // Methods //
    ////////////

    ////////////////////
    // Public Methods //
    //////////////////
    public static String getDeploymentKey(final Context context){
        // Passes no file name, so the key is read from the configuration file and not from the
        // multi-SDK file.
        return TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.sharedPreferenceDeploymentKey);
    }

    /**
     * Convenience method for adding a priority list to member preference with key sharedPreferenceSortedPriorityIdList.
     *
     * @param context Android context.
     */
    public static void addSortedPriorityListToPreference(final Context context, final String value){
        // Overwrites any earlier list; the value is expected to be comma-joined, as produced by
        // turnListToCSV.
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceSortedPriorityIdList, value);
    }

    public static boolean checkAPIVersionCompatibility(){
        // True when the device API level is 17 or higher.
        return Build.VERSION.SDK_INT >= TUConfiguration.getMinimumSupportedAPIVersion();
    }

    public static void checkIfPrioritySDKAvailable(Context context){
        String lastRunSDK = TUConfiguration.getLastRunSDKNameFromPreference(context);
        // A missing or empty name skips the class check and leaves both saved values as they are.
        if (lastRunSDK != null && !lastRunSDK.equals("")){
            try{
                // Only the class lookup matters; if it succeeds, nothing is changed.
                Class.forName(lastRunSDK);
            } catch (ClassNotFoundException cnfe){
                // Writing an empty list saves an empty string, which getSDKInitAttemptList reads
                // back as an empty list.
                TUConfiguration.setSDKInitAttemptList(context, new ArrayList<String>());
                TUConfiguration.setLastRunSDKNameFromPreference(context, "");
            }
        }
    }

    /**
     * Convenience method for getting the current SDK sorted set of Sdk Ids from the device
     * @param context Android Context.
     */
    public static ArrayList<String> createSortedPriorityList(final Context context){
        ArrayList<String> initializedSDKIds = TUConfiguration.getSDKInitAttemptList(context);
        ArrayList<String> prioritizedSDKIds = TUConfiguration.getPriorityList(context);
        // retainAll keeps the priority order and drops ids absent from the attempt list; for
        // example, priority 2,5,7 and attempts 7,2 give 2,7. An id repeated in the priority list
        // is kept each time.
        prioritizedSDKIds.retainAll(initializedSDKIds);
        return new ArrayList<>(prioritizedSDKIds);
    }

    public static ArrayList<String> getArrayListFromString(String value){
        //value is the comma separated string.
        ArrayList<String> returnValue = new ArrayList<String>();
        if(value != null){
            String[] arr = value.split(",");
            // Splitting an empty string yields one empty element, which is treated as no items;
            // null and empty input both give an empty list.
            if(arr.length == 1 && arr[0].equals("")){
                //do nothing.
            } else {
                // String.split drops trailing empty parts, so "a,b," gives [a, b], but "a,,b"
                // keeps an empty middle item.
                for (String item : arr) {
                    returnValue.add(item);
                }
            }
        }
        return returnValue;
    }

    public static String getConfigurationPreferenceFileName(final Context context){
        // With a null context the name is empty, although getValueFromPreferenceKey returns null
        // before any file is opened.
        if(null == context){
            return "";
        } else {
            return context.getPackageName() + TUConfiguration.sharedPreferenceConfigFile;
        }
    }

    /**
     * Get the default device refresh frequency
     * @return defaultDeviceIDRefreshFrequency
     */
    public static long getDefaultDeviceIDRefreshFrequency(){
        return TUConfiguration.defaultDeviceIDRefreshFrequency;
    }

    public static String getMultiSDKPreferenceFileName(final Context context){
        if (null == context){
            return "";
        } else {
            return context.getPackageName() + TUConfiguration.sharedPreferenceMultiSDKFile;
        }
    }

    public static int getIdOfInitializingSDK(Context context)
    {
        String initializingSDK = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceInitializingSDK);
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException;
        // an absent key gives -1.
        return (initializingSDK == null) ? -1 : Integer.parseInt(initializingSDK);
    }

    public static int getIdOfLastRunningSDK(Context context)
    {
        String lastRunningSDK = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceLastRunningSDKId);

        // Return -1 if we don't have any config
        return (lastRunningSDK == null) ? -1 : Integer.parseInt(lastRunningSDK);
    }

    public static ArrayList<String> getPriorityList(final Context context){
        return TUConfiguration.getArrayListFromString(TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferencePrioritySDKIdList));
    }

    public static String getLastRunSDKNameFromPreference(final Context context){
        // Holds a fully qualified class name, which checkIfPrioritySDKAvailable passes to
        // Class.forName.
        return TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceLastRunningSDKName);
    }

    public static ArrayList<String> getSDKInitAttemptList(final Context context){
        String rawValue = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceInitSDKIdList);
        // An absent key gives null, which getArrayListFromString turns into an empty list.
        return TUConfiguration.getArrayListFromString(rawValue);
    }

    public static ArrayList<String> getSortedPriorityList(final Context context){
        // Reads the list saved by updateSortedPriorityList, in the order produced by
        // createSortedPriorityList.
        return TUConfiguration.getArrayListFromString(TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceSortedPriorityIdList));
    }

    public static String getLastTimeThisSDKFailedInit(final Context context)
    {
        // Returned as stored, with no parsing, so its format is whatever
        // setLastTimeThisSDKFailedInit was given.
        return TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceLastFailTime);
    }

    public static long getLastTopSDKBehaviourTime(final Context context)
    {
        String behaviourTime = TUConfiguration.getValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceLastRunningSDKBehaviorTime);
        // An absent key gives -1; a non-numeric stored value makes parseLong throw
        // NumberFormatException.
        return (behaviourTime == null) ? -1L : Long.parseLong(behaviourTime);
    }

    public static String getValueFromPreferenceKey(final Context context, final String key){
        // A null file name selects the configuration file in the three-argument overload.
        return TUConfiguration.getValueFromPreferenceKey(context, null, key);
    }

    public static String getValueFromPreferenceKey(final Context context, final String fileName, final String key){
        if (null != context){
            // getString returns null when the key is absent, which callers use to detect a missing
            // value.
            return context.getSharedPreferences(fileName == null ? TUConfiguration.getConfigurationPreferenceFileName(context) : fileName, Context.MODE_PRIVATE).getString(key, null);
        }else{
            // A null context gives null, the same result as an absent key.
            return null;
        }
    }

    public static boolean isSDKTopPriority(final Context context, final int sdkID){
        boolean isSDKTop = false;
        ArrayList<String> sortedSet = TUConfiguration.getSortedPriorityList(context);
        //can run for higher priority. There is no priority list, or no other SDK has run yet.
        if(sortedSet.isEmpty() || (sortedSet.get(0).equals(String.valueOf(sdkID)))){
            isSDKTop = true;
        }
        return isSDKTop;
    }

    public static void removeValueFromPreferenceKey(final Context context, final String key){
        TUConfiguration.removeValueFromPreferenceKey(context, null, key);
    }

    public static void removeValueFromPreferenceKey(final Context context, final String fileName, final String key){
        // Unlike the getter, this calls context directly, so the context must not be null.
        SharedPreferences prefs = context.getSharedPreferences(fileName == null ? TUConfiguration.getConfigurationPreferenceFileName(context) : fileName, Context.MODE_PRIVATE);
        // Skips opening an editor when the key is absent, so removing a missing key changes
        // nothing.
        if(prefs.contains(key)){
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    public static void setIdOfLastRunningSDK(Context context, int sdkID){
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceLastRunningSDKId, String.valueOf(sdkID));
    }

    public static void setInitializingSDKId(Context context, int id){
        // Stored as decimal text so that getIdOfInitializingSDK can parse it with
        // Integer.parseInt.
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceInitializingSDK, String.valueOf(id));
    }

    public static void setLastRunSDKNameFromPreference(final Context context, final String name){
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceLastRunningSDKName, name);
    }

    public static void setSDKInitAttemptList(final Context context, final ArrayList<String> value){
        // Ids containing a comma would be split into several items when the list is read back.
        String output = TUConfiguration.turnListToCSV(value);
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceInitSDKIdList, output);
    }

    public static void setLastTimeThisSDKFailedInit(final Context context, final String dateFail)
    {
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceLastFailTime, dateFail);
    }

    public static void setLastTopSDKBehaviourTime(final Context context, final long behaviourTime)
    {
        TUConfiguration.setValueFromPreferenceKey(context, TUConfiguration.getMultiSDKPreferenceFileName(context), TUConfiguration.sharedPreferenceLastRunningSDKBehaviorTime, String.valueOf(behaviourTime));
    }

    public static void setValueFromPreferenceKey(final Context context, final String key, final String value){
        TUConfiguration.setValueFromPreferenceKey(context, null, key, value);
    }

    public static void setValueFromPreferenceKey(final Context context, final String fileName, final String key, final String value){
        // The context must not be null; a null file name selects the configuration file.
        SharedPreferences prefs = context.getSharedPreferences(fileName == null ? TUConfiguration.getConfigurationPreferenceFileName(context) : fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value makes the Android editor remove the key, so later reads return null.
        editor.putString(key, value);
        editor.apply();
    }

    public static String turnListToCSV(ArrayList<String> list){
        boolean firstLoop = true;
        // An empty list gives an empty string.
        String returnValue = "";
        for(String value: list){
            if(!firstLoop){
                // Each later item is joined after a comma; for example, [3, 1] gives "3" after the
                // first pass and "3,1" after the second.
                value = returnValue + "," + value;
            } else {
                firstLoop = false;
            }
            returnValue = value;
        }
        return returnValue;
    }

    /**
     * Convenience method for getting the current SDK sorted set of Sdk Ids from the device and then adding them back into preference.
     * @param context Android Context.
     */
    public static void updateSortedPriorityList(final Context context){
        // Recomputes the filtered list from the two saved lists and overwrites the stored sorted
        // list with it.
        String outputList = turnListToCSV(createSortedPriorityList(context));
        addSortedPriorityListToPreference(context, outputList);
    }

    /////////////////////
    // Private Methods //
    ///////////////////
    static private int getMinimumSupportedAPIVersion(){
        return TUConfiguration.minimumAPIVersionSupported;
    }
}
