/*
 * Turns a home-screen widget into a lock button. onUpdate gives each widget a click that
 * broadcasts the "lock" action back to this provider. onReceive then locks the screen through
 * DevicePolicyManager when DeviceAdminClass is an active device admin. Otherwise it opens
 * RequestDeviceAdmin with mode "widget" so the user can grant admin rights.
 */
package jaltano.motodisplayhandwave;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class LockFromWidget extends AppWidgetProvider {
    public LockFromWidget() {
        super();
    }

    /**
     * True only when DeviceAdminClass is an enabled device admin, which lockNow needs before it
     * can be called.
     */
    public boolean isDeviceAdminActive(Context context){
        DevicePolicyManager devicePolicyManager =(DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(context,DeviceAdminClass.class);
        return(devicePolicyManager.isAdminActive(adminComponent));
    }

    public void lockScreen(Context context){
        DevicePolicyManager devicePolicyManager =(DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if(isDeviceAdminActive(context))
            devicePolicyManager.lockNow();
    }

    /**
     * Opens the admin request activity by sending a PendingIntent. The "mode" extra tells
     * RequestDeviceAdmin that the request came from the widget.
     */
    public void sendAdminRequest(Context context) throws PendingIntent.CanceledException {
        Log.d("mdwidget","1");
        Intent intent = new Intent(context,RequestDeviceAdmin.class);
        intent.putExtra("mode","widget");
        PendingIntent p = PendingIntent.getActivity(context,0,intent,0);
        p.send();
        Log.d("mdwidget","end");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only the "lock" action acts here, and super still handles the widget update broadcasts.
        // Any exception, such as a null action or a canceled PendingIntent, is caught and dropped.
        try{
            if(intent.getAction().equals("lock")){
                if(isDeviceAdminActive(context))
                    lockScreen(context);
                else
                    sendAdminRequest(context);
            }
        }
        catch(Exception e){}
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for(int i = 0; i< appWidgetIds.length; i++) {
            int widgetID = appWidgetIds[i];

            Intent intent = new Intent(context, LockFromWidget.class);
            intent.setAction("lock");
            // Every widget builds the same intent with request code 0, so all widgets share one
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.xml.lock_screen_widget);
            views.setOnClickPendingIntent(R.id.lock_screen_widget_icon, pendingIntent);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetID, views);
        }
    }

}
