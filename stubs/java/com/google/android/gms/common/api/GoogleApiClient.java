package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services base: a client that connects at once; onConnected comes on the main looper. */
public class GoogleApiClient {

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mConnect = () -> {
        mConnected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
            callbacks.onConnected(null);
        }
    };
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context;
        mCallbacks.addAll(callbacks);
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (!mConnected) {
            mHandler.removeCallbacks(mConnect);
            mHandler.post(mConnect);
        }
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnect);
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Told when the client has connected, or lost the connection. */
    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when the client could not connect. */
    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    /** Collects callbacks and APIs for a new client. */
    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** The stand-in never fails to connect, so the listener is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks);
        }
    }
}
