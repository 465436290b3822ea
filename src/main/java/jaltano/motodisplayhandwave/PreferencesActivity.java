/*
 * Settings screen that keeps its switches and checkboxes in step with the "main" SharedPreferences
 * read by the services. In onCreate each preference is looked up, given a change listener that
 * writes its key through the single shared prefsEditor and commits, and then set from the stored
 * value; setChecked does not fire the listener, so loading never writes back. Dependent options
 * are shown or hidden by adding them to or removing them from the "extras" category. Enabling
 * wave-and-hold needs device admin: requestDeviceAdmin opens RequestDeviceAdmin with request code
 * 2, and onActivityResult either completes the activation or unchecks the switch.
 */
package jaltano.motodisplayhandwave;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Toast;

public class PreferencesActivity extends AppCompatPreferenceActivity {
    SharedPreferences prefs;
    /**
     * One editor is shared by every listener; each commit writes whatever puts are pending on it,
     * including ones made elsewhere in this activity.
     */
    SharedPreferences.Editor prefsEditor;

    SwitchPreference startAtBootPreference, removeAdsPreference, musicControlPreference;
    SwitchPreference waveAndHoldPreference;
    PreferenceCategory extrasCategory;
    WaveAndHoldPreference waveAndHoldOptionsPreference;
    CheckBoxPreference volumeUpPreference, volumeDnPreference;
    CheckBoxPreference bgVideoIntegrationPreference;
    CheckBoxPreference forceNotificationPreference;
    Preference changeNotifPreference, resetPreference;
    SensitivityPreference sensitivityPreference;
    /**
     * Snapshot of "BGvideoMediaNotificationIntegration" taken in onCreate; it decides whether the
     * integration checkbox is shown or re-added at any point during this activity's life.
     */
    boolean bgVideoMediaIntegration;

    public void requestDeviceAdmin(){
        // The result comes back to onActivityResult under request code 2; the "wave-n-hold" mode
        // only means RequestDeviceAdmin shows no widget toast on success.
        Intent addAdmin = new Intent(this, RequestDeviceAdmin.class);
        addAdmin.putExtra("mode", "wave-n-hold");
        startActivityForResult(addAdmin, 2);
    }

