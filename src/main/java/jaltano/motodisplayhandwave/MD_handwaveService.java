/*
 * Keeps a proximity-sensor listener alive in a service and wakes the display each time the reading
 * rises above the previous one. Depending on the "trigger" preference, it either posts a short
 * high-priority notification or takes a wake lock. With "musicControl" on, it also starts
 * MusicControlService. notificationActive and a 1000 ms CooldownTimer block further notifications
 * until the timer finishes. onCreate records the start time, and onDestroy adds the sensor's rated
 * power times the hours run to "powerUsedSinceLastBoot" in the "main" preferences.
 */
package jaltano.motodisplayhandwave;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

public class MD_handwaveService extends Service implements SensorEventListener {
    public MD_handwaveService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationActive =false;
        super.onCreate();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // On Android O and later the service runs in the foreground, with notification id 202.
            startForeground(202,new ForegroundNotifier(this).buildForegroundNotification());
        }
        prefs = getSharedPreferences("main",MODE_PRIVATE);
        // Starts at Integer.MAX_VALUE so the first reading can never be greater, and no trigger
        // fires just from registering.
        lastReading = Integer.MAX_VALUE;
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        sensorManager.registerListener(this,proximitySensor,SensorManager.SENSOR_DELAY_NORMAL);
        // Here lastElapsed holds the start timestamp in milliseconds; onDestroy turns it into a
        // duration in hours.
        lastElapsed = SystemClock.elapsedRealtime();

        // Starts from the saved total, so each run of the service adds to it.
        powerUsed = prefs.getFloat("powerUsedSinceLastBoot",0);

        musicIntent = new Intent(this,MusicControlService.class);
        musicIntent.putExtra("job","start");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this,proximitySensor);
        if(getSharedPreferences("main",MODE_PRIVATE).getString("trigger","moto_display").equals("moto_display")) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(111);
        }
        // Example: a two-hour run gives 7200000 ms / 3600000 = 2 h, and a sensor rated at 0.5 mA
        // adds 1.0, so the stored total is in mA·h.
        lastElapsed = SystemClock.elapsedRealtime()-lastElapsed;
        lastElapsed = lastElapsed/(1000f*3600f);
        SharedPreferences.Editor e = getSharedPreferences("main", MODE_PRIVATE).edit();
        powerUsed += proximitySensor.getPower()*lastElapsed;
        e.putFloat("powerUsedSinceLastBoot",powerUsed);
        e.commit();
    }

    boolean notificationActive;
    CooldownTimer cooldownTimer = null;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Every start request starts the music service again while musicControl is on.
        if(prefs.getBoolean("musicControl",false)) {
            startService(musicIntent);
        }
        return super.onStartCommand(intent,flags,startId);
    }
    SharedPreferences prefs;
    float lastReading, lastElapsed,powerUsed;
    SensorManager sensorManager;
    Sensor proximitySensor;
    Intent musicIntent;
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Only a rise counts. A reading of 0 followed by 5 fires once, while 5 then 5, or 5
            // then 0, does not. Because lastReading is updated after the check, a steady reading
            // never fires twice.
            if(event.values[0]>lastReading) {
                if(prefs.getString("trigger","moto_display").equals("moto_display")) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        showNotificationApi26();
                    else
                        showNotificationLegacy();
                }
                else{
                    wakeScreen();
                }
                if(prefs.getBoolean("musicControl",false)) startService(musicIntent);
            }
        }
        lastReading = event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * When it finishes, it removes notification 0; its ticks do nothing.
     */
    class CancelNotificationTimer extends CountDownTimer{
        public CancelNotificationTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(0);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * When it finishes, it clears notificationActive so the next wave can post a notification
     * again.
     */
    class CooldownTimer extends CountDownTimer{

        public CooldownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            notificationActive = false;
        }
    }

    void showNotificationApi26(){
        if(!notificationActive){
            SharedPreferences pr = getSharedPreferences("main",MODE_PRIVATE);
            // "sensitivity" (default 10) sets both the length of the vibrate array and the delay
            // before the notification is cancelled.
            int vibPattern = pr.getInt("sensitivity",10);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            new ForegroundNotifier(this).createChannel("WakeUp (Do not deactivate)","WakeUp (Do not deactivate)",NotificationManager.IMPORTANCE_HIGH);
            nm.notify(0,new Notification.Builder(this,"WakeUp (Do not deactivate)")
                    .setSmallIcon(R.drawable.ic_lock_s).setContentTitle("")
                    .setContentText("")
                    .setVibrate(new long[vibPattern])
                    .build());
            // With forceNotification on, the notification is removed after sensitivity/10 ms,
            // using integer division: the default 10 gives 1 ms, and 25 gives 2 ms. With it off,
            // the notification is cancelled at once.
            if(pr.getBoolean("forceNotification",true))
                new CancelNotificationTimer(vibPattern/10,1).start();
            else
                nm.cancel(0);
            // The flag set below stays true until this 1000 ms timer finishes, so waves within
            // that second post nothing.
            cooldownTimer = new CooldownTimer(1000, 500);
            cooldownTimer.start();
            notificationActive = true;
        }
    }

    @SuppressWarnings("deprecation")
    void showNotificationLegacy(){
        if(!notificationActive) {
            SharedPreferences pr = getSharedPreferences("main",MODE_PRIVATE);
            int vibPattern = pr.getInt("sensitivity",10);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder b = new Notification.Builder(this);
            b.setSmallIcon(R.drawable.ic_lock_s);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setVibrate(new long[vibPattern]);
            nm.notify(0, b.build());
            if (pr.getBoolean("forceNotification",true)) new CancelNotificationTimer(vibPattern/10, 1).start();
            else nm.cancel(0);
            cooldownTimer = new CooldownTimer(1000, 500);
            cooldownTimer.start();
            notificationActive = true;
        }
    }

    @SuppressWarnings("deprecation")
    void wakeScreen(){
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, so the lock can be
        // released straight away instead of being held.
        PowerManager.WakeLock wl = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                |PowerManager.ACQUIRE_CAUSES_WAKEUP,"TAG");
        wl.acquire();
        wl.release();
    }
}
