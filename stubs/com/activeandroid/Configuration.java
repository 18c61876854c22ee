// Stand-in for the ActiveAndroid Configuration, written for this app: the context, database
// name ("Application.db") and model classes that ActiveAndroid.initialize opens.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Configuration {

    public static final String DEFAULT_DATABASE_NAME = "Application.db";

    private final Context context;
    private final String databaseName;
    private final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, String databaseName,
            List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.databaseName = databaseName;
        this.modelClasses = Collections.unmodifiableList(modelClasses);
    }

    public Context getContext() {
        return context;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public List<Class<? extends Model>> getModelClasses() {
        return modelClasses;
    }

    public static class Builder {
        private final Context context;
        private final List<Class<? extends Model>> modelClasses = new ArrayList<Class<? extends Model>>();

        public Builder(Context context) {
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... classes) {
            for (Class<? extends Model> type : classes) {
                modelClasses.add(type);
            }
            return this;
        }

        public Configuration create() {
            // The name is always Application.db here, unlike ActiveAndroid, which takes it from
            // the manifest's AA_DB_NAME entry and only falls back to this default.
            return new Configuration(context, DEFAULT_DATABASE_NAME,
                    new ArrayList<Class<? extends Model>>(modelClasses));
        }
    }
}
