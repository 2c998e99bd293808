/*
 * Drives the PC list and the commands sent to PCs against PcService instances on loopback
 * addresses: scans and refreshes, the deep-scan box, choosing and saving the active PC, its loss
 * and return as seen by the clock, the configure dialog for a PC without HTTP, the command buttons
 * and volume keys, and the hot key list with its add dialog, sending and deletion. Commands are
 * checked by counting the lines the PcService instances print into the shared buffer. Some nodes
 * are reported straight to the scanner from a separate thread, as scanner threads report them, to
 * test list updates that arrive off the main thread.
 */
package com.rallerel.butsaty.pcremotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import pcservice.PcService;

public class PcJobsTest extends AppTestBase {

    /** Opens the add dialog and picks a special key and a functional key by their positions. */
    private static View addHotKeyForm(MainActivity activity, int specKey, int functionalKey) {
        // Each step is idled so the dialog is shown, and each spinner's selection listener has
        // run, before the next step.
        activity.findViewById(R.id.addHotKey).performClick();
        idle();
        View form = activity.getSupportFragmentManager().findFragmentByTag("HotKeyDialog").getView();
        ((Spinner) form.findViewById(R.id.sp_specKey_1)).setSelection(specKey);
        idle();
        ((Spinner) form.findViewById(R.id.sp_functional_keys)).setSelection(functionalKey);
        idle();
        return form;
    }

    /** Reports a node as a scanner thread does, and waits for that thread. */
    private static void found(MainActivity activity, LanNodeInfo node) throws InterruptedException {
        // A new thread that is joined, so the report is made off the main thread and is over when
        // found returns; what it posts to the main looper still waits for an idle.
        Thread scanner = new Thread(() -> activity.computerScanner.notifyNodeFound(node));
        scanner.start();
        scanner.join();
    }

    @Test
    public void refreshListsEachPcWithItsNameIpAndIcon() throws Exception {
        wifi(true);
        pc("127.0.0.2", "OFFICE-PC", 1, true);
        pc("127.0.0.3", "HOME-PC", 1, true);
        MainActivity activity = launchAgain();
        // The launch scan is let end first, so the click below starts a new scan instead of
        // stopping a running one, as refreshDuringAScanStopsIt shows a click during a scan does.
        waitUntil("the launch scan ends", () -> activity.computerScanner.isIdle);

        activity.refreshComputersButton.performClick();
        assertFalse(activity.computerScanner.isIdle);
        waitUntil("the scan lists both", () -> activity.computerScanner.isIdle && activity.computersAdapter.getCount() == 2);

        View office = row(activity.computersListView, "127.0.0.2");
        View home = row(activity.computersListView, "127.0.0.3");
        assertEquals("OFFICE-PC", ((TextView) office.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("HOME-PC", ((TextView) home.findViewById(R.id.textViewName)).getText().toString());
        // HOME-PC was given no group, so it shows PcService's default WORKGROUP.
        assertEquals("WORKGROUP", ((TextView) home.findViewById(R.id.textViewGroup)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.textViewGroup).getVisibility());
        // Compared as a set because the test does not fix which of the two PCs becomes active; one
        // row is expected with the active icon and the other with the plain one.
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.computer_active, R.drawable.computer)),
                new HashSet<>(Arrays.asList(icon(office), icon(home))));

