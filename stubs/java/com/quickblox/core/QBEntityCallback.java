package com.quickblox.core;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;

/** Stand-in for the QuickBlox SDK: the answer to a request, called on the main thread. */
public interface QBEntityCallback<T> {

    void onSuccess(T result, Bundle params);

    void onError(QBResponseException e);
}
