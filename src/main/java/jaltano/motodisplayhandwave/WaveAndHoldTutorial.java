/*
 * Plays a looping animated demo of the wave-and-hold gesture. A Chronometer ticks about once a
 * second. Every sixth tick it restarts the four animations and switches the instructions shown
 * between the wave step and the hold step. phase holds -1 for wave and 1 for hold, and it is
 * flipped by multiplying by -1.
 */
package jaltano.motodisplayhandwave;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class WaveAndHoldTutorial extends Activity {

    Chronometer timer;
    LinearLayout instructions1, instructions2;
    ImageView handImage, screenOffImage, vibrateLeftImage, vibrateRightImage;
    int tickCount, phase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wave_and_hold_tutorial);

        instructions1 = (LinearLayout) findViewById(R.id.instructions1);
        instructions2 = (LinearLayout) findViewById(R.id.instructions2);
        // The wave instructions are shown first, to match phase -1.
        instructions1.setVisibility(View.VISIBLE);
        instructions2.setVisibility(View.GONE);

        handImage = (ImageView) findViewById(R.id.hand2);
        // These start invisible, so only the loaded animations make them appear.
        handImage.setVisibility(View.INVISIBLE);
        vibrateLeftImage = (ImageView) findViewById(R.id.vibrateLeft);
        vibrateLeftImage.setVisibility(View.INVISIBLE);
        vibrateRightImage = (ImageView) findViewById(R.id.vibrateRight);
        vibrateRightImage.setVisibility(View.INVISIBLE);
        screenOffImage = (ImageView) findViewById(R.id.screen_off2);

        final Animation waveAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wave2);
        final Animation appearAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.appear2);
        final Animation vibrateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.vibrate_appear);
        handImage.startAnimation(waveAnimation);
        screenOffImage.startAnimation(appearAnimation);
        vibrateLeftImage.startAnimation(vibrateAnimation);
        // Both vibration marks share one Animation object, so they move in step.
        vibrateRightImage.startAnimation(vibrateAnimation);

        tickCount = 0;
        // The first flip, at tick 6, sets phase to 1 and shows the hold step.
        phase = -1; //-1 for wave, 1 for hold

        timer = (Chronometer) findViewById(R.id.chronometer2);
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                tickCount++;

                // Example: ticks 6, 12 and 18 restart the animations; phase goes 1, -1, 1, so the
                // display alternates hold, wave, hold about every six seconds.
                if(tickCount%6==0) { //Restart animations
                    handImage.startAnimation(waveAnimation);
                    screenOffImage.startAnimation(appearAnimation);
                    vibrateLeftImage.startAnimation(vibrateAnimation);
                    vibrateRightImage.startAnimation(vibrateAnimation);
                    phase = phase*(-1); //Change phase of animation
                    if(phase==1) { //Hold
                        instructions1.setVisibility(View.GONE);
                        instructions2.setVisibility(View.VISIBLE);
                    }
                    else { //Wave
                        instructions1.setVisibility(View.VISIBLE);
                        instructions2.setVisibility(View.GONE);
                    }
                }
            }
        });
        timer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the chronometer ends the ticks, so the listener no longer touches the views.
        timer.stop();
    }
}
