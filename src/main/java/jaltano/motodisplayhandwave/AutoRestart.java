/*
 * Restarts ScreenMonitoringService when this broadcast arrives, but only if the "toggle" flag in
 * the "main" preferences is on.
 */
package jaltano.motodisplayhandwave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class AutoRestart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        Intent serviceIntent = new Intent(context, ScreenMonitoringService.class);
        if (prefs.getBoolean("toggle", false)) {
            // Android O and later need the foreground variant when a service is started from a
            // background receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
