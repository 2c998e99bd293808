/*
 * Runs the remote-control screen: it scans the LAN for PCs through ComputerScanner, keeps the
 * found PCs in a shared list, lets the user pick one, and sends media, volume, brightness, power
 * and hot-key commands to it through PcManagerClient. Scan callbacks, list clicks and a
 * five-second ClockTask all pass found or re-probed PCs to addComputer under one lock. addComputer
 * asks each PC for its schema version and then selects it, clears the selection or just redraws
 * the list. A PC is only selected when its version equals the schema_version resource. onCreate
 * must build the views before it starts the clock, the scan and the first-run hot keys.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerel.butsaty.pcremotecontrol.PcManagerClient.HttpMethod;
import com.rallerel.butsaty.pcremotecontrol.PcManagerClient.PcCommand;
import com.rallerel.butsaty.pcremotecontrol.UiHelper.Task;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {
    /**
     * Read from the schema_version resource in initViews. checkSchemaVersion compares each PC's
     * reported version against it.
     */
    public static int schemaVersion;
    /**
     * Set at the very start of onCreate, before super.onCreate, so code that reaches the activity
     * statically can find it while the screen is still being built.
     */
    public static MainActivity instance;
    DrawerLayout drawerLayout;
    LanNodeInfo activeComputer;
    PcManagerClient activeClient;
    /**
     * Address of the last selected PC. It is loaded from hotKeyStorage, and an empty string means
     * no PC has been chosen yet, which initHotKeys treats as a first run.
     */
    String lastComputerAddress = "";
    TextView currentTimeView, deviceIpView, activeComputerView;
    Timer timer = new Timer();
    Vibrator vibrator;
    ProgressBar progressBar, indeterminateProgress;
    TableLayout circleScreen;
    ListView computersListView, hotKeysListView;
    Button refreshComputersButton;
    CheckBox deepScanModeCheckBox;
    BrowseListener browseListener;
    UserInfoStore hotKeyStorage;
    /**
     * Shared by scan callbacks, ClockTask on the Timer thread and list clicks; the code that
     * changes it or selects from it holds lock.
     */
    List<LanNodeInfo> computers = new ArrayList<LanNodeInfo>();
    List<HotKey> hotKeys = new ArrayList<>();
    ComputerListAdapter computersAdapter;
    HotKeyListAdapter hotKeysAdapter;
    ComputerScanner computerScanner;
    ImageView lightIndicator1, lightIndicator2, lightIndicator3;
    /**
     * The single monitor that serializes addComputer, selectComputer and the list clearing in
     * startScan across threads.
     */
    private Object lock = new Object();
    SetupWizard setupWizard;
    /**
     * Time of the last power press that only armed power-off; PowerOffBtnOnClick compares it
     * against a moving two-second window.
     */
    Date lastPowerPress;

    /**
     * Dims the tapped view to 30% opacity at once and restores full opacity 200 ms later, as touch
     * feedback.
     */
    private void blinkView(final View view) {
        UiHelper.runOnUiThreadThen(this, new Task() {
            @Override
            public void execute() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(0.3f);
                    }
                }, 0);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(1.0f);
                    }
                }, 200);
            }
        });
    }

    /**
     * Probes the node first, so node.connected and node.version are fresh before any choice is
     * made. It then replaces an entry with the same IP (compared without case) or appends a new
     * one.
     */
    private void addComputer(LanNodeInfo node) {
        fetchSchemaVersion(node);

        if (indexOfComputer(node.ip) == -1)
            computers.add(node);
        else {
            int index = indexOfComputer(node.ip);
            computers.set(index, node);
        }

        // The active computer is dropped once it no longer answers
        if (activeComputer == null && node.connected)
            selectComputer(node);
        else if (activeComputer != null && !node.connected && activeComputer.ip.equalsIgnoreCase(node.ip))
            selectComputer(null);
        else
            refreshComputersList();
    }

    /**
     * Vibrates at once, then runs the request off the calling thread because PcManagerClient.send
     * does network I/O. The lights sequence runs whether or not the PC reported success.
     */
    private void sendCommand(final PcCommand command) {
        vibrator.vibrate(13);
        UiHelper.runInBackground(new Task() {
            @Override
            public void execute() {
                // With no selected PC the command is not sent; a toast and a red flash of all
                // three lights are shown instead.
                if (activeClient == null) {
                    showToast(getResources().getString(R.string.connectedToComputer), Toast.LENGTH_SHORT);
                    flashRedLights();
                    return;
                }

                // Only the schema query is a GET; every other command is a POST.
                HttpMethod method = HttpMethod.POST;
                if (command == PcCommand.SchemaVersion)
                    method = HttpMethod.GET;

                String result = activeClient.send(command, method);
                boolean success = false;
                // An empty reply counts as failure but shows no toast. A non-empty reply that does
                // not parse as "true" (case-insensitive) shows not_supported. For example,
                // "true\n" trims to "true" and counts as success, while "false" shows the toast.
                if (!result.isEmpty())
                    success = Boolean.parseBoolean(result.trim());

                if (!success && !result.isEmpty())
                    showToast(getResources().getString(R.string.not_supported), Toast.LENGTH_SHORT);

                flashLightsSequence();
            }
        });
    }

    /**
     * Like sendCommand, but the key text goes in the request body. Success here means the reply
     * merely contains "true". An empty reply also shows not_supported_keys, and no lights are
     * flashed.
     */
    private void sendKeyCommand(final PcCommand command, final String key) {
        vibrator.vibrate(13);
        UiHelper.runInBackground(new Task() {
            @Override
            public void execute() {
                if (activeClient == null) {
                    showToast(getResources().getString(R.string.connectedToComputer), Toast.LENGTH_SHORT);
                    return;
                }

                String result = activeClient.sendWithBody(command, key);
                boolean success = false;
                if (!result.isEmpty())
                    success = result.indexOf("true") != -1;

                if (!success)
                    showToast(getResources().getString(R.string.not_supported_keys), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Wraps Toast creation in runOnUiThreadThen so the background tasks in sendCommand and
     * sendKeyCommand can call it.
     */
    private void showToast(final String message, final int duration) {
        UiHelper.runOnUiThreadThen(this, new Task() {
            @Override
            public void execute() {
                Toast toast = Toast.makeText(getApplicationContext(), message, duration);
                toast.show();
            }
        });
    }

    /**
     * Shows a MessageDialogFragment that takes its title and message from the argument bundle keys
     * "title" and "message".
     */
    private void showConfigureDialog(String title, String message) {
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "ConfigureDialog");
    }

    /**
     * Linear search, case-insensitive; returns the first matching index or -1 when the IP is not
     * in the list.
     */
    private int indexOfComputer(String ip) {
        for (int i = 0; i < computers.size(); i++) {
            if (computers.get(i).ip.equalsIgnoreCase(ip))
                return i;
        }
        return -1;
    }

    /**
     * Clears connected before the request, so any failure leaves the node marked unreachable. That
     * covers an empty reply, a thrown network error or a non-numeric reply that makes parseInt
     * throw. Only a reply that parses as an integer marks it connected, and the trimmed number
     * becomes node.version.
     */
    private void fetchSchemaVersion(LanNodeInfo node) {
        node.connected = false;
        try {
            String result = new PcManagerClient(node.ip).send(PcCommand.SchemaVersion, HttpMethod.GET);
            if (!result.isEmpty()) {
                node.version = Integer.parseInt(result.trim());
                node.connected = true;
            }
        } catch (Exception ex) {
            Log.e("", ex.getMessage());
        }
    }

    /**
     * Passing null clears the selection. A PC whose schema version differs is refused and both
     * fields are cleared; that path refreshes the list and returns before the UI update.
     */
    private void selectComputer(final LanNodeInfo computer) {
        if (computer == null) {
            activeClient = null;
            activeComputer = null;
        } else {
            // The client is created before the version check and thrown away again if the check
            // fails.
            activeClient = new PcManagerClient(computer.ip);

            if (!checkSchemaVersion(computer)) {
                activeClient = null;
                activeComputer = null;
                refreshComputersList();
                return;
            }

            // Storing the IP persistently lets startScan pass it to the scanner on later launches,
            // and lastComputerAddress lets ClockTask re-probe it.
            hotKeyStorage.setActiveAddress(computer.ip);
            activeComputer = computer;
            lastComputerAddress = computer.ip;
        }
        UiHelper.runOnUiThreadThen(this, new Task() {
            @Override
            public void execute() {
                // Reads the field when the task runs rather than using the parameter, so the UI
                // shows whatever selection is current at that moment.
                LanNodeInfo shown = activeComputer;
                if (shown == null) {
                    activeComputerView.setText(getString(R.string.selectActiveComputer));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        circleScreen.setBackground(getResources().getDrawable(R.drawable.circle_orange));
                } else {
                    progressBar.setVisibility(View.GONE);
                    activeComputerView.setText(shown.name);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        circleScreen.setBackground(getResources().getDrawable(R.drawable.gradient_gloss));

                    // If the setup wizard is waiting for a PC to be chosen, it continues from its
                    // current step once one is shown.
                    if (setupWizard.running)
                        setupWizard.resumeAtStep();
                }
            }
        });

        refreshComputersList();
    }

    /**
     * Exceptions are caught here only if thrown while scheduling; failures of the request itself
     * are reported by sendKeyCommand.
     */
    private void sendInput(String input) {
        try {
            sendKeyCommand(PcCommand.SendInput, input);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    /**
     * Returns true only when the versions are equal. On the main thread a mismatch shows a dialog
     * telling the user which side to update. A PC with a higher version means the phone app is
     * older, and a lower version means the PC app is older. Off the main thread, for example when
     * ClockTask re-probes on the Timer thread, a mismatch returns false with no dialog.
     */
    private boolean checkSchemaVersion(LanNodeInfo node) {
        try {
            if (node.version == schemaVersion)
                return true;

            // Dialogs can only be shown from the main thread
            boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
            if (isMainThread) {
                String title = null;
                String message = null;

                if (node.version > schemaVersion) {
                    title = getResources().getString(R.string.wrong_schema_version);
                    message = getResources().getString(R.string.please_update_android_app);
                }
                if (node.version < schemaVersion) {
                    title = getResources().getString(R.string.wrong_schema_version);
                    message = getResources().getString(R.string.please_update_pc_app);
                }
                // Title is set whenever the versions differ, because one of the two comparisons
                // above must hold.
                if (title != null) {
                    showConfigureDialog(title, message);
                    return false;
                }
            }
        } catch (Exception ex) {
            Log.e("", ex.getMessage());
        }
        return false;
    }

    private void initViews() {
        // Must be read before any PC is probed, because checkSchemaVersion compares against it.
        schemaVersion = getResources().getInteger(R.integer.schema_version);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        computerScanner = new ComputerScanner(getApplicationContext());

        // The listener is attached before startScan runs in onCreate, so no found node is missed.
        browseListener = new BrowseListener();
        computerScanner.setListener(browseListener);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        hotKeyStorage = new UserInfoStore(this);

        currentTimeView = (TextView) findViewById(R.id.currentTime);
        deviceIpView = (TextView) findViewById(R.id.androidDeviceIp);
        activeComputerView = (TextView) findViewById(R.id.activeComputer);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        indeterminateProgress = (ProgressBar) findViewById(R.id.indeterminateProgress);
        circleScreen = (TableLayout) findViewById(R.id.circleScreen);
        computersListView = (ListView) findViewById(R.id.computersListView);
        hotKeysListView = (ListView) findViewById(R.id.hotKeysListView);
        refreshComputersButton = (Button) findViewById(R.id.refreshComputersBTN);
        deepScanModeCheckBox = (CheckBox) findViewById(R.id.deepScanModeCB);

        deviceIpView.setText("Device ip: " + computerScanner.localAddress);
        deviceIpView.setTextColor(getResources().getColor(R.color.darkBlue));

        lightIndicator1 = (ImageView) findViewById(R.id.lightIndicator1);
        lightIndicator2 = (ImageView) findViewById(R.id.lightIndicator2);
        lightIndicator3 = (ImageView) findViewById(R.id.lightIndicator3);

        // Loaded here so initHotKeys, which runs after the first scan has started, can tell
        // whether any PC was ever chosen.
        lastComputerAddress = hotKeyStorage.getActiveAddress();

        setupWizard = new SetupWizard(this, drawerLayout);

        // Both adapters are created here; startScan and initHotKeys use them, so initViews has to
        // run first in onCreate.
        initComputersList();
        initHotKeysList();
    }

    private void initHotKeys() {
        // No saved PC means a first run. The scan that onCreate already started is stopped, the
        // setup wizard starts, and four default hot keys are stored and then reloaded into the
        // adapter.
        if (lastComputerAddress.length() == 0) {
            stopScan();
            setupWizard.start();

            hotKeyStorage.saveHotKey(new HotKey("F11", "F11"));
            hotKeyStorage.saveHotKey(new HotKey("Alt + Enter", "Alt + Enter"));
            hotKeyStorage.saveHotKey(new HotKey("Right", "Right"));
            hotKeyStorage.saveHotKey(new HotKey("Left", "Left"));

            hotKeys = hotKeyStorage.loadHotKeys();
            hotKeysAdapter.setHotKeys(hotKeys);
        }
    }

    private void initComputersList() {
        computersAdapter = new ComputerListAdapter(this);
        computersListView.setAdapter(computersAdapter);

        computersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    LanNodeInfo node = computersAdapter.getNode(position);
                    // A reachable PC is selected under lock so the selection cannot interleave
                    // with addComputer from a scan callback or the clock. An unreachable one
                    // instead gets a dialog explaining how to set up the PC side.
                    if (node.connected) {
                        synchronized (lock) {
                            selectComputer(node);
                        }
                    } else {
                        String title = getResources().getString(R.string.configure_pc_text);
                        String message = getResources().getString(R.string.download_pc_version_and_configure_it_text);
                        showConfigureDialog(title, message);
                        vibrator.vibrate(15);
                    }
                } catch (Exception ex) {
                    Log.e("", ex.getMessage());
                    System.out.println(ex);
                }
            }
        });
    }

    private void initHotKeysList() {
        hotKeysAdapter = new HotKeyListAdapter(this);
        hotKeysListView.setAdapter(hotKeysAdapter);

        hotKeysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Taps are ignored while the list is in edit mode, so editing never fires a
                    // key combination.
                    if (hotKeysAdapter.isEditMode())
                        return;

                    blinkView(view);
                    vibrator.vibrate(15);
                    HotKey hotKey = hotKeysAdapter.getHotKey(position);
                    // The stored keyCombination text, not the display name, is what gets sent to
                    // the PC.
                    sendInput(hotKey.keyCombination);
                } catch (Exception ex) {
                    Log.e("", ex.getMessage());
                    System.out.println(ex);
                }
            }
        });

        hotKeysListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles edit mode, and closing the drawer below always leaves it.
                vibrator.vibrate(50);
                hotKeysAdapter.toggleEditMode();
                return false;
            }
        });

        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                hotKeysAdapter.disableEditMode();
            }
        });

        hotKeys = hotKeyStorage.loadHotKeys();
        hotKeysAdapter.setHotKeys(hotKeys);
    }

    /**
     * A missing Wi-Fi connection only shows a long toast; the scan still starts. The list is
     * cleared under lock before scanning, so results from an earlier scan cannot mix with new
     * ones.
     */
    private void startScan() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (!wifi.isConnected())
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_connect_to_wifi), Toast.LENGTH_LONG).show();

            synchronized (lock) {
                computers.clear();
                computersAdapter.setNodes(computers);
            }

            // The searching state is shown only when nothing is selected; an active PC keeps its
            // name displayed during a rescan.
            if (activeComputer == null) {
                activeComputerView.setText(R.string.searching);
                progressBar.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    circleScreen.setBackground(getResources().getDrawable(R.drawable.gradient_gloss));
            }

            // The refresh button turns into a stop button while scanning; resetScanUi puts the
            // refresh icon back.
            refreshComputersButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop, 0, 0);
            indeterminateProgress.setIndeterminate(true);
            // Re-read from storage so the scanner is given the most recently saved PC address as
            // its hint.
            lastComputerAddress = hotKeyStorage.getActiveAddress();
            computerScanner.startScan(lastComputerAddress);

        } catch (Exception ex) {
            Log.e("", ex.getMessage());
            System.out.println(ex);
        }
    }

    /**
     * Stops the scanner and then restores the idle scan UI right away, without waiting for
     * onScanFinished.
     */
    private void stopScan() {
        computerScanner.stopScan();
        browseListener.resetScanUi();
    }

    /**
     * The adapter is told which node is active before it gets the list, so it can mark that entry
     * when redrawing.
     */
    private void refreshComputersList() {
        computersAdapter.selectedNode = activeComputer;
        computersAdapter.setNodes(computers);
    }

    private void showHotKeyDialog() {
        AddHotKeyFragment hotKeyDialogFragment = new AddHotKeyFragment();
        hotKeyDialogFragment.show(getSupportFragmentManager(), "HotKeyDialog");
    }

    /**
     * All three lights go dark, then light one by one from the third to the first at 50, 100 and
     * 150 ms. They go dark again in the same order at 300, 400 and 500 ms, so the sequence ends
     * with all three dark.
     */
    private void flashLightsSequence() {
        UiHelper.runOnUiThreadThen(this, new Task() {
            @Override
            public void execute() {
                lightIndicator1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                lightIndicator2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                lightIndicator3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightIndicator3.clearColorFilter();
                    }
                }, 50);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightIndicator2.clearColorFilter();
                    }
                }, 100);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightIndicator1.clearColorFilter();
                    }
                }, 150);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightIndicator3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                    }
                }, 300);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightIndicator2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                    }
                }, 400);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightIndicator1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                    }
                }, 500);
            }
        });
    }

    /**
     * Tints all three lights red at once and returns them to dark after 400 ms.
     */
    private void flashRedLights() {
        UiHelper.runOnUiThreadThen(this, new Task() {
            @Override
            public void execute() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightIndicator1.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                        lightIndicator2.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                        lightIndicator3.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                    }
                }, 0);


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lightIndicator1.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                        lightIndicator2.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                        lightIndicator3.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                    }
                }, 400);
            }
        });
    }

    /**
     * First tick after 100 ms, then every 5000 ms. Each tick both updates the clock and re-probes
     * the PC, so an unreachable PC is noticed within about five seconds.
     */
    private void startClock() {
        ClockTask clockTask = new ClockTask();
        timer.scheduleAtFixedRate(clockTask, 100, 5000);
    }

    public void BrightnessDownBtnOnClick(View view) {
        try {
            blinkView(view);
            sendCommand(PcCommand.BrightnessDown);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    public void BrightnessUpBtnOnClick(View view) {
        try {
            blinkView(view);
            sendCommand(PcCommand.BrightnessUp);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    public void MuteBtnOnClick(View view) {
        try {
            blinkView(view);
            sendCommand(PcCommand.Mute);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    /**
     * The dimming feedback runs on every press, including the one that only arms power-off.
     */
    public void PowerOffBtnOnClick(View view) {
        blinkView(view);

        // Power off needs a second press within two seconds
        Date now = new Date(System.currentTimeMillis() - 2000);
        if (lastPowerPress == null || lastPowerPress.before(now)) {
            lastPowerPress = new Date(System.currentTimeMillis());
            showToast("Press the power button one more time", Toast.LENGTH_SHORT);
            return;
        }

        try {
            sendCommand(PcCommand.PowerOff);
            vibrator.vibrate(100);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    public void TimerBtnOnClick(View view) {
        try {
            blinkView(view);
            sendCommand(PcCommand.SetTimer);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    public void VolumeDownBtnOnClick(View view) {
        try {
            blinkView(view);
            sendCommand(PcCommand.VolumeDown);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    public void VolumeUpBtnOnClick(View view) {
        try {
            blinkView(view);
            sendCommand(PcCommand.VolumeUp);
            // During the setup wizard, pressing volume up moves the wizard on to its next step
            // display.
            if (setupWizard.running)
                setupWizard.showStep();
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    /**
     * Saves the key persistently, appends it to the in-memory list, leaves edit mode and hands the
     * adapter the updated list.
     */
    public void addHotKey(HotKey hotKey) {
        hotKeyStorage.saveHotKey(hotKey);
        hotKeys.add(hotKey);
        hotKeysAdapter.disableEditMode();
        hotKeysAdapter.setHotKeys(hotKeys);
    }

    /**
     * Case-insensitive name comparison, so "F11" and "f11" count as the same hot key.
     */
    public boolean hasHotKey(String name) {
        for (int i = 0; i < hotKeys.size(); i++) {
            if (hotKeys.get(i).name.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    public void nextTrackBtnOnClick(View view) {
        try {
            blinkView(view);
            sendCommand(PcCommand.NextTrack);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    public void onAboutBtnClick(View view) {
        AboutDialog dialogFragment = new AboutDialog();
        dialogFragment.show(getSupportFragmentManager(), "AboutDialog");
        blinkView(view);
        vibrator.vibrate(15);
    }

    public void onAddHotKeyClick(View v) {
        vibrator.vibrate(13);
        showHotKeyDialog();
        hotKeysAdapter.disableEditMode();

        if (setupWizard.running)
            setupWizard.showStep();
    }

    /**
     * While the setup wizard runs, Back does not close open drawers and goes straight to the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        if (!setupWizard.running) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
                return;
            }
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Mirrors the checkbox into computerScanner.fullScan and colors the label to show whether deep
     * scanning is on.
     */
    public void onClickDeepScanModeCB(View view) {
        TextView deepScanModeText = (TextView) findViewById(R.id.deepScanModeTV);
        CheckBox cb = (CheckBox) findViewById(R.id.deepScanModeCB);

        if (cb.isChecked()) {
            computerScanner.fullScan = true;
            deepScanModeText.setTextColor(getResources().getColor(R.color.progress_state1));
        } else {
            computerScanner.fullScan = false;
            deepScanModeText.setTextColor(getResources().getColor(R.color.lightBlue));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters from here on: the views and adapters must exist before the clock ticks,
        // the scan fills the list or initHotKeys seeds defaults.
        MainActivity.instance = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        initViews();
        startClock();
        startScan();
        flashLightsSequence();
        initHotKeys();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the Timer stops ClockTask, so no further clock updates or PC probes run after
        // the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    public void onHolderClick(View view) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // The volume keys drive the PC instead of the phone. Returning true consumes them, so
            // the phone's own volume stays unchanged; every other key, Back among them, goes to
            // super.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                blinkView(findViewById(R.id.volumeDownBtn));
                sendCommand(PcCommand.VolumeDown);
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                blinkView(findViewById(R.id.volumeUpBtn));
                sendCommand(PcCommand.VolumeUp);
            }
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The same button starts a scan when the scanner is idle and stops the running one otherwise.
     */
    public void onRefreshComputersClick(View v) {
        vibrator.vibrate(13);

        if (computerScanner.isIdle)
            startScan();
        else
            computerScanner.stopScan();
    }

    public void playPauseBtnOnClick(View view) {
        try {
            blinkView(view);
            sendCommand(PcCommand.PlayPause);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    public void previousTrackBtnOnClick(View view) {
        try {
            blinkView(view);
            sendCommand(PcCommand.PreviousTrack);
        } catch (Exception ex) {
            showToast("Oops...", Toast.LENGTH_SHORT);
            Log.e("", ex.getMessage());
        }
    }

    /**
     * Receives scanner events: each found node goes through addComputer under lock, and the end of
     * a scan restores the idle UI.
     */
    private class BrowseListener implements ComputerScanner.ScanListener {
        /**
         * Runs on the UI thread. With no PC selected it also drops the client and shows the prompt
         * to pick one; with a PC selected it only restores the active background.
         */
        private void resetScanUi() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activeComputer != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            circleScreen.setBackground(getResources().getDrawable(R.drawable.gradient_gloss));
                    } else {
                        activeClient = null;
                        activeComputerView.setText(getString(R.string.selectActiveComputer));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            circleScreen.setBackground(getResources().getDrawable(R.drawable.circle_orange));
                    }

                    progressBar.setVisibility(View.GONE);
                    indeterminateProgress.setIndeterminate(false);
                    refreshComputersButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.refresh, 0, 0);

                    if (setupWizard.running)
                        setupWizard.resumeAtStep();
                }
            });
        }

        @Override
        public void onNodeFound(LanNodeInfo node) {
            try {
                synchronized (lock) {
                    System.out.println("Computer was founded!");
                    // Holding lock keeps this from interleaving with ClockTask and list clicks on
                    // the shared computers list. The schema probe inside addComputer runs while
                    // the lock is held.
                    addComputer(node);
                }
            } catch (Exception ex) {
                Log.e("", ex.getMessage());
                System.out.println(ex);
            }
        }

        @Override
        public void onScanFinished(Map<String, LanNodeInfo> nodes) {
            System.out.println("Browsing is completed!");
            resetScanUi();
        }
    }

    /**
     * Runs on the java.util.Timer background thread; view updates are posted to the UI thread,
     * while the PC probe runs here.
     */
    class ClockTask extends TimerTask {
        private void updateClock() {
            // 24-hour hours and minutes, for example "14:05".
            DateFormat df = new SimpleDateFormat("HH:mm");
            String time = df.format(new Date());
            currentTimeView.setText(time);
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateClock();
                    } catch (Exception ex) {
                        Log.println(Log.ERROR, "", ex.getMessage());
                    }
                }
            });

            try {
                synchronized (lock) {
                    // An active PC is re-probed on each tick. If it stops answering, addComputer
                    // clears the selection. If its version no longer matches, selectComputer is
                    // not reached on this path, because the node stays active and connected.
                    if (activeComputer != null) {
                        addComputer(activeComputer);
                        return;
                    }
                    // With nothing active but a remembered address in the list, that PC is
                    // re-probed on each tick and gets selected as soon as it answers. If the
                    // address is not in the list yet, the tick does nothing.
                    if (!lastComputerAddress.isEmpty()) {
                        int index = indexOfComputer(lastComputerAddress);
                        if (index == -1)
                            return;

                        LanNodeInfo computer = computers.get(index);
                        addComputer(computer);
                        return;
                    }
                }
            } catch (Exception ex) {
                Log.println(Log.ERROR, "", ex.getMessage());
            }
        }
    }

}
