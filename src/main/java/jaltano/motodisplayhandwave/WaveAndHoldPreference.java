/*
 * Binds the wave-and-hold settings row: two switches for "vibrate" and "checkLandscape", both
 * defaulting to true, and a link that opens the tutorial. Each switch reads its stored value when
 * bound and writes every change straight back to the "main" preferences with commit.
 * WaveAndHoldScreenOff reads these same keys on each gesture, so a change applies from the next
 * hold.
 */
package jaltano.motodisplayhandwave;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class WaveAndHoldPreference extends Preference {

    SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    Context context;

    public WaveAndHoldPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        editor = prefs.edit();
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The views come from the layout bound for this row, so these IDs must exist in it.
        final SwitchCompat vibrate = (SwitchCompat) view.findViewById(R.id.vibrate);
        final SwitchCompat checkLandscape = (SwitchCompat) view.findViewById(R.id.checkLandscape);
        TextView tutorialLink = (TextView) view.findViewById(R.id.waveAndHoldTutorial);

        // The stored value is set before the listener is attached, so binding the row does not
        // write anything back.
        vibrate.setChecked(prefs.getBoolean("vibrate", true));
        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("vibrate", isChecked);
                editor.commit();
            }
        });

        // When this is on, a hold in landscape does not lock the screen; see WaveAndHoldScreenOff.
        checkLandscape.setChecked(prefs.getBoolean("checkLandscape", true));
        checkLandscape.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("checkLandscape", isChecked);
                editor.commit();
            }
        });

        tutorialLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference's own context is used to launch the tutorial activity.
                context.startActivity(new Intent(context, WaveAndHoldTutorial.class));
            }
        });
    }
}
