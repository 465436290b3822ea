/*
 * Watches the proximity sensor while the screen is on and locks the device when a quick wave is
 * followed by a hand held over the sensor. onSensorChanged runs a small state machine, using
 * waveDetected, holdActive and lastNearTime, and WaveTimer ends the wave and hold windows. When
 * the hold timer finishes, lockScreen calls lockNow if the device admin is active. onDestroy adds
 * this session's estimated sensor charge to a running total in the preferences.
 */
package jaltano.motodisplayhandwave;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;

public class WaveAndHoldScreenOff extends Service implements SensorEventListener {

    SensorManager sensorManager;
    Sensor proximitySensor;
    /**
     * sessionTime holds the start time in milliseconds until onDestroy turns it into hours;
     * powerUsed is in mAh.
     */
    float lastDistance, sessionTime, powerUsed;
    boolean waveDetected = false, holdActive = false;
    WaveTimer waveTimer, vibrateTimer;
    Vibrator vibrator;
    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;
    /**
     * Zero until the first near reading, so a far reading before then gives a large gap and cannot
     * count as a wave.
     */
    long lastNearTime = 0;
    SharedPreferences prefs;

    public boolean isDeviceAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    public void lockScreen() {
        // lockNow needs the app to be an active device admin; without that the gesture does
        // nothing.
        if (isDeviceAdminActive()) { //If we have admin rights then lock screen simulating power button press
            devicePolicyManager.lockNow();

            if(prefs.getString("trigger", "moto_display").equals("lock_screen")) {
            }
        }
    }

    public boolean isInCall() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Sensor readings are ignored while this returns true, so holding the phone to the ear
        // does not lock it.
        return (am.getMode()==AudioManager.MODE_IN_CALL);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Foreground ID 201, separate from ScreenMonitoringService's 101.
            startForeground(201, new ForegroundNotifier(this).buildForegroundNotification());
        }

        // Starting below any real reading makes the first event count as "far", which resets
        // nothing.
        lastDistance = Integer.MIN_VALUE;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, DeviceAdminClass.class);

        sessionTime = SystemClock.elapsedRealtime();
        prefs = getSharedPreferences("main", MODE_PRIVATE);
        powerUsed = prefs.getFloat("powerUsedSinceLastBoot", 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this, proximitySensor);
        if(waveTimer!=null) waveTimer.cancel();
        if(vibrateTimer!=null) vibrateTimer.cancel();
        if(vibrator!=null) vibrator.cancel();

        // Example: a 1,800,000 ms session becomes 0.5 h, and a sensor drawing 0.75 mA adds 0.375
        // mAh.
        sessionTime = SystemClock.elapsedRealtime() - sessionTime;
        sessionTime = sessionTime/3600000;
        SharedPreferences.Editor editor = getSharedPreferences("main", MODE_PRIVATE).edit();
        powerUsed += proximitySensor.getPower()*sessionTime;
        editor.putFloat("powerUsedSinceLastBoot", powerUsed);
        editor.commit();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While a call is active, lastDistance is not updated either, so the next reading after
        // the call is compared with the last one taken before it.
        if(event.sensor.getType()==Sensor.TYPE_PROXIMITY && !isInCall()) {
            if(event.values[0]>lastDistance) { //Was near, now far
                // Example: near at 1000 ms and far at 1150 ms gives 150 ms, under 200 ms, so this
                // counts as a wave.
                long timeSinceNear = Math.abs(lastNearTime-SystemClock.elapsedRealtime());
                // Moving the hand away during a hold cancels the 500 ms timer and the vibration
                // before onFinish can lock.
                if(holdActive) {
                    if(vibrateTimer!=null) vibrateTimer.cancel();
                    if(vibrator!=null) vibrator.cancel();
                    holdActive = false;
                }
                else if(!waveDetected && timeSinceNear<200) { //Wave sequence detected
                    waveDetected = true;
                    // If no near reading arrives within 700 ms, onFinish clears waveDetected and
                    // the wave is dropped.
                    waveTimer = new WaveTimer(700, 100); //Wait for 700ms for the hold
                    waveTimer.start();
                }
            }
            else if(event.values[0]<lastDistance) { //Was far, now near
                lastNearTime = SystemClock.elapsedRealtime();
                if(waveDetected) { //Wave followed by hold, start hold timer
                    waveDetected = false;
                    holdActive = true;
                    if(waveTimer!=null) waveTimer.cancel();
                    // In landscape with checkLandscape on, no hold timer starts. holdActive stays
                    // true until the next far reading clears it, so nothing locks.
                    if(!prefs.getBoolean("checkLandscape", true) ||
                                getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE) {
                        vibrateTimer = new WaveTimer(500, 100); //Hold for 500ms
                        vibrateTimer.start();

                        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // The 500 ms vibration matches the hold window, so it stops when the lock
                        // happens.
                        if(prefs.getBoolean("vibrate", true)) vibrator.vibrate(500);
                    }
                }
            }
            lastDistance = event.values[0];
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An inner class, so onFinish reads and clears the service's gesture flags directly. The same
     * class serves the 700 ms wave window and the 500 ms hold.
     */
    public class WaveTimer extends CountDownTimer {
        public WaveTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {}

        @Override
        public void onFinish() {
            // Only the hold timer can find holdActive true, because the wave timer is cancelled
            // when the hold begins.
            if(holdActive) lockScreen();
            waveDetected = false;
            holdActive = false;
        }
    }
}
