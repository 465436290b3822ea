/*
 * Shows the sensitivity setting as a seek bar with a number beside it and stores it under
 * "sensitivity" in the "main" preferences. onBindView looks up both views and fills them. It
 * attaches the change listener only when the trigger is "moto_display"; for any other trigger it
 * just shows the fixed value 10. resetDefaults uses the views that onBindView found, so it needs a
 * bound view first.
 */
package jaltano.motodisplayhandwave;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SensitivityPreference extends Preference {

    SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private TextView valueText;
    private SeekBar seekBar;
    Context context;

    public SensitivityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        editor = prefs.edit();
        this.context = context;
    }

    public void resetDefaults() {
        // Writes the default of 10 and also clears "forceNotification" in the same commit.
        editor.putInt("sensitivity", 10);
        editor.putBoolean("forceNotification", false);
        editor.commit();

        valueText.setText("10");
        seekBar.setProgress(10);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        valueText = (TextView) view.findViewById(R.id.sensitivityValue);
        seekBar = (SeekBar) view.findViewById(R.id.sensitivity);

        // A missing trigger is treated as "moto_display", the same default used by the services.
        if(prefs.getString("trigger", "moto_display").equals("moto_display")) {
            valueText.setText(Integer.toString(prefs.getInt("sensitivity", 10)));
            seekBar.setProgress(prefs.getInt("sensitivity", 10));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Each movement of the bar is committed at once, then the label is read back
                    // from the preferences, so it shows what was stored.
                    editor.putInt("sensitivity", progress);
                    editor.commit();
                    valueText.setText(Integer.toString(prefs.getInt("sensitivity", 10)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
        else {
            valueText.setText("10");
            seekBar.setProgress(10);
        }
    }
}
