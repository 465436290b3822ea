/*
 * Screen that reports device and app status: brand and model from Build, whether the
 * com.motorola.motodisplay package is installed, whether ScreenMonitoringService is among the
 * running services, and the "musicControl" and "waveAndHold" flags. All of that is filled once in
 * onCreate. Only the proximity line refreshes: the activity registers itself as a proximity-sensor
 * listener, and each event rewrites that view with the reading and the stored power counter. The
 * listener is removed on destroy and when the up button is pressed.
 */
package jaltano.motodisplayhandwave;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class DeviceDetails extends AppCompatActivity implements SensorEventListener {

    /**
     * Looked up once in onCreate; the same manager is used to unregister in onDestroy and on up
     * navigation.
     */
    Sensor proximitySensor;
    SensorManager sensorManager;
    String brand;
    String model;
    TextView deviceNameView;
    TextView modelView;
    TextView manufacturerView;
    TextView proximityView;
    TextView versionView;
    TextView serviceStateView;
    TextView motoDisplayView;
    TextView musicControlView;
    TextView waveAndHoldView;
    /**
     * Pattern "#.####" keeps at most four decimals and drops trailing zeros, e.g. 12.345678
     * becomes "12.3457" and 3.5 stays "3.5".
     */
    DecimalFormat powerFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);

        brand = Build.BRAND;
        model = Build.MODEL;
        String deviceName = brand + "\n" + model;

        deviceNameView = (TextView) findViewById(R.id.deviceName);
        deviceNameView.setText(deviceName);

        modelView = (TextView) findViewById(R.id.model);
        modelView.setText(getResources().getString(R.string.model) + model);

        manufacturerView = (TextView) findViewById(R.id.manufacturer);
        manufacturerView.setText(getResources().getString(R.string.manufacturer) + brand);

        proximityView = (TextView) findViewById(R.id.proximity);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Events arrive at SENSOR_DELAY_NORMAL until unregisterListener is called, and
        // onSensorChanged is the only place that writes proximityView.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        boolean motoPresent = false;

        motoDisplayView = (TextView) findViewById(R.id.motoDisp);
        final PackageManager pm = getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // There is no break, so every installed package is scanned; motoPresent only records
        // whether any match was seen.
        for(ApplicationInfo packageInfo : packages){
            if (packageInfo.packageName.equalsIgnoreCase("com.motorola.motodisplay")) {
                motoDisplayView.setText(R.string.moto_display_supported);
                motoDisplayView.setTextColor(0xFF0069FF);
                motoPresent = true;
            }
        }

        if (!motoPresent) {
            motoDisplayView.setText(R.string.moto_display_unsupported);
            motoDisplayView.setTextColor(Color.RED);
        }

        versionView = (TextView) findViewById(R.id.mdh_version);
        versionView.setText(getResources().getString(R.string.app_name) + ":\n"
                + getResources().getString(R.string.version));

        serviceStateView = (TextView) findViewById(R.id.mdh_state);
        boolean serviceRunning = false;

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service so the list is not cut short, and the
        // fully qualified service name is compared case-insensitively.
        for (ActivityManager.RunningServiceInfo serviceRunningInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("jaltano.motodisplayhandwave.ScreenMonitoringService"
                    .equalsIgnoreCase(serviceRunningInfo.service.getClassName())) {
                serviceStateView.setText(R.string.service_state_running);
                serviceRunning = true;
            }
        }

        if (!serviceRunning) {
            serviceStateView.setText(R.string.service_state_not_running);
        }

        musicControlView = (TextView) findViewById(R.id.musicControl);
        // Both flags default to false, so a key that was never written shows as disabled.
        if (prefs.getBoolean("musicControl", false))
            musicControlView.setText(R.string.music_vol_notif_enabled);
        else
            musicControlView.setText(R.string.music_vol_notif_disabled);

        waveAndHoldView = (TextView) findViewById(R.id.waveAndHoldLabel);
        if (prefs.getBoolean("waveAndHold", false))
            waveAndHoldView.setText(R.string.wave_n_hold_for_screen_off_enabled);
        else
            waveAndHoldView.setText(R.string.wave_n_hold_for_screen_off_disabled);

        powerFormat = new DecimalFormat("#.####");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        sensorManager.unregisterListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Unregistering here stops updates before finish() completes; onDestroy unregisters
            // again.
            sensorManager.unregisterListener(this);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only proximity events are handled, since that is the only sensor this listener is
        // registered for.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            // The preferences are read on every event, so each reading shows the latest stored
            // power value, including a reset made by BootReceiver.
            SharedPreferences prefs = getSharedPreferences("main", MODE_PRIVATE);

            // event.values[0] is the raw proximity reading, and the power value falls back to 0
            // when the key was never written.
            proximityView.setText(getResources().getString(R.string.proximity)
                    + event.values[0]
                    + getString(R.string.power)
                    + powerFormat.format(prefs.getFloat("powerUsedSinceLastBoot", 0))
                    + " mAh");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

}
