/*
 * Robolectric tests for the background services: the screen monitor, the hand-wave detector,
 * wave-and-hold and music control. Services are driven through ServiceController. Screen changes
 * arrive as broadcasts and proximity changes through reading(). Time passes only when later()
 * advances the main looper, so delayed work and elapsed-time checks run at exact moments. The
 * tests then check started and stopped services, notifications, wake locks, vibration and stored
 * preferences.
 */
package jaltano.motodisplayhandwave;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static jaltano.motodisplayhandwave.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    static void later(long millis) {
        // Advances the main looper's clock by the span, running whatever was posted for that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A proximity sensor that uses 2 mA. */
    static Sensor proximity() {
        Sensor sensor = addProximitySensor();
        // Sets the sensor's private power field so it reports 2 mA; the power test's totals rest
        // on this value.
        ReflectionHelpers.setField(sensor, "mPower", 2f);
        return sensor;
    }

    static void screen(String action) {
        // Idles so registered receivers have handled the broadcast before the test checks.
        app().sendBroadcast(new Intent(action));
        idle();
    }

    static void setInteractive(boolean on) {
        // Sets what PowerManager.isInteractive() reports, which the monitor reads when it starts.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    @Test
    public void theMonitorFollowsTheScreen() {
        setInteractive(false);
        prefs().edit().putBoolean("waveAndHold", true).putBoolean("musicControl", true).commit();
        ServiceController<ScreenMonitoringService> controller = Robolectric.buildService(ScreenMonitoringService.class).create().startCommand(0, 1);
        // The first broadcast announces the monitor as running; it runs in the foreground under id
        // 101 with a small icon.
        Intent announced = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("mdhService", announced.getAction());
        assertTrue(announced.getBooleanExtra("state", false));
        assertEquals(101, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification().getSmallIcon());
        assertEquals(MD_handwaveService.class.getName(), nextService());

        // Screen on stops the two screen-off services and starts wave-and-hold, since its flag is
        // on; screen off reverses all three.
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(MD_handwaveService.class.getName(), nextStopped());
        assertEquals(MusicControlService.class.getName(), nextStopped());
        assertEquals(WaveAndHoldScreenOff.class.getName(), nextService());

        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(MD_handwaveService.class.getName(), nextService());
        assertEquals(MusicControlService.class.getName(), nextService());
        assertEquals(WaveAndHoldScreenOff.class.getName(), nextStopped());

        // Destroying stops wave-and-hold and unregisters the screen receiver.
        controller.destroy();
        assertEquals(WaveAndHoldScreenOff.class.getName(), nextStopped());
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void withTheScreenOnTheMonitorRunsWaveAndHoldAndTheLockScreenEndsMusic() {
        // Screen on at start with wave-and-hold off: the monitor stops WaveAndHoldScreenOff and
        // starts nothing.
        setInteractive(true);
        prefs().edit().putString("trigger", "lock_screen").commit();
        Robolectric.buildService(ScreenMonitoringService.class).create().startCommand(0, 1);
        assertEquals(WaveAndHoldScreenOff.class.getName(), nextStopped());
        assertNull(shadowOf(app()).getNextStartedService());

        // Under the lock-screen trigger, screen on stops only the hand-wave service; music control
        // ends at unlock.
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(MD_handwaveService.class.getName(), nextStopped());
        assertNull(shadowOf(app()).getNextStoppedService());
        screen(Intent.ACTION_USER_PRESENT);
        assertEquals(MusicControlService.class.getName(), nextStopped());
    }

    @Test
    public void aRisingReadingPostsTheWakeUpNotificationOnceASecond() {
        Sensor sensor = proximity();
        prefs().edit().putBoolean("forceNotification", true).putInt("sensitivity", 20).putBoolean("musicControl", true).commit();
        Robolectric.buildService(MD_handwaveService.class).create();
        // A near reading posts nothing. The rise to 5 posts notification 0 on the wake-up channel.
        // Its vibration pattern has 20 entries, matching sensitivity 20, and the rise also starts
        // music control.
        reading(sensor, 0);
        assertNull(shadowOf(notifications()).getNotification(0));
        reading(sensor, 5);
        Notification wakeUp = shadowOf(notifications()).getNotification(0);
        assertEquals("WakeUp (Do not deactivate)", wakeUp.getChannelId());
        assertEquals(20, wakeUp.vibrate.length);
        assertEquals(MusicControlService.class.getName(), nextService());

        // The notification is gone within 10 ms. A rise about 10 ms after the first posts nothing;
        // a second later the next rise posts again, so at most one rise per second counts.
        later(10);
        assertNull(shadowOf(notifications()).getNotification(0));
        reading(sensor, 0);
        reading(sensor, 5);
        assertNull(shadowOf(notifications()).getNotification(0));
        later(1000);
        reading(sensor, 0);
        reading(sensor, 5);
        assertNotNull(shadowOf(notifications()).getNotification(0));
    }

    @Test
    public void onTheLockScreenTriggerARisingReadingWakesTheScreen() {
        Sensor sensor = proximity();
        prefs().edit().putString("trigger", "lock_screen").commit();
        Robolectric.buildService(MD_handwaveService.class).create();
        // The opening far reading is not a rise. Only the later change from 0 to 5 takes a
        // screen-waking wake lock, held once and already released. No notification is posted.
        reading(sensor, 5);
        reading(sensor, 0);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        reading(sensor, 5);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
        assertNull(shadowOf(notifications()).getNotification(0));
    }

    @Test
    public void theSensorsPowerIsAddedWhenTheServicesEnd() {
        // Worked numbers: 2 mA for 1,800,000 ms (half an hour) adds 1 mAh to the stored 1, giving
        // 2; an hour of wave-and-hold adds 2 mAh, giving 4.
        proximity();
        prefs().edit().putFloat("powerUsedSinceLastBoot", 1f).commit();
        ServiceController<MD_handwaveService> handwave = Robolectric.buildService(MD_handwaveService.class).create();
        later(1800000);
        handwave.destroy();
        assertEquals(2f, prefs().getFloat("powerUsedSinceLastBoot", 0), 0.001f);

        ServiceController<WaveAndHoldScreenOff> waveAndHold = Robolectric.buildService(WaveAndHoldScreenOff.class).create();
        later(3600000);
        waveAndHold.destroy();
        assertEquals(4f, prefs().getFloat("powerUsedSinceLastBoot", 0), 0.001f);
    }

    /** A phone on for a while, with the admin granted, and the service watching. */
    static Sensor waveAndHold() {
        // Moves the clock a minute ahead before the service starts, and ends on a far reading so
        // the next near one starts a wave.
        later(60000);
        shadowOf(devicePolicy()).setActiveAdmin(ADMIN);
        Sensor sensor = proximity();
        Robolectric.buildService(WaveAndHoldScreenOff.class).create();
        reading(sensor, 5);
        return sensor;
    }

    /** Near, far within 200 ms, near again within 700 ms: the hold begins. */
    static void waveThenHold(Sensor sensor) {
        reading(sensor, 0);
        later(100);
        reading(sensor, 5);
        later(300);
        reading(sensor, 0);
    }

    @Test
    public void waveAndHoldLocksTheScreenWithAVibration() {
        Sensor sensor = waveAndHold();
        waveThenHold(sensor);
        // A 500 ms vibration marks the start of the hold; the screen locks only after another 600
        // ms.
        assertEquals(500, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(locked());
        later(600);
        assertTrue(locked());
    }

    @Test
    public void liftingTheHandOrASlowWaveDoesNotLock() {
        prefs().edit().putBoolean("vibrate", false).commit();
        Sensor sensor = waveAndHold();
        waveThenHold(sensor);
        // With vibration off nothing vibrates; lifting the hand 200 ms into the hold prevents the
        // lock.
        assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        later(200);
        reading(sensor, 5);
        later(600);
        assertFalse(locked());

        // A slow wave: far comes 300 ms after near, past the 200 ms window, so no hold begins.
        reading(sensor, 0);
        later(300);
        reading(sensor, 5);
        later(300);
        reading(sensor, 0);
        later(600);
        assertFalse(locked());
    }

    @Test
    public void waveAndHoldIgnoresLandscapeAndCalls() {
        // In landscape, with checkLandscape at its default, the hold is ignored; in portrait
        // during a call it is ignored too.
        RuntimeEnvironment.setQualifiers("+land");
        Sensor sensor = waveAndHold();
        waveThenHold(sensor);
        later(600);
        assertFalse(locked());

        RuntimeEnvironment.setQualifiers("+port");
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // Each repeat starts from far so the next near begins a new wave.
        reading(sensor, 5);
        waveThenHold(sensor);
        later(600);
        assertFalse(locked());

        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        // With the landscape check off and the call over, the same hold in landscape locks.
        prefs().edit().putBoolean("checkLandscape", false).commit();
        RuntimeEnvironment.setQualifiers("+land");
        reading(sensor, 5);
        waveThenHold(sensor);
        later(600);
        assertTrue(locked());
    }

    static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    static Intent job(String job) {
        return new Intent(app(), MusicControlService.class).putExtra("job", job);
    }

    /**
     * The actions of music notification 111; this throws if that notification is absent.
     */
    static Notification.Action[] musicActions() {
        return shadowOf(notifications()).getNotification(111).actions;
    }

    @Test
    public void musicControlMovesTheVolumeAndShowsTheChosenButtons() throws Exception {
        // Volume 5, music playing, only volume down chosen: volUp raises it to 6 and the
        // notification shows one button, volume down; volDn returns it to 5.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        shadowOf(audio()).setIsMusicActive(true);
        prefs().edit().putBoolean("volDn", true).commit();
        ServiceController<MusicControlService> controller = Robolectric.buildService(MusicControlService.class, job("volUp")).create().startCommand(0, 1);
        assertEquals(6, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, musicActions().length);
        assertEquals(R.drawable.ic_vol_dn, musicActions()[0].getIcon().getResId());
        controller.withIntent(job("volDn")).startCommand(0, 2);
        assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        // With both chosen the buttons are up then down; sending the first button's intent starts
        // the service again.
        prefs().edit().putBoolean("volUp", true).commit();
        controller.withIntent(job("start")).startCommand(0, 3);
        assertEquals(R.drawable.ic_vol_up, musicActions()[0].getIcon().getResId());
        assertEquals(R.drawable.ic_vol_dn, musicActions()[1].getIcon().getResId());
        musicActions()[0].actionIntent.send();
        assertEquals(MusicControlService.class.getName(), nextService());

        // A start job with no music playing removes the notification, and so does destroying the
        // service.
        shadowOf(audio()).setIsMusicActive(false);
        controller.withIntent(job("start")).startCommand(0, 4);
        assertNull(shadowOf(notifications()).getNotification(111));
        shadowOf(audio()).setIsMusicActive(true);
        controller.startCommand(0, 5);
        controller.destroy();
        assertNull(shadowOf(notifications()).getNotification(111));
    }

    @Test
    public void withTheVideoOverlayMusicControlOffersPlayPause() throws Exception {
        // With the video app's overlay running and the integration flag on, a PlayPause job sends
        // an explicit broadcast to that app's receiver with request code 2. The notification gets
        // a play/pause button, followed by any chosen volume buttons.
        running(new ComponentName("balti.bgvideo", "balti.bgvideo.OnlineOverlay"));
        prefs().edit().putBoolean("BGvideoMediaNotificationIntegration", true).commit();
        ServiceController<MusicControlService> controller = Robolectric.buildService(MusicControlService.class, job("PlayPause")).create().startCommand(0, 1);
        Intent request = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("BGvideo_integration_request", request.getAction());
        assertEquals(new ComponentName("balti.bgvideo", "balti.bgvideo.IntegrationRequestReceiver"), request.getComponent());
        assertEquals(2, request.getIntExtra("requestCode", 0));
        assertEquals(1, musicActions().length);
        assertEquals(R.drawable.ic_play_pause, musicActions()[0].getIcon().getResId());
        prefs().edit().putBoolean("volDn", true).commit();
        controller.withIntent(job("start")).startCommand(0, 2);
        assertEquals(R.drawable.ic_vol_dn, musicActions()[1].getIcon().getResId());
    }
}
