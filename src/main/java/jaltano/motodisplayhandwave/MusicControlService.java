/*
 * Keeps a media-style notification (id 111) that shows the music volume as a percentage and offers
 * volume up/down buttons, plus a play/pause button while the overlay integration is active. Each
 * button is a PendingIntent back to this same service carrying a "job" extra. onStartCommand
 * performs the job, rebuilds the notification, then rechecks whether the overlay services run and
 * rebuilds again if that changed. Which buttons appear is read from the "main" SharedPreferences
 * keys "volUp" and "volDn", and bgVideoOverlayActive is the state passed between the overlay check
 * and the builder.
 */
package jaltano.motodisplayhandwave;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

public class MusicControlService extends Service {
    /**
     * Rebuilds or removes notification 111 from the current stream volume, the two button
     * preferences and bgVideoOverlayActive; it reads that field and never updates it, so callers
     * set it first.
     */
    void updateVolumeNotification(){
        SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);
        AudioManager aM = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        assert aM != null;

        // With no music playing and no overlay, the notification is cancelled and nothing else is
        // built.
        if (!aM.isMusicActive() && !bgVideoOverlayActive){
            NotificationManager nM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert nM != null;
            nM.cancel(111);
            return;
        }



        // All three PendingIntents use request code 0, so only their distinct actions keep them
        // apart; PendingIntent matching ignores extras, so with equal actions FLAG_UPDATE_CURRENT
        // would overwrite one button's "job" with another's.
        final Intent volUp = new Intent(this, MusicControlService.class);
        volUp.putExtra("job", "volUp");
        volUp.setAction("volUpJob");
        PendingIntent volUpIntent = PendingIntent.getService(this, 0, volUp, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent volDn = new Intent(this, MusicControlService.class);
        volDn.putExtra("job", "volDn");
        volDn.setAction("volDnJob");
        PendingIntent volDnIntent = PendingIntent.getService(this, 0, volDn, PendingIntent.FLAG_UPDATE_CURRENT);

        // Stays null unless the overlay is active, and every branch below that adds the play/pause
        // action is guarded by the same flag.
        PendingIntent playPauseIntent = null;
        if (bgVideoOverlayActive){
            final Intent playPause = new Intent(this, MusicControlService.class);
            playPause.putExtra("job", "PlayPause");
            playPause.setAction("PlayPauseJob");
            playPauseIntent = PendingIntent.getService(this, 0, playPause, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        boolean showVolUp = prefs.getBoolean("volUp", false);
        boolean showVolDn = prefs.getBoolean("volDn", false);

        NotificationManager nM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.music_notif);
        builder.setContentTitle("Music volume control");
        // Integer percent of the music stream: volume 7 of maximum 15 gives 7 / 15.0 = 0.466...,
        // times 100 is 46.6, truncated by the cast to 46 and shown as "46%".
        builder.setContentText("Music volume: " + (int) (100 * (aM.getStreamVolume(AudioManager.STREAM_MUSIC)/(1.0 * aM.getStreamMaxVolume(AudioManager.STREAM_MUSIC)))) + "%");

        // Compact-view indices must match the order of the addAction calls below, e.g. 0, 1, 2 for
        // up, play/pause, down.
        if (showVolUp && showVolDn){
            if (!bgVideoOverlayActive) {
                builder.addAction(R.drawable.ic_vol_up, "Volume up", volUpIntent);
                builder.addAction(R.drawable.ic_vol_dn, "Volume down", volDnIntent);
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1));
            }
            else {
                builder.addAction(R.drawable.ic_vol_up, "Volume up", volUpIntent);
                builder.addAction(R.drawable.ic_play_pause, "Play/Pause", playPauseIntent);
                builder.addAction(R.drawable.ic_vol_dn, "Volume down", volDnIntent);
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
            }
        }
        else if (showVolUp){
            if (!bgVideoOverlayActive) {
                builder.addAction(R.drawable.ic_vol_up, "Volume up", volUpIntent);
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0));
            }
            else {
                builder.addAction(R.drawable.ic_play_pause, "Play/Pause", playPauseIntent);
                builder.addAction(R.drawable.ic_vol_up, "Volume up", volUpIntent);
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1));
            }
        }
        else if (showVolDn){
            if (!bgVideoOverlayActive) {
                builder.addAction(R.drawable.ic_vol_dn, "Volume down", volDnIntent);
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0));
            }
            else {
                builder.addAction(R.drawable.ic_play_pause, "Play/Pause", playPauseIntent);
                builder.addAction(R.drawable.ic_vol_dn, "Volume down", volDnIntent);
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1));
            }
        }
        else {
            if (bgVideoOverlayActive) {

                builder.addAction(R.drawable.ic_play_pause, "Play/Pause", playPauseIntent);
                builder.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0));
            }
        }

        builder.setPriority(Notification.PRIORITY_MAX);

        // When neither button is enabled and no overlay is active, notify is skipped, so a
        // notification already posted under id 111 is left as it is rather than replaced.
        if (showVolUp || showVolDn || bgVideoOverlayActive) {
            assert nM != null;
            nM.notify(111, builder.build());
        }
    }

    boolean bgVideoOverlayActive;
    /**
     * Returns true only when the "BGvideoMediaNotificationIntegration" preference is on and a
     * running service has one of the two overlay class names; with the preference off it returns
     * false without querying running services.
     */
    boolean isBgVideoOverlayRunning(Context context, SharedPreferences prefs){
        ActivityManager aM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if(prefs.getBoolean("BGvideoMediaNotificationIntegration", false)) {

            assert aM != null;
            List<ActivityManager.RunningServiceInfo> runningServices = aM.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                if (serviceInfo.service.getClassName().equals("balti.bgvideo.OnlineOverlay") || serviceInfo.service.getClassName().equals("balti.bgvideo.OfflineOverlay"))
                    return true;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android O the service runs in the foreground with its own notification (id 203),
        // separate from the volume notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(203, new ForegroundNotifier(this).buildForegroundNotification());

        bgVideoOverlayActive = false;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the volume notification so its buttons do not outlive the service.
        NotificationManager nM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert nM != null;
        nM.cancel(111);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioManager aM = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);

        // A missing intent or missing extras throws inside the try and leaves job as the empty
        // string, which matches no branch, so the call only refreshes the notification.
        String job = "";
        try {
            job = intent.getExtras().getString("job");
        }
        catch (Exception ignored){}

        if (job.equals("volUp")){
            assert aM != null;
            // Raises the music stream by one index; FLAG_VIBRATE is the only flag passed, so
            // FLAG_SHOW_UI is not requested and no volume panel is asked for.
            aM.setStreamVolume(AudioManager.STREAM_MUSIC, aM.getStreamVolume(AudioManager.STREAM_MUSIC)+1, AudioManager.FLAG_VIBRATE);
        }
        else if (job.equals("volDn")){
            assert aM != null;
            aM.setStreamVolume(AudioManager.STREAM_MUSIC, aM.getStreamVolume(AudioManager.STREAM_MUSIC)-1, AudioManager.FLAG_VIBRATE);
        }
        else if (job.equals("PlayPause")){
            // Play/pause is not handled here: an explicit broadcast with requestCode 2 and this
            // app's package name is sent to the overlay app's integration receiver.
            Intent integrationReqIntent = new Intent("BGvideo_integration_request");
            integrationReqIntent.putExtra("requestCode", 2);
            integrationReqIntent.putExtra("hostPackageName", "jaltano.motodisplayhandwave");
            integrationReqIntent.setComponent(new ComponentName("balti.bgvideo", "balti.bgvideo.IntegrationRequestReceiver"));
            sendBroadcast(integrationReqIntent);
        }

        // The first refresh uses the previous overlay state so the new volume shows at once; the
        // second runs only when the overlay check changed that state, adding or removing the
        // play/pause button.
        updateVolumeNotification();

        boolean overlayRunning = isBgVideoOverlayRunning(this, prefs);
        if (overlayRunning != bgVideoOverlayActive) {
            bgVideoOverlayActive = overlayRunning;
            updateVolumeNotification();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
