// Stand-in for the ActiveAndroid Delete query, written for this app: new Delete().from(Model class)
// .execute() deletes that table's rows (those matching where(...), if given; see From).
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
