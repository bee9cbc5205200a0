/*
 * Reads radio, cell, power and connectivity state from Android system services for one Context.
 * The constructor looks up the telephony, Wi-Fi and power managers. bindSignalStrength registers a
 * listener whose callbacks fill serviceState, signalStrength and cellLocation, and most instance
 * read methods then work from those fields, returning a fallback value until the first callback
 * arrives. Integer.MAX_VALUE marks an unavailable number throughout, and the static helpers
 * resolveDbm, formatCellId and collectCellInfo work only on the values passed in. Several platform
 * members are reached by reflection, with failures logged and a fallback returned.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 電波の強度に関連した情報を各OSバージョンに応じた処理で取得する
 */
public final class SignalStrengthResolver {

    /**
     * Set once by the constructor. getNetworkOperatorCode, getNetworkTypeName and the listener
     * callbacks call it without a null check.
     */
    public TelephonyManager telephonyManager = null;
    /**
     * These hold the latest values delivered to the listener and stay null until its first
     * callback. The read methods treat null as no data.
     */
    public ServiceState serviceState;
    public SignalStrength signalStrength;
    /**
     * Non-null after the first bindSignalStrength call, and that makes every later call do
     * nothing.
     */
    public PhoneStateListener phoneStateListener;
    // wifi管理
    public WifiManager wifiManager = null;
    public Context context = null;
    private PhsStateInfo phsStateInfo;
    public PowerManager powerManager;
    /**
     * Written by onCellLocationChanged. getGsmCellId, getCdmaNetworkId and readPsc branch on its
     * runtime class.
     */
    public CellLocation cellLocation;

    /**
     * コンストラクタ
     *
     * @param context
     */
    public SignalStrengthResolver(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // wifi管理
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        phsStateInfo = PhsStateInfo.getInstance(this.context);
        // Each new resolver sends an intent with PhsStateInfo.BROADCAST_ACTION and no extras.
        Intent intent = new Intent();
        intent.setAction(PhsStateInfo.BROADCAST_ACTION);
        this.context.sendBroadcast(intent);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * 電波の強度(DBM)に関連するサーバ側ロジックに合わせる.
     *
     * @param networkType
     * @param asu
     * @param cdmaDbm
     * @return
     */
    public static int resolveDbm(int networkType, int asu, int cdmaDbm) {

        // Integer.MAX_VALUE is returned whenever no rule applies. That covers an unset cdmaDbm, a
        // network type outside the five UMTS-family types listed, or an unusable asu.
        int dbm = Integer.MAX_VALUE;

        if (cdmaDbm != Integer.MAX_VALUE) {
            if (networkType == TelephonyManager.NETWORK_TYPE_UMTS    // UMTS
                    || networkType == TelephonyManager.NETWORK_TYPE_HSDPA    // HSDPA
                    || networkType == TelephonyManager.NETWORK_TYPE_HSUPA    // HSUPA
                    || networkType == TelephonyManager.NETWORK_TYPE_HSPA    // HSPA
                    || networkType == TelephonyManager.NETWORK_TYPE_HSPAP    // HSPA+
                    ) {
                // A cdmaDbm in the range (-120, -32] is used as it is. For example -85 passes,
                // while -120 or -20 fall through to the asu path below.
                if (cdmaDbm > -120 && cdmaDbm <= -32) {
                    // cdmaDbmはそのまま
                    dbm = cdmaDbm;
                } else {
                    // An asu of 99 or Integer.MAX_VALUE means unknown, and dbm stays
                    // Integer.MAX_VALUE. For example asu 20 gives 20*2-113 = -73 and asu 0 gives
                    // -113, while a negative asu such as -90 is copied as it is.
                    if (asu != 99 && asu != Integer.MAX_VALUE) {
                        if (asu >= 0) {
                            // 2G/3Gの場合は単純に算出可能
                            dbm = asu * 2 - 113;
                        } else {
                            // 負数ならそのまま入れる
                            dbm = asu;
                        }
                    } else {
                        // 算出不能なので許容値でない値
                    }
                }
            }
        }
        return dbm;
    }

    /**
     * 文字列フォーマット.
     *
     * @param networkType
     * @param value
     * @param plmn
     * @return
     */
    public static String formatCellId(int networkType, int value, String plmn) {
        String ret = null;
        // Integer.MAX_VALUE and -1 both mean no cell id, so null is returned before any
        // formatting.
        if (value == Integer.MAX_VALUE || value == -1) {
            return ret;
        } else {
            try {
                // 16進数
                String cid = CommonUtils.padLeft(Integer.toHexString(value).toUpperCase(), "0");
                // Only LTE produces a string: plmn followed by the padded hex id. For any other
                // type ret stays null, and a null plmn is written as the text "null" by %s.
                if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    ret = String.format("%s%s", plmn, cid);
                }
            } catch (Exception e) {
                // 例外は吐かない
            }
            // An exception thrown while formatting is swallowed and leaves ret null, so callers
            // never see it.
            return ret;
        }
    }

