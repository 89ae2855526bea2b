/*
 * Stand-in for the push service's SDK (not served): clears the app's notifications and stands in for the
 * push server's alias removal.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static void clearAllNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public static void deleteAlias(Context context, int sequence) {
        Log.i("JPush", "deleteAlias " + sequence);
    }
}
