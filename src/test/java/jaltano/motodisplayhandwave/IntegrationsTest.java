/*
 * Robolectric tests of the two-way integrations with two partner apps, a call partner and a video
 * partner. The panel tests install fake partner packages with Phone.install and open
 * IntegrationsPanel. They read the request the panel broadcasts to the partner's
 * IntegrationRequestReceiver and answer it with acknowledge, which updates the panel's cards and
 * switches. The request tests act as the video partner instead: they broadcast to this app's
 * IntegrationRequestReceiver, then check the acknowledgement sent back and the preferences it
 * changed. Request and result codes are compared only as the numbers each test sends and expects.
 */
package jaltano.motodisplayhandwave;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static jaltano.motodisplayhandwave.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntegrationsTest {

    /**
     * Robolectric records every broadcast the application sends, including the tests' own, so
     * counts from this list include those too.
     */
    static List<Intent> broadcasts() {
        return shadowOf(app()).getBroadcastIntents();
    }

    /** A partner app's acknowledgement, sent to this app's IntegrationsAcknowledgeReceiver. */
    static void acknowledge(String action, int requestCode, int resultCode, String flag, boolean value) {
        // The explicit component delivers straight to IntegrationsAcknowledgeReceiver. The flag
        // extra is always added, so callers pass an empty name when no flag matters.
        app().sendBroadcast(new Intent(action).setComponent(new ComponentName(app(), IntegrationsAcknowledgeReceiver.class))
                .putExtra("requestCode", requestCode).putExtra("resultCode", resultCode).putExtra(flag, value));
        idle();
    }

    /**
     * Only the latest broadcast is checked, so this must be called right after the action that
     * should send the request. The target class is the partner package plus
     * ".IntegrationRequestReceiver".
     */
    static void assertRequest(String partner, int requestCode) {
        Intent request = lastBroadcast();
        assertEquals(new ComponentName(partner, partner + ".IntegrationRequestReceiver"), request.getComponent());
        assertEquals(requestCode, request.getIntExtra("requestCode", 0));
        assertEquals("jaltano.motodisplayhandwave", request.getStringExtra("hostPackageName"));
    }

    /**
     * Drawables are compared by the resource id Robolectric recorded when it loaded them, since a
     * Drawable carries no id of its own.
     */
    static int icon(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void missingPartnersGetInstallCards() {
        // With the video partner missing, its stored flag must be cleared at setup. The call
        // partner's card shows the install icon and its action description, with options hidden
        // and the switch disabled.
        prefs().edit().putBoolean("BGvideoMediaNotificationIntegration", true).commit();
        IntegrationsPanel panel = Robolectric.setupActivity(IntegrationsPanel.class);
        assertEquals(panel.getString(R.string.pickRingStopActionDesc), panel.pickRingStopDesc.getText().toString());
        assertEquals(R.drawable.ic_install, icon(panel.pickRingStopIcon));
        assertEquals(View.GONE, panel.pickRingStopOptions.getVisibility());
        assertFalse(panel.pickUpSwitch.isEnabled());
        assertFalse(prefs().getBoolean("BGvideoMediaNotificationIntegration", true));
        panel.bgVideoAction.performClick();
        assertEquals("market://details?id=balti.bgvideo", nextActivity().getDataString());
    }

    @Test
    public void olderPartnersGetUpdateCards() {
        // By these expectations, call partner version 2 and video partner version 1 get update
        // cards, while later tests treat versions 3 and 2 as current.
        install("balti.pickringstop", 2);
        install("balti.bgvideo", 1);
        IntegrationsPanel panel = Robolectric.setupActivity(IntegrationsPanel.class);
        assertEquals(panel.getString(R.string.updateDesc), panel.pickRingStopDesc.getText().toString());
        assertEquals(R.drawable.download, icon(panel.bgVideoIcon));
        assertFalse(panel.bgVideoSwitch.isEnabled());
        panel.pickRingStopAction.performClick();
        assertEquals("market://details?id=balti.pickringstop", nextActivity().getDataString());
    }

    @Test
    public void theCallPartnersAcknowledgementsSetItsSwitches() {
        install("balti.pickringstop", 3);
        IntegrationsPanel panel = Robolectric.setupActivity(IntegrationsPanel.class);
        assertEquals(R.drawable.pickringstop, icon(panel.pickRingStopIcon));
        // Opening the panel with a current call partner sends request code 1 at once.
        assertRequest("balti.pickringstop", 1);

        // Trace: acknowledging 1 with result 1 enables pickUp and makes the panel send request 2.
        // Acknowledging 2 with pickUp true checks that switch and leaves waveToSilence unchecked.
        acknowledge("pickRingStop_integration_acknowledge", 1, 1, "", false);
        assertTrue(panel.pickUpSwitch.isEnabled());
        assertRequest("balti.pickringstop", 2);
        acknowledge("pickRingStop_integration_acknowledge", 2, 1, "pickUp", true);
        assertTrue(panel.pickUpSwitch.isChecked());
        assertFalse(panel.waveToSilenceSwitch.isChecked());

        // Each switch click sends its own code at once, 5 for waveToSilence and 4 for pickUp. The
        // checked state then follows the acknowledgement, here code 6 with waveToSilence false.
        panel.waveToSilenceSwitch.performClick();
        assertRequest("balti.pickringstop", 5);
        panel.pickUpSwitch.performClick();
        assertRequest("balti.pickringstop", 4);
        acknowledge("pickRingStop_integration_acknowledge", 6, 1, "waveToSilence", false);
        assertFalse(panel.waveToSilenceSwitch.isChecked());

        // Result 0 for code 1 turns the card into the open_app icon with the grant_permDesc text
        // and disables pickUp again.
        acknowledge("pickRingStop_integration_acknowledge", 1, 0, "", false);
        assertEquals(R.drawable.open_app, icon(panel.pickRingStopIcon));
        assertEquals(panel.getString(R.string.grant_permDesc), panel.pickRingStopDesc.getText().toString());
        assertFalse(panel.pickUpSwitch.isEnabled());
    }

    @Test
    public void theVideoSwitchSavesTheIntegration() {
        install("balti.bgvideo", 2);
        prefs().edit().putBoolean("BGvideoMediaNotificationIntegration", true).commit();
        IntegrationsPanel panel = Robolectric.setupActivity(IntegrationsPanel.class);
        assertRequest("balti.bgvideo", 1);
        // The stored flag is already true, so once code 1 is acknowledged the switch comes up both
        // enabled and checked.
        acknowledge("BGvideo_integration_acknowledge", 1, 1, "", false);
        assertTrue(panel.bgVideoSwitch.isEnabled());
        assertTrue(panel.bgVideoSwitch.isChecked());

        // musicControl is set by hand to show that switching off clears it along with the
        // integration flag, and that switching on sets both again.
        prefs().edit().putBoolean("musicControl", true).commit();
        panel.bgVideoSwitch.performClick();
        assertFalse(prefs().getBoolean("BGvideoMediaNotificationIntegration", true));
        assertFalse(prefs().getBoolean("musicControl", true));
        panel.bgVideoSwitch.performClick();
        assertTrue(prefs().getBoolean("BGvideoMediaNotificationIntegration", false));
        assertTrue(prefs().getBoolean("musicControl", false));
    }

    @Test
    public void theHelpBarExplainsIntegrations() {
        IntegrationsPanel panel = Robolectric.setupActivity(IntegrationsPanel.class);
        panel.helpToolbar.performClick();
        assertEquals(panel.getString(R.string.integrationsAnswer), message());
    }

    /** The video app's request, as it sends it to this app. */
    static void request(String host, int requestCode) {
        // Sent to this app's receiver with the caller as host. The host may be null so the test of
        // an unknown host can use this too.
        app().sendBroadcast(new Intent("MDH_integration_request").setComponent(new ComponentName(app(), IntegrationRequestReceiver.class))
                .putExtra("requestCode", requestCode).putExtra("hostPackageName", host));
        idle();
    }

    static void assertAcknowledged(int requestCode, int resultCode) {
        // The answer goes to the video partner's IntegrationsAcknowledgeReceiver. The fallback of
        // -1 differs from both result codes in use, so a missing result fails.
        Intent answer = lastBroadcast();
        assertEquals("MDH_integration_acknowledge", answer.getAction());
        assertEquals(new ComponentName("balti.bgvideo", "balti.bgvideo.IntegrationsAcknowledgeReceiver"), answer.getComponent());
        assertEquals(requestCode, answer.getIntExtra("requestCode", 0));
        assertEquals(resultCode, answer.getIntExtra("resultCode", -1));
    }

    @Test
    public void theVideoAppEnablesAndDisablesTheIntegration() {
        // Trace: request 2 gets result 0 and stores nothing. Request 3 gets result 1 and turns on
        // both the integration flag and musicControl. Request 4 gets result 0 and turns both off.
        request("balti.bgvideo", 2);
        assertAcknowledged(2, 0);
        request("balti.bgvideo", 3);
        assertAcknowledged(3, 1);
        assertTrue(prefs().getBoolean("BGvideoMediaNotificationIntegration", false));
        assertTrue(prefs().getBoolean("musicControl", false));
        request("balti.bgvideo", 4);
        assertAcknowledged(4, 0);
        assertFalse(prefs().getBoolean("BGvideoMediaNotificationIntegration", true));
        assertFalse(prefs().getBoolean("musicControl", true));
    }

    @Test
    public void disablingKeepsMusicControlWhileAVolumeButtonIsChosen() {
        // With volDn stored, disabling through code 4 leaves musicControl on.
        prefs().edit().putBoolean("volDn", true).commit();
        request("balti.bgvideo", 3);
        request("balti.bgvideo", 4);
        assertTrue(prefs().getBoolean("musicControl", false));
    }

    @Test
    public void otherHostsAndCodesGetNoAnswer() {
        // Counting is used instead of reading the last broadcast. The three requests are recorded
        // themselves, so exactly sent + 3 means no answer went to a foreign host, an unknown code
        // or a null host, and the flag key was never written.
        int sent = broadcasts().size();
        request("balti.pickringstop", 3);
        request("balti.bgvideo", 5);
        request(null, 2);
        assertEquals(sent + 3, broadcasts().size());
        assertFalse(prefs().contains("BGvideoMediaNotificationIntegration"));
    }

    @Test
    public void anAcknowledgementReachesThePanelOnce() {
        // A dynamically registered receiver stands in for the panel and listens for the partner's
        // acknowledgement action.
        final List<Intent> received = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("BGvideo_integration_acknowledge"));
        // Called as the system calls it, with its own copy of the partner's explicit intent.
        new IntegrationsAcknowledgeReceiver().onReceive(app(), new Intent("BGvideo_integration_acknowledge")
                .setComponent(new ComponentName(app(), IntegrationsAcknowledgeReceiver.class)).putExtra("requestCode", 1));
        idle();
        // The direct onReceive call is the only delivery of the partner's intent. One received
        // intent with block true and the request code kept therefore means the receiver
        // re-broadcast it exactly once.
        assertEquals(1, received.size());
        assertTrue(received.get(0).getBooleanExtra("block", false));
        assertEquals(1, received.get(0).getIntExtra("requestCode", 0));
    }
}
