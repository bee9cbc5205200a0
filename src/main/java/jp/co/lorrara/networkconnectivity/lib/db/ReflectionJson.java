/*
 * Turns the fields that a given class declares into a JSON object string, reading their values
 * from an object through reflection. Null values and the two Integer limit values are left out,
 * and any field whose type name contains Date is written as ISO-8601 text with a time-zone offset.
 */
package jp.co.lorrara.networkconnectivity.lib.db;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;


public final class ReflectionJson {

    private static String typeName(Class<?> type) {
        // Array types are named by their component type plus brackets, so int[][] becomes
        // "int[][]".
        return type.isArray() ? typeName(type.getComponentType()) + "[]" : type.getName();
    }

    public static String toJson(Class<?> type, Object obj) {
        String retStr = "";

        try {
            // Only fields declared on the given class are read, so inherited fields are not
            // included.
            Field[] fields = type.getDeclaredFields();
            JSONObject json = new JSONObject();

            for (Field f : fields) {
                boolean accessible = f.isAccessible();
                f.setAccessible(true);
                Object o = f.get(obj);
                String fieldType = typeName(f.getType());

                // null and Integer.MAX_VALUE / MIN_VALUE are treated as unset and not sent
                boolean noSendFlg;
                // The check compares string forms, so a long or a String whose text is 2147483647
                // or -2147483648 is also left out.
                if (o == null || String.valueOf(o).equals("2147483647") || String.valueOf(o).equals("-2147483648")) {
                    noSendFlg = true;
                } else {
                    noSendFlg = false;
                }

                if (!noSendFlg) {
                    // Any type name containing Date is formatted in the default time zone; with
                    // UTC as the default, 1500 ms after the epoch gives
                    // "1970-01-01T00:00:01.500+0000".
                    if (fieldType != null && 0 <= fieldType.indexOf("Date")) {
                        DateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                        // Date
                        json.put(f.getName(), (o == null) ? JSONObject.NULL : outputDateFormat.format(o));
                    } else {
                        // Double,double,Long,long,Integer,int,String等
                        json.put(f.getName(), (o == null) ? JSONObject.NULL : o);
                    }
                }

                // Restores each field's earlier accessibility flag after reading it.
                f.setAccessible(accessible);
            }
            retStr = json.toString();
        } catch (Exception e) {
        }
        // Any reflection or JSON error makes the method return "" instead of a partly built
        // object.
        return retStr;
    }
}
