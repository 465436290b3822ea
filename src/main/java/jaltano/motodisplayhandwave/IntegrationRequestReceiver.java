/*
 * Answers integration requests whose "hostPackageName" extra is "balti.bgvideo": it reads or
 * changes the "BGvideoMediaNotificationIntegration" flag according to the request code and
 * broadcasts the result to the caller's IntegrationsAcknowledgeReceiver.
 */
package jaltano.motodisplayhandwave;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class IntegrationRequestReceiver extends BroadcastReceiver {

    /**
     * Enabling any integration turns "musicControl" on, but disabling turns it off only if neither
     * "volUp" nor "volDn" is set; e.g. disabling while volUp is true leaves musicControl true.
     */
    void saveIntegrationState(Context context, String mediaKey, boolean isEnabled) {

        SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (isEnabled) {
            if (!prefs.getBoolean("musicControl", false))
                prefsEditor.putBoolean("musicControl", true);
        } else {
            if (!prefs.getBoolean("volUp", false) && !prefs.getBoolean("volDn", false))
                prefsEditor.putBoolean("musicControl", false);
        }

        prefsEditor.putBoolean(mediaKey, isEnabled);
        prefsEditor.commit();
    }

    void sendAcknowledge(String hostPackage, Intent returnIntent, int requestCode, Context context) {

        returnIntent.setAction("MDH_integration_acknowledge");
        // This flag lets the broadcast reach the host even while that app is in the stopped state.
        returnIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        returnIntent.putExtra("requestCode", requestCode);
        // The receiver class name is built from the host package, so the host must have
        // IntegrationsAcknowledgeReceiver in that package.
        returnIntent.setComponent(new ComponentName(hostPackage, hostPackage + ".IntegrationsAcknowledgeReceiver"));
        context.sendBroadcast(returnIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing requestCode reads as 0, which falls to the default branch and sends nothing.
        int requestCode = intent.getIntExtra("requestCode", 0);
        SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        String hostPackage;

        try {
            hostPackage = intent.getStringExtra("hostPackageName");
        } catch (Exception e) {
            e.printStackTrace();
            hostPackage = "";
        }

        // A null or different host package fails this check, and the request is ignored.
        if ("balti.bgvideo".equals(hostPackage)) {

            Intent returnIntent;

            // Code 2 only reports the stored flag, 3 enables it and 4 disables it; each reply
            // carries resultCode 1 if the flag is now on, else 0.
            switch (requestCode) {
                case 2:
                    returnIntent = new Intent();
                    if (prefs.getBoolean("BGvideoMediaNotificationIntegration", false))
                        returnIntent.putExtra("resultCode", 1);
                    else returnIntent.putExtra("resultCode", 0);
                    break;

                case 3:
                    returnIntent = new Intent();
                    saveIntegrationState(context, "BGvideoMediaNotificationIntegration", true);
                    if (prefs.getBoolean("BGvideoMediaNotificationIntegration", false))
                        returnIntent.putExtra("resultCode", 1);
                    else returnIntent.putExtra("resultCode", 0);
                    break;

                case 4:
                    returnIntent = new Intent();
                    saveIntegrationState(context, "BGvideoMediaNotificationIntegration", false);
                    if (prefs.getBoolean("BGvideoMediaNotificationIntegration", false))
                        returnIntent.putExtra("resultCode", 1);
                    else returnIntent.putExtra("resultCode", 0);
                    break;

                default:
                    return;
            }

            sendAcknowledge(hostPackage, returnIntent, requestCode, context);
        }
    }
}
