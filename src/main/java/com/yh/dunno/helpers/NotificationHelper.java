/*
 * Decides whether to show a notification. It returns true when the app's process isn't foreground
 * or the keyguard restricts input, and false only when the app is foreground and unlocked.
 */
package com.yh.dunno.helpers;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;

public class NotificationHelper {

    public static boolean shouldShowNotification(final Context context) {
        final ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills in importance for the calling process.
        ActivityManager.getMyMemoryState(appProcessInfo);
        if (appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return true;
        }
        final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            return true;
        }
        return false;
    }
}
