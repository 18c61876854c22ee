// Stand-in for the ActiveAndroid From clause, written for this app: where(clause, args...)
// (several are joined with AND), orderBy, limit, offset, then execute(). The app's clause and
// order text go into the SQL as written; argument values are always bound parameters (as strings:
// booleans 1/0, enums by name(), models by row id; null binds SQL NULL). For a Delete only the
// where clauses are used.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private final List<String> clauses = new ArrayList<String>();
    private final List<String> args = new ArrayList<String>();
    private String orderBy;
    private Integer limit;
    private Integer offset;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        clauses.add(clause);
        if (args != null) {
            for (Object arg : args) {
                this.args.add(toArg(arg));
            }
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    public From offset(int offset) {
        this.offset = offset;
        return this;
    }

    /** Rows as fresh model objects (a Delete answers an empty list). */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        TableInfo info = TableInfo.of(type);
        StringBuilder sql = new StringBuilder(delete ? "DELETE FROM " : "SELECT * FROM ")
                .append('"').append(info.getTableName().replace("\"", "\"\"")).append('"');
        for (int i = 0; i < clauses.size(); i++) {
            sql.append(i == 0 ? " WHERE (" : " AND (").append(clauses.get(i)).append(')');
        }
        if (delete) {
            db.execSQL(sql.toString(), args.toArray());
            // A Delete answers an empty list here, whereas ActiveAndroid's From.execute answers
            // null for a Delete.
            return Collections.emptyList();
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null || offset != null) {
            sql.append(" LIMIT ").append(limit != null ? limit : -1);
        }
        if (offset != null) {
            sql.append(" OFFSET ").append(offset);
        }
        final String[] bound = args.toArray(new String[0]);
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery query) {
                for (int i = 0; i < bound.length; i++) {
                    if (bound[i] == null) {
                        query.bindNull(i + 1);
                    } else {
                        query.bindString(i + 1, bound[i]);
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql.toString(), null, info.getTableName());
        try {
            return info.load(cursor);
        } finally {
            cursor.close();
        }
    }

    private static String toArg(Object arg) {
        if (arg == null) {
            return null;
        }
        if (arg instanceof Boolean) {
            return (Boolean) arg ? "1" : "0";
        }
        if (arg instanceof Enum) {
            return ((Enum<?>) arg).name();
        }
        if (arg instanceof Model) {
            Long id = ((Model) arg).getId();
            return id == null ? null : id.toString();
        }
        return arg.toString();
    }
}