    public void removeDeviceAdmin(){
        // Drops this app's device-admin component; called both for "disable_everything" and when
        // wave-and-hold is switched off.
        ComponentName adminComponent = new ComponentName(this, DeviceAdminClass.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }

    public boolean isDeviceAdminActive(){
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(this, DeviceAdminClass.class);
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 2 is handled. On RESULT_OK the activation steps of the wave-and-hold
        // listener are repeated: store the flag, show the options entry, toast, start
        // ScreenMonitoringService. Any other result, including cancel or back in
        // RequestDeviceAdmin, unchecks the switch the listener had already let turn on; setChecked
        // does not fire the listener, so removeDeviceAdmin is not called.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                prefsEditor.putBoolean("waveAndHold", true);
                prefsEditor.commit();
                extrasCategory.addPreference(waveAndHoldOptionsPreference);
                Toast.makeText(this, R.string.wave_n_hold_activated, Toast.LENGTH_SHORT).show();
                startService(new Intent(this, ScreenMonitoringService.class));
            }
            else
                waveAndHoldPreference.setChecked(false);
        }
    }

    @Override
    public void onBackPressed() {
        // With music control on but none of volume up, volume down or integration checked,
        // MusicControlService would post no notification, so leaving the screen switches music
        // control off and stores that.
        if (!volumeUpPreference.isChecked() && !volumeDnPreference.isChecked() && !bgVideoIntegrationPreference.isChecked()){
            musicControlPreference.setChecked(false);
            prefsEditor.putBoolean("musicControl", false);
            prefsEditor.commit();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        prefs = getSharedPreferences("main", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        try {
            // A launch without an action makes getAction() return null and the comparison throw;
            // the catch swallows it, so a normal launch skips this block.
            if (getIntent().getAction().equals("disable_everything")){
                // The services are stopped and the device admin removed first, then the four flags
                // are written together in one commit.
                stopService(new Intent(this, ScreenMonitoringService.class));
                stopService(new Intent(this, MD_handwaveService.class));
                stopService(new Intent(this, WaveAndHoldScreenOff.class));

                removeDeviceAdmin();

                prefsEditor.putBoolean("toggle", false);
                prefsEditor.putBoolean("startAtBoot", false);
                prefsEditor.putBoolean("waveAndHold", false);
                prefsEditor.putBoolean("musicControl", false);
                prefsEditor.commit();

                Toast.makeText(this, R.string.everything_disabled_confirmation, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignored){}

        extrasCategory = (PreferenceCategory) findPreference("extras");

        startAtBootPreference = (SwitchPreference) findPreference("startAtBootPreference");
        removeAdsPreference = (SwitchPreference) findPreference("removeAds");
        musicControlPreference = (SwitchPreference) findPreference("musicVolNotificationPreference");
        waveAndHoldPreference = (SwitchPreference) findPreference("waveAndHoldPreference");
        waveAndHoldOptionsPreference = (WaveAndHoldPreference) findPreference("waveAndHoldOptionsPreference");
        sensitivityPreference = (SensitivityPreference) findPreference("sensitivityPreference");
        resetPreference = findPreference("reset_app_not_working");
        changeNotifPreference = findPreference("change_notif");
        volumeUpPreference = (CheckBoxPreference) findPreference("volumeUpPreference");
        volumeDnPreference = (CheckBoxPreference) findPreference("volumeDnPreference");
        bgVideoIntegrationPreference = (CheckBoxPreference) findPreference("BGvideoIntegration");
        forceNotificationPreference = (CheckBoxPreference) findPreference("forceNotificationPreference");

        startAtBootPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefsEditor.putBoolean("startAtBoot", (boolean) newValue);
                prefsEditor.commit();
                return true;
            }
        });

        // With nothing stored, start-at-boot shows as on, though the key is only written once the
        // user flips the switch.
        startAtBootPreference.setChecked(prefs.getBoolean("startAtBoot", true));

        removeAdsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefsEditor.putBoolean("ads", !(boolean) newValue); // Note the negation
                prefsEditor.commit();
                return true;
            }
        });

        // "ads" holds the opposite of the switch; unset, "ads" defaults to true, so the remove-ads
        // switch starts off.
        removeAdsPreference.setChecked(!prefs.getBoolean("ads", true));

        // The per-app notification settings screen opened below exists only from Android O, so
        // older versions drop this entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            getPreferenceScreen().removePreference(changeNotifPreference);
        else
            getPreferenceScreen().addPreference(changeNotifPreference);

        changeNotifPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent notifSettingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(notifSettingsIntent);

                return true;
            }
        });

        // The summary follows the "trigger" preference, treated as "moto_display" when unset.
        if (prefs.getString("trigger", "moto_display").equals("lock_screen"))
            musicControlPreference.setSummary(R.string.music_volume_notif_ls);
        else
            musicControlPreference.setSummary(R.string.music_volume_notif_md);

        bgVideoMediaIntegration = prefs.getBoolean("BGvideoMediaNotificationIntegration", false);
        // When integration is on at start, the checkbox mirrors it and writes changes back;
        // otherwise it is unchecked and removed with no listener attached, and since
        // bgVideoMediaIntegration stays false the music-control switch never adds it back.
        if (bgVideoMediaIntegration) {
            bgVideoIntegrationPreference.setChecked(true);
            bgVideoIntegrationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefsEditor.putBoolean("BGvideoMediaNotificationIntegration", (boolean)newValue);
                    prefsEditor.commit();

                    return true;
                }
            });
        }
        else {
            //hide the option
            bgVideoIntegrationPreference.setChecked(false);
            extrasCategory.removePreference(bgVideoIntegrationPreference);
        }

        musicControlPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning on re-adds the two volume checkboxes and, only if integration was on at
                // start, the integration checkbox with its checked state stored back to the flag.
                // Turning off hides all three and clears the integration flag, so
                // MusicControlService stops looking for the overlay; "volUp" and "volDn" keep
                // their stored values.
                if ((boolean)newValue){
                    prefsEditor.putBoolean("musicControl", true);
                    extrasCategory.addPreference(volumeUpPreference);
                    extrasCategory.addPreference(volumeDnPreference);
                    if (bgVideoMediaIntegration) {
                        extrasCategory.addPreference(bgVideoIntegrationPreference);
                        prefsEditor.putBoolean("BGvideoMediaNotificationIntegration", bgVideoIntegrationPreference.isChecked());
                    }
                }
                else {
                    prefsEditor.putBoolean("musicControl", false);
                    extrasCategory.removePreference(volumeUpPreference);
                    extrasCategory.removePreference(volumeDnPreference);
                    extrasCategory.removePreference(bgVideoIntegrationPreference);
                    prefsEditor.putBoolean("BGvideoMediaNotificationIntegration", false);
                }

                prefsEditor.commit();

                return true;
            }
        });

        musicControlPreference.setChecked(prefs.getBoolean("musicControl", false));

        // Initial visibility: with music control stored as off, the three dependent checkboxes are
        // hidden.
        if (!musicControlPreference.isChecked()){
            extrasCategory.removePreference(volumeUpPreference);
            extrasCategory.removePreference(volumeDnPreference);
            extrasCategory.removePreference(bgVideoIntegrationPreference);
        }

        volumeUpPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefsEditor.putBoolean("volUp", (boolean) newValue);
                prefsEditor.commit();
                return true;
            }
        });

        volumeUpPreference.setChecked(prefs.getBoolean("volUp", false));

        volumeDnPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefsEditor.putBoolean("volDn", (boolean) newValue);
                prefsEditor.commit();
                return true;
            }
        });

        volumeDnPreference.setChecked(prefs.getBoolean("volDn", false));

        waveAndHoldPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the switch turn on even while the admin request is pending;
                // nothing is stored in that case, and onActivityResult later completes activation
                // or unchecks the switch.
                if ((boolean) newValue){ //if trying to activate
                    if (!isDeviceAdminActive()) requestDeviceAdmin();
                    else {
                        prefsEditor.putBoolean("waveAndHold", true);
                        prefsEditor.commit();
                        Toast.makeText(PreferencesActivity.this, R.string.wave_n_hold_activated, Toast.LENGTH_SHORT).show();
                        extrasCategory.addPreference(waveAndHoldOptionsPreference);
                        startService(new Intent(PreferencesActivity.this, ScreenMonitoringService.class));
                    }
                }
                else { //if trying to deactivate
                    // Deactivation hides the options entry and removes the device admin;
                    // ScreenMonitoringService is started in both branches so it receives a new
                    // start command after the change, and the false flag is committed last with
                    // any other pending edits.
                    prefsEditor.putBoolean("waveAndHold", false);
                    extrasCategory.removePreference(waveAndHoldOptionsPreference);
                    removeDeviceAdmin();
                    startService(new Intent(PreferencesActivity.this, ScreenMonitoringService.class));
                    prefsEditor.commit();
                }

                return true;
            }
        });

        waveAndHoldPreference.setChecked(prefs.getBoolean("waveAndHold", false));

        // The options entry is shown only while wave-and-hold is stored as on.
        if (!waveAndHoldPreference.isChecked()) extrasCategory.removePreference(waveAndHoldOptionsPreference);


        forceNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefsEditor.putBoolean("forceNotification", (boolean)newValue);
                prefsEditor.commit();
                return true;
            }
        });

        forceNotificationPreference.setChecked(prefs.getBoolean("forceNotification", false));

        // The lock-screen trigger disables force-notification, sensitivity and reset; the checkbox
        // is shown unchecked, but as setChecked skips the listener the stored "forceNotification"
        // value is not changed here.
        if (prefs.getString("trigger", "moto_display").equals("lock_screen")) {
            forceNotificationPreference.setChecked(false);
            forceNotificationPreference.setEnabled(false);
            sensitivityPreference.setEnabled(false);
            resetPreference.setEnabled(false);
        }

        resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // setChecked skips the listener, so the stored "forceNotification" is reset by
                // resetDefaults together with the sensitivity.
                forceNotificationPreference.setChecked(false);
                sensitivityPreference.resetDefaults();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up button goes through onBackPressed so the music-control check runs before
        // leaving.
        if (id == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
