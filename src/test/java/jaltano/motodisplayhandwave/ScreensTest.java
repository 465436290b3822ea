/*
 * Robolectric tests for the informational and helper screens: device details, FAQ, the
 * wave-and-hold tutorial and the device-admin request. Each test sets up device state through
 * ShadowBuild and the Phone helpers, then builds the activity with its full lifecycle. It then
 * reads the screen's texts, colors, visibility, results and toasts. Sensor readings and
 * chronometer ticks are delivered by hand after setup, so the tests see how a shown screen reacts
 * to later events.
 */
package jaltano.motodisplayhandwave;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;


import static jaltano.motodisplayhandwave.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Casts the view found by id, so an id missing from the layout fails with an exception rather
     * than giving text.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceDetailsShowTheDeviceTheMonitorAndTheSensor() {
        // Sets up a supported phone: brand and model, a proximity sensor, the display package
        // installed, the monitor running, music control on and 1.5 stored as used power.
        ShadowBuild.setBrand("motorola");
        ShadowBuild.setModel("moto x4");
        Sensor proximity = addProximitySensor();
        install("com.motorola.motodisplay", 1);
        running(new ComponentName(app(), ScreenMonitoringService.class));
        prefs().edit().putBoolean("musicControl", true).putFloat("powerUsedSinceLastBoot", 1.5f).commit();

        DeviceDetails activity = Robolectric.setupActivity(DeviceDetails.class);
        // The title is brand, a newline, then model.
        assertEquals("motorola\nmoto x4", text(activity, R.id.deviceName));
        assertEquals(activity.getString(R.string.model) + "moto x4", text(activity, R.id.model));
        assertEquals(activity.getString(R.string.manufacturer) + "motorola", text(activity, R.id.manufacturer));
        assertEquals(activity.getString(R.string.moto_display_supported), text(activity, R.id.motoDisp));
        // The supported message uses one fixed color; the unsupported case below expects another.
        assertEquals(0xFF0069FF, ((TextView) activity.findViewById(R.id.motoDisp)).getCurrentTextColor());
        assertEquals(activity.getString(R.string.app_name) + ":\n" + activity.getString(R.string.version), text(activity, R.id.mdh_version));
        assertEquals(activity.getString(R.string.service_state_running), text(activity, R.id.mdh_state));
        assertEquals(activity.getString(R.string.music_vol_notif_enabled), text(activity, R.id.musicControl));
        assertEquals(activity.getString(R.string.wave_n_hold_for_screen_off_disabled), text(activity, R.id.waveAndHoldLabel));

        // A reading after setup rebuilds the line: the reading 5.0, then the stored power 1.5 with
        // a mAh unit.
        reading(proximity, 5f);
        assertEquals(activity.getString(R.string.proximity) + "5.0" + activity.getString(R.string.power) + "1.5 mAh", text(activity, R.id.proximity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceDetailsWithoutMotoDisplayOrMonitor() {
        // None of the first test's setup is repeated, so the package is missing and the monitor is
        // not running; only wave-and-hold is on.
        prefs().edit().putBoolean("waveAndHold", true).commit();
        DeviceDetails activity = Robolectric.setupActivity(DeviceDetails.class);
        assertEquals(activity.getString(R.string.moto_display_unsupported), text(activity, R.id.motoDisp));
        assertEquals(0xFFFF0000, ((TextView) activity.findViewById(R.id.motoDisp)).getCurrentTextColor());
        assertEquals(activity.getString(R.string.service_state_not_running), text(activity, R.id.mdh_state));
        assertEquals(activity.getString(R.string.music_vol_notif_disabled), text(activity, R.id.musicControl));
        assertEquals(activity.getString(R.string.wave_n_hold_for_screen_off_enabled), text(activity, R.id.waveAndHoldLabel));
    }

    @Test
    public void faqShowsItsAnswersAndUpFinishes() {
        FAQ activity = Robolectric.setupActivity(FAQ.class);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Exactly one view in the window must carry the FAQ text.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.faq_content), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    /** The chronometer's ticks, as the system gives them once a second to a shown window. */
    static void tick(Chronometer chronometer, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Calls the listener the activity set, once per tick; with no listener this throws.
            chronometer.getOnChronometerTickListener().onChronometerTick(chronometer);
        }
    }

    @Test
    public void theTutorialSwitchesBetweenWaveAndHoldEverySixTicks() {
        WaveAndHoldTutorial activity = Robolectric.setupActivity(WaveAndHoldTutorial.class);
        assertEquals(View.VISIBLE, activity.instructions1.getVisibility());
        assertEquals(View.GONE, activity.instructions2.getVisibility());
        // Cleared first so the null check proves no animation started in the first five ticks.
        activity.handImage.clearAnimation();
        tick(activity.timer, 5);
        assertNull(activity.handImage.getAnimation());
        assertEquals(View.VISIBLE, activity.instructions1.getVisibility());
        // The sixth tick swaps to the second instructions and starts the hand animation; six more
        // swap back.
        tick(activity.timer, 1);
        assertEquals(View.GONE, activity.instructions1.getVisibility());
        assertEquals(View.VISIBLE, activity.instructions2.getVisibility());
        assertNotNull(activity.handImage.getAnimation());
        tick(activity.timer, 6);
        assertEquals(View.VISIBLE, activity.instructions1.getVisibility());
    }

    /**
     * The mode extra picks which toast follows the outcome.
     */
    RequestDeviceAdmin requestAdmin(String mode) {
        Intent intent = new Intent(app(), RequestDeviceAdmin.class).putExtra("mode", mode);
        return Robolectric.buildActivity(RequestDeviceAdmin.class, intent).setup().get();
    }

    @Test
    public void requestDeviceAdminReportsTheSystemsAnswer() {
        RequestDeviceAdmin activity = requestAdmin("widget");
        // OK starts the system's add-admin request naming DeviceAdminClass; the system's answer
        // becomes the activity's own result.
        activity.findViewById(R.id.device_admin_ok).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(app(), DeviceAdminClass.class), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(app().getString(R.string.widget_activated), ShadowToast.getTextOfLatestToast());

        // In wave-n-hold mode a refusal is passed on as cancelled, with the denial toast.
        activity = requestAdmin("wave-n-hold");
        activity.findViewById(R.id.device_admin_ok).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(app().getString(R.string.device_admin_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestDeviceAdminCancelAndBackCancel() {
        RequestDeviceAdmin activity = requestAdmin("widget");
        // Cancel and back both finish with a cancelled result.
        activity.findViewById(R.id.device_admin_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        activity = requestAdmin("widget");
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
