// Stand-in for the QQ sign-in SDK entry point (com.tencent.tauth.Tencent), which is not served from
// Maven Central. It does not talk to QQ: login() starts nothing and never completes by itself, and
// onActivityResultData() has no result to hand over. Only the members this app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Starts no sign-in; the listener is not called. */
    public int login(Activity activity, String scope, IUiListener listener) {
        return 0;
    }

    /** No QQ result exists here, so nothing is handed to the listener. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
