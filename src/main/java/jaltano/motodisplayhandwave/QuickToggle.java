/*
 * Quick Settings tile that shows and toggles whether ScreenMonitoringService runs, found by
 * scanning running services for its class name. A click stops or starts the service and updates
 * the label; only on stop does it also broadcast "mdhService" with state false. While the tile is
 * listening, a receiver for "stateToggled" sets the label from the broadcast's "state" extra;
 * onStopListening unregisters it and resets the label to the app name.
 */
package jaltano.motodisplayhandwave;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.quicksettings.TileService;

import java.util.List;

public class QuickToggle extends TileService {
    BroadcastReceiver stateReceiver;

    void setTileState(boolean isOn){
        if (isOn) getQsTile().setLabel(getString(R.string.mdh_turned_on));
        else getQsTile().setLabel(getString(R.string.mdh_turned_off));
        getQsTile().updateTile();
    }

    boolean isServiceRunning (){
        ActivityManager aM = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = aM.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo serviceInfo : runningServices)
            if(serviceInfo.service.getClassName().equalsIgnoreCase("jaltano.motodisplayhandwave.ScreenMonitoringService"))
                return true;
        return false;
    }

    @Override
    public void onClick() {
        super.onClick();

        final Intent service = new Intent(this, ScreenMonitoringService.class);
        final Intent i = new Intent("mdhService");

        if (isServiceRunning()) {
            stopService(service);
            setTileState(false);
            sendBroadcast(i.putExtra("state", false));
        }
        else {
            startService(service);
            setTileState(true);
        }

    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        setTileState(isServiceRunning());
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a "state" extra is treated as on.
                setTileState(intent.getBooleanExtra("state", true));
            }
        };
        registerReceiver(stateReceiver, new IntentFilter("stateToggled"));
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        getQsTile().setLabel(getString(R.string.app_name));
        getQsTile().updateTile();
        // Pairs with the registration in onStartListening, which creates a new receiver each time
        // listening starts.
        unregisterReceiver(stateReceiver);
    }
}
