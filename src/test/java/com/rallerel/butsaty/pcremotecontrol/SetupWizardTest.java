/*
 * Walks a first launch's wizard: two taps on its button open the start drawer and hide the button,
 * a scan that finds no PC brings the button back as Retry, which reopens the start drawer, a scan
 * that finds a PC closes the drawer, a Vol + tap opens the end drawer, and tapping add hot key
 * ends the wizard.
 */
package com.rallerel.butsaty.pcremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import org.junit.Test;

import java.util.concurrent.ThreadPoolExecutor;

public class SetupWizardTest extends AppTestBase {

    /** With no saved address both of a scan's tasks cover the subnet, and each one's end resumes the wizard. */
    private static boolean scanTasksEnded() {
        // Runs 600 ms of looper time, then reads the pool's active thread count;
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, hence the cast.
        idle();
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    @Test
    public void wizardOffersARetryWithoutAPcAndEndsOnceOneAnswers() throws Exception {
        wifi(true);
        MainActivity activity = launch();
        // Waits until no scan task is left running before the wizard's button is used.
        waitUntil("the stopped launch scan ends", SetupWizardTest::scanTasksEnded);
        Button next = activity.getWindow().getDecorView().findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);

        // The first tap turns Next into OK, as LaunchTest checks; the second is expected to open
        // the start drawer and hide the button.
        next.performClick();
        next.performClick();
        slide(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));
        assertEquals(View.GONE, next.getVisibility());

        // No PC runs yet, so this scan finds nothing and the wizard is expected to offer a retry.
        activity.refreshComputersButton.performClick();
        waitUntil("the wizard offers a retry", () -> scanTasksEnded() && next.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.retry), next.getText().toString());
        next.performClick();
        slide(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));

        // A PC is started only now, so the next refresh finds it and is expected to make it
        // active.
        pc("127.0.0.2", "OFFICE-PC", 1, true);
        activity.refreshComputersButton.performClick();
        waitUntil("the PC is found", () -> activity.activeComputer != null && scanTasksEnded());
        slide(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.START));

        button(activity.drawerLayout, "Vol +").performClick();
        slide(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.END));
        activity.findViewById(R.id.addHotKey).performClick();
        assertFalse(activity.setupWizard.running);
    }
}
