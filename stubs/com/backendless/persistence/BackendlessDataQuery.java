// Stand-in for the Backendless BackendlessDataQuery, written for this app: a where clause,
// query options (sorting), page size (default 10, as the real service) and offset.
package com.backendless.persistence;

public class BackendlessDataQuery {

    public static final int DEFAULT_PAGE_SIZE = 10;

    private String whereClause;
    private QueryOptions queryOptions;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int offset;

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setQueryOptions(QueryOptions queryOptions) {
        this.queryOptions = queryOptions;
    }

    public QueryOptions getQueryOptions() {
        return queryOptions;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }
}
