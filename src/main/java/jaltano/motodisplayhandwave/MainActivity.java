/*
 * Main screen that lets the user switch a monitoring service on and off, explains which trigger
 * mode the device can use, and hosts a navigation drawer of info screens and dialogs. onCreate
 * reads and migrates the "main" preferences, resolves the trigger to "moto_display" or
 * "lock_screen", matches the switch to whether ScreenMonitoringService is already running, and
 * wires every click handler. onResume then refreshes the notification hints, ad visibility and the
 * looping hand animation. The switch is the hub: the toggle bar, the first-run dialog and the
 * "mdhService" broadcast all change it, and its listener starts or stops the service, stores
 * "toggle" and broadcasts "stateToggled". Two receivers registered in onCreate are unregistered in
 * onDestroy, and one shared editor carries every preference write.
 */
package jaltano.motodisplayhandwave;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * The activity is its own drawer item listener, so every drawer click arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    DrawerLayout drawerLayout;
    SwitchCompat toggleSwitch;
    IntentFilter serviceFilter, openDrawerFilter;
    BroadcastReceiver stateReceiver, openDrawerReceiver;
    SharedPreferences prefs;
    /**
     * One editor shared by every handler. A put made without its own commit is written by
     * whichever commit runs next on this editor, as happens with the first-run flag.
     */
    SharedPreferences.Editor editor;
    TextView descText, compatibilityLabel;
    /**
     * Stays null until startHandAnimation runs, which is why onResume and onDestroy check it
     * before stopping it.
     */
    Chronometer chronometer;
    android.widget.Toolbar toggleBar;
    View mainView;
    LinearLayout blockedNoticeLayout, removeNotifLayout;

    TextView removeAdsLabel;
    Toolbar toolbar;
    AdView adView;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The "main" file holds the trigger mode, first-run flag, version, ads flag, toggle state
        // and rating choice; the editor is created once here and reused by every handler.
        prefs = getSharedPreferences("main", MODE_PRIVATE);
        editor = prefs.edit();

        // Manage toolbar
        toolbar = (Toolbar) findViewById(R.id.mainBar);
        setSupportActionBar(toolbar);

        //Manage drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState keeps the toolbar's drawer icon matching the drawer's current open or closed
        // state.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Handles the "open_drawer" broadcast that the blocked-notice row sends, so tapping that
        // row opens the drawer. It is registered here and unregistered in onDestroy.
        openDrawerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                drawerLayout.openDrawer(Gravity.START);
            }
        };
        openDrawerFilter = new IntentFilter("open_drawer");
        registerReceiver(openDrawerReceiver, openDrawerFilter);


        // Do other stuff
        mainView = findViewById(R.id.mainview);
        toggleBar = (android.widget.Toolbar) mainView.findViewById(R.id.toggleBar);
        stateReceiver = new BroadcastReceiver() { // Manage the cross-communication between service and activity to automatically update the checked state of the switch
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as true. Changing the checked state runs the switch
                // listener below, so the service is started or stopped and "stateToggled" is sent;
                // any exception from that path is discarded.
                try {
                    toggleSwitch.setChecked(intent.getBooleanExtra("state", true));
                } catch (Exception ignored) {
                }
            }
        };
        serviceFilter = new IntentFilter("mdhService");
        registerReceiver(stateReceiver, serviceFilter);
        compatibilityLabel = (TextView) mainView.findViewById(R.id.comaptibilityModeLabel);
        // The label is visible only in lock_screen mode (see the trigger check below), so this
        // explanation dialog is only reachable there.
        compatibilityLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.compatibility_mode_description);
                builder.setPositiveButton(R.string.OK, null);
                builder.show();
            }
        });


        descText = (TextView) mainView.findViewById(R.id.desc);
        descText.setGravity(Gravity.CENTER);

        toggleSwitch = (SwitchCompat) mainView.findViewById(R.id.toggleSwitch);

        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity == null) { // Show warning if proximity sensor is absent
            AlertDialog.Builder pBuilder = new AlertDialog.Builder(MainActivity.this);
            pBuilder.setTitle(R.string.no_proximity_sensor);
            pBuilder.setMessage(R.string.no_proximity_sensor_explanation);
            // The dialog can only be left through CLOSE, which finishes the activity. onCreate
            // keeps running after show(), so the switch and listeners are still set up behind the
            // dialog.
            pBuilder.setNegativeButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    MainActivity.this.finish();
                }
            });
            pBuilder.setCancelable(false);
            pBuilder.show();
        } else {
            // Trigger resolution. Without the package, a stored or default "moto_display" is
            // changed to "lock_screen" and the ineligible dialog shows once; later launches read
            // "lock_screen" and skip it. With the package, "moto_display" is written on every
            // launch, replacing any earlier lock_screen value.
            if (!isMotoDisplayInstalled()) {
                if (prefs.getString("trigger", "moto_display").equals("moto_display")) {
                    editor.putString("trigger", "lock_screen");
                    editor.commit();
                    AlertDialog.Builder ineligibleBuilder = new AlertDialog.Builder(MainActivity.this);
                    ineligibleBuilder.setTitle(R.string.not_an_eligible_device);
                    ineligibleBuilder.setMessage(R.string.ineligible_device_explanation);
                    ineligibleBuilder.setNegativeButton(R.string.OK, null);
                    ineligibleBuilder.show();
                }
            } else {
                editor.putString("trigger", "moto_display");
                editor.commit();
            }
            // The screen text and the compatibility label follow the trigger that was just
            // resolved.
            if (prefs.getString("trigger", "moto_display").equals("lock_screen")) {
                compatibilityLabel.setVisibility(View.VISIBLE);
                descText.setText(R.string.in_app_desc_ls);
            } else {
                compatibilityLabel.setVisibility(View.GONE);
                descText.setText(R.string.in_app_desc_md);
            }
            // A missing firstRun key counts as a first run. It only becomes false once the put
            // from the first-run OK button is committed.
            boolean firstRun = prefs.getBoolean("firstRun", true);
            int version = prefs.getInt("version", 0);
            if (!firstRun) { // Show version changes
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setPositiveButton(R.string.CLOSE, null);
                // Migration for stored versions below 9. For example, a stored version of 7
                // becomes 9 and the 4.2 notes show once, while 9 and 10 skip this. A fresh install
                // writes 10 below, so it never sees these notes.
                if (version < 9) {
                    editor.putInt("version", 9);
                    // Writes true only where the read already gives true. An absent key becomes an
                    // explicit true, and an explicit false is left unchanged; "ads" is handled the
                    // same way.
                    if (prefs.getBoolean("checkLandscape", true)) {
                        editor.putBoolean("checkLandscape", true);
                    }
                    if (prefs.getBoolean("ads", true)) {
                        editor.putBoolean("ads", true);
                    }
                    editor.commit();
                    builder.setTitle(R.string.version_4_2);
                    builder.setMessage(R.string.version_4_2_content);
                    builder.show();

                }
            } else {
                // Defaults written on first run. The version is set to 10, so the migration branch
                // above never runs for this install.
                editor.putBoolean("startAtBoot", true);
                editor.putFloat("powerUsedSinceLastBoot", 0);
                editor.putBoolean("vibrate", true);
                editor.putInt("sensitivity", 10);
                editor.putBoolean("forceNotification", false);
                editor.putInt("version", 10);
                editor.putBoolean("ads", true);
                editor.commit();
                // Notification channels exist only from Android 8.0 (O). onResume looks up a
                // channel by the same "Services" string to decide whether it was blocked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ForegroundNotifier fnManager = new ForegroundNotifier(this);
                    fnManager.createChannel("Services (Deactivate this)", "Services (Deactivate this)", NotificationManager.IMPORTANCE_MIN);
                    fnManager.createChannel("WakeUp (Do not deactivate)", "WakeUp (Do not deactivate)", NotificationManager.IMPORTANCE_DEFAULT);
                }
                AlertDialog.Builder firstRunBuilder = new AlertDialog.Builder(MainActivity.this);
                firstRunBuilder.setIcon(R.drawable.icon);
                firstRunBuilder.setTitle(R.string.not_an_official_motorola_app);
                firstRunBuilder.setMessage(R.string.not_an_official_motorola_app_explanation);
                // OK is the only way out of this dialog. Its put is not committed here:
                // setChecked(true) changes the switch, and the switch listener commits the shared
                // editor. If the switch was already on, no change fires, and onDestroy commits the
                // put because the stored firstRun is still true.
                firstRunBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        editor.putBoolean("firstRun", false);
                        // The switch is only turned on when the package name equals the expected
                        // one. Under any other name, the first run leaves the service off.
                        if (getPackageName().equals("jaltano.motodisplayhandwave")) { // Prevents the app from starting when piracy
                            MainActivity.this.toggleSwitch.setChecked(true);
                        }
                    }
                });
                firstRunBuilder.setCancelable(false);
                firstRunBuilder.show();
            }
        }
        // Detects an already running ScreenMonitoringService by class name, ignoring case. This
        // runs before the change listener is attached below, so these setChecked calls neither
        // start nor stop the service.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        assert manager != null; // Check for the previous state of the service
        boolean running = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equalsIgnoreCase("jaltano.motodisplayhandwave.ScreenMonitoringService")) {
                running = true;
                toggleSwitch.setChecked(true);
                toggleSwitch.setText(R.string.On);
                break;
            }
        }
        if (!running) {
            toggleSwitch.setChecked(false);
            toggleSwitch.setText(R.string.Off);
        }

        // Every change of state runs this listener, whether it comes from the user, the toggle
        // bar, the first-run dialog or the state receiver. It starts or stops the service, stores
        // "toggle" and commits.
        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Intent scheduleIntent = new Intent(MainActivity.this, ScreenMonitoringService.class);
                if (isChecked) {
                    toggleSwitch.setText(R.string.On);
                    editor.putBoolean("toggle", true);
                    startService(scheduleIntent);
                } else {
                    toggleSwitch.setText(R.string.Off);
                    editor.putBoolean("toggle", false);
                    stopService(scheduleIntent);
                }
                editor.commit();
                sendBroadcast(new Intent("stateToggled").putExtra("state", isChecked)); // Notify the service of a change if the switch is forced to change its state
            }
        });
        // A tap anywhere on the bar flips the switch, which then goes through the same change
        // listener.
        toggleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toggleSwitch.isChecked()) {
                    toggleSwitch.setChecked(false);
                } else {
                    toggleSwitch.setChecked(true);
                }
            }
        });

        blockedNoticeLayout = (LinearLayout) mainView.findViewById(R.id.ll1);

        // The drawer is opened through a broadcast rather than directly; openDrawerReceiver
        // receives it and opens the drawer.
        blockedNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBroadcast(new Intent("open_drawer"));
            }
        });

        removeNotifLayout = (LinearLayout) mainView.findViewById(R.id.ll2);
        removeNotifLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog offers three choices: open the app's notification settings, cancel,
                // or open the FAQ screen.
                View dlay = getLayoutInflater().inflate(R.layout.remove_notif_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // ACTION_APP_NOTIFICATION_SETTINGS needs API 26, hence the InlinedApi
                        // suppression on onCreate. onResume makes this row visible only on Android
                        // 8.0 and above.
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    }
                }).setView(dlay)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(getString(R.string.FAQ), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(MainActivity.this, FAQ.class));
                            }
                        });
                builder.show();
            }

        });

        removeAdsLabel = (TextView) mainView.findViewById(R.id.removeAds);
        // Confirming calls hideAds, which stores ads=false, so later onResume calls keep the ads
        // hidden.
        removeAdsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.a7)
                        .setPositiveButton(R.string.i_dont_wanna_support, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideAds();
                            }
                        }).setNegativeButton(R.string.let_it_be, null)
                        .show();
            }

        });
        // showAds and hideAds use adView and removeAdsLabel. They are first called from onResume,
        // which runs after onCreate has assigned both.
        adView = (AdView) findViewById(R.id.adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Commits a firstRun=false put still pending from the first-run dialog. Once the stored
        // value is false, there is nothing left to flush.
        if (prefs.getBoolean("firstRun", true)) {
            editor.commit();
        }
        if (chronometer != null) {
            chronometer.stop();
        }
        // Each receiver was registered once in onCreate, so each is unregistered exactly once
        // here.
        unregisterReceiver(stateReceiver);
        unregisterReceiver(openDrawerReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The method still falls through to super, so default handling runs for every item,
        // including this one.
        if (id == R.id.integrations_menu)

        {
            startActivity(new Intent(this, IntegrationsPanel.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first. Under any other package name, a dialog that
        // cannot be cancelled offers to close the app or open the market listing for the expected
        // package. The rest of onResume still runs.
        if (!getPackageName().equals("jaltano.motodisplayhandwave")) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
            builder1.setTitle(R.string.copied_app);
            builder1.setMessage(R.string.copied_app_exp);
            builder1.setCancelable(false);
            builder1.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder1.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=jaltano.motodisplayhandwave"));
                    startActivity(intent);
                }
            });
            builder1.show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            assert manager != null;
            // Looks up the string that onCreate used for the services channel on first run; the
            // lookup yields null if no such channel exists.
            NotificationChannel servicesChannel = manager.getNotificationChannel("Services (Deactivate this)");
            // A channel with importance NONE has been blocked by the user, and then the blocked
            // notice is shown instead of the removal hint. A channel not made yet is not blocked.
            // Below Android 8.0 there are no channels, so the blocked notice always shows.
            if (servicesChannel == null || servicesChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                removeNotifLayout.setVisibility(View.VISIBLE);
                blockedNoticeLayout.setVisibility(View.GONE);
            } else {
                removeNotifLayout.setVisibility(View.GONE);
                blockedNoticeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            removeNotifLayout.setVisibility(View.GONE);
            blockedNoticeLayout.setVisibility(View.VISIBLE);
        }

        // Ads default to on; once hideAds has stored false, they stay hidden on every resume.
        if (prefs.getBoolean("ads", true)) {
            showAds();
        } else {
            hideAds();
        }
        // Stops any running loop before startHandAnimation installs a fresh tick listener and
        // restarts the chronometer. In multi-window mode, the early return leaves it stopped.
        if (chronometer != null) {
            chronometer.stop();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // In multi-window mode the decorative images are hidden and the method returns before
            // any animation starts. Outside it, three images are restored here, and
            // startHandAnimation sets the hand and the chosen fade image itself. Below Android 7.0
            // there is no check, so the animation always starts.
            if (isInMultiWindowMode()) {
                findViewById(R.id.hand).setVisibility(View.GONE);
                findViewById(R.id.imageView).setVisibility(View.GONE);
                findViewById(R.id.imageView2).setVisibility(View.GONE);
                findViewById(R.id.imageView3).setVisibility(View.GONE);
                findViewById(R.id.decoration1).setVisibility(View.GONE);
                findViewById(R.id.decoration2).setVisibility(View.GONE);
                return;
            } else {
                findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                findViewById(R.id.decoration1).setVisibility(View.VISIBLE);
                findViewById(R.id.decoration2).setVisibility(View.VISIBLE);
            }
        }
        startHandAnimation();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        AlertDialog.Builder builder;
        Intent intent;
        // An id that matches no case does nothing here, but still closes the drawer below.
        switch (item.getItemId()) {
            case R.id.action_changelog:
                showChangelog();
                break;
            case R.id.action_info:
                intent = new Intent(MainActivity.this, DeviceDetails.class);
                startActivity(intent);
                break;
            case R.id.action_faq:
                intent = new Intent(MainActivity.this, FAQ.class);
                startActivity(intent);
                break;
            case R.id.action_prefs:
                intent = new Intent(MainActivity.this, PreferencesActivity.class);
                startActivity(intent);
                break;
            case R.id.action_contact:
                builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.sure_to_mail))
                        .setMessage(getString(R.string.sure_to_mail_exp))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Bug report for MotoDisplay Handwave");
                                // Any exception from starting the chooser is caught, and its
                                // message is shown in a short toast.
                                try {
                                    startActivity(Intent.createChooser(intent, getString(R.string.select_mail)));
                                } catch (Exception e) {
                                    Toast.makeText(MainActivity.this, e.getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton("Cancel", null).setNeutralButton("FAQ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(MainActivity.this, FAQ.class));
                            }
                        });
                builder.show();
                break;
            case R.id.action_rate:
                // true marks this as the drawer entry, so the dialog offers only Cancel and does
                // not finish the activity.
                showRatingDialog(true);
                break;
            case R.id.action_about:
                View aboutView = getLayoutInflater().inflate(R.layout.about, null);
                TextView labelText = (TextView) aboutView.findViewById(R.id.label);
                // The label joins the app name and the version string on two lines.
                labelText.setText(getResources().getString(R.string.app_name) + "\n" + getResources().getString(R.string.version));
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(MainActivity.this);
                aboutBuilder.setView(aboutView);
                aboutBuilder.setTitle(R.string.about);
                aboutBuilder.setPositiveButton(R.string.OK, null);
                aboutBuilder.show();
                break;
            case R.id.integrations_drawer_menu:
                intent = new Intent(MainActivity.this, IntegrationsPanel.class);
                startActivity(intent);
                break;

            case R.id.action_thanks:
                builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Special thanks to").setIcon(R.drawable.ic_thanks)
                        .setMessage(R.string.contributions).setPositiveButton("CLOSE", null);
                builder.show();
                break;

            case R.id.action_other_apps:
                View otherAppsView = getLayoutInflater().inflate(R.layout.other_apps, null);
                AlertDialog.Builder otherAppsBuilder = new AlertDialog.Builder(MainActivity.this);
                otherAppsBuilder.setView(otherAppsView);
                otherAppsBuilder.setTitle(R.string.other_apps);
                otherAppsBuilder.setPositiveButton(R.string.OK, null);
                otherAppsBuilder.show();
                // Listeners are attached after show(). The inflated view is the same object the
                // dialog displays, so taps on its rows still reach them.
                otherAppsClickManager(otherAppsView);
                break;
        }
        // The drawer closes after every item, and returning true marks the item as handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    public void otherAppsClickManager(View v) { // Manage the action events of the other apps alert dialog
        LinearLayout instaMeanLayout = (LinearLayout) v.findViewById(R.id.instamean);
        LinearLayout pickRingLayout = (LinearLayout) v.findViewById(R.id.pickRingStop);
        LinearLayout opcodeLayout = (LinearLayout) v.findViewById(R.id.opcode8085);
        LinearLayout bgVideoLayout = (LinearLayout) v.findViewById(R.id.bg_video_layout);

        instaMeanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.instamean"));
                startActivity(intent);
            }
        });
        pickRingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.pickringstop"));
                startActivity(intent);
            }
        });
        opcodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.opcode8085"));
                startActivity(intent);
            }
        });
        bgVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.bgvideo"));
                startActivity(intent);
            }
        });
    }

    public void startHandAnimation() { // Start the hand animation behind the screen
        // Both animations are loaded once per call and reused for the first play and every repeat.
        final Animation waveAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wave);
        final ImageView handView = (ImageView) mainView.findViewById(R.id.hand);
        handView.setVisibility(View.INVISIBLE);
        final Animation appearAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.appear);
        final ImageView fadeView;

        // The fade image depends on the trigger: lock_screen uses imageView3 and removes
        // imageView2, and otherwise the reverse, so only one of the two appears.
        if (prefs.getString("trigger", "moto_display").equals("lock_screen")) {
            fadeView = (ImageView) mainView.findViewById(R.id.imageView3);
            (mainView.findViewById(R.id.imageView2)).setVisibility(View.GONE);
        } else {
            fadeView = (ImageView) mainView.findViewById(R.id.imageView2);
            (mainView.findViewById(R.id.imageView3)).setVisibility(View.GONE);
        }
        fadeView.setVisibility(View.INVISIBLE);
        handView.startAnimation(waveAnimation);
        fadeView.startAnimation(appearAnimation);
        // The chronometer serves only as a one-second timer, and its ticks drive the repeats.
        chronometer = (Chronometer) mainView.findViewById(R.id.stupidChronometer);
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            // The counter lives in this listener instance, so the new listener installed on each
            // later onResume starts again at 0. For example, ticks 6, 12 and 18 replay both
            // animations, while ticks 1 to 5 do nothing.
            int i = 0;

            @Override
            public void onChronometerTick(Chronometer chronometer) {
                i++; // Do the animation again after every 6 seconds
                if (i % 6 == 0) {
                    handView.startAnimation(waveAnimation);
                    fadeView.startAnimation(appearAnimation);
                }
            }
        });
        chronometer.start();
    }

    public boolean isMotoDisplayInstalled() { // Check if device is eligible
        PackageManager pm = getPackageManager();
        // Scans every installed application and compares package names ignoring case. It returns
        // true on the first match and false if none matches.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equalsIgnoreCase("com.motorola.motodisplay")) {
                return true;
            }
        }
        return false;
    }

    public void showChangelog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.changelog);
        // Seven title and content pairs, newest first, each separated by a blank line.
        String changelog = getResources().getString(R.string.version_4_2) + "\n\n" + getResources().getString(R.string.version_4_2_content) + "\n\n" +
                getResources().getString(R.string.version_4_1) + "\n\n" + getResources().getString(R.string.version_4_1_content) + "\n\n" +
                getResources().getString(R.string.version_4_0) + "\n\n" + getResources().getString(R.string.version_4_0_content) + "\n\n" +
                getResources().getString(R.string.version_3_1_1) + "\n\n" + getResources().getString(R.string.version_3_1_1_content) + "\n\n" +
                getResources().getString(R.string.version_3_1) + "\n\n" + getResources().getString(R.string.version_3_1_content) + "\n\n" +
                getResources().getString(R.string.version_3_0) + "\n\n" + getResources().getString(R.string.version_3_0_content) + "\n\n" +
                getResources().getString(R.string.version_2_0) + "\n\n" + getResources().getString(R.string.version_2_0_content);
        // The ScrollView lets the long text scroll inside the dialog. The padding is in pixels and
        // the text size of 15 is in sp.
        ScrollView sv = new ScrollView(this);
        sv.setPadding(20, 20, 20, 20);
        TextView textView = new TextView(this);
        textView.setText(changelog);
        textView.setTextSize(15);
        sv.addView(textView);
        builder.setView(sv);
        builder.setPositiveButton(R.string.CLOSE, null);
        builder.show();
    }

    public void showAds() { // Show the ad banner
        removeAdsLabel.setVisibility(View.VISIBLE);
        // Stores ads=true on every call, including each onResume while ads are enabled.
        editor.putBoolean("ads", true);
        editor.commit();
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // If loading fails, the banner is set to GONE, so it takes no space in the layout.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides the label and the banner and stores ads=false, so every later onResume calls hideAds
     * again.
     */
    public void hideAds() {
        removeAdsLabel.setVisibility(View.GONE);
        editor.putBoolean("ads", false);
        editor.commit();
        adView.setVisibility(View.GONE);
    }

    /**
     * manual is true for the drawer entry and false for the automatic prompt on back press. The
     * positive button opens the market listing and clears askForRating without finishing the
     * activity.
     */
    void showRatingDialog(boolean manual) {
        android.support.v7.app.AlertDialog.Builder ratingBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        ratingBuilder.setTitle(getString(R.string.rate_dialog_title)).setIcon(R.drawable.ic_rate)
                .setMessage(getString(R.string.rate_dialog_message))
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri.parse("market://details?id=jaltano.motodisplayhandwave");
                        Intent ratingIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(ratingIntent);
                        editor.putBoolean("askForRating", false);
                        editor.commit();
                    }
                });
        // The automatic prompt stands in for leaving the app, so both extra buttons finish the
        // activity. "Never show" also clears askForRating, so later back presses finish at once.
        if (!manual) {
            ratingBuilder.setNeutralButton(getString(R.string.never_show), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    editor.putBoolean("askForRating", false);
                    editor.commit();
                    finish();
                }
            }).setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });

        } else
            ratingBuilder.setNegativeButton("Cancel", null);
        ratingBuilder.show();
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes priority: back only closes it and leaves the activity running.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // After the first run, back shows the rating prompt while askForRating is unset or true,
        // and that prompt's buttons finish the activity. During the first run, or once
        // askForRating is false, back finishes directly, and super.onBackPressed is never called.
        if (!prefs.getBoolean("firstRun", true))
            if (prefs.getBoolean("askForRating", true))
                showRatingDialog(false);
            else
                finish();
        else
            finish();
    }
}
