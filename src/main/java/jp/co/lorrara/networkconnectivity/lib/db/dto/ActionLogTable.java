package jp.co.lorrara.networkconnectivity.lib.db.dto;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.util.CommonUtils;

/**
 * The row layout of ActionLog and StayActionLog: one column per ActionLog field, named after it.
 * Dates are stored as text (CommonUtils.formatDate).
 */
public final class ActionLogTable {

    private static Field[] fields() {
        List<Field> list = new ArrayList<>();
        for (Field f : ActionLog.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && !f.getName().equals("id")) {
                list.add(f);
            }
        }
        return list.toArray(new Field[0]);
    }

    private static String sqlType(Class<?> type) {
        if (type == Integer.class || type == Long.class) {
            return "INTEGER";
        }
        return (type == Double.class || type == Float.class) ? "REAL" : "TEXT";
    }

    public static String getCreateSql() {
        return getCreateSql("ActionLog");
    }

    public static String getCreateSql(String tableName) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName + "(id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields()) {
            sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
        }
        return sql.append(")").toString();
    }

    public static String getCreateIndexSql() {
        return "CREATE INDEX ActionLog_isSend ON ActionLog(isSend)";
    }

    public static void fillContentValues(ContentValues values, ActionLog log) {
        try {
            for (Field f : fields()) {
                Object v = f.get(log);
                if (v instanceof Date) {
                    values.put(f.getName(), CommonUtils.formatDate((Date) v));
                } else if (v instanceof Integer) {
                    values.put(f.getName(), (Integer) v);
                } else if (v instanceof Long) {
                    values.put(f.getName(), (Long) v);
                } else if (v instanceof Float) {
                    values.put(f.getName(), (Float) v);
                } else if (v instanceof Double) {
                    values.put(f.getName(), (Double) v);
                } else if (v != null) {
                    values.put(f.getName(), v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ActionLog fromCursor(Cursor cursor) {
        ActionLog log = new ActionLog();
        log.id = CursorReader.readInteger(cursor, "id");
        try {
            for (Field f : fields()) {
                String name = f.getName();
                Class<?> type = f.getType();
                Object v;
                if (type == Integer.class) {
                    v = CursorReader.readInteger(cursor, name);
                } else if (type == Long.class) {
                    v = CursorReader.readLong(cursor, name);
                } else if (type == Float.class) {
                    v = CursorReader.readFloat(cursor, name);
                } else if (type == Double.class) {
                    v = CursorReader.readDouble(cursor, name);
                } else if (type == Date.class) {
                    v = CommonUtils.parseDate(CursorReader.readString(cursor, name));
                } else {
                    v = CursorReader.readString(cursor, name);
                }
                f.set(log, v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return log;
    }
}
