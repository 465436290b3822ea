/*
 * Robolectric tests that work the settings screen as a user would and check what each step stores,
 * shows or launches. open() builds the activity. tap() finds a preference's current row in the
 * list adapter and clicks it. Each test then checks the stored preference values, the options
 * shown in the extras category, and the activity, service or toast that followed. Tests that need
 * a starting state write the preferences before open(), because the activity reads them while
 * starting. row() builds a preference's own view so its widgets can be worked directly.
 */
package jaltano.motodisplayhandwave;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static jaltano.motodisplayhandwave.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * Runs the whole start-up lifecycle, then idles so work the activity posted while starting has
     * run before a test looks at it.
     */
    static PreferencesActivity open() {
        PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
        idle();
        return activity;
    }

    /** A tap on the preference's row in the settings list. */
    static void tap(PreferencesActivity activity, Preference preference) {
        // Idles first so the adapter reflects options that earlier steps added or removed; a stale
        // adapter could miss the row or click the wrong one.
        idle();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity: the adapter's items are the Preference objects themselves, so
            // the index found is the row this preference occupies now.
            if (adapter.getItem(i) == preference) {
                // A null view is enough, since the click is routed by position and id to the
                // preference's own click handling.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reaching here means the option is not on screen, so tapping a hidden option fails
        // instead of being skipped.
        fail(preference.getKey() + " is not shown");
    }

    static boolean shown(PreferencesActivity activity, String key) {
        // Looks only in the extras category, so a key in any other group reads as not shown.
        return activity.extrasCategory.findPreference(key) != null;
    }

    static View row(PreferencesActivity activity, Preference preference) {
        // With no view to reuse, each call builds a fresh row bound to the preference; its widgets
        // drive the preference's listeners but are not the ones in the list.
        return preference.getView(null, activity.getListView());
    }

    @Test
    public void settingsWriteTheirKeys() {
        PreferencesActivity activity = open();
        // Each read uses the opposite default, so it passes only if the tap really wrote the key.
        tap(activity, activity.startAtBootPreference);
        assertFalse(prefs().getBoolean("startAtBoot", true));
        tap(activity, activity.removeAdsPreference);
        assertFalse(prefs().getBoolean("ads", true));
        tap(activity, activity.forceNotificationPreference);
        assertTrue(prefs().getBoolean("forceNotification", false));

        // Reset puts sensitivity back to 10 and turns the forced notification off, both on screen
        // and in storage.
        tap(activity, activity.resetPreference);
        assertEquals(10, prefs().getInt("sensitivity", 0));
        assertFalse(activity.forceNotificationPreference.isChecked());
        assertFalse(prefs().getBoolean("forceNotification", true));

        // Opens the system's per-app notification settings, naming this package.
        tap(activity, activity.changeNotifPreference);
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void musicControlShowsItsOptionsAndBackTurnsItOffWithoutOne() {
        PreferencesActivity activity = open();
        assertFalse(shown(activity, "volumeUpPreference"));
        tap(activity, activity.musicControlPreference);
        assertTrue(prefs().getBoolean("musicControl", false));
        assertTrue(shown(activity, "volumeUpPreference"));
        assertFalse(shown(activity, "BGvideoIntegration"));
        tap(activity, activity.volumeUpPreference);
        tap(activity, activity.volumeDnPreference);
        assertTrue(prefs().getBoolean("volUp", false));
        assertTrue(prefs().getBoolean("volDn", false));
        // Both volume buttons are turned off again, so music control is on with no button chosen;
        // back then turns music control off in storage and still closes the screen.
        tap(activity, activity.volumeUpPreference);
        tap(activity, activity.volumeDnPreference);
        activity.onBackPressed();
        assertFalse(prefs().getBoolean("musicControl", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theVideoIntegrationIsOfferedOnlyWhenOnAndGoesOffWithMusicControl() {
        prefs().edit().putBoolean("musicControl", true).putBoolean("BGvideoMediaNotificationIntegration", true).commit();
        PreferencesActivity activity = open();
        assertTrue(shown(activity, "BGvideoIntegration"));
        // Turning music control off hides the video option and the volume options and clears the
        // video flag; turning it on again restores the earlier choice.
        tap(activity, activity.musicControlPreference);
        assertFalse(shown(activity, "BGvideoIntegration"));
        assertFalse(shown(activity, "volumeDnPreference"));
        assertFalse(prefs().getBoolean("BGvideoMediaNotificationIntegration", true));
        tap(activity, activity.musicControlPreference);
        assertTrue(prefs().getBoolean("BGvideoMediaNotificationIntegration", false));
    }

    @Test
    public void theLockScreenTriggerDisablesTheMotoDisplayOptions() {
        // Under the lock-screen trigger the forced notification is unchecked and greyed out
        // although stored on, and sensitivity and reset are greyed out too.
        prefs().edit().putString("trigger", "lock_screen").putBoolean("forceNotification", true).putInt("sensitivity", 40).commit();
        PreferencesActivity activity = open();
        assertFalse(activity.forceNotificationPreference.isEnabled());
        assertFalse(activity.forceNotificationPreference.isChecked());
        assertFalse(activity.sensitivityPreference.isEnabled());
        assertFalse(activity.resetPreference.isEnabled());
        assertEquals(activity.getString(R.string.music_volume_notif_ls), activity.musicControlPreference.getSummary());

        // The row shows 10 although 40 is stored, and moving its bar to 70 leaves 40 in storage.
        View row = row(activity, activity.sensitivityPreference);
        assertEquals("10", ((TextView) row.findViewById(R.id.sensitivityValue)).getText().toString());
        ((SeekBar) row.findViewById(R.id.sensitivity)).setProgress(70);
        assertEquals(40, prefs().getInt("sensitivity", 0));
    }

    @Test
    public void theSensitivityBarStoresItsValue() {
        PreferencesActivity activity = open();
        // Under the default trigger, moving the bar both stores 70 and updates the label beside
        // it.
        assertEquals(activity.getString(R.string.music_volume_notif_md), activity.musicControlPreference.getSummary());
        View row = row(activity, activity.sensitivityPreference);
        ((SeekBar) row.findViewById(R.id.sensitivity)).setProgress(70);
        assertEquals(70, prefs().getInt("sensitivity", 0));
        assertEquals("70", ((TextView) row.findViewById(R.id.sensitivityValue)).getText().toString());
    }

    @Test
    public void waveAndHoldAsksForDeviceAdmin() {
        PreferencesActivity activity = open();
        // With no active admin the switch asks through RequestDeviceAdmin, request code 2; a
        // cancelled answer leaves the switch and the flag off.
        tap(activity, activity.waveAndHoldPreference);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RequestDeviceAdmin.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.waveAndHoldPreference.isChecked());
        assertFalse(prefs().getBoolean("waveAndHold", false));

        tap(activity, activity.waveAndHoldPreference);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // An OK answer stores the flag, shows the options row and a toast, and starts the screen
        // monitor.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(prefs().getBoolean("waveAndHold", false));
        assertTrue(shown(activity, "waveAndHoldOptionsPreference"));
        assertEquals(activity.getString(R.string.wave_n_hold_activated), ShadowToast.getTextOfLatestToast());
        assertEquals(ScreenMonitoringService.class.getName(), nextService());
    }

    @Test
    public void waveAndHoldWithAdminTurnsOnAtOnceAndOffRemovesIt() {
        // With the admin already active no request is made; turning the option off also gives up
        // the admin.
        shadowOf(devicePolicy()).setActiveAdmin(ADMIN);
        PreferencesActivity activity = open();
        tap(activity, activity.waveAndHoldPreference);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(prefs().getBoolean("waveAndHold", false));
        assertTrue(shown(activity, "waveAndHoldOptionsPreference"));

        tap(activity, activity.waveAndHoldPreference);
        assertFalse(prefs().getBoolean("waveAndHold", true));
        assertFalse(shown(activity, "waveAndHoldOptionsPreference"));
        assertFalse(devicePolicy().isAdminActive(ADMIN));
    }

    @Test
    public void disableEverythingStopsAllAndClearsTheFlags() {
        shadowOf(devicePolicy()).setActiveAdmin(ADMIN);
        prefs().edit().putBoolean("toggle", true).putBoolean("startAtBoot", true).putBoolean("waveAndHold", true).putBoolean("musicControl", true).commit();
        // Launching with this action does the shutdown; the three services must stop in this
        // order.
        Robolectric.buildActivity(PreferencesActivity.class, new Intent("disable_everything")).setup();
        assertEquals(ScreenMonitoringService.class.getName(), nextStopped());
        assertEquals(MD_handwaveService.class.getName(), nextStopped());
        assertEquals(WaveAndHoldScreenOff.class.getName(), nextStopped());
        assertFalse(devicePolicy().isAdminActive(ADMIN));
        for (String key : new String[]{"toggle", "startAtBoot", "waveAndHold", "musicControl"}) {
            assertFalse(key, prefs().getBoolean(key, true));
        }
        assertEquals(app().getString(R.string.everything_disabled_confirmation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void waveAndHoldOptionsStoreTheirSwitchesAndOpenTheTutorial() {
        prefs().edit().putBoolean("waveAndHold", true).commit();
        PreferencesActivity activity = open();
        // Both switches start on, so one click each must store false.
        View row = row(activity, activity.waveAndHoldOptionsPreference);
        ((SwitchCompat) row.findViewById(R.id.vibrate)).performClick();
        ((SwitchCompat) row.findViewById(R.id.checkLandscape)).performClick();
        assertFalse(prefs().getBoolean("vibrate", true));
        assertFalse(prefs().getBoolean("checkLandscape", true));
        row.findViewById(R.id.waveAndHoldTutorial).performClick();
        assertEquals(WaveAndHoldTutorial.class.getName(), nextActivity().getComponent().getClassName());
    }
}
