/*
 * Static helpers every test imports to act as the phone. They cover the test application and its
 * preferences, fake sensors and packages, device policy, keyguard and running services. They also
 * read the latest dialog, the queues of started and stopped components, and sent broadcasts. All
 * go through Robolectric shadows of the one application, so they share its state within a test.
 * The next... readers remove the entry they return, so a second call gives the following one.
 */
package jaltano.motodisplayhandwave;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The device the tests run the app on, with the "main" store and the dialogs the app shows. */
class Phone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Mode 0 equals Context.MODE_PRIVATE.
        return app().getSharedPreferences("main", 0);
    }

    /**
     * The sensor is returned so a test can feed it distances through reading.
     */
    static Sensor addProximitySensor() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /**
     * Only the package name and version code are set, which is enough for lookups by package name
     * and for version checks.
     */
    static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** A phone that has run the app before: first run over and the services' channel made. */
    static void afterFirstRun(int channelImportance) {
        // Storing version 10, the value a first launch stores, keeps upgrade notes from showing.
        prefs().edit().putBoolean("firstRun", false).putInt("version", 10).commit();
        // The channel id and name match the services channel the first launch creates; the test
        // chooses its importance.
        new ForegroundNotifier(app()).createChannel("Services (Deactivate this)", "Services (Deactivate this)", channelImportance);
    }

    static void idle() {
        // Runs only tasks already due on the main looper; delayed tasks need idleFor, as
        // MainActivityTest.settled uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static CharSequence message() {
        // Reads the standard message view, so it works only for dialogs that set a message, not
        // for custom views.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText();
    }

    static android.view.View custom() {
        // Returns the first child of the custom frame, the view the dialog was given with setView.
        return ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    static void click(int which) {
        Dialog dialog = dialog();
        // Handles both platform and support-library AlertDialogs; any other dialog type fails the
        // cast.
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    static Intent nextActivity() {
        // Removes and returns the oldest started activity not yet read, or null when none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    static String nextService() {
        // Throws NullPointerException when no service was started, which is why tests check for
        // none with getNextStartedService directly.
        return shadowOf(app()).getNextStartedService().getComponent().getClassName();
    }

    /**
     * The package name is written out and must match the application id for the admin component to
     * resolve.
     */
    static final ComponentName ADMIN = new ComponentName("jaltano.motodisplayhandwave", DeviceAdminClass.class.getName());

    static DevicePolicyManager devicePolicy() {
        return (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    static boolean locked() {
        return ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** The services the system lists as running. */
    static void running(ComponentName service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = service;
        // Replaces the whole list with this one service, so a second call keeps only the second
        // service.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    static void reading(Sensor sensor, float distance) {
        // Only listeners registered at the time receive the event, with the distance as its single
        // value.
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{distance}).build());
    }

    static String nextStopped() {
        return shadowOf(app()).getNextStoppedService().getComponent().getClassName();
    }

    static Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing has been broadcast yet; broadcasts the
        // tests send themselves also count as the last one.
        return broadcasts.get(broadcasts.size() - 1);
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
