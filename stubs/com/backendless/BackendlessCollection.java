// Stand-in for the Backendless BackendlessCollection, written for this app: one page of objects
// answered by a find.
package com.backendless;

import java.util.ArrayList;
import java.util.List;

public class BackendlessCollection<T> {

    private final List<T> data;

    BackendlessCollection(List<T> data) {
        this.data = new ArrayList<T>(data);
    }

    public List<T> getData() {
        return data;
    }

    /**
     * Always a single page: Backendless's BackendlessCollection also offers getTotalObjects and
     * nextPage to read further pages.
     */
    public List<T> getCurrentPage() {
        return data;
    }

    @Override
    public String toString() {
        return "BackendlessCollection{size=" + data.size() + "}";
    }
}
