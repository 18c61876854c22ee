// Stand-in for the ActiveAndroid Model, written for this app: a table row with a Long id (column
// "Id" INTEGER PRIMARY KEY AUTOINCREMENT). save() inserts the first time, then updates that row.
// There is deliberately no setter for the id: flexjson (used by the app on Model subclasses)
// would bind a received "id" through it.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    private Long mId;

    public final Long getId() {
        return mId;
    }

    void assignRowId(Long id) {
        mId = id;
    }

    /** Inserts or updates this row; a row deleted meanwhile is inserted again under its id. */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
        TableInfo info = TableInfo.of(getClass());
        ContentValues values = info.toValues(this);
        String table = info.getTableName();
        if (mId == null) {
            mId = db.insertOrThrow(table, null, values);
        } else if (db.update(table, values, TableInfo.ID + " = ?",
                new String[] {mId.toString()}) == 0) {
            // ActiveAndroid's save only runs the update, so a deleted row stays deleted there;
            // this stub inserts it again.
            values.put(TableInfo.ID, mId);
            db.insertOrThrow(table, null, values);
        }
        return mId;
    }
}
