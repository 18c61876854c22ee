// Stand-in for a Backendless data store (Backendless.Data.of(SomeClass.class)), written for this
// app: finds and removes rows of one class's in-process table.
package com.backendless;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.persistence.BackendlessDataQuery;

public class DataStore<E> {

    private final Class<E> entityClass;

    DataStore(Class<E> entityClass) {
        this.entityClass = entityClass;
    }

    /** First page (10 rows) of the table, in insertion order. */
    public void find(AsyncCallback<BackendlessCollection<E>> responder) {
        BackendlessServer.find(entityClass, new BackendlessDataQuery(), responder);
    }

    public void find(BackendlessDataQuery query, AsyncCallback<BackendlessCollection<E>> responder) {
        BackendlessServer.find(entityClass, query, responder);
    }

    /** Deletes the object's row; answers the deletion time in ms. */
    public void remove(E entity, AsyncCallback<Long> responder) {
        BackendlessServer.remove(entity, responder);
    }
}
