// Stand-in for the Backendless AsyncCallback, written for this app: the answer to an
// asynchronous call. The in-process stand-in always calls it on the main thread.
package com.backendless.async.callback;

import com.backendless.exceptions.BackendlessFault;

public interface AsyncCallback<T> {

    void handleResponse(T response);

    void handleFault(BackendlessFault fault);
}
