package com.rallerel.butsaty.pcremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchShowsClockAndDeviceIpAndStartsTheScan() throws Exception {
        wifi(true);
        MainActivity activity = launchAgain();

        assertEquals("Device ip: 127.0.0.1", activity.deviceIpView.getText().toString());
        assertFalse(activity.computerScanner.isIdle);
        waitUntil("the clock ticks", () -> activity.currentTimeView.getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void launchWithoutWifiWarnsAndStillScans() throws Exception {
        wifi(false);
        MainActivity activity = launchAgain();

        assertEquals(activity.getString(R.string.please_connect_to_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.computerScanner.isIdle);
    }

    @Test
    public void firstLaunchStartsTheWizardAndSeedsHotKeys() throws Exception {
        wifi(true);
        MainActivity activity = launch();
        idle();

        assertTrue(activity.sideMenu.running);
        Set<String> names = new HashSet<>();
        for (HotKey hotKey : activity.hotKeys) names.add(hotKey.name);
        Set<String> expected = new HashSet<>(java.util.Arrays.asList("F11", "Alt + Enter", "Right", "Left"));
        assertEquals(expected, names);
        assertEquals(4, activity.hotKeysAdapter.getCount());
        assertEquals("Alt + Enter", prefs().getString("hk_Alt + Enter", null));

        ShowcaseView wizard = (ShowcaseView) findShowcase(activity.getWindow().getDecorView());
        assertTrue(wizard.isShowing());
        button(wizard, activity.getString(R.string.nextText)).performClick();
        assertTrue(button(wizard, activity.getString(R.string.ok)) != null);
    }

    @Test
    public void aboutShowsTheVersionAndCloses() throws Exception {
        wifi(true);
        MainActivity activity = launchAgain();
        button(activity.drawerLayout, "About").performClick();
        idle();

        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AboutDialog");
        assertEquals("ver. 1.0.3", ((TextView) about.getView().findViewById(R.id.app_version)).getText().toString());
        about.getView().findViewById(R.id.dismissBtn).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AboutDialog"));
    }

    private static android.view.View findShowcase(android.view.View view) {
        if (view instanceof ShowcaseView) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findShowcase(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
