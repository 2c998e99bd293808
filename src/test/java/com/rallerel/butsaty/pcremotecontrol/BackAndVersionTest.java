/*
 * Checks, with an address already saved, that a Back key press closes whichever drawer is open,
 * start or end, and that PCs whose schema version is 2 or 0 are listed with the wrong-version icon
 * and that tapping one opens a configure dialog naming which side needs an update.
 */
package com.rallerel.butsaty.pcremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;

public class BackAndVersionTest extends AppTestBase {

    @Test
    public void backClosesAnOpenDrawer() throws Exception {
        wifi(true);
        MainActivity activity = launchAgain();
        for (int gravity : new int[]{Gravity.START, Gravity.END}) {
            activity.drawerLayout.openDrawer(gravity);
            slide(activity);
            assertTrue(activity.drawerLayout.isDrawerOpen(gravity));

            // Both a down and an up event are sent, as a real key press sends them.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            slide(activity);
            assertFalse(activity.drawerLayout.isDrawerOpen(gravity));
        }
    }

    @Test
    public void pcOfAnotherSchemaVersionIsListedAndAsksForTheRightUpdate() throws Exception {
        wifi(true);
        pc("127.0.0.5", "NEWER-PC", 2, true);
        pc("127.0.0.6", "OLDER-PC", 0, true);
        MainActivity activity = launchAgain();
        // isIdle alone could hold before both rows exist, so the wait needs both rows as well.
        waitUntil("both PCs are listed", () -> activity.computerScanner.isIdle
                && row(activity.computersListView, "127.0.0.5") != null && row(activity.computersListView, "127.0.0.6") != null);

        // A PC with schema 2 is expected to ask for an update of this app, one with schema 0 for
        // an update of the PC program.
        String[][] cases = {{"127.0.0.5", activity.getString(R.string.please_update_android_app)},
                {"127.0.0.6", activity.getString(R.string.please_update_pc_app)}};
        for (String[] pc : cases) {
            assertEquals(R.drawable.computer_wrong_version, icon(row(activity.computersListView, pc[0])));
            tap(activity.computersListView, pc[0], R.id.textViewIP);
            idle();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConfigureDialog");
            assertEquals(pc[1], ((TextView) dialog.getView().findViewById(R.id.messageView)).getText().toString());
            // Dismissed and idled before the next case, so findFragmentByTag then finds the next
            // PC's dialog rather than this one.
            dialog.dismiss();
            idle();
        }
    }
}
