/*
 * Explanation screen shown before the system device-admin prompt. The OK button launches
 * ACTION_ADD_DEVICE_ADMIN for DeviceAdminClass with request code 1, and onActivityResult passes
 * the outcome to the caller as RESULT_OK or RESULT_CANCELED and finishes. Cancel and back finish
 * with RESULT_CANCELED without prompting. The "mode" extra only decides whether a widget toast
 * follows success.
 */
package jaltano.motodisplayhandwave;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class RequestDeviceAdmin extends Activity {
    Button okButton, cancelButton;
    String mode = "";

    public void requestDeviceAdmin(){
        ComponentName adminComponent = new ComponentName(this, DeviceAdminClass.class);
        Intent intentAdmin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intentAdmin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intentAdmin.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_explanation));
        startActivityForResult(intentAdmin, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the system prompt's result is handled; a denial also shows a toast before returning
        // RESULT_CANCELED.
        if (requestCode == 1){
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                if (mode.equals("widget")) Toast.makeText(this, R.string.widget_activated, Toast.LENGTH_SHORT).show();
            }
            else {
                setResult(Activity.RESULT_CANCELED);
                Toast.makeText(this, R.string.device_admin_denied, Toast.LENGTH_SHORT).show();
            }

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_admin_permission);

        // With no extras the exception is swallowed and mode keeps its empty default, so no widget
        // toast is shown.
        try {mode = getIntent().getExtras().getString("mode");}
        catch (Exception ignored){}

        okButton = (Button) findViewById(R.id.device_admin_ok);
        cancelButton = (Button) findViewById(R.id.device_admin_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDeviceAdmin();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }
}
