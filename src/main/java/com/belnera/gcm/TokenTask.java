/*
 * AsyncTask base whose doInBackground fetches this app's GCM token for the project number in
 * Consts; subclasses such as QuickBloxTokenTask act on it in onPostExecute.
 */
package com.belnera.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belnera.chat.pushnotifications.Consts;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers this device for push messages: gets its GCM token off the main thread (null on failure).
 */
public class TokenTask extends AsyncTask<Void, Void, String> {

    protected final Context mContext;

    public TokenTask(Context context) {
        // The application context outlives any activity, so a running task keeps no screen in
        // memory.
        mContext = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // getToken blocks on the network, which is why it runs in doInBackground.
            return InstanceID.getInstance(mContext).getToken(Consts.PROJECT_NUMBER, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            Log.e("gcm", "GCM registration failed: " + e.getLocalizedMessage());
            return null;
        }
    }
}
