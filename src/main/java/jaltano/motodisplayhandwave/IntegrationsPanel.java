/*
 * Screen that manages two companion-app integrations, PickRingStop and BGvideo.
 * updateIntegrationViews runs on create and on every resume. It checks whether each package is
 * installed and new enough, moves its card between install, update and active states, and for an
 * active app broadcasts request code 1 to that app's IntegrationRequestReceiver. The apps answer
 * with acknowledge broadcasts handled by two runtime receivers, which unlock the option switches
 * once permission is confirmed. PickRingStop switch changes are forwarded to that app as request
 * codes 3 to 6, while the BGvideo switch only updates this app's stored flag.
 */
package jaltano.motodisplayhandwave;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import java.util.List;

public class IntegrationsPanel extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    CardView pickRingStopLayout;
    CardView bgVideoLayout;

    Toolbar helpToolbar;
    SwitchCompat pickUpSwitch;
    SwitchCompat waveToSilenceSwitch;
    SwitchCompat bgVideoSwitch;
    TextView pickRingStopDesc;
    TextView bgVideoDesc;
    LinearLayout pickRingStopAction;
    LinearLayout pickRingStopOptions;
    LinearLayout bgVideoAction;
    LinearLayout bgVideoOptions;
    ImageView pickRingStopIcon;
    ImageView bgVideoIcon;

    /**
     * Registered in onCreate and unregistered in onDestroy; each listens for one acknowledge
     * action.
     */
    BroadcastReceiver pickRingStopReceiver;
    IntentFilter pickRingStopFilter;

    BroadcastReceiver bgVideoReceiver;
    IntentFilter bgVideoFilter;

    /**
     * These package names serve both the version checks and the targets of launch and store
     * intents.
     */
    final String pickRingStopPackage = "balti.pickringstop";
    final String bgVideoPackage = "balti.bgvideo";

    /**
     * prefsEditor is created once and reused; saveIntegrationState commits every write made
     * through it.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.integrations);

        helpToolbar = (Toolbar) findViewById(R.id.whatAreIntegrations);
        // Tapping the help toolbar shows a dialog explaining integrations, with a single close
        // button.
        helpToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               AlertDialog.Builder alertDialog = new AlertDialog.Builder(IntegrationsPanel.this)
                       .setMessage(getString(R.string.integrationsAnswer))
                       .setPositiveButton(getString(R.string.close), null)
                       .setIcon(R.drawable.ic_integrations);

                alertDialog.show();
            }
        });

        // The editor must exist before updateIntegrationViews runs, because that method may write
        // through it.
        prefs = getSharedPreferences("main", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        pickRingStopLayout = (CardView) findViewById(R.id.pickRingStopIntegrationLayout);
        pickUpSwitch = (SwitchCompat) findViewById(R.id.pickUpDetection);
        waveToSilenceSwitch = (SwitchCompat) findViewById(R.id.waveToSilence);
        pickRingStopIcon = (ImageView) findViewById(R.id.pickRingStopIcon);
        pickRingStopDesc = (TextView) findViewById(R.id.pickRingStopActionDesc);
        pickRingStopAction = (LinearLayout) findViewById(R.id.pickRingStopAction);
        pickRingStopOptions = (LinearLayout) findViewById(R.id.pickRingStopIntegrationOptions);

        bgVideoLayout = (CardView) findViewById(R.id.BGvideoIntegrationLayout);
        bgVideoSwitch = (SwitchCompat) findViewById(R.id.BGvideoMediaNotification);
        bgVideoIcon = (ImageView) findViewById(R.id.BGvideoIcon);
        bgVideoDesc = (TextView) findViewById(R.id.BGvideoActionDesc);
        bgVideoAction = (LinearLayout) findViewById(R.id.BGvideoAction);
        bgVideoOptions = (LinearLayout) findViewById(R.id.BGvideoIntegrationOptions);

        // PickRingStop reply protocol: code 1 is the permission check (result 0 means missing, 1
        // means granted), 2 returns both switch states, 3/4 echo the pick-up state and 5/6 the
        // wave-to-silence state after a change. A missing requestCode reads as 0 and matches
        // nothing.
        pickRingStopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // resultCode defaults to -1, so a reply without it matches neither permission
                // branch.
                int resultCode = intent.getIntExtra("resultCode", -1);
                int requestCode = intent.getIntExtra("requestCode", 0);

                if (requestCode == 1) {
                    if (resultCode == 0) {
                        //permission not acquired correctly
                        pickUpSwitch.setEnabled(false);
                        waveToSilenceSwitch.setEnabled(false);
                        // The switches are disabled before the card changes, so no request can be
                        // sent while permission is missing.
                        showGrantPermission(pickRingStopAction, pickRingStopIcon, pickRingStopPackage, pickRingStopDesc, pickRingStopOptions);
                    } else if (resultCode == 1) {
                        //permission acquired correctly
                        showActiveIntegration(pickRingStopAction, R.color.prs_bg, pickRingStopIcon, R.drawable.pickringstop, pickRingStopPackage, pickRingStopDesc, getString(R.string.pickRingStopActionDesc), pickRingStopOptions);
                        pickUpSwitch.setEnabled(true);
                        // The listener is attached only after permission is confirmed, so switch
                        // changes made earlier send no requests.
                        pickUpSwitch.setOnCheckedChangeListener(IntegrationsPanel.this);
                        waveToSilenceSwitch.setEnabled(true);
                        waveToSilenceSwitch.setOnCheckedChangeListener(IntegrationsPanel.this);
                        // Asks for the current switch states now that they can be shown.
                        sendPickRingStopRequest(2);
                    }
                }

                else if (requestCode == 2) {
                    // Once the listener is attached, a setChecked that changes a switch calls
                    // onCheckedChanged, which sends the matching 3-6 request; the echoed reply
                    // then matches the switch, so no further change fires.
                    pickUpSwitch.setChecked(intent.getBooleanExtra("pickUp", false));
                    waveToSilenceSwitch.setChecked(intent.getBooleanExtra("waveToSilence", false));
                }

                else if (requestCode == 3 || requestCode == 4) {
                    pickUpSwitch.setChecked(intent.getBooleanExtra("pickUp", false));
                }

                else if (requestCode == 5 || requestCode == 6) {
                    waveToSilenceSwitch.setChecked(intent.getBooleanExtra("waveToSilence", false));
                }
            }
        };
        pickRingStopFilter = new IntentFilter("pickRingStop_integration_acknowledge");
        // This is registered before updateIntegrationViews runs, so the reply to request 1 is not
        // missed.
        registerReceiver(pickRingStopReceiver, pickRingStopFilter);

        // BGvideo replies are handled only for code 1, and the switch state comes from this app's
        // stored flag rather than from the reply.
        bgVideoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode = intent.getIntExtra("resultCode", -1);
                int requestCode = intent.getIntExtra("requestCode", 0);

                if (requestCode == 1) {
                    if (resultCode == 0) {
                        //permission not acquired correctly
                        bgVideoSwitch.setEnabled(false);
                        showGrantPermission(bgVideoAction, bgVideoIcon, bgVideoPackage, bgVideoDesc, bgVideoOptions);
                    } else if (resultCode == 1) {
                        //permission acquired correctly
                        showActiveIntegration(bgVideoAction, R.color.bgv_bg, bgVideoIcon, R.drawable.bg_video, bgVideoPackage, bgVideoDesc, getString(R.string.BGvideoActionDesc), bgVideoOptions);
                        bgVideoSwitch.setEnabled(true);
                        bgVideoSwitch.setOnCheckedChangeListener(IntegrationsPanel.this);
                        // The listener is attached first, so this setChecked may call
                        // saveIntegrationState with the value just read and rewrite it unchanged.
                        bgVideoSwitch.setChecked(prefs.getBoolean("BGvideoMediaNotificationIntegration", false));
                    }
                }
            }
        };
        bgVideoFilter = new IntentFilter("BGvideo_integration_acknowledge");
        registerReceiver(bgVideoReceiver, bgVideoFilter);

        updateIntegrationViews();
    }

    // Returns 1 if installed with at least the given version, 2 if an older version is installed, 0 if not installed.
    public int getAppStatus(String packageOfInterest, int minimumVersionCode) {
        // Scans every installed package and compares versionCode; e.g. PickRingStop at versionCode
        // 2 against the minimum of 3 gives 2, which selects the update card.
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);

        for (PackageInfo packageInfo : installedPackages) {
            String pkgname = packageInfo.applicationInfo.packageName;
            int versionCode = packageInfo.versionCode;
            if (pkgname.equals(packageOfInterest)) {
                if (versionCode >= minimumVersionCode)
                    return 1;
                return 2;
            }
        }
        //no installation found
        return 0;
    }

    /**
     * Shows a card as usable: it sets the colour, icon and text, makes a tap open the companion
     * app's launch intent, and makes the option switches visible.
     */
    void showActiveIntegration(LinearLayout container,
                               int containerColor,
                               ImageView icon,
                               int iconDrawable,
                               final String packageName,
                               TextView description,
                               String descriptionText,
                               LinearLayout options) {

        container.setBackgroundColor(getResources().getColor(containerColor));
        icon.setImageResource(iconDrawable);
        description.setText(descriptionText);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openApp = getPackageManager().getLaunchIntentForPackage(packageName);
                startActivity(openApp);
            }
        });
        options.setVisibility(View.VISIBLE);
    }

    void showInstallIntegration(LinearLayout container,
                                int containerColor,
                                ImageView icon,
                                final String packageName,
                                TextView description,
                                String descriptionText,
                                LinearLayout options) {

        container.setBackgroundColor(getResources().getColor(containerColor));
        icon.setImageResource(R.drawable.ic_install);
        description.setText(descriptionText);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent installIntegration = new Intent(Intent.ACTION_VIEW);
                installIntegration.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(installIntegration);
            }
        });
        options.setVisibility(View.GONE);
    }

    /**
     * Update state for a version that is too old: red card, update text, the same store link, and
     * hidden options.
     */
    void showUpdateIntegration(LinearLayout container,
                                ImageView icon,
                                final String packageName,
                                TextView description,
                                LinearLayout options) {

        container.setBackgroundColor(getResources().getColor(R.color.red));
        icon.setImageResource(R.drawable.download);
        description.setText(getString(R.string.updateDesc));

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent installIntegration = new Intent(Intent.ACTION_VIEW);
                installIntegration.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(installIntegration);
            }
        });
        options.setVisibility(View.GONE);
    }

    /**
     * Same musicControl rule as IntegrationRequestReceiver: enabling sets it, and disabling clears
     * it only when both "volUp" and "volDn" are off.
     */
    void saveIntegrationState(String mediaKey, boolean isEnabled) {
        if (isEnabled) {
            if (!prefs.getBoolean("musicControl", false))
                prefsEditor.putBoolean("musicControl", true);
        } else {
            if (!prefs.getBoolean("volUp", false) && !prefs.getBoolean("volDn", false))
                prefsEditor.putBoolean("musicControl", false);
        }
        prefsEditor.putBoolean(mediaKey, isEnabled);
        // commit() writes synchronously, so a following read of prefs sees the new value.
        prefsEditor.commit();
    }

    /**
     * Sends an explicit broadcast to PickRingStop's receiver with the request code and this app's
     * package as hostPackageName.
     */
    void sendPickRingStopRequest(int requestCode) {
        Intent prsRequest = new Intent("pickRingStop_integration_request");
        prsRequest.putExtra("requestCode", requestCode);
        prsRequest.putExtra("hostPackageName", "jaltano.motodisplayhandwave");
        prsRequest.setComponent(new ComponentName("balti.pickringstop", "balti.pickringstop.IntegrationRequestReceiver"));
        sendBroadcast(prsRequest);
    }

    /**
     * Shown when the companion reports missing permission: a tap opens that app so the user can
     * grant it, and the options stay hidden.
     */
    void showGrantPermission(LinearLayout container,
                             ImageView icon,
                             final String packageName,
                             TextView description,
                             LinearLayout options) {

        container.setBackgroundColor(getResources().getColor(R.color.red));
        icon.setImageResource(R.drawable.open_app);
        description.setText(getString(R.string.grant_permDesc));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openApp = getPackageManager().getLaunchIntentForPackage(packageName);
                startActivity(openApp);
            }
        });
        options.setVisibility(View.GONE);
    }

    /**
     * Same request format as sendPickRingStopRequest, addressed to BGvideo's
     * IntegrationRequestReceiver.
     */
    void sendBgVideoRequest(int requestCode) {
        Intent bgVideoRequest = new Intent("BGvideo_integration_request");
        bgVideoRequest.putExtra("requestCode", requestCode);
        bgVideoRequest.putExtra("hostPackageName", "jaltano.motodisplayhandwave");
        bgVideoRequest.setComponent(new ComponentName("balti.bgvideo", "balti.bgvideo.IntegrationRequestReceiver"));
        sendBroadcast(bgVideoRequest);
    }

    public int getPickRingStopStatus() {
        // PickRingStop counts as current only from versionCode 3.
        return getAppStatus(pickRingStopPackage, 3);
    }

    public int getBgVideoStatus() {
        // BGvideo counts as current only from versionCode 2.
        return getAppStatus(bgVideoPackage, 2);
    }

    /**
     * Rebuilds both cards from install status; because it runs from both onCreate and onResume,
     * returning from the store or a companion app refreshes the state.
     */
    void updateIntegrationViews() {
        // Below Ice Cream Sandwich each card is hidden instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switch (getPickRingStopStatus()) {
                case 0:
                    // Not installed: install card, with both switches disabled.
                    showInstallIntegration(pickRingStopAction, R.color.prs_bg, pickRingStopIcon, pickRingStopPackage, pickRingStopDesc, getString(R.string.pickRingStopActionDesc), pickRingStopOptions);
                    pickUpSwitch.setEnabled(false);
                    waveToSilenceSwitch.setEnabled(false);
                    break;
                case 1:
                    showActiveIntegration(pickRingStopAction, R.color.prs_bg, pickRingStopIcon, R.drawable.pickringstop, pickRingStopPackage, pickRingStopDesc, getString(R.string.pickRingStopActionDesc), pickRingStopOptions);
                    // The switches are not enabled here; the receiver enables them only after the
                    // reply to request 1 reports permission.
                    sendPickRingStopRequest(1);
                    break;
                case 2:
                    // Too old: update card, with the switches disabled.
                    showUpdateIntegration(pickRingStopAction, pickRingStopIcon, pickRingStopPackage, pickRingStopDesc, pickRingStopOptions);
                    pickUpSwitch.setEnabled(false);
                    waveToSilenceSwitch.setEnabled(false);
            }
        } else pickRingStopLayout.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            switch (getBgVideoStatus()) {
                case 0:
                    // When BGvideo is missing or too old, the stored integration flag is forced
                    // off, which can also clear musicControl.
                    saveIntegrationState("BGvideoMediaNotificationIntegration", false);
                    showInstallIntegration(bgVideoAction, R.color.bgv_bg, bgVideoIcon, bgVideoPackage, bgVideoDesc, getString(R.string.BGvideoActionDesc), bgVideoOptions);
                    bgVideoSwitch.setEnabled(false);
                    break;
                case 1:
                    // Active: the card is shown, and request 1 asks BGvideo whether permission has
                    // been granted.
                    showActiveIntegration(bgVideoAction, R.color.bgv_bg, bgVideoIcon, R.drawable.bg_video, bgVideoPackage, bgVideoDesc, getString(R.string.BGvideoActionDesc), bgVideoOptions);
                    sendBgVideoRequest(1);
                    break;
                case 2:
                    saveIntegrationState("BGvideoMediaNotificationIntegration", false);
                    showUpdateIntegration(bgVideoAction, bgVideoIcon, bgVideoPackage, bgVideoDesc, bgVideoOptions);
                    bgVideoSwitch.setEnabled(false);
                    break;
            }
        } else bgVideoLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
        // Maps the switch and its new state to a PickRingStop request: pick-up on is 3 and off is
        // 4, wave-to-silence on is 5 and off is 6. For example, turning wave-to-silence off sends
        // 6.
        int requestCode;
        if (switchView == pickUpSwitch) {
            requestCode = isChecked? 3 : 4;
        }
        else if (switchView == waveToSilenceSwitch) {
            requestCode = isChecked? 5 : 6;
        }
        else {
            // The BGvideo switch is only stored locally and returns before any broadcast is sent.
            if (switchView == bgVideoSwitch)
                saveIntegrationState("BGvideoMediaNotificationIntegration", isChecked);
            return;
        }
        sendPickRingStopRequest(requestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate; leaving them registered would leak this
        // activity's context.
        unregisterReceiver(pickRingStopReceiver);
        unregisterReceiver(bgVideoReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the installs on every return to the screen, e.g. after installing or updating
        // a companion from the store.
        updateIntegrationViews();
    }
}
