/*
 * Device-admin callbacks: a disable request shows a short notice, and once admin rights are gone
 * the "waveAndHold" flag is cleared and the monitoring service is started again if "toggle" is on.
 */
package jaltano.motodisplayhandwave;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

public class DeviceAdminClass extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The superclass result is returned unchanged, so only the toast is added to the disable
        // request.
        Toast.makeText(context, R.string.turned_off, Toast.LENGTH_SHORT).show();
        return super.onDisableRequested(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putBoolean("waveAndHold", false);
        // commit() writes synchronously, so the flag already reads false when the service is
        // started below.
        prefsEditor.commit();
        if (prefs.getBoolean("toggle", false)) {
            Intent serviceIntent = new Intent(context, ScreenMonitoringService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
