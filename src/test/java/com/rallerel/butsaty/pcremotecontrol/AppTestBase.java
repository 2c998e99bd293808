package com.rallerel.butsaty.pcremotecontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pcservice.PcService;

/** Launches MainActivity as its host does, with the host's Wi-Fi at 127.0.0.1, beside stand-in PCs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every PcService this test starts, through autoflushing PrintStreams, so lines
     * counts one command over all PCs together; nothing clears it during a test.
     */
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Filled by pc, so that stopAll closes each service started through it.
     */
    private final List<PcService> services = new ArrayList<>();
    /**
     * Every controller made by launch, oldest first; tests reach the first screen's lifecycle
     * through it, and stopAll walks all of them.
     */
    final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    void wifi(boolean connected) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /** A launch after the first: a saved address skips the setup wizard. */
    MainActivity launchAgain() throws Exception {
        // commit rather than apply writes the value before launch runs, so the new activity reads
        // the saved address.
        prefs().edit().putString("ActiveAddress", "127.0.0.1").commit();
        return launch();
    }

    MainActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the activity returned is already resumed.
        launched.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        return launched.get(launched.size() - 1).get();
    }

    PcService pc(String address, String name, int schemaVersion, boolean http) throws Exception {
        PcService service = new PcService(address, new PrintStream(received, true));
        // Only http has to be set before start, which decides from it whether port 8080 is opened;
        // name, schemaVersion and the rest are read each time a query or request arrives.
        service.name = name;
        service.schemaVersion = schemaVersion;
        service.http = http;
        service.start();
        services.add(service);
        return service;
    }

    /** Runs the main looper and its clock on while the scan, the PCs and the 5-second clock work. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 600 rounds of 50 ms looper time and a 25 ms real sleep: up to 30 s of simulated time and
        // at least 15 s of wall time before the failure; the sleeps let scanner and PcService
        // threads run between looper steps.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting until " + what);
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped as frames would step it. */
    static void slide(MainActivity activity) {
        // 50 steps of 20 ms make one simulated second, each followed by computeScroll so the
        // drawer moves a step as a frame would move it.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.drawerLayout.computeScroll();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Depth-first from view; the first Button whose text equals text exactly is returned, and null
     * when no Button matches.
     */
    static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The position of the list row whose view textViewId shows text, or -1. */
    static int position(ListView list, String text, int textViewId) {
        // Each row is built anew by getView with a null convertView, so rows scrolled out of sight
        // are found too and the list need not be laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(textViewId)).getText().toString())) return i;
        }
        return -1;
    }

    /** The list row that shows ip, or null. */
    static View row(ListView list, String ip) {
        int i = position(list, ip, R.id.textViewIP);
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    static int icon(View row) {
        // Reads the resource id the row icon's drawable was created from, as the Robolectric
        // shadow records it, so tests compare it with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
    }

    static void tap(ListView list, String text, int textViewId) {
        int i = position(list, text, textViewId);
        if (i < 0) fail("no row shows " + text);
        // A freshly built row, with the position also passed as the id, makes the list call its
        // item click listener as a tap would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    int lines(String line) {
        int count = 0;
        // \R matches any line break, so lines ending in the platform separator are split alike;
        // only whole lines equal to line are counted.
        for (String each : received.toString().split("\\R")) if (each.equals(line)) count++;
        return count;
    }

    @After
    public void stopAll() throws InterruptedException {
        // Screens are stopped first and the PcService sockets closed after them, then the thread
        // sleeps 300 ms of real time.
        for (ActivityController<MainActivity> screen : launched) {
            screen.get().timer.cancel();
            screen.get().computerScanner.stopScan();
        }
        for (PcService service : services) service.close();
        Thread.sleep(300);
    }
}
