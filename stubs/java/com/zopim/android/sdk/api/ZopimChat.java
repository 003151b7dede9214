package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

/** Stand-in for the Zopim chat SDK 1.x: keeps the visitor info the chat screen shows. */
public class ZopimChat {

    private static VisitorInfo sVisitorInfo;

    public static void setVisitorInfo(VisitorInfo visitorInfo) {
        sVisitorInfo = visitorInfo;
    }

    public static VisitorInfo getVisitorInfo() {
        return sVisitorInfo;
    }
}
