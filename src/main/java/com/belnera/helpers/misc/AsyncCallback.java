package com.belnera.helpers.misc;

/**
 * Hands the result of an asynchronous operation back to its caller.
 */
public interface AsyncCallback<T> {
    void onOperationCompleted(T result);
}
