// Stand-in for the Umeng analytics SDK's MobclickAgent (the served jar fails bytecode verification
// under the JVM here). An analytics service is not rebuilt: page and event reports are dropped.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }
}