        // A later scan builds the active PC's address anew; its row keeps the active icon.
        LanNodeInfo active = activity.activeComputer;
        // new String gives an address equal to the active one but a different object, so the
        // active icon is expected from equal addresses, not only from the same String.
        found(activity, new LanNodeInfo(new String(active.ip), active.name, active.group, active.mac));
        idle();
        assertEquals(R.drawable.computer_active, icon(row(activity.computersListView, active.ip)));
    }

    @Test
    public void aPcFoundOnAScannerThreadIsListedWithoutBreakingALayout() throws Exception {
        wifi(true);
        pc("127.0.0.2", "OFFICE-PC", 1, true);
        MainActivity activity = launchAgain();
        waitUntil("the launch scan lists the PC", () -> activity.computerScanner.isIdle && activity.computersAdapter.getCount() == 1);
        ListView list = activity.computersListView;

        found(activity, new LanNodeInfo("127.0.0.9", "HOME-PC", "WORKGROUP", "00:11:22:33:44:99"));
        // Layout is forced after the off-thread report and before any idle; shrinking the bottom
        // by one pixel changes the bounds so onLayout runs, and a ListView throws during layout
        // when its adapter's count changed without a notification.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
        idle();
        assertNotNull(row(list, "127.0.0.9"));
    }

    @Test
    public void refreshDuringAScanStopsIt() throws Exception {
        wifi(true);
        pc("127.0.0.2", "OFFICE-PC", 1, true);
        MainActivity activity = launchAgain();
        // Clicked while the launch scan still runs, so this click stops that scan.
        activity.refreshComputersButton.performClick();

        waitUntil("the stopped scan ends", () -> activity.computerScanner.isIdle);
        assertNull(row(activity.computersListView, "127.0.0.2"));
    }

    @Test
    public void deepScanBoxSwitchesToTheWholeNetwork() throws Exception {
        wifi(true);
        MainActivity activity = launchAgain();
        TextView label = activity.findViewById(R.id.deepScanModeTV);

        // Each click flips fullScan and the label's colour, so the second click returns both to
        // their starting values.
        activity.deepScanModeCheckBox.performClick();
        assertTrue(activity.computerScanner.fullScan);
        assertEquals(activity.getResources().getColor(R.color.progress_state1), label.getCurrentTextColor());
        activity.deepScanModeCheckBox.performClick();
        assertFalse(activity.computerScanner.fullScan);
        assertEquals(activity.getResources().getColor(R.color.lightBlue), label.getCurrentTextColor());
    }

    @Test
    public void firstMatchingPcBecomesActiveAndIsSaved() throws Exception {
        wifi(true);
        pc("127.0.0.2", "OFFICE-PC", 1, true);
        MainActivity activity = launchAgain();

        waitUntil("the PC is active", () -> activity.activeComputer != null);
        // The idle runs any view update still queued after activeComputer was set, before the
        // shown name is read.
        idle();
        assertEquals("OFFICE-PC", activity.activeComputerView.getText().toString());
        assertEquals("127.0.0.2", prefs().getString("ActiveAddress", ""));
    }

    @Test
    public void tappingAPcWithoutTheProgramOpensTheConfigureDialog() throws Exception {
        wifi(true);
        // With http false only ports 139 and 137 are opened, so the PC answers NetBIOS but no
        // HTTP, and its row is expected with the add icon.
        pc("127.0.0.4", "BARE-PC", 1, false);
        MainActivity activity = launchAgain();
        waitUntil("the PC is listed", () -> row(activity.computersListView, "127.0.0.4") != null);
        assertEquals(R.drawable.computer_add, icon(row(activity.computersListView, "127.0.0.4")));

        tap(activity.computersListView, "127.0.0.4", R.id.textViewIP);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConfigureDialog");
        assertEquals(activity.getString(R.string.configure_pc_text),
                ((TextView) dialog.getView().findViewById(R.id.titleView)).getText().toString());
        dialog.getView().findViewById(R.id.dismissBtn).performClick();
        idle();
        // Dismissing the dialog is expected to leave a toast asking for the list to be refreshed.
        assertEquals(activity.getString(R.string.configure_refreshList_text), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ConfigureDialog"));
    }

    @Test
    public void clockDropsTheActivePcWhenItStopsAndTakesItBack() throws Exception {
        wifi(true);
        PcService office = pc("127.0.0.2", "OFFICE-PC", 1, true);
        MainActivity activity = launchAgain();
        waitUntil("the PC is active", () -> activity.activeComputer != null);

        // Closing the PcService shuts its sockets; the clock's checks are expected to clear
        // activeComputer and show the selection prompt.
        office.close();
        waitUntil("the clock drops it", () -> activity.activeComputer == null
                && activity.activeComputerView.getText().toString().equals(activity.getString(R.string.selectActiveComputer)));
        // A new PcService on the same address answers again, and the clock is expected to take it
        // back with no tap.
        office = pc("127.0.0.2", "OFFICE-PC", 1, true);
        waitUntil("the clock takes it back", () -> activity.activeComputer != null
                && activity.activeComputerView.getText().toString().equals("OFFICE-PC"));

        // A drop and a take-back that both reach the screen only after they happened.
        office.close();
        // The first report comes while the PC is closed, the second after it answers again; both
        // updates wait on the main looper and run in the one idle, and the screen must end on the
        // PC's name.
        found(activity, new LanNodeInfo("127.0.0.2", "OFFICE-PC", "WORKGROUP", "00:11:22:33:44:55"));
        pc("127.0.0.2", "OFFICE-PC", 1, true);
        found(activity, new LanNodeInfo("127.0.0.2", "OFFICE-PC", "WORKGROUP", "00:11:22:33:44:55"));
        idle();
        assertEquals("OFFICE-PC", activity.activeComputerView.getText().toString());
    }

    @Test
    public void buttonsAndVolumeKeysReachTheActivePc() throws Exception {
        wifi(true);
        pc("127.0.0.2", "OFFICE-PC", 1, true);
        MainActivity activity = launchAgain();
        View screen = activity.drawerLayout;

        button(screen, "Mute").performClick();
        // Up to 100 rounds of a looper idle and a 10 ms sleep, about a second, until any toast
        // appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(activity.getString(R.string.connectedToComputer), ShadowToast.getTextOfLatestToast());
        waitUntil("the PC is active", () -> activity.activeComputer != null);

        // Mute is tapped here for the second time, yet one Mute line is expected: the first tap,
        // made before any PC was active, is expected to give only the connected toast.
        for (String text : new String[]{"Vol +", "Vol -", "Mute", "Bright +", "Bright -", "Play", "Next", "Prev", "Timer"})
            button(screen, text).performClick();
        // Only key-down events are sent; with the Vol + and Vol - buttons they make the two
        // VolumeUp and two VolumeDown lines expected below.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The first Power tap only warns, and the second one sends PowerOff, so one PowerOff line
        // is expected.
        button(screen, "Power").performClick();
        idle();
        assertEquals("Press the power button one more time", ShadowToast.getTextOfLatestToast());
        button(screen, "Power").performClick();

        // Commands reach PcService over HTTP on other threads, so the counts are awaited; exact
        // counts also catch any command sent twice.
        waitUntil("every command arrives", () -> lines("PowerOff") == 1 && lines("VolumeUp") == 2
                && lines("VolumeDown") == 2 && lines("BrightnessUp") == 1 && lines("BrightnessDown") == 1
                && lines("PlayPause") == 1 && lines("NextTrack") == 1 && lines("PreviousTrack") == 1
                && lines("SetTimer") == 1 && lines("Mute") == 1);
    }

    @Test
    public void tappingAHotKeySendsItsCombination() throws Exception {
        wifi(true);
        // Stored before launch under hk_ plus the name, so the list shows Full screen with Alt +
        // Enter as its combination.
        prefs().edit().putString("hk_Full screen", "Alt + Enter").commit();
        pc("127.0.0.2", "OFFICE-PC", 1, true);
        MainActivity activity = launchAgain();
        waitUntil("the PC is active", () -> activity.activeComputer != null);

        tap(activity.hotKeysListView, "Full screen", R.id.textViewName);
        // PcService prints SendInput followed by the URL-decoded rest of the path, so spaces sent
        // as %20 come back as spaces.
        waitUntil("the keys arrive", () -> lines("SendInput Alt + Enter") == 1);
    }

    @Test
    public void addDialogBuildsChecksAndStoresTheHotKey() throws Exception {
        wifi(true);
        // The stored F11 key makes the name f11 below a duplicate.
        prefs().edit().putString("hk_F11", "F11").commit();
        MainActivity activity = launchAgain();
        // Spinner positions 2 and 1 are expected to build Alt + Enter and to fill the name field
        // with it.
        View form = addHotKeyForm(activity, 2, 1);
        EditText name = form.findViewById(R.id.tv_name);
        assertEquals("Alt + Enter", ((TextView) form.findViewById(R.id.tv_key_combination)).getText().toString());
        assertEquals("Alt + Enter", name.getText().toString());

        name.setText("");
        form.findViewById(R.id.okBtn).performClick();
        assertEquals(activity.getString(R.string.please_enter_the_name), ShadowToast.getTextOfLatestToast());
        // f11 is expected to be refused although F11 was stored, so the duplicate check must
        // ignore case.
        name.setText("f11");
        form.findViewById(R.id.okBtn).performClick();
        assertEquals(activity.getString(R.string.hotKeyNameAlreadyExist), ShadowToast.getTextOfLatestToast());
        name.setText("Full screen");
        form.findViewById(R.id.okBtn).performClick();
        idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("HotKeyDialog"));
        assertTrue(activity.hasHotKey("Full screen"));
        assertEquals("Alt + Enter", prefs().getString("hk_Full screen", null));
        // A second launch has to read the new key back from the preferences.
        MainActivity next = launch();
        assertTrue(next.hasHotKey("Full screen"));
    }

    @Test
    public void spaceWithAnotherKeyIsCutToSpaceAlone() throws Exception {
        wifi(true);
        MainActivity activity = launchAgain();
        // The special key at position 1 with the functional key at position 2 is expected to be
        // cut to Space alone, with a toast saying so.
        View form = addHotKeyForm(activity, 1, 2);

        assertEquals("Space", ((TextView) form.findViewById(R.id.tv_key_combination)).getText().toString());
        assertEquals(activity.getString(R.string.hotKeySpaceCanBeUsedJustAlone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotKeyToAPcThatStoppedAnsweringWarns() throws Exception {
        wifi(true);
        prefs().edit().putString("hk_F11", "F11").commit();
        PcService office = pc("127.0.0.2", "OFFICE-PC", 1, true);
        MainActivity activity = launchAgain();
        waitUntil("the PC is active", () -> activity.activeComputer != null);

        // The PC is closed right after it became active, and the hot key is tapped at once, so the
        // send goes to an address that no longer answers.
        office.close();
        tap(activity.hotKeysListView, "F11", R.id.textViewName);
        waitUntil("the warning shows", () -> activity.getString(R.string.not_supported_keys).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void longPressShowsDeleteAndDeleteRemovesTheHotKey() throws Exception {
        wifi(true);
        // Two keys are stored and the list's order is not fixed here, so the deleted name is read
        // from the row instead of assumed.
        prefs().edit().putString("hk_F11", "F11").putString("hk_Left", "Left").commit();
        MainActivity activity = launchAgain();
        View first = activity.hotKeysAdapter.getView(0, null, activity.hotKeysListView);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.imageViewDel).getVisibility());

        // The long-press listener is called directly for row 0; rows are then rebuilt with getView
        // to see its effect.
        activity.hotKeysListView.getOnItemLongClickListener().onItemLongClick(activity.hotKeysListView, first, 0, 0);
        View row = activity.hotKeysAdapter.getView(0, null, activity.hotKeysListView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewDel).getVisibility());
        String deleted = ((TextView) row.findViewById(R.id.textViewName)).getText().toString();
        row.findViewById(R.id.imageViewDel).performClick();

        assertEquals(1, activity.hotKeysAdapter.getCount());
        assertFalse(activity.hasHotKey(deleted));
        assertNull(prefs().getString("hk_" + deleted, null));
        // The key left in the list must still have its preference after the other one is deleted.
        assertNotNull(prefs().getString("hk_" + ((HotKey) activity.hotKeysAdapter.getItem(0)).name, null));
    }
}
