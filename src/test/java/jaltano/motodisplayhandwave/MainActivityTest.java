/*
 * Robolectric tests of MainActivity's main screen: its switch, notices, drawer, menu and dialogs,
 * plus the back-button flow. The helpers build the activity through controller, optionally on a
 * phone that has run the app before or has a proximity sensor. Assertions use Phone to read
 * preferences, the latest dialog, and the activities and services started or stopped. Calling
 * launch again within a test simulates a fresh start while the previous dialog is still the latest
 * one, which lets tests check that no new dialog appeared.
 */
package jaltano.motodisplayhandwave;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static jaltano.motodisplayhandwave.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the last launched activity's controller so tests can pause, resume, stop or destroy
     * it.
     */
    ActivityController<MainActivity> controller;

    MainActivity launch() {
        // setup runs create, start, post-create, resume and visible; idle then runs work posted
        // during them, such as showing dialogs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** A launch on a phone that has run the app before. */
    MainActivity launchAgain(int channelImportance) {
        // The channel importance picks the notice: IMPORTANCE_NONE gives the blocked notice and
        // IMPORTANCE_MIN the hint about removing the notification.
        afterFirstRun(channelImportance);
        return launchOnPhone();
    }

    MainActivity launchOnPhone() {
        addProximitySensor();
        return launch();
    }

    /** Runs the drawer's slide to its end (Robolectric draws no frames) and tells if it is open. */
    static boolean settled(MainActivity activity) {
        // Advancing the clock by a second runs the drawer's pending slide callbacks, and
        // computeScroll moves it to the end of the slide before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.drawerLayout.computeScroll();
        idle();
        return activity.drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    void select(MainActivity activity, int item) {
        // The drawer opens without animation so the item is chosen from a fully open drawer.
        // Choosing an item must close it again, which the final assertion checks.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
        assertFalse(settled(activity));
    }

    @Test
    public void firstLaunchStoresDefaultsAndItsDisclaimerTurnsTheMonitorOn() {
        // An empty store means a first run: defaults are written (sensitivity 10, version 10, ads
        // on, forceNotification off), both channels are created and the disclaimer is shown.
        MainActivity activity = launchOnPhone();
        assertTrue(prefs().getBoolean("startAtBoot", false));
        assertTrue(prefs().getBoolean("vibrate", false));
        assertEquals(10, prefs().getInt("sensitivity", 0));
        assertFalse(prefs().getBoolean("forceNotification", true));
        assertEquals(10, prefs().getInt("version", 0));
        assertTrue(prefs().getBoolean("ads", false));
        assertNotNull(notifications().getNotificationChannel("Services (Deactivate this)"));
        assertNotNull(notifications().getNotificationChannel("WakeUp (Do not deactivate)"));
        assertEquals(activity.getString(R.string.not_an_official_motorola_app_explanation), message());

        // Accepting the disclaimer is what turns the switch on and starts the monitor.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.toggleSwitch.isChecked());
        assertEquals(ScreenMonitoringService.class.getName(), nextService());

        // After the activity is destroyed and relaunched, the latest dialog is still the
        // disclaimer, so the second launch shows no dialog of its own.
        controller.pause().stop().destroy();
        DialogInterface disclaimer = dialog();
        launch();
        assertSame(disclaimer, dialog());
    }

    @Test
    public void withoutProximitySensorTheWarningsCloseFinishes() {
        // No sensor was added, so the missing-sensor warning appears and its negative button
        // finishes the activity.
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.no_proximity_sensor_explanation), message());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutMotoDisplayTheLockScreenTriggerIsUsed() {
        // Without the display package the trigger falls back to lock_screen and the
        // ineligible-device dialog shows. The compatibility label is visible and opens its own
        // explanation.
        MainActivity activity = launchAgain(NotificationManager.IMPORTANCE_MIN);
        assertEquals("lock_screen", prefs().getString("trigger", ""));
        assertEquals(activity.getString(R.string.ineligible_device_explanation), message());
        assertEquals(activity.getString(R.string.in_app_desc_ls), activity.descText.getText().toString());
        assertEquals(View.VISIBLE, activity.compatibilityLabel.getVisibility());
        activity.compatibilityLabel.performClick();
        assertEquals(activity.getString(R.string.compatibility_mode_description), message());
    }

    @Test
    public void withMotoDisplayItsTriggerIsUsed() {
        // With that package installed at any version, the moto_display trigger is stored and the
        // compatibility label is hidden.
        install("com.motorola.motodisplay", 1);
        MainActivity activity = launchOnPhone();
        assertEquals("moto_display", prefs().getString("trigger", ""));
        assertEquals(activity.getString(R.string.in_app_desc_md), activity.descText.getText().toString());
        assertEquals(View.GONE, activity.compatibilityLabel.getVisibility());
    }

    @Test
    public void upgradeNotesShowOnlyBelowVersion9() {
        addProximitySensor();
        afterFirstRun(NotificationManager.IMPORTANCE_MIN);
        // A stored version of 8 shows the version_4_2 notes and raises the stored version to 9.
        // Relaunching then shows no new dialog.
        prefs().edit().putString("trigger", "lock_screen").putInt("version", 8).commit();
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.version_4_2_content), message());
        assertEquals(9, prefs().getInt("version", 0));

        DialogInterface notes = dialog();
        launch();
        assertSame(notes, dialog());
    }

    @Test
    public void theSwitchAndItsBarRunTheMonitor() {
        MainActivity activity = launchAgain(NotificationManager.IMPORTANCE_MIN);
        // Switching on stores toggle true, starts the monitor and broadcasts stateToggled with
        // state true; clicking the bar switches it back off and stops the monitor.
        activity.toggleSwitch.performClick();
        assertEquals(ScreenMonitoringService.class.getName(), nextService());
        assertTrue(prefs().getBoolean("toggle", false));
        Intent toggled = lastBroadcast();
        assertEquals("stateToggled", toggled.getAction());
        assertTrue(toggled.getBooleanExtra("state", false));

        activity.toggleBar.performClick();
        assertEquals(ScreenMonitoringService.class.getName(), nextStopped());
        assertFalse(prefs().getBoolean("toggle", true));

        // An mdhService broadcast with state true makes the switch follow the service without any
        // user action.
        app().sendBroadcast(new Intent("mdhService").putExtra("state", true));
        idle();
        assertTrue(activity.toggleSwitch.isChecked());
    }

    @Test
    public void aBlockedChannelShowsTheNoticeThatOpensTheDrawer() {
        // IMPORTANCE_NONE blocks the services channel, so the blocked notice replaces the hint,
        // and clicking the notice opens the drawer.
        MainActivity activity = launchAgain(NotificationManager.IMPORTANCE_NONE);
        assertEquals(View.VISIBLE, activity.blockedNoticeLayout.getVisibility());
        assertEquals(View.GONE, activity.removeNotifLayout.getVisibility());
        activity.blockedNoticeLayout.performClick();
        idle();
        assertTrue(settled(activity));
    }

    @Test
    public void theNotificationHintLeadsToTheSettingsAndTheFaq() {
        MainActivity activity = launchAgain(NotificationManager.IMPORTANCE_MIN);
        assertEquals(View.GONE, activity.blockedNoticeLayout.getVisibility());
        // The hint dialog is opened twice because each button closes it. Positive leads to this
        // app's notification settings and neutral to FAQ.
        activity.removeNotifLayout.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        activity.removeNotifLayout.performClick();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(FAQ.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenAdsStayHidden() {
        MainActivity activity = launchAgain(NotificationManager.IMPORTANCE_MIN);
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        assertEquals(View.VISIBLE, activity.removeAdsLabel.getVisibility());
        // Confirming stores ads false, but the views change only on the next resume, hence the
        // pause and resume.
        activity.removeAdsLabel.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("ads", true));

        controller.pause().resume();
        assertEquals(View.GONE, activity.adView.getVisibility());
        assertEquals(View.GONE, activity.removeAdsLabel.getVisibility());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity activity = launchOnPhone();
        // Items and screens are paired by index, so both arrays must keep the same length and
        // order.
        int[] items = {R.id.action_info, R.id.action_faq, R.id.action_prefs, R.id.integrations_drawer_menu};
        Class<?>[] screens = {DeviceDetails.class, FAQ.class, PreferencesActivity.class, IntegrationsPanel.class};
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            assertEquals(screens[i].getName(), nextActivity().getComponent().getClassName());
        }
    }

    @Test
    public void drawerDialogsShowTheirContentAndLinks() {
        MainActivity activity = launchOnPhone();
        select(activity, R.id.action_changelog);
        // The 4.2 entry must come before the 2.0 entry, compared by their positions in the first
        // child's text.
        String changelog = ((TextView) ((ViewGroup) custom()).getChildAt(0)).getText().toString();
        assertTrue(changelog.indexOf(activity.getString(R.string.version_4_2)) < changelog.indexOf(activity.getString(R.string.version_2_0)));

        select(activity, R.id.action_about);
        // About shows the app name and version on two lines in a custom view.
        assertEquals(activity.getString(R.string.app_name) + "\n" + activity.getString(R.string.version), ((TextView) custom()).getText().toString());
        select(activity, R.id.action_thanks);
        assertEquals(activity.getString(R.string.contributions), message());

        select(activity, R.id.action_contact);
        // Contact wraps a mailto intent, with one recipient and a fixed subject, in a chooser.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug report for MotoDisplay Handwave", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        select(activity, R.id.action_rate);
        // Rating opens the app's market link and clears askForRating, so leaving the app no longer
        // asks.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=jaltano.motodisplayhandwave", nextActivity().getDataString());
        assertFalse(prefs().getBoolean("askForRating", true));

        select(activity, R.id.action_other_apps);
        ViewGroup rows = (ViewGroup) custom();
        // Rows of the other-apps dialog map by position to these package suffixes.
        String[] apps = {"instamean", "pickringstop", "opcode8085", "bgvideo"};
        for (int i = 0; i < apps.length; i++) {
            rows.getChildAt(i).performClick();
            assertEquals("market://details?id=com.example." + apps[i], nextActivity().getDataString());
        }
    }

    @Test
    public void theOptionsMenuOpensTheIntegrations() {
        MainActivity activity = launchOnPhone();
        // clickMenuItem calls the options-menu handler directly, without opening the menu.
        shadowOf(activity).clickMenuItem(R.id.integrations_menu);
        assertEquals(IntegrationsPanel.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerThenAsksForARating() {
        MainActivity activity = launchAgain(NotificationManager.IMPORTANCE_MIN);
        // The first back press only closes the open drawer and leaves the activity running.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(settled(activity));
        assertFalse(activity.isFinishing());

        // With the drawer closed, back asks for a rating. Negative finishes and keeps
        // askForRating, neutral finishes and clears it, and after that back finishes at once.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.rate_dialog_message), message());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertTrue(prefs().getBoolean("askForRating", true));

        activity = launch();
        activity.onBackPressed();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("askForRating", true));

        activity = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheFirstRunFinishes() {
        // On the first run, back finishes without the rating prompt.
        MainActivity activity = launchOnPhone();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
