/*
 * Starts MusicControlService on a volume-change broadcast, but only when all three conditions
 * hold. The feature must be on ("toggle", default true), the trigger must be "lock_screen", and
 * the keyguard must be in restricted input mode, so that a volume press on the lock screen starts
 * music control.
 */
package jaltano.motodisplayhandwave;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class VolumeChangeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);

        boolean enabled = prefs.getBoolean("toggle", true);
        String trigger = prefs.getString("trigger", "moto_display");

        if(enabled && trigger.equals("lock_screen") && km.inKeyguardRestrictedInputMode()) {
            Intent musicControlIntent = new Intent(context, MusicControlService.class);
            musicControlIntent.putExtra("job", "start");
            context.startService(musicControlIntent);
        }
    }
}
