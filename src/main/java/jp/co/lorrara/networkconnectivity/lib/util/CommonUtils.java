/*
 * Static helpers used across the library: date formatting and parsing in one fixed pattern, string
 * trimming and padding, permission and connectivity checks, and probes for data saver, mobile
 * data, currency and location mode. It also keeps a per-day session id in the default shared
 * preferences. The data saver, mobile data and currency probes catch their own failures and return
 * Integer.MAX_VALUE, -1 or null instead of throwing. getPreferences opens a different preferences
 * file from the default one used by getSessionId and PreferenceHelper.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@SuppressWarnings("deprecation")
public final class CommonUtils {

    /**
     * タイムスタンプをフォーマットする
     */
    public static String formatTimestamp(long timestamp) {

        // Uses the default locale, while formatDate pins Locale.US; both format in the default
        // time zone.
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(timestamp);
    }

    /**
     * アプリケーションのバージョンを取得します。 自動取得時の失敗は無視します。
     *
     * @param context 必須
     * @return バージョン情報を保持する文字列。バージョン解析時エラー時は空文字。
     */
    public static String getAppVersionName(Context context) {

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLogger.logException(context, "Commons", "Version not found.", e);
        }

        return "";
    }


    /**
     * 指定した文字列を切り捨てる
     *
     * @return 指定した長さ以下に切り捨てられた文字列
     */
    public static String truncate(String str, int size) {

        // size counts UTF-16 chars: truncate("abcdef", 4) gives "abcd", a string of size or fewer
        // chars comes back unchanged, and null stays null. A negative size makes substring throw.
        String ret;
        if (null == str) {
            ret = null;
        } else if (str.length() <= size) {
            ret = str;
        } else {
            ret = str.substring(0, size);
        }
        return ret;

    }


    /**
     * 指定した文字列を7文字になるまで指定文字列で左を穴埋めする
     *
     * @return 結果
     */
    public static String padLeft(String str, String pad) {
        // The width is fixed at 7: pad is appended 7 minus the length times, so padLeft("42", "0")
        // gives "0000042". A pad longer than one char gives more than 7 chars, a str of 7 or more
        // comes back as is, and a null str throws NullPointerException.
        StringBuffer ret = new StringBuffer();
        if (str.length() < 7) {
            for (int i = 0; i < 7 - str.length(); i++) {
                ret.append(pad);
            }
        }
        ret.append(str);

        return ret.toString();
    }

    /**
     * 日付のフォーマット化 (yyyy-MM-dd HH:mm:ss.SSS)
     *
     * @return 日付(フォーマット化済)
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date) {
        String dateString = null;

        if (date != null) {
            dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
        }
        return dateString;
    }


    /**
     * 文字列を日付に変換(yyyy-MM-dd HH:mm:ss.SSS)
     *
     * @return 日付
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String dateString) {
        Date date = null;

        if (dateString != null) {
            // Input that does not match yyyy-MM-dd HH:mm:ss.SSS from its start gives null instead
            // of an exception.
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(dateString);
            } catch (ParseException e) {
                date = null;
            }
        }
        return date;
    }

    /**
     * バージョンのチェック(ロリポップ以上)
     *
     * @return boolean(ロリポップ以上かどうか)
     */
    public static boolean isLollipopOrHigher() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Android 6.0以上の動的パーミッションに対応
     */
    public static boolean hasPermission(Context context, String permission) {

        boolean result;
        // From API 23, checkCallingOrSelfPermission is used; during an incoming IPC it checks the
        // calling process rather than only this app. Before that, only this package's install-time
        // grant is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            result = context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * Applicationネームを取得
     *
     * @param context
     * @return ネーム
     */
    public static String getAppSimpleName(Context context) {

        String pkgname = context.getPackageName();
        // Takes the text after the last dot, so com.example.app gives app; with no dot lastIndexOf
        // gives -1 and the whole name is returned.
        return pkgname.substring(pkgname.lastIndexOf(".") + 1, pkgname.length());
    }

    /**
     * ファイルの再帰的な削除
     *
     * @param target
     */
    public static void deleteRecursively(String target) {
        File file = new File(target);

        // A missing path does nothing, and the result of each delete is not checked, so a failed
        // delete is silent.
        if (file.exists()) {

            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {

                // Children go first because File.delete only removes an empty directory. A folder
                // that cannot be listed gives null and is left.
                File files[] = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {

                    deleteRecursively(files[i].getPath());
                }
                file.delete();
            }
        }
    }

    /**
     * True only on the main thread; a worker thread without a looper gets null from myLooper and
     * so false.
     */
    public static boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * ネットワークの接続状請を判定する
     *
     * @param context
     * @return ture:接続中, false:未接続
     */
    public static boolean isNetworkConnected(Context context) {

        // Reports whether some network is active and connected, not whether it reaches the
        // internet; no active network counts as not connected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @SuppressLint({"WorldReadableFiles", "InlinedApi"})
    @SuppressWarnings("deprecation")
    public static SharedPreferences getPreferences(Context context) {

        int mode;
        // From API 11 the file opens with MODE_MULTI_PROCESS, so a later getSharedPreferences call
        // rereads values written by another process; at API 10 or below it opens world-readable.
        if (Build.VERSION_CODES.GINGERBREAD_MR1 < Build.VERSION.SDK_INT) {
            mode = Context.MODE_MULTI_PROCESS;
            return context.getSharedPreferences(getPreferencesName(context), mode);
        } else {
            mode = Context.MODE_WORLD_READABLE;
            return context.getSharedPreferences(getPreferencesName(context), mode);
        }
    }

    private static String getPreferencesName(Context context) {

        return context.getPackageName() + "_preferences2";
    }

    /**
     * Returns the id for the current day, rotating it once the stored expiry has passed; each
     * write is committed synchronously.
     */
    public static String getSessionId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String sessionId = pref.getString("pref_key_session_id", null);
        long expire = pref.getLong("pref_key_session_expire", 0);
        String beforeTimeZone = new PreferenceHelper(context).getString("pref_key_lorrara_before_timezone", null);
        String currentTimeZone = TimeZone.getDefault().getID();

        // The id rotates when it is missing or past its expiry. On rotation with an existing id,
        // the old id is kept under pref_key_lorrara_old_sessionid if the time zone differs from the
        // one stored at the last rotation, and removed if it matches. With no stored zone, neither
        // happens.
        if (TextUtils.isEmpty(sessionId) || expire < System.currentTimeMillis()) {
            // The zone is recorded only on rotations that replace an existing id, so the rotation
            // after the very first id stores it and only later rotations compare.
            if (!TextUtils.isEmpty(currentTimeZone) && !TextUtils.isEmpty(sessionId)) {
                if ( beforeTimeZone != null ) {
                    if (!currentTimeZone.equals(beforeTimeZone)) {
                        new PreferenceHelper(context).putString("pref_key_lorrara_old_sessionid", sessionId);
                    } else {
                        PreferenceHelper helper = new PreferenceHelper(context);
                        try {
                            SharedPreferences.Editor editor = helper.prefs.edit();
                            editor.remove("pref_key_lorrara_old_sessionid");
                            editor.commit();
                        } catch (Exception e) {
                            DebugLogger.logException(helper.context, helper.tag, "remove", e);
                        }
                    }
                }
                new PreferenceHelper(context).putString("pref_key_lorrara_before_timezone", currentTimeZone);
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            sessionId = UUID.randomUUID().toString();

            // The new expiry is the end of today in the default zone, 23:59:59 with 59 ms; an id
            // made at 08:00 expires at 23:59:59.059 that day, and the first call after that
            // rotates it.
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 59);
            expire = calendar.getTimeInMillis();

            editor.putString("pref_key_session_id", sessionId);
            editor.putLong("pref_key_session_expire", expire);

            editor.commit();
        }

        return sessionId;
    }

    /**
     * 高精度なログ取得が設定されているかを判定する
     */
    public static boolean isHighPrecisionLogEnabled(Context context) {

        String value = new PreferenceHelper(context).getString("pref_key_log_high_precise", "-1");
        // Any stored value other than exactly "L" counts as high precision, including the default
        // "-1" when the key is absent.
        return ("H".equals(value) || !"L".equals(value));
    }


    @SuppressLint("NewApi")
    public static int getDataSaverStatus(Context _context) {
        // Integer.MAX_VALUE is returned below API 24, for a status not handled below, or when the
        // call fails; DISABLED and WHITELISTED both give 0, and ENABLED gives 1.
        int dataSaver = Integer.MAX_VALUE;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
                switch (cm.getRestrictBackgroundStatus()) {
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                        dataSaver = 0;
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                        dataSaver = 0;
                        break;
                    case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                        dataSaver = 1;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                DebugLogger.logException(_context, "Commons", "getDataSaverFlagError", e);
            }
        }
        return dataSaver;
    }

    /**
     * モバイルデータOFFフラグ取得
     *
     * @return 0:有効, 1:無効, -1:取得不可
     */
    public static int getMobileDataState(Context _context) {

        int mobileDataState = -1;

        ConnectivityManager conman = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            Method method;
            // The method is looked up by reflection on the manager's runtime class only, since
            // getDeclaredMethod ignores inherited methods; if it is missing or the call fails, the
            // state stays -1.
            method = Class.forName(conman.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            Boolean flag = (Boolean) method.invoke(conman);
            // True maps to 0 and false to 1; a null return gives -1.
            mobileDataState = flag != null ? (flag ? 0 : 1) : -1;
            method.setAccessible(false);
        } catch (Exception e) {
            DebugLogger.logException(_context, "Commons", "getMobileDataOff", e);
        }

        return mobileDataState;
    }

    /**
     * 通貨コード取得
     *
     * @return 通貨コード。取得できない場合はnull
     */
    public static String getLocaleCurrencyCode(Context _context) {
        try {
            // Currency.getInstance throws for a locale without a supported country, which lands in
            // the catch and returns null; a code is also returned only if PlmnUtil.isAlphabetic
            // accepts it.
            String currencyCode = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
            if (PlmnUtil.isAlphabetic(currencyCode)) {
                return currencyCode;
            }
        } catch (Exception e) {
            DebugLogger.logException(_context, "Commons", "getLocaleCurrency", e);
        }
        return null;
    }

    /**
     * 位置情報サービスモードを取得する
     *
     * @return 0:有効, 1:無効, 2:位置情報の権限なし
     */
    public static int getLocationMode(Context _context) {
        int mode = 0;
        // From API 19 the LOCATION_MODE setting is read, and any value other than
        // LOCATION_MODE_OFF, or a missing setting, means enabled. Earlier versions count the
        // service as disabled only when the allowed-providers list is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                mode = Settings.Secure.getInt(_context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                DebugLogger.log(_context, "Commons", e.getMessage());
                mode = 0;
            }
            if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                mode = 1;
            } else {
                mode = 0;
            }
        } else {
            String providers =
                    Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(providers)) {
                mode = 1;
            }
        }

        // Only an enabled mode is downgraded: 2 is returned when either coarse or fine location is
        // not granted, while a disabled service returns 1 whatever the permissions.
        if (mode == 0 && (!hasPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || !hasPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION))) {
            mode = 2;
        }
        return mode;
    }

}
