package jp.co.lorrara.networkconnectivity.lib.util;

import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 一番大事な計測項目のある箱.
 * <p>
 */
public final class NetworkSnapshot {

    /**
     * TelephonyManager.NETWORK_TYPE_UNKNOWN.
     * <p>
     * See
     * {@see <a href=
     * "http://developer.android.com/intl/ja/reference/android/telephony/TelephonyManager.html#getNetworkType()">
     * TelephonyManager API</a>}
     */
    public int networkType;

    /**
     * 接続種別.
     * <p>
     *
     * <pre>
     * 0  :圏外
     * 1  :Wi-Fi
     * 4  :LTE
     * 6  :3G/4G 回線
     * </pre>
     */
    public int connectionType;
    /**
     * Reference Signal Received Power（参照信号受信電力）. Integer.MAX_VALUE
     */
    public int rsrp = Integer.MAX_VALUE;
    /**
     * Reference Signal Received Quality（参照信号受信品質） Integer.MAX_VALUE
     */
    public int rsrq = Integer.MAX_VALUE;

    /** Doze状態(0:通常 1:IDLE 2:LIGHT IDLE). */
    public int deviceIdleState = Integer.MAX_VALUE;

    /** パワーセーブ状態(0:通常 1:パワーセーブ). */
    public int powerSaveState = Integer.MAX_VALUE;

    /**
     * セルID. LTE 16進数表記:4Gのみ、MCC+MNC+CI(Cell identity)で構成. 4G以外には組み込まない
     */
    public String cellId = null;

    /** コンストラクタ. */
    public NetworkSnapshot(SignalStrengthResolver r) {
        // SingnalStrength系
        this.networkType = r.telephonyManager.getNetworkType();
        // networkType is read once, and that same value drives the connection type and the
        // LTE-only cell id below.
        this.connectionType = r.getConnectionType(this.networkType);

        // GSMのロケーション
        int gsmCellId = r.getGsmCellId();
        // NETWORK OPERATOR CODE
        String plmn = r.getNetworkOperatorCode();

        // 特例箇所を抜き出し
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            /** おまかせ版CellInfo(0:CellData 1:SignalData). */
            Object[] ret = SignalStrengthResolver.collectCellInfo(r.getRegisteredCellInfo(), r.getNetworkTypeName());
            CellData cell = (CellData) ret[0];
            SignalData signal = (SignalData) ret[1];
            // MAX_VALUE marks "not read", so a missing value keeps the field's default instead of
            // overwriting it.
            if (signal.rsrp != Integer.MAX_VALUE) {
                this.rsrp = signal.rsrp;
            }
            if (signal.rsrq != Integer.MAX_VALUE) {
                this.rsrq = signal.rsrq;
            }
            // A CellInfo cid, when present, replaces the GsmCellLocation cid. On LTE this is the
            // CI that collectCellInfo copied into cid.
            if (cell.cid != Integer.MAX_VALUE) {
                gsmCellId = cell.cid;
            }
        }

        // Idle(DOZE)MODE
        this.deviceIdleState = r.getDeviceIdleState();
        // パワーセーブ状態
        this.powerSaveState = r.getPowerSaveState();

        // cellId is set only on LTE and stays null otherwise. formatCellId also returns null for a
        // -1 or MAX_VALUE id.
        if (this.networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            this.cellId = SignalStrengthResolver.formatCellId(this.networkType, gsmCellId, plmn);
        }
    }

}
