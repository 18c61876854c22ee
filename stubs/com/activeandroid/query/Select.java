// Stand-in for the ActiveAndroid Select query, written for this app: new Select().from(Model class)
// starts a SELECT * over that model's table (see From).
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Always selects every column; ActiveAndroid's Select also has constructors naming the columns to
 * select.
 */
public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
