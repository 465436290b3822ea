/*
 * Robolectric tests of how the app reacts away from its screens: boot, package replacement, volume
 * and device-admin broadcasts, the lock widget and the quick-settings tile. Each test seeds the
 * "main" preferences through Phone and sends a broadcast with system, so every receiver has run on
 * the idled main looper. It then reads what was started, stopped, broadcast or stored. Robolectric
 * gives each test a fresh application, so every test starts from an empty store.
 */
package jaltano.motodisplayhandwave;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static jaltano.motodisplayhandwave.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Idling right after sending lets the receivers run before the caller asserts; without it
     * their effects would not be visible yet.
     */
    static void system(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    static KeyguardManager keyguard() {
        return (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Test
    public void bootStartsTheMonitorWhenOnAndResetsThePowerUsed() {
        // The defaults passed to getFloat differ from the expected value, so a missing key fails
        // the check: 3f must become 0f, while an absent key would read 1f.
        prefs().edit().putBoolean("toggle", true).putFloat("powerUsedSinceLastBoot", 3f).commit();
        system(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ScreenMonitoringService.class.getName(), nextService());
        assertEquals(0f, prefs().getFloat("powerUsedSinceLastBoot", 1f), 0f);

        // toggle is still true from the first step, so no started service here shows that
        // startAtBoot set to false is enough on its own to suppress the start.
        prefs().edit().putBoolean("startAtBoot", false).commit();
        system(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void anUpdateRestartsTheMonitorWhenOn() {
        // With no toggle stored the replacement starts nothing; the monitor starts only after
        // toggle is set to true.
        system(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app()).getNextStartedService());
        prefs().edit().putBoolean("toggle", true).commit();
        system(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(ScreenMonitoringService.class.getName(), nextService());
    }

    @Test
    public void aVolumeKeyOnTheLockScreenStartsMusicControl() {
        prefs().edit().putString("trigger", "lock_screen").commit();
        system(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertNull(shadowOf(app()).getNextStartedService());
        // The first broadcast arrives while the keyguard is not in restricted input mode and
        // starts nothing. With the shadow flag set, the same broadcast starts MusicControlService
        // with job "start".
        shadowOf(keyguard()).setinRestrictedInputMode(true);
        system(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        Intent music = shadowOf(app()).getNextStartedService();
        assertEquals(MusicControlService.class.getName(), music.getComponent().getClassName());
        assertEquals("start", music.getStringExtra("job"));
    }

    @Test
    public void losingDeviceAdminTurnsWaveAndHoldOff() {
        prefs().edit().putBoolean("waveAndHold", true).putBoolean("toggle", true).commit();
        // Both admin intents name ADMIN explicitly. The disable request only shows the turned_off
        // toast, while the actual disable clears waveAndHold and starts the monitor again because
        // toggle is on.
        system(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(ADMIN));
        assertEquals(app().getString(R.string.turned_off), ShadowToast.getTextOfLatestToast());
        system(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(ADMIN));
        assertFalse(prefs().getBoolean("waveAndHold", true));
        assertEquals(ScreenMonitoringService.class.getName(), nextService());
    }

    @Test
    public void theWidgetLocksWithAdminAndAsksForItWithout() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Two widget instances give each half its own view. Without an active admin, a click asks
        // for RequestDeviceAdmin in "widget" mode and leaves the keyguard unlocked; once ADMIN is
        // active, a click locks it.
        int[] ids = widgets.createWidgets(LockFromWidget.class, R.xml.lock_screen_widget, 2);
        widgets.getViewFor(ids[1]).findViewById(R.id.lock_screen_widget_icon).performClick();
        idle();
        Intent request = nextActivity();
        assertEquals(RequestDeviceAdmin.class.getName(), request.getComponent().getClassName());
        assertEquals("widget", request.getStringExtra("mode"));
        assertFalse(locked());

        shadowOf(devicePolicy()).setActiveAdmin(ADMIN);
        widgets.getViewFor(ids[0]).findViewById(R.id.lock_screen_widget_icon).performClick();
        idle();
        assertTrue(locked());
    }

    @Test
    public void theTileStartsAndStopsTheMonitor() {
        // The service is only created, so onStartListening is called by hand, as the system would
        // when the tile becomes visible.
        ServiceController<QuickToggle> controller = Robolectric.buildService(QuickToggle.class).create();
        QuickToggle tile = controller.get();
        tile.onStartListening();
        assertEquals(app().getString(R.string.mdh_turned_off), tile.getQsTile().getLabel());
        tile.onClick();
        assertEquals(ScreenMonitoringService.class.getName(), nextService());
        assertEquals(app().getString(R.string.mdh_turned_on), tile.getQsTile().getLabel());

        // While listening, the tile follows "stateToggled" broadcasts, so state false turns the
        // label back to off.
        system(new Intent("stateToggled").putExtra("state", false));
        assertEquals(app().getString(R.string.mdh_turned_off), tile.getQsTile().getLabel());

        // Listing the service as running makes the next click stop it instead of starting it. The
        // stop is announced by an "mdhService" broadcast with state false.
        running(new ComponentName(app(), ScreenMonitoringService.class));
        tile.onClick();
        assertEquals(ScreenMonitoringService.class.getName(), nextStopped());
        Intent stopped = lastBroadcast();
        assertEquals("mdhService", stopped.getAction());
        assertFalse(stopped.getBooleanExtra("state", true));

        tile.onStopListening();
        // After onStopListening the label returns to app_name and no "stateToggled" receiver is
        // left registered.
        assertEquals(app().getString(R.string.app_name), tile.getQsTile().getLabel());
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("stateToggled")));
    }
}
