// Stand-in for the Backendless QueryOptions, written for this app: holds the sort keys of a
// query (field names, or created/updated; ascending unless a key ends in " desc").
package com.backendless.persistence;

import java.util.ArrayList;
import java.util.List;

public class QueryOptions {

    private List<String> sortBy = new ArrayList<String>();

    public void setSortBy(List<String> sortBy) {
        this.sortBy = sortBy == null ? new ArrayList<String>() : new ArrayList<String>(sortBy);
    }

    public List<String> getSortBy() {
        return new ArrayList<String>(sortBy);
    }
}
