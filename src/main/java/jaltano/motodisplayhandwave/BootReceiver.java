/*
 * Starts the monitoring service when both "toggle" and "startAtBoot" are set, then zeroes the
 * stored "powerUsedSinceLastBoot" counter that DeviceDetails displays.
 */
package jaltano.motodisplayhandwave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, ScreenMonitoringService.class);
        SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // "startAtBoot" defaults to true, so only an explicit false prevents the start, while
        // "toggle" must have been written as true.
        if (prefs.getBoolean("toggle", false) && prefs.getBoolean("startAtBoot", true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }

        // The counter reset runs whether or not the service was started.
        prefsEditor.putFloat("powerUsedSinceLastBoot", 0);
        prefsEditor.commit();
    }
}
