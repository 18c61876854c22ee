// Stand-in for the QuickBlox QBEntityCallback, written for this app: the answer of an
// asynchronous request, delivered on the main looper by the stand-in classes.
package com.quickblox.core;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;

public interface QBEntityCallback<T> {

    void onSuccess(T result, Bundle params);

    void onError(QBResponseException exception);
}
