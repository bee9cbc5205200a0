package jp.co.lorrara.networkconnectivity.lib.util;

import java.lang.reflect.Field;

/**
* リフレクションによるフィールド取得をサポートします。
*/
public final class ReflectionHelper {

 public static final boolean disabled = false;

 /**
* privateフィールドの整数値を安全に取得します。
* @param clazz 呼び出し元クラス情報
* @param methodName 取得対象フィールド名
* @param instance インスタンス
* @return フィールド値。取得できない場合はInteger.MAX_VALUE
*/
 public static int getIntField(Class<?> clazz, String methodName, Object instance) {
     int value = Integer.MAX_VALUE;

     try {
         // A missing field makes getFieldValue return null, and unboxing that null throws, which
         // is caught here. A null instance, a missing field or a non-Integer value all give
         // Integer.MAX_VALUE.
         value = instance == null ? Integer.MAX_VALUE : (Integer) getFieldValue(clazz, methodName, instance);
     } catch (Exception ex) { /* ignored */
     }

     return value;
 }

 /**
* @param clazz 呼び出し元クラス情報
* @param methodName 取得対象フィールド名
* @param instance インスタンス
* @return フィールド値。取得できない場合はnull
*/
 private static Object getFieldValue(Class<?> clazz, String methodName, Object instance) {
     Object value = null;

     try {
         // Only fields declared on clazz itself are searched, not inherited ones. The first
         // matching name wins.
         for (Field field : clazz.getDeclaredFields()) {
             if (field.getName().equals(methodName)) {
                 field.setAccessible(true);
                 value = field.get(instance);
                 break;
             }
         }
     } catch (Exception e) { /* ignored */
     }

     return value;
 }
}
