// Stand-in for ActiveAndroid's table mapping, written for this app: maps a Model class's
// @Column fields to SQLite columns (String -> TEXT; Integer/int/Long/long/boolean -> INTEGER;
// Double/double/Float/float -> REAL; enum -> TEXT by name(); a Model-typed field -> INTEGER row
// id of that model, read back as the loaded object), creates the table and reads rows back.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TableInfo {

    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> infos = new HashMap<Class<?>, TableInfo>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final Map<String, Field> columns = new LinkedHashMap<String, Field>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null && !table.name().isEmpty() ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String name = column.name().isEmpty() ? field.getName() : column.name();
                if (!columns.containsKey(name)) {
                    sqlType(field.getType()); // rejects unsupported types early
                    field.setAccessible(true);
                    columns.put(name, field);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = infos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            infos.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return tableName;
    }

    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class || t.isEnum()) {
            return "TEXT";
        }
        if (t == Integer.class || t == int.class || t == Long.class || t == long.class
                || t == Boolean.class || t == boolean.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == Double.class || t == double.class || t == Float.class || t == float.class) {
            return "REAL";
        }
        // Byte, short, char and byte[] fields make this throw, although ActiveAndroid's own type
        // map stores them.
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }

    /** Creates the table if missing and adds any columns an older table lacks. */
    void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(tableName)).append(" (").append(quote(ID))
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            sql.append(", ").append(quote(column.getKey())).append(' ')
                    .append(sqlType(column.getValue().getType()));
        }
        db.execSQL(sql.append(')').toString());

        Set<String> existing = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(tableName) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        // Adding missing columns happens only in this stub; ActiveAndroid itself changes an
        // existing table only through migration scripts in assets.
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            if (!existing.contains(column.getKey().toLowerCase(Locale.US))) {
                db.execSQL("ALTER TABLE " + quote(tableName) + " ADD COLUMN "
                        + quote(column.getKey()) + " " + sqlType(column.getValue().getType()));
            }
        }
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                String name = column.getKey();
                Object value = column.getValue().get(model);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof String) {
                    values.put(name, (String) value);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else if (value instanceof Enum) {
                    values.put(name, ((Enum<?>) value).name());
                } else if (value instanceof Model) {
                    Long id = ((Model) value).getId();
                    if (id == null) {
                        values.putNull(name);
                    } else {
                        values.put(name, id);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Fresh objects for every row of the cursor (Model-typed fields are loaded too). */
    public <T extends Model> List<T> load(Cursor cursor) {
        return load(cursor, new HashMap<String, Model>());
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> load(Cursor cursor, Map<String, Model> loaded) {
        List<T> result = new ArrayList<T>();
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = cursor.getColumnIndex(ID);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                if (idIndex >= 0 && !cursor.isNull(idIndex)) {
                    model.assignRowId(cursor.getLong(idIndex));
                    loaded.put(tableName + "#" + model.getId(), model);
                }
                for (Map.Entry<String, Field> column : columns.entrySet()) {
                    int index = cursor.getColumnIndex(column.getKey());
                    if (index >= 0 && !cursor.isNull(index)) {
                        Field field = column.getValue();
                        field.set(model, read(cursor, index, field.getType(), loaded));
                    }
                }
                result.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> t, Map<String, Model> loaded) {
        if (t == String.class) {
            return cursor.getString(index);
        } else if (t == Integer.class || t == int.class) {
            return cursor.getInt(index);
        } else if (t == Long.class || t == long.class) {
            return cursor.getLong(index);
        } else if (t == Boolean.class || t == boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == Double.class || t == double.class) {
            return cursor.getDouble(index);
        } else if (t == Float.class || t == float.class) {
            return cursor.getFloat(index);
        } else if (t.isEnum()) {
            try {
                return Enum.valueOf((Class<? extends Enum>) t, cursor.getString(index));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // A Model-typed field: load the referred row of that model's table.
        long id = cursor.getLong(index);
        TableInfo other = of((Class<? extends Model>) t);
        Model known = loaded.get(other.tableName + "#" + id);
        if (known != null) {
            return known;
        }
        SQLiteDatabase otherDb = ActiveAndroid.getDatabase(other.type);
        Cursor c = otherDb.rawQuery("SELECT * FROM " + quote(other.tableName) + " WHERE "
                + quote(ID) + " = ?", new String[] {String.valueOf(id)});
        try {
            List<Model> rows = other.load(c, loaded);
            return rows.isEmpty() ? null : rows.get(0);
        } finally {
            c.close();
        }
    }
}
