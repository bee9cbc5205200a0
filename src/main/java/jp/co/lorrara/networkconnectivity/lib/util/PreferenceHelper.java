package jp.co.lorrara.networkconnectivity.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Wraps the default SharedPreferences of the context. Writes commit synchronously and never throw:
 * an exception goes to DebugLogger and the value is not stored. Reads are not wrapped, so a key
 * stored with another type throws ClassCastException.
 */
public final class PreferenceHelper {

    /**
     * These fields are package-private because CommonUtils reads prefs, context and tag directly
     * to remove a key.
     */
    SharedPreferences prefs = null;

    Context context = null;

    String tag = "AppPreferenceManager";

    /**
     * コンストラクタ
     * PreferenceManagerの共通設定を使用。
     *
     * @param context 必須
     */
    public PreferenceHelper(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * int型のキー値を取得する
     *
     * @param key 必須
     * @param defValue 取得失敗時のdefault値
     */
    public final int getInt(String key, int defValue) {

        return prefs.getInt(key, defValue);
    }

    /**
     * long型のキー値を取得する(default値は0)
     *
     * @param key 必須
     */
    public final long getLong(String key) {

        // An absent key reads as 0, so a stored 0 cannot be told apart from a missing value.
        return prefs.getLong(key, 0L);
    }

    /**
     * String型のキー値を取得する
     *
     * @param key 必須
     * @param defValue 取得失敗時のdefault値
     */
    public final String getString(String key, String defValue) {

        return prefs.getString(key, defValue);
    }

    /**
     * boolean型のキー値を取得する
     *
     * @param key 必須
     * @param defValue 取得失敗時のdefault値
     */
    public final boolean getBoolean(String key, boolean defValue) {

        return prefs.getBoolean(key, defValue);
    }

    /**
     * int型でキー値を書き込む
     *
     * @param key 必須
     * @param value 書き込み値
     */
    public final void putInt(String key, int value) {

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();

        } catch (Exception e) {
            DebugLogger.logException(context, tag, "putInt", e);
        }
    }

    /**
     * long型でキー値を書き込む
     *
     * @param key 必須
     * @param value 書き込み値
     */
    public final void putLong(String key, long value) {

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();

        } catch (Exception e) {
            DebugLogger.logException(context, tag, "putLong", e);
        }
    }

    /**
     * String型でキー値を書き込む
     *
     * @param key 必須
     * @param value 書き込み値
     */
    public final void putString(String key, String value) {

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.commit();

        } catch (Exception e) {
            DebugLogger.logException(context, tag, "putString", e);
        }
    }

    /**
     * boolean型でキー値を書き込む
     *
     * @param key 必須
     * @param value 書き込み値
     */
    public final void putBoolean(String key, boolean value) {

        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();

        } catch (Exception e) {
            DebugLogger.logException(context, tag, "putBoolean", e);
        }
    }
}
