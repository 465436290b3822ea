/*
 * Keeps the gesture services in step with the screen state. It registers receivers for screen on,
 * screen off and user present, and starts or stops the handwave, music control and wave-and-hold
 * services. onStartCommand re-reads the "main" preferences each time it is called, and the
 * receivers read the fields it sets. Restarting the service is therefore how changed settings take
 * effect.
 */
package jaltano.motodisplayhandwave;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class ScreenMonitoringService extends Service {

    /**
     * Set only in onStartCommand and read by the receivers registered in onCreate.
     */
    boolean waveAndHoldEnabled, musicControlEnabled;
    String trigger;
    IntentFilter screenOnFilter, screenOffFilter, userPresentFilter;
    BroadcastReceiver screenOnReceiver, screenOffReceiver, userPresentReceiver;
    Intent waveAndHoldIntent, handwaveIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Uses foreground ID 101, which is kept apart from the 201 used by
            // WaveAndHoldScreenOff.
            startForeground(101, new ForegroundNotifier(this).buildForegroundNotification());
        }

        waveAndHoldIntent = new Intent(this, WaveAndHoldScreenOff.class);
        handwaveIntent = new Intent(this, MD_handwaveService.class);
        final Intent musicControlIntent = new Intent(this, MusicControlService.class);
        // The "job" extra tells MusicControlService to start its work.
        musicControlIntent.putExtra("job", "start");

        // Announces to any receiver of the "mdhService" action that this service is now running.
        sendBroadcast(new Intent("mdhService").putExtra("state", true));

        screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);

        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopService(handwaveIntent);
                // With the moto_display trigger, music control only lasts while the screen is off.
                // With lock_screen it is stopped on unlock, by userPresentReceiver.
                if(trigger.equals("moto_display")) stopService(musicControlIntent);
                if(waveAndHoldEnabled) startService(waveAndHoldIntent);
            }
        };

        screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the screen turns off, waving takes over from wave-and-hold: handwave starts
                // and wave-and-hold stops.
                startService(handwaveIntent);
                if(musicControlEnabled) startService(musicControlIntent);
                if(waveAndHoldEnabled) stopService(waveAndHoldIntent);
            }
        };

        userPresentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(trigger.equals("lock_screen")) stopService(musicControlIntent);
            }
        };

        registerReceiver(screenOnReceiver, screenOnFilter);
        registerReceiver(screenOffReceiver, screenOffFilter);
        registerReceiver(userPresentReceiver, userPresentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Every receiver registered in onCreate is removed here, and the screen-on service is
        // stopped with them.
        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(userPresentReceiver);
        stopService(waveAndHoldIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
        waveAndHoldEnabled = prefs.getBoolean("waveAndHold", false);
        musicControlEnabled = prefs.getBoolean("musicControl", false);
        trigger = prefs.getString("trigger", "moto_display");

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // When the screen is on, wave-and-hold is switched on or off to match the setting. When
        // the screen is off, handwave is started instead, just as screenOffReceiver would do.
        if(powerManager.isInteractive()) {
            if(!waveAndHoldEnabled) stopService(waveAndHoldIntent);
            else startService(waveAndHoldIntent);
        }
        else startService(handwaveIntent);

        return super.onStartCommand(intent, flags, startId);
    }
}
