// Stand-in for the ActiveAndroid entry class, written for this app, over Android's own SQLite.
// initialize() (called from App.onCreate on every start) closes any earlier database and opens
// <context's database dir>/Application.db, creating the model tables (and adding any missing
// columns). Tables of model classes not listed in the Configuration are created on first use.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    private static SQLiteDatabase database;
    private static final Set<Class<?>> tablesReady = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        // A repeated initialize closes and reopens the database here, unlike ActiveAndroid, whose
        // Cache ignores a repeat call once initialized.
        if (database != null) {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (RuntimeException ignored) {
                // a database of an earlier (test) app may already be gone
            }
            database = null;
        }
        tablesReady.clear();
        File path = configuration.getContext().getDatabasePath(configuration.getDatabaseName());
        File dir = path.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        database = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            getDatabase(type);
        }
    }

    /** The open database, with the table of the given model class created if needed. */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (database == null || !database.isOpen()) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        if (tablesReady.add(type)) {
            TableInfo.of(type).createTable(database);
        }
        return database;
    }
}
