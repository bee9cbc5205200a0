/*
 * Static string checks on operator codes. isValidPlmn accepts a non-null value of 3 to 6
 * characters whose first three are digits; the other two methods test whether a non-null,
 * non-empty value is made only of letters, or only of letters and digits.
 */
package jp.co.lorrara.networkconnectivity.lib.util;

/**
 * 複数のPLMN文字列へ対応するためのutility
 */
public final class PlmnUtil {

    /**
     * 3～6桁で先頭3桁が数値かの確認.
     *
     * @param value
     * @return
     */
    public static boolean isValidPlmn(String value) {
        boolean ret = false;

        if (value != null) {
            boolean lenCheck = false;
            boolean numberCheck = false;

            // MAX6桁 or 最小3桁
            if (value != null && value.length() <= 6 && value.length() >= 3) {
                lenCheck = true;
            }
            // 3桁目まで数値であればよし
            if (lenCheck) {
                // The length check guarantees at least three characters here. For example "44010"
                // gives "440", which matches, while "4A010" gives "4A0", which does not.
                String top3 = value.substring(0, 3);

                if (top3 != null && top3.matches("^[0-9]+$")) {
                    numberCheck = true;
                }
            }
            if (lenCheck && numberCheck) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 英字チェック.
     *
     * @param value
     * @return
     */
    public static boolean isAlphabetic(String value) {
        boolean ret = false;
        if (value != null) {
            // An empty string gives false, since the pattern needs at least one letter; null also
            // gives false.
            ret = value.matches("^[a-zA-Z]+$");
        }
        return ret;
    }

    /**
     * 英数チェック.
     *
     * @param value
     * @return
     */
    public static boolean isAlphanumeric(String value) {
        boolean ret = false;
        if (value != null) {
            ret = value.matches("^[a-zA-Z0-9]+$");
        }
        return ret;
    }

}
