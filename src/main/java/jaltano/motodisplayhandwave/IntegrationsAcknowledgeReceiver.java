/*
 * Re-sends each incoming acknowledge as an implicit broadcast with the component cleared, so
 * runtime receivers matching its action get it; the "block" extra stops a relayed copy from being
 * relayed again.
 */
package jaltano.motodisplayhandwave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntegrationsAcknowledgeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isCalledAlready = intent.getBooleanExtra("block", false);
        if (!isCalledAlready) {
            context.sendBroadcast(intent.setComponent(null).putExtra("block", true));
        }
    }
}
