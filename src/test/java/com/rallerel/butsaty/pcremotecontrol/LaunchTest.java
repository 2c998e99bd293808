/*
 * Covers what a launch does: the device address and the clock shown, the scan started whether or
 * not Wi-Fi is connected, the timer cancelled once the screen is destroyed, the first launch's
 * wizard with four seeded hot keys, and the About dialog opened from the drawer and closed by its
 * button.
 */
package com.rallerel.butsaty.pcremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.TimerTask;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchShowsClockAndDeviceIpAndStartsTheScan() throws Exception {
        wifi(true);
        MainActivity activity = launchAgain();

        assertEquals("Device ip: 127.0.0.1", activity.deviceIpView.getText().toString());
        // Checked right after setup, before any looper time has passed, so the launch scan is
        // expected to be still running.
        assertFalse(activity.computerScanner.isIdle);
        // Only the form two digits, a colon, two digits is awaited; the text is not compared with
        // the current time.
        waitUntil("the clock ticks", () -> activity.currentTimeView.getText().toString().matches("\\d\\d:\\d\\d"));
        waitUntil("the scan ends", () -> activity.computerScanner.isIdle);
    }

    @Test
    public void leavingTheScreenStopsItsClock() throws Exception {
        wifi(true);
        MainActivity activity = launchAgain();
        // The first screen goes through pause, stop and destroy; stopAll later cancels the same
        // timer once more.
        launched.get(0).pause().stop().destroy();

        // A cancelled timer takes no more tasks.
        assertThrows(IllegalStateException.class, () -> activity.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void launchWithoutWifiWarnsAndStillScans() throws Exception {
        wifi(false);
        MainActivity activity = launchAgain();

        // ShadowToast keeps the latest toast, so this is the last one shown during the launch.
        assertEquals(activity.getString(R.string.please_connect_to_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.computerScanner.isIdle);
    }

    @Test
    public void firstLaunchStartsTheWizardAndSeedsHotKeys() throws Exception {
        wifi(true);
        // launch rather than launchAgain: no ActiveAddress is saved, which makes this a first
        // launch.
        MainActivity activity = launch();
        idle();

        assertTrue(activity.setupWizard.running);
        for (String name : new String[]{"F11", "Alt + Enter", "Right", "Left"}) {
            assertTrue(activity.hasHotKey(name));
            // Each seeded key is expected under hk_ plus its name, with the name itself as the
            // stored combination.
            assertEquals(name, prefs().getString("hk_" + name, null));
        }
        assertEquals(4, activity.hotKeysAdapter.getCount());

        Button next = activity.getWindow().getDecorView().findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
        assertTrue(((ShowcaseView) next.getParent()).isShowing());
        assertEquals(activity.getString(R.string.nextText), next.getText().toString());
        // One tap is expected to change the wizard button's text from nextText to ok.
        next.performClick();
        assertEquals(activity.getString(R.string.ok), next.getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndCloses() throws Exception {
        wifi(true);
        MainActivity activity = launchAgain();
        button(activity.drawerLayout, "About").performClick();
        idle();

        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AboutDialog");
        // The version text is compared literally, so this assertion has to change with the app's
        // version name.
        assertEquals("ver. 1.0.3", ((TextView) about.getView().findViewById(R.id.app_version)).getText().toString());
        about.getView().findViewById(R.id.dismissBtn).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AboutDialog"));
    }
}