    /**
     * 文字列フォーマットインデックスつけ.
     *
     * @param networkType
     * @param value
     * @param plmn
     * @return
     */
    public static String formatCellIdWithIndex(int networkType, int value, String plmn, int index) {
        String ret = null;
        if (value == Integer.MAX_VALUE || value == -1) {
            return ret;
        } else {
            try {
                // 16進数
                String cid = CommonUtils.padLeft(Integer.toHexString(value).toUpperCase(), "0");
                // This is the reverse of formatCellId: only non-LTE types are formatted, and the
                // decimal index goes between plmn and hex id. For example plmn "44010", index 2
                // and value 6699 give "440102" followed by the padded "1A2B".
                if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
                    ret = String.format("%s%d%s", plmn, index, cid);
                }
            } catch (Exception e) {
            }
            return ret;
        }
    }

    /** 内部でリフレクションする用.*/
    private Method findMethod(String methodname, Class cls, Class[] classes) {
        Method method = null;
        try {
            // Class.forName on the class's own name finds the same class again. getMethod only
            // finds public methods, inherited ones included.
            Class<?> forName = Class.forName(cls.getName());
            method = forName.getMethod(methodname, classes);
            method.setAccessible(true);
        } catch (ClassNotFoundException e) {
            LorraraLogger.log(context, "SignalStrengthResolver", "Exception:" + e.getMessage());
        } catch (NoSuchMethodException e) {
            LorraraLogger.log(context, "SignalStrengthResolver", "Exception:" + e.getMessage());
        }
        // Returns null when the class or the method is missing, and getPreferredNetworkType relies
        // on that null to try the other signature. Exceptions other than the two caught here are
        // not handled.
        return method;
    }

    /** おまかせ版CellInfo(0:CellData 1:SignalData). */
    @SuppressLint("NewApi")
    public static Object[] collectCellInfo(List<CellInfo> registeredCellInfo, String networkType) {
        // Both holders are returned in every case, CellData in slot 0 and SignalData in slot 1, so
        // callers can cast without checks. With a null or empty list they keep the defaults of
        // their own classes.
        CellData cell = new CellData();
        SignalData signal = new SignalData();
        Object[] ret = new Object[2];
        if (registeredCellInfo != null && registeredCellInfo.size() > 0) {
            StringBuffer cellTypes = new StringBuffer("");
            for (CellInfo info : registeredCellInfo) {

                // 複数あるときは後のほうが残る可能性あり
                cellTypes.append(info.getClass().getSimpleName().replace("CellInfo", ""));

                // A cell fills fields only when its class matches networkType, a family name from
                // getNetworkTypeName. When several cells match, the later ones overwrite the
                // fields of the earlier ones.
                if (info.getClass().getSimpleName().equals("CellInfoCdma") && networkType.equals("CDMA")) {
                    CellInfoCdma ci = (CellInfoCdma) info;
                    cell.baseStationId = ci.getCellIdentity().getBasestationId();
                    cell.latitude = ci.getCellIdentity().getLatitude();
                    cell.longitude = ci.getCellIdentity().getLongitude();
                    cell.systemId = ci.getCellIdentity().getSystemId();
                    cell.networkId = ci.getCellIdentity().getNetworkId();
                    signal.dbm = ci.getCellSignalStrength().getDbm();
                    signal.asuLevel = ci.getCellSignalStrength().getAsuLevel();
                    signal.level = ci.getCellSignalStrength().getLevel();
                    signal.cdmaDbm = ci.getCellSignalStrength().getCdmaDbm();
                    signal.cdmaEcio = ci.getCellSignalStrength().getCdmaEcio();
                    signal.cdmaLevel = ci.getCellSignalStrength().getCdmaLevel();
                    signal.evdoDbm = ci.getCellSignalStrength().getEvdoDbm();
                    signal.evdoEcio = ci.getCellSignalStrength().getEvdoEcio();
                    signal.evdoLevel = ci.getCellSignalStrength().getEvdoLevel();
                    signal.evdoSnr = ci.getCellSignalStrength().getEvdoSnr();
                }

                // CellInfoWcdma exists only from JELLY_BEAN_MR2, so this check keeps the cast and
                // its calls off older platforms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (info.getClass().getSimpleName().equals("CellInfoWcdma") && networkType.equals("WCDMA")) {
                        CellInfoWcdma ci = (CellInfoWcdma) info;
                        cell.cid = ci.getCellIdentity().getCid();
                        cell.psc = ci.getCellIdentity().getPsc();
                        cell.lac = ci.getCellIdentity().getLac();
                        // Channel numbers, and the GSM BSIC below, are read only on N and later.
                        // Before that, frequency is left unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cell.frequency = ci.getCellIdentity().getUarfcn();
                        }
                        signal.dbm = ci.getCellSignalStrength().getDbm();
                        signal.asuLevel = ci.getCellSignalStrength().getAsuLevel();
                        signal.level = ci.getCellSignalStrength().getLevel();
                    }
                }
                if (info.getClass().getSimpleName().equals("CellInfoLte") && networkType.equals("LTE")) {
                    CellInfoLte ci = (CellInfoLte) info;
                    // The LTE cell identity is stored as both ci and cid. That lets a caller
                    // reading only cid, such as NetworkSnapshot, pick it up as it would a WCDMA or
                    // GSM cid.
                    cell.ci = ci.getCellIdentity().getCi();
                    cell.cid = ci.getCellIdentity().getCi();
                    cell.pci = ci.getCellIdentity().getPci();
                    cell.tac = ci.getCellIdentity().getTac();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cell.frequency = ci.getCellIdentity().getEarfcn();
                    }
                    signal.dbm = ci.getCellSignalStrength().getDbm();
                    signal.level = ci.getCellSignalStrength().getLevel();
                    signal.asuLevel = ci.getCellSignalStrength().getAsuLevel();

                    // RSRP, RSRQ and RSSNR are read through ReflectionHelper.getIntField from
                    // fields named mRsrp, mRsrq and mRssnr on the runtime class of the signal
                    // object.
                    signal.rsrp = ReflectionHelper.getIntField(ci.getCellSignalStrength().getClass(), "mRsrp", ci
                            .getCellSignalStrength());

                    signal.rsrq = ReflectionHelper.getIntField(ci.getCellSignalStrength().getClass(), "mRsrq", ci
                            .getCellSignalStrength());

                    signal.rssnr = ReflectionHelper.getIntField(ci.getCellSignalStrength().getClass(), "mRssnr", ci
                            .getCellSignalStrength());

                }
                if (info.getClass().getSimpleName().equals("CellInfoGsm") && networkType.equals("GSM")) {
                    CellInfoGsm ci = (CellInfoGsm) info;
                    cell.cid = ci.getCellIdentity().getCid();
                    cell.lac = ci.getCellIdentity().getLac();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cell.frequency = ci.getCellIdentity().getArfcn();
                        cell.baseStationId = ci.getCellIdentity().getBsic();
                    }
                    signal.dbm = ci.getCellSignalStrength().getDbm();
                    signal.level = ci.getCellSignalStrength().getLevel();
                    signal.asuLevel = ci.getCellSignalStrength().getAsuLevel();
                }
            }

            // cell.type is left as it was when nothing non-empty was appended.
            if (cellTypes.toString().length() > 0) {
                cell.type = cellTypes.toString();
            }
            ret[0] = cell;
            ret[1] = signal;
        } else {
            ret[0] = cell;
            ret[1] = signal;
        }
        return ret;
    }

    /** PowerManagerの内部サービスからLight Doze状態をリフレクションで取得する. */
    @SuppressLint("NewApi")
    private boolean isLightDeviceIdleMode() {
        boolean ret = false;
        if (powerManager != null) {
            try {
                // Gets the private mService field of PowerManager, then calls
                // isLightDeviceIdleMode on that object. Any failure along the way is logged and
                // gives false.
                Field mService = powerManager.getClass().getDeclaredField("mService");
                boolean accessible = mService.isAccessible();
                mService.setAccessible(true);
                Object mServiceObj = mService.get(powerManager);

                Method lightIdleMethod = mServiceObj.getClass().getDeclaredMethod("isLightDeviceIdleMode");
                boolean methodaccess = lightIdleMethod.isAccessible();

                lightIdleMethod.setAccessible(true);
                Object retobj = lightIdleMethod.invoke(mServiceObj);
                ret = (boolean) retobj;

                // The accessibility flags are put back to their earlier values after the call. If
                // invoke or the cast throws, these lines are skipped.
                lightIdleMethod.setAccessible(methodaccess);
                mService.setAccessible(accessible);
            } catch (Exception e) {
                LorraraLogger.log(context, "SignalStrengthResolver", "Exception:" + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * 接続種別を返す
     *
     * @return 接続種別
     */
    public int getConnectionType(int networkType) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // 0 covers three cases: no active network, a network that is not connected, and a
        // connected type other than mobile or Wi-Fi.
        int connectionType = 0;
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile gives 4 only when the networkType passed in is LTE. Any other value,
                // unknown included, gives 6.
                if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    connectionType = 4;    // 4G = LTE
                } else {
                    connectionType = 6;    // 3G/4G 回線
                }
            } else if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                connectionType = 1;    // WIFI
            } else {
                // その他
            }
        }
        return connectionType;
    }

    /**
     * 電波強度、ネットワーク状態に関する情報をバインドする.
     */
    @SuppressLint("NewApi")
    public void bindSignalStrength() {
        LorraraLogger.log(context, "SignalStrengthResolver", "bindSignalStrength");
        // The listener is created and stored before registration is tried. Later calls therefore
        // return at once, even if registration was skipped for lack of permission or failed.
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneStateListener() {

                /*
                 * (非 Javadoc)
                 *
                 * @see android.telephony.PhoneStateListener #
                 * onCellLocationChanged(android.telephony.CellLocation)
                 */
                @Override
                public final void onCellLocationChanged(CellLocation location) {

                    // Each callback stores the value it receives in the outer resolver, replacing
                    // the previous one.
                    SignalStrengthResolver.this.cellLocation = location;
                    super.onCellLocationChanged(location);
                }

                /*
                 * (非 Javadoc)
                 *
                 * @see android.telephony.PhoneStateListener #
                 * onServiceStateChanged(android.telephony.ServiceState)
                 */
                @Override
                public final void onServiceStateChanged(ServiceState ss) {

                    SignalStrengthResolver.this.serviceState = ss;
                    super.onServiceStateChanged(ss);
                }

                /*
                 * (非 Javadoc)
                 *
                 * @see android.telephony.PhoneStateListener #
                 * onSignalStrengthsChanged(android.telephony.SignalStrength)
                 */
                @Override
                public final void onSignalStrengthsChanged(SignalStrength signalStrength) {

                    SignalStrengthResolver.this.signalStrength = signalStrength;
                    // PLMN and operator name are saved only while some network is connected.
                    // getNetworkOperatorCode reads this saved PLMN when the live value is empty.
                    if (isNetworkConnected()) {
                        String plmn = telephonyManager.getNetworkOperator();
                        String carrierName = telephonyManager.getNetworkOperatorName();
                        SharedPreferences prefs = context.getSharedPreferences("SignalStrengthResolver", context
                                .MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("PLMN", plmn);
                        editor.putString("CarrierName", carrierName);
                        // commit writes synchronously on the thread that runs the callback.
                        editor.commit();
                    }
                    super.onSignalStrengthsChanged(signalStrength);
                }
            };

            try {
                // パーミッションチェック
                if (CommonUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || CommonUtils
                        .hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // LISTEN_CELL_INFO is only requested from JELLY_BEAN_MR1 on. If asking for it
                    // throws a SecurityException, the three other events are registered instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        telephonyManager.listen(phoneStateListener, android.telephony.PhoneStateListener
                                .LISTEN_CELL_LOCATION |
                                android.telephony.PhoneStateListener.LISTEN_SERVICE_STATE |
                                android.telephony.PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    } else {
                        try {
                            telephonyManager.listen(phoneStateListener, android.telephony.PhoneStateListener
                                    .LISTEN_CELL_INFO |
                                    android.telephony.PhoneStateListener.LISTEN_CELL_LOCATION |
                                    android.telephony.PhoneStateListener.LISTEN_SERVICE_STATE |
                                    android.telephony.PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        } catch (SecurityException e) {
                            LorraraLogger.logException(context, "SignalStrengthResolver", "SecurityException", e);
                            // 出てしまうときは他をランして終わる
                            telephonyManager.listen(phoneStateListener, android.telephony.PhoneStateListener
                                    .LISTEN_CELL_LOCATION |
                                    android.telephony.PhoneStateListener.LISTEN_SERVICE_STATE |
                                    android.telephony.PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure, including one from the fallback listen call, is logged and
                // registration is given up.
                LorraraLogger.logException(context, "SignalStrengthResolver", "SecurityException", e);
            }
        }
    }

    /**
     * cdma の電波かどうかをチェックする.
     *
     * @return
     */
    public boolean isCdmaSignal() {
        boolean isCdma = false;
        // Gives false when no signal has arrived yet, so an unknown signal counts as not CDMA.
        if (signalStrength != null && !signalStrength.isGsm()) {
            isCdma = true;
        }
        return isCdma;
    }

    /**
     * ServiceState#getRadioTechnologyをリフレクションで呼ぶ.
     *
     * @return 取得できなければ0
     */
    public int readRadioTechnology() {
        int radioTechnology = 0;
        if (serviceState == null) {
            return radioTechnology;
        }
        Class<?> clazz = serviceState.getClass();
        // getDeclaredMethods only covers methods declared on the runtime class itself. The first
        // one named getRadioTechnology is invoked with no arguments, and 0 stays if none matches
        // or the call fails.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals("getRadioTechnology")) {
                try {
                    radioTechnology = (Integer) method.invoke(serviceState);
                } catch (Exception e) {
                    LorraraLogger.logException(context, "SignalStrengthResolver",
                            "Failed to invoke getRadioTechnology.", e);
                }
                break;
            }
        }
        return radioTechnology;
    }

    /**
     * SignalStrength#getLevelをリフレクションで呼ぶ.
     *
     * @return 取得できなければInteger.MAX_VALUE
     */
    public int readSignalLevel() {
        int level = Integer.MAX_VALUE;
        if (signalStrength == null) {
            return level;
        }
        Class<?> clazz = signalStrength.getClass();
        // Same lookup as readRadioTechnology, applied to the current SignalStrength, with
        // Integer.MAX_VALUE as the no-value result.
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals("getLevel")) {
                try {
                    level = (Integer) method.invoke(signalStrength);
                } catch (Exception e) {
                    LorraraLogger.logException(context, "SignalStrengthResolver", "Failed to invoke getLevel.", e);
                }
                break;
            }
        }
        return level;
    }

    /**
     * PLMNを返す. 取得できなければ保存済みの値を使い、不正ならnull.
     *
     * @return
     */
    public String getNetworkOperatorCode() {
        String plmn = telephonyManager.getNetworkOperator();
        // An empty live value falls back to the PLMN saved by the listener, or to "" when none has
        // been saved.
        if (TextUtils.isEmpty(plmn)) {
            SharedPreferences prefs = context.getSharedPreferences("SignalStrengthResolver", context.MODE_PRIVATE);
            plmn = prefs.getString("PLMN", "");
        }
        // The result must pass PlmnUtil.isValidPlmn. For example "44010" is kept, while "" or "44"
        // become null.
        if (!PlmnUtil.isValidPlmn(plmn)) {
            plmn = null;
        }
        return plmn;
    }

    public int getCdmaNetworkId() {
        int ret = Integer.MAX_VALUE;
        // Any location that is not a GsmCellLocation is cast to CdmaCellLocation. The result is
        // Integer.MAX_VALUE when there is no location yet or it is a GSM one.
        if (cellLocation != null && !(cellLocation instanceof GsmCellLocation)) {
            ret = ((CdmaCellLocation) cellLocation).getNetworkId();
        }
        return ret;
    }

    public int getGsmCellId() {
        LorraraLogger.log(context, "SignalStrengthResolver", "getCid");
        int ret = Integer.MAX_VALUE;
        // Gives Integer.MAX_VALUE when no location has arrived or it is not GSM. NetworkSnapshot
        // replaces this value with the CellInfo cid when one is found.
        if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
            GsmCellLocation location = (GsmCellLocation) cellLocation;
            LorraraLogger.log(context, "SignalStrengthResolver", String.valueOf(location.getCid()));
            ret = location.getCid();
        }
        return ret;
    }

    /**
     * 登録済みのCellInfoのみを返す.
     *
     * @return
     */
    @SuppressLint("NewApi")
    public List<CellInfo> getRegisteredCellInfo() {
        // The result is never null. It is empty below JELLY_BEAN_MR1, without a location
        // permission, or when getAllCellInfo returns null.
        List<CellInfo> cellInfo = new ArrayList<CellInfo>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (CommonUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || CommonUtils
                    .hasPermission
                            (context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
                if (allCellInfo != null) {
                    for (CellInfo info : allCellInfo) {
                        // Only cells the device is registered to are kept, so neighbour cells
                        // never reach collectCellInfo.
                        if (info.isRegistered()) {
                            cellInfo.add(info);
                        }
                    }
                }
            }
        }
        return cellInfo;
    }

    /**
     * ネットワークタイプをStringで返す.
     *
     * @return
     */
    public String getNetworkTypeName() {
        String networkTypeName = "UNKNOWN";

        int networkType = telephonyManager.getNetworkType();

        // Maps the current type to the family names that collectCellInfo compares against. Any
        // other type stays "UNKNOWN", and for that name collectCellInfo fills no cell or signal
        // fields.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkTypeName = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeName = "WCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // The LTE cases fall into default, which only breaks, so the name stays "LTE".
            case 19:    // LTE_CA
                networkTypeName = "LTE";
            default:
                break;
        }
        return networkTypeName;
    }

    /**
     * GsmCellLocation#getPscをリフレクションで呼ぶ.
     *
     * @return 取得できなければInteger.MAX_VALUE
     */
    public int readPsc() {
        int psc = Integer.MAX_VALUE;
        if (cellLocation != null && cellLocation instanceof GsmCellLocation) {
            Class<?> clazz = cellLocation.getClass();
            // Same reflective lookup as the other read methods, done only for a GSM location.
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals("getPsc")) {
                    try {
                        psc = (Integer) method.invoke(cellLocation);
                    } catch (Exception e) {
                        LorraraLogger.logException(context, "SignalStrengthResolver", "Failed to invoke getPsc.",
                                e);
                    }
                    break;
                }
            }
        }
        return psc;
    }

    public boolean isNetworkConnected() {

        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // True only when an active network exists and reports itself connected; its type does not
        // matter.
        isConnected = (networkInfo != null && networkInfo.isConnected());
        return isConnected;
    }

    /**
     * SignalStrength#fillInNotifierBundleをリフレクションで呼ぶ.
     *
     * @return
     */
    public Bundle getNotifierBundle() {
        Bundle bundle = null;
        if (signalStrength != null) {
            Class<?> clazz = signalStrength.getClass();
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals("fillInNotifierBundle")) {
                    try {
                        // The Bundle is created just before the call, so a failed invoke still
                        // returns that Bundle rather than null. Null comes back only when there is
                        // no signal yet or no method with that name.
                        bundle = new Bundle();
                        method.invoke(signalStrength, bundle);
                    } catch (Exception e) {
                        LorraraLogger.logException(context, "SignalStrengthResolver",
                                "Failed to invoke fillInNotifierBundle.", e);
                    }
                    break;
                }
            }
        }
        return bundle;
    }

    /**
     * Doze状態を返す(0:通常 1:IDLE 2:LIGHT IDLE).
     *
     * @return
     */
    @SuppressLint("NewApi")
    public int getDeviceIdleState() {
        int ret = Integer.MAX_VALUE;
        // Below M or without a PowerManager the result is Integer.MAX_VALUE. Full idle is checked
        // first, so 1 takes precedence over 2, and a failed light-idle check counts as false and
        // gives 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.powerManager != null) {
            if (powerManager.isDeviceIdleMode()) {
                ret = 1;
            } else if (isLightDeviceIdleMode()) {
                ret = 2;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * パワーセーブ状態を返す.
     *
     * @return
     */
    @SuppressLint("NewApi")
    public int getPowerSaveState() {
        int ret = Integer.MAX_VALUE;
        // Integer.MAX_VALUE below LOLLIPOP; otherwise 1 or 0 from isPowerSaveMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerManager.isPowerSaveMode()) {
                ret = 1;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * プリファード系のネットワークタイプを参照.
     *
     * @return
     */
    @SuppressLint("NewApi")
    public Integer getPreferredNetworkType() {
        Integer preferredNetwork = null;

        try {

            // Without MODIFY_PHONE_STATE no lookup is made and null is returned.
            if (CommonUtils.hasPermission(context, Manifest.permission.MODIFY_PHONE_STATE)) {
                // The variant taking an int is tried first, with Integer.MAX_VALUE as its
                // argument. When findMethod returns null, the variant with no arguments is tried.
                Method m = findMethod("getPreferredNetworkType", TelephonyManager.class, new Class[]{int.class});
                if (m != null) {
                    Object args[] = new Object[1];
                    args[0] = Integer.MAX_VALUE;
                    preferredNetwork = (Integer) m.invoke(telephonyManager, args);
                    LorraraLogger.log(context, "SignalStrengthResolver", "preferredNetwork ARG:" + preferredNetwork);
                } else {
                    // 引数なし版
                    m = findMethod("getPreferredNetworkType", TelephonyManager.class, null);
                    if (m != null) {
                        preferredNetwork = (Integer) m.invoke(telephonyManager);
                    }
                    LorraraLogger.log(context, "SignalStrengthResolver", "preferredNetwork:" + preferredNetwork);
                }
            }

        } catch (Exception e) {
            // A failed invoke or cast is logged here, and null is returned unless a value was
            // already assigned.
            LorraraLogger.log(context, "SignalStrengthResolver", "Exception:" + e.getMessage());
        }
        return preferredNetwork;
    }

}
