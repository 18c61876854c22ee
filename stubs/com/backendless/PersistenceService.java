// Stand-in for the Backendless persistence service (Backendless.Persistence / Backendless.Data),
// written for this app: saves objects into the in-process tables and hands out per-class stores.
package com.backendless;

import com.backendless.async.callback.AsyncCallback;

public class PersistenceService {

    PersistenceService() {
    }

    public <E> DataStore<E> of(Class<E> entityClass) {
        return new DataStore<E>(entityClass);
    }

    /** Inserts a new row or updates the object's row; answers a fresh copy of the stored row. */
    public <E> void save(E entity, AsyncCallback<E> responder) {
        BackendlessServer.save(entity, responder);
    }
}
