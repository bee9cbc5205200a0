/*
 * Collects small string helpers: lenient float parsing, UTF-8 stream reading and encoding, a
 * null-safe case-insensitive compare, and a splitter that keeps empty pieces. Failures come back
 * as null, false, an empty array or the given default rather than as exceptions.
 */
package jp.co.lorrara.networkconnectivity.lib.alphsspeed.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * String関連Util
 *
 */
public final class StringUtils {

    /**
     * 実数パース
     * <ul>
     * <li>先頭の'+'は許容
     * <li>','は外す(桁区切り)
     * <li>'.'は小数点とみなす
     * </ul>
     *
     * @param str 文字列
     * @param defaultValue デフォルト値
     * @return 実数値またはデフォルト値
     */
    public static float parseFloatOr(String str, float defaultValue) {

        // Example: "1,234.5" parses to 1234.5, while null, "" or "abc" fall back to defaultValue.
        Float value = StringUtils.parseFloat(str);

        return (value != null) ? value.floatValue() : defaultValue;
    }

    /**
     * InputStream読み出し
     *
     * @param is InputStream
     * @return テキスト
     */
    public static String readStream(InputStream is) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The stream is read in 256-byte chunks into memory, so the whole body is buffered
            // before decoding.
            byte[] temp = new byte[256];
            int len = 0;

            // read returns -1 only at end of stream; zero-length reads just loop again. A read
            // error gives null, not the bytes read so far. The stream is left open for the caller
            // to close.
            while ((len = is.read(temp)) >= 0) {
                if (len > 0) {
                    baos.write(temp, 0, len);
                }
            }
        } catch (Exception e) {
            return null;
        }

        String content = null;
        try {
            // Invalid UTF-8 sequences are replaced rather than rejected; an empty stream gives an
            // empty string.
            content = baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return content;
    }

    /**
     * 大文字小文字無視版Equals
     * <ul>
     * <li>nullは必ずfalse
     *
     * @param str 文字列
     * @param pattern 比較文字列
     * @return 一致すればtrue
     */
    public static boolean equalsIgnoreCase(String str, String pattern) {

        try {
            // A null str gives false even when pattern is null too; a null pattern with a non-null
            // str also gives false.
            if (str == null) {
                return false;
            }
            return str.equalsIgnoreCase(pattern);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * byte配列生成
     *
     * @param str 文字列
     * @return byte配列
     */
    public static byte[] toUtf8Bytes(String str) {

        byte[] content = null;
        try {
            // Null input returns null rather than an empty array.
            if (str != null) {
                content = str.getBytes("UTF-8");
            }
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * 実数パース
     * <ul>
     * <li>先頭の'+'は許容
     * <li>','は外す(桁区切り)
     * <li>'.'は小数点とみなす
     *
     * @param str 文字列
     * @return 実数値またはNull
     */
    private static Float parseFloat(String str) {

        try {
            String value = str;
            if (value != null) {
                // 桁区切りの','を外す
                int index = value.indexOf(",");
                if (index != -1) {
                    final StringBuilder sb = new StringBuilder(value.length());
                    int start = 0;
                    do {
                        sb.append(value.substring(start, index));
                        start = index + 1;
                    } while ((index = value.indexOf(",", start)) != -1);
                    sb.append(value.substring(start));
                    value = sb.toString();
                }

                // A string of commas only becomes empty here and yields null; Float.parseFloat
                // also trims surrounding whitespace and accepts forms such as "NaN".
                if (value.length() != 0) {
                    if (value.startsWith("+")) {
                        value = value.substring(1);
                        return Float.parseFloat(value);
                    } else {
                        return Float.parseFloat(value);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 文字列文分割
     * <ul>
     * <li>空文字の要素も保持する
     * </ul>
     *
     * @param text 文字列
     * @param delimiter 区切り文字
     * @return 分割文字列の配列
     */
    public static String[] split(String text, String delimiter) {
        try {
            if (text == null) {
                // Null or empty text gives an empty array, not one empty element.
                return new String[0];
            }

            final int length = text.length();
            if (length == 0) {
                return new String[0];
            }

            final ArrayList<String> list = new ArrayList<String>();

            int offset = 0;
            boolean emptyStr = true;
            boolean delimited = false;

            // A one-character delimiter is compared directly. A longer one splits on each of its
            // characters, so ",;" splits "a;b,c" into three pieces, and an empty delimiter never
            // splits.
            if (delimiter.length() == 1) {
                final char delimiterChar = delimiter.charAt(0);
                for (int i = 0; i < length; i++) {
                    final char c = text.charAt(i);
                    if (c == delimiterChar) {
                        delimited = true;
                        list.add(text.substring(offset, i));
                        offset = i + 1;
                        emptyStr = true;
                    } else {
                        emptyStr = false;
                        delimited = false;
                    }
                }
            } else {
                for (int i = 0; i < length; i++) {
                    if (delimiter.indexOf(text.charAt(i)) >= 0) {
                        delimited = true;
                        list.add(text.substring(offset, i));
                        offset = i + 1;
                        emptyStr = true;
                    } else {
                        emptyStr = false;
                        delimited = false;
                    }
                }
            }
            // After any character the two flags are opposite, so the last piece is always added,
            // even when empty: "a,,b," with "," gives "a", "", "b", "".
            if (!emptyStr || delimited) {
                list.add(text.substring(offset, length));
            }

            return list.toArray(new String[list.size()]);
        } catch (Exception e) {
            // A null delimiter ends up here and gives an empty array.
            return new String[0];
        }
    }

}
