/*
 * Runs a single screen that finds a Bluetooth LE speaker, connects to it and turns the speaker's
 * settings into on-screen controls. When there is no speaker, onStart starts a scan that keeps the
 * strongest device whose name contains a resource prefix. A 500 ms poll then builds a Speaker from
 * that device, and speakerConnectedAndReady builds the page from the model's features and link
 * state. Control edits go out through speaker.setControlValue, with a key chosen from
 * masterSelected and eqReverbASelected, and speaker callbacks post view updates to a main-looper
 * handler. A disconnect leads to a reconnect attempt and then a reset and rescan, and firmware
 * updates check a server, download a binary and upload it to the speaker.
 */
package com.valtanix.behringer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtanix.behringer.UIComponents.ButtonRotary;
import com.valtanix.behringer.UIComponents.ControlOptionsLayout;
import com.valtanix.behringer.UIComponents.EQReverbLayout;
import com.valtanix.behringer.UIComponents.EQSliders;
import com.valtanix.behringer.UIComponents.FirmwareUpdateLayout;
import com.valtanix.behringer.UIComponents.InputLineLayout;
import com.valtanix.behringer.UIComponents.LockView;
import com.valtanix.behringer.UIComponents.MasterVolumesLayout;
import com.valtanix.behringer.UIComponents.MeterLevelView;
import com.valtanix.behringer.UIComponents.OnSwipeTouchListener;
import com.valtanix.behringer.UIComponents.Rotary;
import com.valtanix.behringer.UIComponents.SwipeButton;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;
import com.valtanix.behringer.networking.AuthenticateRequest;
import com.valtanix.behringer.networking.FirmwareRequest;
import com.valtanix.behringer.networking.models.FirmwareVersionResponseBody;

import java.io.FileInputStream;
import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity owns every view and also acts as the speaker's change listener. The speaker reports
 * through the speaker* methods, while the lock view and the control options layout report through
 * onLockStatusChanged, onPasswordChanged and onOptionStateChanged. Speaker callbacks post their
 * view changes to uiThreadHandler, so the views are touched on the main looper whatever thread
 * made the call.
 */
public class MainActivity extends AppCompatActivity implements Speaker.SpeakerChangeListener, LockView.Delegate, ControlOptionsLayout.Delegate {
    private static final String TAG = "MainActivity";
    /**
     * Filled by setSettingsLayoutOffscreen from the default display size, in pixels.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Read by the listeners of the general EQ sliders. Bass, mid and treble changes are sent only
     * while this equals 0, which is also the default value of an int field.
     */
    int eqSelected;
    boolean has2EQ;

    /**
     * Which input line the EQ/reverb panel shows: true for input A, false for input B. Together
     * with masterSelected it picks one of four keys for every per-input bass, treble and reverb
     * value, both when sending and when applying incoming changes.
     */
    private boolean eqReverbASelected = true;
    private LockView lockView;

    /**
     * Loaded from a string resource in onCreate. A scanned device counts as a candidate when its
     * advertised name contains this text anywhere, not only at the start.
     */
    String bluetoothDevicePrefix;

    private Button eqButton;

    private Button eqReverbButtonA;
    private Button eqReverbButtonB;

    private RelativeLayout eqSlidersLayout;
    private EQReverbLayout eqReverbLayout;

    private RelativeLayout searchingScreen;
    private RelativeLayout dfuStateScreen;

    private RelativeLayout rootView;

    private Button settingsButton;
    private RelativeLayout settingsLayout;
    private ButtonRotary settingsButtonRotary;

    private RelativeLayout mainRelativeLayout;

    private LinearLayout inputLineSelectLayout;
    private TextView masterInputLineSelect;
    private TextView slaveInputLineSelect;

    private LinearLayout volumeRotariesLinearLayout;
    private InputLineLayout inputALineLayout;
    private MeterLevelView inputAMeterLevelView;
    private Rotary inputAVolumeMasterRotary;

    private InputLineLayout inputBLineLayout;
    private MeterLevelView inputBMeterLevelView;
    private Rotary inputBVolumeMasterRotary;

    private InputLineLayout inputMP3LineLayout;
    private MeterLevelView inputMP3MeterLevelView;
    private Rotary inputMP3VolumeRotary;

    private InputLineLayout inputBluetoothLineLayout;
    private MeterLevelView inputBluetoothMeterLevelView;
    private Rotary inputBluetoothVolumeMasterRotary;

    /**
     * The strongest signal seen among candidates in the current scan. startLeScan resets it to
     * -1000 so that any real reading from the new scan can replace it.
     */
    private int highestRssi;

    private ControlOptionsLayout controlOptionsLayout;
    private FirmwareUpdateLayout firmwareUpdateLayout;

    private Rotary volumeMasterRotary;
    private Rotary subRotary;
    private Rotary balanceRotary;

    private EQSliders eqSliders;
    private EQSliders eqReverbSliders;
    private SeekBar reverbSeekbar;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback bluetoothLeScanCallback;

    /**
     * Created at field initialisation with no looper argument, so it uses the looper of the thread
     * that constructs the activity. It carries the repeating getSpeakerRunnable polls.
     */
    final Handler foundSpeakerHandler = new Handler();

    /**
     * The speaker being controlled, or null while searching. resetSpeaker sets it back to null, so
     * callbacks and delayed tasks check it before use.
     */
    private Speaker speaker;

    /**
     * Which side of a linked pair the input controls show and address: true for master, false for
     * slave. Meter readings and incoming values for the side not shown are dropped.
     */
    private boolean masterSelected = true;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private TextView currentFirmwareVersionText;

    /**
     * Set in setSettingsLayoutOffscreen. It is both the settings panel's width and the distance
     * both panels slide in settingsTransition.
     */
    private int settingsLayoutWidth;

    private SwipeButton dfuScreenUpdateFirmwareButton;
    private SwipeButton updateFirmwareButton;

    /**
     * Bound to the main looper in onCreate. Every view change caused by a speaker callback goes
     * through it, and so do the delayed connect, reconnect and rescan steps.
     */
    private Handler uiThreadHandler;

    /**
     * The best candidate found so far. The scan callbacks write it, and getSpeakerRunnable reads
     * it and builds a Speaker once it is non-null.
     */
    private BluetoothDevice highestStrengthStereoDevice;

    /**
     * The link state the current page was built for. speakerDidChangeStereoMode compares against
     * it so the page is rebuilt only when the link state actually flips.
     */
    private boolean isLinked = false;
    /**
     * True while the settings panel is slid in. It decides which way settingsTransition moves and
     * which swipe direction does anything.
     */
    private boolean isInSettings;

    /**
     * True between onStart and onStop. The delayed reconnect and rescan tasks and the permission
     * result check it, so scanning is not restarted while the activity is stopped.
     */
    private boolean isOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helpers.setDisplayMetrics(this);
        setContentView(R.layout.activity_main);
        bluetoothDevicePrefix = getResources().getString(R.string.speaker_prefix);
        uiThreadHandler = new Handler(Looper.getMainLooper());
        isInSettings = false;
        rootView = findViewById(R.id.rootView);

        settingsLayout = findViewById(R.id.settings_layout);
        settingsLayout.setVisibility(View.VISIBLE);

        dfuStateScreen = findViewById(R.id.dfuStateScreen);
        dfuStateScreen.setVisibility(View.GONE);

        mainRelativeLayout = findViewById(R.id.main_layout);
        // startLeScan overwrites this with -1000 before any scan result can be compared against
        // it.
        highestRssi = Integer.MIN_VALUE;

        searchingScreen = findViewById(R.id.searchingScreen);

        volumeRotariesLinearLayout = findViewById(R.id.volumeRotariesLinearLayout);

        // Needs settingsLayout to be found first. It runs before the first layout pass, so the
        // panel is never drawn in place.
        setSettingsLayoutOffscreen();

        // Only permission is handled here. Scanning starts in onStart, which the framework calls
        // after onCreate.
        requestLocationPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With a speaker, resetSpeaker disconnects it and clears the views built for it. With no
        // speaker there is nothing to release.
        if (speaker != null) {
            resetSpeaker();
            Log.d(TAG, "Getting destroyed");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isOpen is set before the branch so tasks posted during this call see the activity as
        // open. On the first start there is no speaker, so a scan begins; on a later return, a
        // speaker that has dropped is reconnected directly rather than found again by scanning.
        isOpen = true;
        if (speaker == null) {
            startLeScan();
        } else if (!speaker.connected()) {
            speaker.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the scan and any pending poll, but leaves a connected speaker connected. Clearing
        // isOpen makes pending reconnect and rescan tasks from speakerDisconnected do nothing.
        stopLeScan();
        isOpen = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A scan started before the grant finds nothing, so it starts again once granted.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && isOpen && speaker == null) {
            stopLeScan();
            startLeScan();
        }
    }

    /*
    Ensure the user has location permissions and request them if they do not
     */
    private void requestLocationPermission() {

        // The dialog appears only on API 23 and later, and only when coarse location is not yet
        // granted. Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect beacons.");
            // The OK button has no listener of its own, so pressing it only dismisses the dialog.
            // Any dismissal, by OK or by the back button, reaches the dismiss listener, which
            // makes the system permission request.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The SDK check is repeated because requestPermissions exists only from API
                    // 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                }

            });
            builder.show();

        }
    }

    /**
     * Starts BLE scanning. Listens for speaker matching based on name.
     * If found, establishes a connection.
     */
    private void startLeScan() {

        // getBluetoothLeScanner returns null while Bluetooth is off. In that case no scan starts,
        // but findSpeaker still polls every 500 ms without finding anything until stopLeScan
        // removes the poll.
        bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Clearing the best device and its signal strength makes each scan start fresh, so a
        // device kept from an earlier scan is not reused.
        highestStrengthStereoDevice = null;
        highestRssi = -1000;
        if (bluetoothLeScanner != null) {
            scanCallback = new ScanCallback() {

                @Override
                public void onScanFailed(int errorCode) {

                    Log.d("onScanFailed", Integer.toString(errorCode));
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {

                    Log.d(TAG, "Got scan results " + results.size());
                    for (ScanResult r : results) {
                        // this inside the anonymous class is the ScanCallback, so batch results
                        // and single results take the same lock while updating the rssi/device
                        // pair.
                        synchronized (this) {
                            Log.d("onBatchScanResults", r.getDevice().toString());

                            // A device whose name is null is skipped before contains is called.
                            // For example, candidates at -70, -60 and -65 in that order: -70
                            // replaces -1000, -60 replaces -70, and -65 is ignored, so the -60
                            // device is kept. An equal reading never replaces the device already
                            // kept.
                            if (r.getDevice().getName() != null && r.getRssi() > highestRssi && r.getDevice().getName().contains(bluetoothDevicePrefix)) {
                                highestRssi = r.getRssi();
                                highestStrengthStereoDevice = r.getDevice();
                            }
                        }
                    }
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.d(TAG, "Got scan result");
                    synchronized (this) {
                        Log.d(TAG, "onScanResult " + result.getDevice().toString());
                        Log.d(TAG, "onScanResult Name: " + result.getDevice().getName());
                        Log.d(TAG, "onScanResult rssi: " + result.getRssi());
                        Log.d(TAG, "onScanResult state: " + result.getDevice().getBondState());

                        if (result.getDevice().getName() != null && result.getRssi() > highestRssi && result.getDevice().getName().contains(bluetoothDevicePrefix)) {
                            highestRssi = result.getRssi();
                            highestStrengthStereoDevice = result.getDevice();
                        }
                    }

                    super.onScanResult(callbackType, result);
                }

            };
            // startScan with only a callback uses default scan settings. flushPendingScanResults
            // right after it asks the stack to hand any queued batch results to the same callback.
            bluetoothLeScanner.startScan(scanCallback);
            bluetoothLeScanner.flushPendingScanResults(scanCallback);
            Log.d(TAG, "Started scan!");
        }
        // Polling starts whether or not a scanner was obtained.
        findSpeaker();

    }

    /**
     * Stops scanning and removes associated callbacks for LeScanning and Speaker finding.
     */
    private void stopLeScan() {
        // The scanner field is null when no scanner was obtained. Removing getSpeakerRunnable ends
        // the 500 ms polling, so no Speaker is built from this scan after the stop.
        if (bluetoothLeScanner != null)
            bluetoothLeScanner.stopScan(scanCallback);
        foundSpeakerHandler.removeCallbacks(getSpeakerRunnable);
    }

    /**
     * Places the settings layout just off the right edge of the screen so it can be swiped in.
     * Width also set accordingly
     */
    private void setSettingsLayoutOffscreen() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        RelativeLayout.LayoutParams settingsLinearLayoutParams = (RelativeLayout.LayoutParams) settingsLayout.getLayoutParams();
        // The left margin puts the panel's left edge on the last pixel column, and the matching
        // negative right margin lets it extend past the parent's right edge. For a 1080-pixel-wide
        // screen the margins are 1079 and -1079.
        settingsLinearLayoutParams.setMargins(screenWidth - 1, 0, -screenWidth + 1, 0);

        // For a 1080-pixel screen the panel is 930 wide. settingsTransition then shifts both
        // panels by -930, which moves the panel's left edge to 149 and leaves about the last 150
        // pixels of the main page in view on the left.
        settingsLayoutWidth = screenWidth - 150;
        settingsLinearLayoutParams.width = settingsLayoutWidth;

    }

    /**
     * Sets up the action bar settings button and the swipe gestures that toggle the settings page.
     */
    private void initializeActionBar() {

        // Called again on every connection, and each setter replaces the listener installed the
        // previous time.
        settingsButton = findViewById(R.id.status_bar_settings_button);

        //initializes the coordinates and click listener for swiping left or right on the screen to transition to the settings screen/main control screen accordingly.
        rootView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                // A left swipe only opens the panel and a right swipe only closes it, while the
                // button toggles in either state.
                if (!isInSettings) {
                    settingsTransition();
                }
            }

            @Override
            public void onSwipeRight() {
                if (isInSettings) {
                    settingsTransition();
                }
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsTransition();
            }
        });
    }

    /**
     * Animates the movement between the control page and the settings page and swaps the action bar button.
     */
    private void settingsTransition() {
        // translationX is relative to the laid-out position. -settingsLayoutWidth brings the panel
        // onto the screen, and 0 returns both views to their laid-out places, each in a 100 ms
        // animation.
        if (!isInSettings) {
            //slide in the settings page, slide out the main control page, and change the actionBar button to BACK button.
            isInSettings = true;
            settingsLayout.animate().translationX(-settingsLayoutWidth).setDuration(100);
            mainRelativeLayout.animate().translationX(-settingsLayoutWidth).setDuration(100);
            // The button's background switches between the back selector and the gear selector to
            // match the panel state.
            settingsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.settings_page_back_button_selector, null));
        } else {
            //slide in the main control page, slide out the settings page, and change the actionBar button to GEAR button.
            isInSettings = false;
            settingsLayout.animate().translationX(0).setDuration(100);
            mainRelativeLayout.animate().translationX(0).setDuration(100);
            settingsButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.settings_button_selector, null));
        }
    }

    /**
     * Runnable that attempts to find if speaker has been found.
     * If speaker has not been found, rerun in 500ms based on foundSpeakerHandler.
     */
    private Runnable getSpeakerRunnable = new Runnable() {
        @Override
        public void run() {
            if (highestStrengthStereoDevice != null) {


                // runOnUiThread runs the action at once when the caller is already on the UI
                // thread and posts it otherwise. The new Speaker is given this activity, which it
                // then reports to through the listener methods.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Found speaker: " + highestStrengthStereoDevice);
                        speaker = new Speaker(highestStrengthStereoDevice, MainActivity.this, MainActivity.this);

                    }
                });
                // This branch does not repost, and stopLeScan also ends the scan, so the search
                // stops once a device is found.
                stopLeScan();
            } else {
                Log.d(TAG, "No speaker: " + highestStrengthStereoDevice);
                if (foundSpeakerHandler != null) {
                    // Reposting itself keeps the poll going every 500 ms until a candidate appears
                    // or stopLeScan removes it.
                    foundSpeakerHandler.postDelayed(this, 500);
                }
            }
        }
    };

    /**
     * Runs getSpeakerRunnable after 500ms.
     * Ensures that its no already running, if so, will clear all instances of the runnable and then rerun
     * Handler will rerun the runnable if speaker is not found - sort of acts a delegate method for finding speaker
     */
    private void findSpeaker() {
        // Removing first keeps at most one copy pending, so calling startLeScan again does not
        // start a second parallel poll.
        foundSpeakerHandler.removeCallbacks(getSpeakerRunnable);
        foundSpeakerHandler.postDelayed(getSpeakerRunnable, 500);
    }

    /**
     * Sets text in the action bar at top, stripping out "DFU" appendage on the speaker name.
     *
     * @param actionBarTitle Title of action bar.
     */
    private void setActionBarTitle(String actionBarTitle) {
        TextView actionBarTextView = findViewById(R.id.action_bar_title);
        if (actionBarTextView != null) {
            // replaceAll treats "DFU" as a pattern with no special characters, so every occurrence
            // is removed. For example, "Unit DFU" becomes "Unit ". If the layout has no title
            // view, nothing happens.
            actionBarTextView.setText(actionBarTitle.replaceAll("DFU", ""));
        }
    }

    /**
     * For models with the FirmwareUpdate feature, this shows the current version and wires the
     * swipe button to download. The button stays hidden until fetchLatestFirmwareVersion finds a
     * newer version, and other models hide the whole section. It also reassigns
     * updateFirmwareButton, a field the DFU screen uses for its own button, so the last
     * initialiser to run owns it.
     */
    private void initializeUpdateFirmwareLayout() {

        firmwareUpdateLayout = findViewById(R.id.firmwareUpdateLayout);
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.FirmwareUpdate)) {
            firmwareUpdateLayout.setVisibility(View.VISIBLE);

            currentFirmwareVersionText = firmwareUpdateLayout.findViewById(R.id.currentFirmwareVersionTextView);
            // Fills the firmware_version string resource with the speaker's current version text.
            currentFirmwareVersionText.setText(getString(R.string.firmware_version, speaker.getFirmwareVersion().toString()));

            updateFirmwareButton = firmwareUpdateLayout.findViewById(R.id.updateFirmwareButton);
            updateFirmwareButton.initSwipeButton(new SwipeButton.OnChangeListener() {
                @Override
                public void swipeConfirmed() {
                    fetchLatestFirmwareBinary();
                }

                @Override
                public void swipeCancelled() {
                }
            });
            updateFirmwareButton.setVisibility(View.GONE);
        } else {
            firmwareUpdateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Initializes all objects on main control page by checking for correct feature availability
     */
    private void initializeMainPage() {
        // The rows are cleared even when there is no speaker. The page is rebuilt from scratch on
        // each connection, after each DFU update and after each change of link state.
        volumeRotariesLinearLayout.removeAllViews();

        if (speaker != null) {
            // The fresh views show the master selected, whatever the page showed before.
            masterSelected = true;
            int volumeRotariesLinearLayoutId = R.layout.unlinked_input_lines_layout;

            // The model check comes first, so that model gets its own layout whether or not it is
            // linked. Any other model gets the linked or the unlinked layout.
            if (speaker.getSpeakerModel() == Speaker.SpeakerModel.MPA200BT) {
                volumeRotariesLinearLayoutId = R.layout.mpa200bt_input_lines_layout;
            } else if (speaker.isLinked()) {
                volumeRotariesLinearLayoutId = R.layout.linked_input_lines_layout;
            }

            // The inflated rows are added to volumeRotariesLinearLayout on the next line. The line
            // layouts below are looked up inside them.
            ViewGroup inputLinesLinearLayout = (ViewGroup) getLayoutInflater().inflate(volumeRotariesLinearLayoutId, null);

            volumeRotariesLinearLayout.addView(inputLinesLinearLayout);

            eqReverbLayout = findViewById(R.id.eqReverbLayout);
            eqReverbLayout.setVisibility(View.GONE);

            MasterVolumesLayout masterVolumeRelativeLayout = findViewById(R.id.master_volumes_layout);
            // A layout without an MP3 row leaves inputMP3LineLayout null, which
            // initializeMeterBars checks for.
            inputALineLayout = volumeRotariesLinearLayout.findViewById(R.id.inputLineALayout);

            inputBLineLayout = volumeRotariesLinearLayout.findViewById(R.id.inputLineBLayout);
            inputBluetoothLineLayout = volumeRotariesLinearLayout.findViewById(R.id.inputLineBluetoothLayout);
            inputMP3LineLayout = volumeRotariesLinearLayout.findViewById(R.id.inputLineMP3Layout);

            // The same three-way choice as the layout, so the rotary setup always matches the rows
            // that were just inflated.
            if (speaker.getSpeakerModel() == Speaker.SpeakerModel.MPA200BT) {
                initializeMPA200BTSpeakerRotaries();
            } else if (speaker.isLinked()) {
                initializeLinkedSpeakerRotaries();
            } else {
                initializeUnlinkedSpeakerRotaries();
            }

            initializeMasterVolumeRotaries(masterVolumeRelativeLayout);

            eqSlidersLayout = findViewById(R.id.eq_sliders_layout);

            // These buttons and both panel layouts must be assigned before initializeEqSliders,
            // because that method calls eqButtonPressed, which uses all of them.
            eqButton = findViewById(R.id.eq_button);
            eqReverbButtonA = inputALineLayout.getEqReverbButton();
            eqReverbButtonB = inputBLineLayout.getEqReverbButton();


            initializeMeterBars(inputLinesLinearLayout);

            initializeEqSliders();

            initializeLock();


            // With neither InputEQ nor InputReverb, the three EQ buttons are hidden; with either
            // feature, the grill view is hidden instead.
            if (!speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.InputEQ) && !speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.InputReverb)) {
                eqButton.setVisibility(View.GONE);
                eqReverbButtonA.setVisibility(View.GONE);
                eqReverbButtonB.setVisibility(View.GONE);
            } else {
                RelativeLayout grillLayout = findViewById(R.id.grill);
                grillLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inits master rotaries on main control page based on feature scheme outlined in speaker enum
     *
     * @param masterVolumesLayout the master volumes layout associated with the logic here.
     */
    private void initializeMasterVolumeRotaries(MasterVolumesLayout masterVolumesLayout) {
        // Master Rotary
        volumeMasterRotary = masterVolumesLayout.getVolumeMasterRotary();
        // The listener checks speaker because resetSpeaker can clear it while the rotary is still
        // on screen.
        volumeMasterRotary.initRotary(-81, 10, true, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                if (speaker != null)
                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.MasterVolume);
            }
        }, volumeMasterRotary.getLayoutParams().width);
        // After initRotary, the rotary is set to the master volume the speaker already holds.
        volumeMasterRotary.setCurrentValue(speaker.getMasterVolume());

        // Sub Rotary
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.Sub)) {
            // The sub control is set up and shown only for models with the Sub feature; otherwise
            // masterVolumesLayout hides it.
            subRotary = masterVolumesLayout.getSubRotary();
            subRotary.initRotary(-40, 10, true, new Rotary.OnChangeListener() {

                @Override
                public void currentValueChanged(int currentValue) {
                    if (speaker != null)
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.SubVolume);
                }
            }, subRotary.getLayoutParams().width);
            subRotary.setCurrentValue(speaker.getSubVolume());
            masterVolumesLayout.showSub();
        } else {
            masterVolumesLayout.hideSub();
        }

        // Balance Rotary
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.Balance) && speaker.isLinked()) {
            // Balance needs both the feature and a linked pair, so an unlinked speaker gets no
            // balance control even when its model supports one.
            balanceRotary = masterVolumesLayout.getBalanceRotary();
            balanceRotary.initRotary(-100, 100, true, new Rotary.OnChangeListener() {

                @Override
                public void currentValueChanged(int currentValue) {
                    if (speaker != null)
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.Balance);
                }
            }, balanceRotary.getLayoutParams().width, true);
            balanceRotary.setCurrentValue(speaker.getBalance());
            masterVolumesLayout.showBalance();
        } else {
            masterVolumesLayout.hideBalance();
        }
    }

    private void initializeEqSliders() {
        eqSliders = findViewById(R.id.eq_sliders);
        // initEQ receives whether the model has the MidEQ feature. All three listeners send under
        // the general Bass, Mid and Treble keys.
        eqSliders.initEQ(speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.MidEQ), new EQSliders.OnChangeListener() {
            @Override
            public void bassValueChanged(int bassValue) {
                if (speaker != null)
                    if (eqSelected == 0) {
                        speaker.setControlValue(bassValue, Speaker.SpeakerControlValueKey.Bass);
                    }
            }

            @Override
            public void midValueChanged(int midValue) {
                if (speaker != null)
                    if (eqSelected == 0) {
                        speaker.setControlValue(midValue, Speaker.SpeakerControlValueKey.Mid);
                    }
            }

            @Override
            public void trebleValueChanged(int trebleValue) {
                if (speaker != null)
                    if (eqSelected == 0) {
                        speaker.setControlValue(trebleValue, Speaker.SpeakerControlValueKey.Treble);
                    }
            }
        });
        // The sliders take the speaker's stored bass, mid and treble values after the listener is
        // attached.
        eqSliders.resetEQWithValues(speaker.getBassVolume(), speaker.getMidVolume(), speaker.getTrebleVolume());

        eqReverbSliders = findViewById(R.id.eq_reverb_sliders);
        // The per-input panel is built with false for the mid flag, its midValueChanged does
        // nothing, and it is always reset with a mid of 0. Only bass and treble travel per input.
        eqReverbSliders.initEQ(false, new EQSliders.OnChangeListener() {
            @Override
            public void bassValueChanged(int bassValue) {
                // Four keys are possible. For example, with the slave side shown and input B
                // selected, a bass change goes out as InputBBassSlave.
                if (speaker != null) {
                    if (masterSelected) {
                        if (eqReverbASelected) {
                            speaker.setControlValue(bassValue, Speaker.SpeakerControlValueKey.InputABassMaster);
                        } else {
                            speaker.setControlValue(bassValue, Speaker.SpeakerControlValueKey.InputBBassMaster);
                        }
                    } else {
                        if (eqReverbASelected) {
                            speaker.setControlValue(bassValue, Speaker.SpeakerControlValueKey.InputABassSlave);
                        } else {
                            speaker.setControlValue(bassValue, Speaker.SpeakerControlValueKey.InputBBassSlave);

                        }
                    }
                }
            }

            @Override
            public void midValueChanged(int midValue) {
            }

            @Override
            public void trebleValueChanged(int trebleValue) {
                if (speaker != null) {
                    if (masterSelected) {
                        if (eqReverbASelected) {
                            speaker.setControlValue(trebleValue, Speaker.SpeakerControlValueKey.InputATrebleMaster);
                        } else {
                            speaker.setControlValue(trebleValue, Speaker.SpeakerControlValueKey.InputBTrebleMaster);
                        }
                    } else {
                        if (eqReverbASelected) {
                            speaker.setControlValue(trebleValue, Speaker.SpeakerControlValueKey.InputATrebleSlave);
                        } else {
                            speaker.setControlValue(trebleValue, Speaker.SpeakerControlValueKey.InputBTrebleSlave);

                        }
                    }
                }
            }
        });
        // Starts on input A's master values, which matches eqReverbASelected starting true and
        // initializeMainPage setting masterSelected to true.
        eqReverbSliders.resetEQWithValues(speaker.getInputABassMaster(), 0, speaker.getInputATrebleMaster());

        reverbSeekbar = findViewById(R.id.reverb_seek);
        // With a max of 30, progress runs from 0 to 30, and ProgressBar clamps any stored value
        // outside that range.
        reverbSeekbar.setMax(30);
        reverbSeekbar.setProgress(speaker.getInputAReverbMaster());

        reverbSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // fromUser is true only for touch changes. Calls to setProgress from speaker
                // updates or panel switches are therefore not sent back to the speaker.
                if (fromUser) {
                    if (masterSelected) {
                        if (eqReverbASelected) {
                            speaker.setControlValue(progress, Speaker.SpeakerControlValueKey.InputAReverbMaster);
                        } else {
                            speaker.setControlValue(progress, Speaker.SpeakerControlValueKey.InputBReverbMaster);
                        }
                    } else {
                        if (eqReverbASelected) {
                            speaker.setControlValue(progress, Speaker.SpeakerControlValueKey.InputAReverbSlave);
                        } else {
                            speaker.setControlValue(progress, Speaker.SpeakerControlValueKey.InputBReverbSlave);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Makes the general EQ panel the one shown first and resets all three button backgrounds.
        eqButtonPressed(eqButton);

        if (!speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.InputEQ) && !speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.InputReverb)) {
            Log.d(TAG, "SETTING EQ VISIBILTIY TO FALSE");

            eqButton.setVisibility(View.GONE);
            eqReverbButtonA.setVisibility(View.GONE);
            eqReverbButtonB.setVisibility(View.GONE);
        } else {
            eqButton.setVisibility(View.VISIBLE);

            eqReverbButtonA.setVisibility(View.VISIBLE);
            eqReverbButtonB.setVisibility(View.VISIBLE);
            // With input EQ but no reverb, only the reverb bar is hidden. With reverb but no input
            // EQ, only the sliders are hidden. With both features, both stay visible.
            if (!speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.InputReverb)) {
                reverbSeekbar.setVisibility(View.GONE);
            } else if (!speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.InputEQ)) {
                eqReverbSliders.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The rotary holds the speaker and starts on the given key.
     */
    private void initializeSettingsButtonRotary(Speaker.SpeakerControlValueKey speakerControlValueKey) {
        settingsButtonRotary = findViewById(R.id.setting_button_rotary);
        settingsButtonRotary.setSpeaker(speaker);
        // The listener reads the rotary's key each time it sends. After onOptionStateChanged
        // switches the key, the same listener sends under the new key.
        settingsButtonRotary.initRotary(speakerControlValueKey, new ButtonRotary.OnChangeListener() {
            @Override
            public void valueChanged(int value) {
                if (speaker != null && settingsButtonRotary != null) {
                    speaker.setControlValue(value, settingsButtonRotary.getValueKey());
                }
            }
        });
        // The initial value comes from the speaker's stored value for that option.
        settingsButtonRotary.setValue(speaker.getValueForControlOption(speakerControlValueKey), true);
    }

    private void initializeControlOptions() {
        // Registers this activity as the delegate, so later option choices arrive in
        // onOptionStateChanged.
        controlOptionsLayout = findViewById(R.id.controlOptionsLayout);
        controlOptionsLayout.setDelegate(this);
        controlOptionsLayout.setSpeaker(speaker);

        Speaker.SpeakerControlValueKey controlValueKey = controlOptionsLayout.getSelectedKey();
        // With no selected key, the settings rotary is not set up here, and the callbacks that
        // check it for null skip their settings updates.
        if (controlValueKey != null) {
            initializeSettingsButtonRotary(controlValueKey);
        }
    }

    private void initializeMeterBars(ViewGroup inputLinesLinearLayout) {

        // The A, B and Bluetooth rows are used without a null check, so every inflated input
        // layout must contain them. Each meter receives the same clip percentage.
        inputAMeterLevelView = inputALineLayout.getMeterLevelView();
        inputAMeterLevelView.setClipPercentage(0.9f);

        inputBMeterLevelView = inputBLineLayout.getMeterLevelView();
        inputBMeterLevelView.setClipPercentage(0.9f);

        if (inputMP3LineLayout != null){
            inputMP3MeterLevelView = inputMP3LineLayout.getMeterLevelView();
            inputMP3MeterLevelView.setClipPercentage(0.9f);
        }

        inputBluetoothMeterLevelView = inputBluetoothLineLayout.getMeterLevelView();
        inputBluetoothMeterLevelView.setClipPercentage(0.9f);

    }

    /**
     * Inits rotaries for unlinked speaker layout by finding and initting all layouts accordingly
     */
    private void initializeUnlinkedSpeakerRotaries() {
        // Input Line A Rotary
        inputAVolumeMasterRotary = inputALineLayout.getInputRotary();
        // In the unlinked setup there is no side selector, and every change goes out under the
        // master keys.
        inputAVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                if (speaker != null)
                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeMaster);
            }
        }, 0);
        inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());

        // Input Line B Rotary
        inputBVolumeMasterRotary = inputBLineLayout.getInputRotary();
        inputBVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                if (speaker != null)
                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeMaster);
            }
        }, 0);
        inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());

        // Bluetooth Rotary
        inputBluetoothVolumeMasterRotary = inputBluetoothLineLayout.getInputRotary();

        // Bluetooth has a single key for both sides, so its listener does not look at
        // masterSelected.
        inputBluetoothVolumeMasterRotary.initRotary(-31, 0, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                Log.d(TAG, "BT: " + currentValue);

                if (speaker != null)
                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.BluetoothVolume);
            }
        }, 0);
        inputBluetoothVolumeMasterRotary.setCurrentValue(speaker.getInputBluetoothVolume());


    }

    /**
     * Sets up the one model with its own layout: the side selector when linked, plus A, B, MP3 and
     * Bluetooth rotaries. Each change goes to the master key or the slave key depending on
     * masterSelected. The MP3 row is used without a null check, so this model's layout must
     * include it.
     */
    private void initializeMPA200BTSpeakerRotaries() {
        inputLineSelectLayout = findViewById(R.id.inputLineSelectLayout);
        // The side selector is shown only for a linked pair, and its two buttons call
        // setMasterSelected.
        if (speaker.isLinked()) {
            inputLineSelectLayout.setVisibility(View.VISIBLE);

            masterInputLineSelect = findViewById(R.id.masterInputLineSelect);
            slaveInputLineSelect = findViewById(R.id.slaveInputLineSelect);

            masterInputLineSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMasterSelected(true);
                }
            });
            slaveInputLineSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMasterSelected(false);

                }
            });

        } else {
            inputLineSelectLayout.setVisibility(View.GONE);
        }

        inputAVolumeMasterRotary = inputALineLayout.getInputRotary();
        inputAVolumeMasterRotary.initRotary(-61, 10, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                if (speaker != null) {
                    if (masterSelected) {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeMaster);
                    } else {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeSlave);
                    }
                }
            }
        }, 0);
        // The rotary starts on the side currently selected. initializeMainPage has just set that
        // to master.
        if (masterSelected) {
            inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());
        } else {
            inputAVolumeMasterRotary.setCurrentValue(speaker.getInputASlaveVolume());
        }

        // Input Line B Rotary
        inputBVolumeMasterRotary = inputBLineLayout.getInputRotary();
        inputBVolumeMasterRotary.initRotary(-61, 10, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                if (speaker != null) {
                    if (masterSelected) {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeMaster);
                    } else {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeSlave);
                    }
                }
            }
        }, 0);
        if (masterSelected) {
            inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());
        } else {
            inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBSlaveVolume());
        }

        inputMP3VolumeRotary = inputMP3LineLayout.getInputRotary();
        inputMP3VolumeRotary.initRotary(-61, 10, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {

                if (speaker != null) {
                    if (masterSelected) {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputMP3VolumeMaster);
                    } else {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputMP3VolumeSlave);
                    }
                }

            }
        }, 0);
        if (masterSelected) {
            inputMP3VolumeRotary.setCurrentValue(speaker.getInputMP3MasterVolume());
        } else {
            inputMP3VolumeRotary.setCurrentValue(speaker.getInputMP3SlaveVolume());
        }

        // Bluetooth Rotary
        inputBluetoothVolumeMasterRotary = inputBluetoothLineLayout.getInputRotary();

        inputBluetoothVolumeMasterRotary.initRotary(-31, 0, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                Log.d(TAG, "BT: " + currentValue);
                if (speaker != null) {
                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.BluetoothVolume);
                }
            }
        }, 0);
        inputBluetoothVolumeMasterRotary.setCurrentValue(speaker.getInputBluetoothVolume());
    }

    /**
     * Sets up the linked layout: the side selector plus A, B and Bluetooth rotaries, each input
     * routed to the master key or the slave key by masterSelected.
     */
    private void initializeLinkedSpeakerRotaries() {
        inputLineSelectLayout = findViewById(R.id.inputLineSelectLayout);
        if (speaker.isLinked()) {
            inputLineSelectLayout.setVisibility(View.VISIBLE);

            masterInputLineSelect = findViewById(R.id.masterInputLineSelect);
            slaveInputLineSelect = findViewById(R.id.slaveInputLineSelect);

            masterInputLineSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMasterSelected(true);
                }
            });
            slaveInputLineSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMasterSelected(false);

                }
            });

        } else {
            inputLineSelectLayout.setVisibility(View.GONE);
        }

        // Input values are sent and loaded for whichever side masterSelected names, in the same
        // way as the model-specific setup.
        inputAVolumeMasterRotary = inputALineLayout.getInputRotary();
        inputAVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                if (speaker != null) {
                    if (masterSelected) {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeMaster);
                    } else {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputAVolumeSlave);
                    }
                }
            }
        }, 0);
        if (masterSelected) {
            inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());
        } else {
            inputAVolumeMasterRotary.setCurrentValue(speaker.getInputASlaveVolume());
        }

        // Input Line B Rotary
        inputBVolumeMasterRotary = inputBLineLayout.getInputRotary();
        inputBVolumeMasterRotary.initRotary(-66, 90, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                if (speaker != null) {
                    if (masterSelected) {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeMaster);
                    } else {
                        speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.InputBVolumeSlave);
                    }
                }
            }
        }, 0);
        if (masterSelected) {
            inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());
        } else {
            inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBSlaveVolume());
        }

        // Bluetooth Rotary
        inputBluetoothVolumeMasterRotary = inputBluetoothLineLayout.getInputRotary();

        inputBluetoothVolumeMasterRotary.initRotary(-31, 0, false, new Rotary.OnChangeListener() {

            @Override
            public void currentValueChanged(int currentValue) {
                Log.d(TAG, "BT: " + currentValue);
                if (speaker != null) {
                    speaker.setControlValue(currentValue, Speaker.SpeakerControlValueKey.BluetoothVolume);
                }
            }
        }, 0);
        inputBluetoothVolumeMasterRotary.setCurrentValue(speaker.getInputBluetoothVolume());
    }

    /**
     * Gives the lock view the link state and each side's lock flag from getLinkLockStatus. Lock
     * and passcode changes the user makes then reach onLockStatusChanged and onPasswordChanged.
     */
    private void initializeLock() {
        lockView = findViewById(R.id.lockView);
        lockView.setLinked(speaker.isLinked());

        lockView.setMasterLocked(speaker.getLinkLockStatus().isMasterLocked());
        lockView.setSlaveLocked(speaker.getLinkLockStatus().isSlaveLocked());

        lockView.setDelegate(this);
    }

    /**
     * First hides both panels and marks all three buttons unselected, then selects the one
     * matching v. A v that matches none of them leaves everything hidden.
     */
    public void eqButtonPressed(View v) {
        eqSlidersLayout.setVisibility(View.GONE);
        eqReverbLayout.setVisibility(View.GONE);

        eqButton.setBackgroundResource(R.drawable.input_line_background_not_selected);

        eqReverbButtonA.setBackgroundResource(R.drawable.input_line_background_not_selected);
        eqReverbButtonB.setBackgroundResource(R.drawable.input_line_background_not_selected);

        if (v == eqButton) {
            eqSlidersLayout.setVisibility(View.VISIBLE);
            eqButton.setBackgroundResource(R.drawable.input_line_background_selected);
        } else if (v == eqReverbButtonA) {
            // Choosing A or B loads that input's stored values for the side shown, so the sliders
            // never keep the other input's values.
            eqReverbASelected = true;
            eqReverbLayout.setVisibility(View.VISIBLE);
            eqReverbButtonA.setBackgroundResource(R.drawable.input_line_background_selected);

            if (masterSelected) {
                eqReverbSliders.resetEQWithValues(speaker.getInputABassMaster(), 0, speaker.getInputATrebleMaster());
                reverbSeekbar.setProgress(speaker.getInputAReverbMaster());
            } else {
                eqReverbSliders.resetEQWithValues(speaker.getInputABassSlave(), 0, speaker.getInputATrebleSlave());
                reverbSeekbar.setProgress(speaker.getInputAReverbSlave());
            }
        } else if (v == eqReverbButtonB) {
            eqReverbASelected = false;
            eqReverbLayout.setVisibility(View.VISIBLE);
            eqReverbButtonB.setBackgroundResource(R.drawable.input_line_background_selected);
            if (masterSelected) {
                eqReverbSliders.resetEQWithValues(speaker.getInputBBassMaster(), 0, speaker.getInputBTrebleMaster());
                reverbSeekbar.setProgress(speaker.getInputBReverbMaster());
            } else {
                eqReverbSliders.resetEQWithValues(speaker.getInputBBassSlave(), 0, speaker.getInputBTrebleSlave());
                reverbSeekbar.setProgress(speaker.getInputBReverbSlave());
            }
        }
    }

    /**
     * Helper method that updates user accordingly based on delegate call position
     */
    @Override
    public void speakerStartedDFU() {
        // The text includes the latest available version, which is read from the speaker when the
        // runnable runs.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateFirmwareButton != null) {
                    // Skipped when no firmware button has been set up yet.
                    updateFirmwareButton.updateSwipeBoxText(getString(R.string.updating_firmware) + " to " + speaker.getLatestAvailableFirmwareVersion().toString());
                }
            }
        });
    }

    /**
     * Helper method that updates user accordingly based on delegate call position with error code
     */
    @Override
    public void speakerDFUFailed() {
        // The result is reported to the firmware server before the UI update is posted. That call
        // reads the speaker's firmware versions, so nothing is reported once speaker is reset.
        notifyDFUResult("ERROR");
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateFirmwareButton != null) {
                    updateFirmwareButton.updateSwipeBoxText("Firmware Update Failed.");
                }
            }
        });
    }

    /**
     * Helper method that updates user accordingly based on delegate call position
     */
    @Override
    public void speakerFinishedUploadingDFU() {
        // As with failure, the result is reported before the text change is posted.
        notifyDFUResult("SUCCESS");
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateFirmwareButton != null) {
                    updateFirmwareButton.updateSwipeBoxText("Update Finished. Reconnecting to Speaker.");
                }
            }
        });
    }

    /**
     * Helper method that updates user accordingly based on delegate call position
     */
    @Override
    public void speakerFinishedDFUUpdate() {
        Log.d(TAG, "DFU done");
        // After 100 ms this runs the same rebuild as the normal branch of
        // speakerConnectedAndReady. It is skipped if the speaker was reset in the meantime.
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (speaker != null) {
                    dfuStateScreen.setVisibility(View.GONE);
                    initializeActionBar();
                    initializeMainPage();
                    initializeControlOptions();
                    addFirmwareUpdateLayout();
                    initializeLock();
                    setActionBarTitle(speaker.getName());
                    unlockAllControls();

                    fetchLatestFirmwareVersion();
                }
            }
        }, 100);
    }

    /**
     * Updates firmware progress bar on associated button
     *
     * @param percentageComplete the percentage complete to be updated to the progress bar
     */
    @Override
    public void speakerDFUProgressUpdated(final float percentageComplete) {
        // The final parameter is captured by the runnable and passed to the progress bar on the
        // main looper.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateFirmwareButton != null) {
                    updateFirmwareButton.updateProgressBar(percentageComplete);
                }
            }
        });
    }

    /**
     * Method notifies delegate that speaker has changed value at certain key.
     * Updates UI accordingly based on this.
     *
     * @param controlValue    speaker state under key being passed in
     * @param speakerControlValueKey SpeakerControlValueKey of where this speakerDidChange fires off of. Used for all subsequent logic.
     */
    @Override
    public void speakerDidChangeControlValue(final int controlValue, final Speaker.SpeakerControlValueKey speakerControlValueKey) {

        Log.d("speakerDidReceive", "key: " + controlValue + " value : " + speakerControlValueKey);

        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every branch checks the current view state on the main looper, so a change for a
                // panel that is not shown is dropped and reloaded from the speaker when that panel
                // is shown.
                switch (speakerControlValueKey) {

                    case InputAVolumeMaster:
                        if (inputAVolumeMasterRotary != null) {
                            if (masterSelected) {
                                inputAVolumeMasterRotary.setCurrentValue(controlValue);
                            }
                            // For a linked pair, an update for the side not shown switches the
                            // view to that side. For example, with the slave side shown,
                            // InputAVolumeMaster calls setMasterSelected(true), which reloads the
                            // rotaries from the speaker's master getters and highlights the master
                            // button.
                            if (speaker != null && speaker.isLinked() && !masterSelected) {
                                setMasterSelected(true);
                            }
                        }
                        break;
                    case InputAVolumeSlave:
                        if (!masterSelected) {
                            inputAVolumeMasterRotary.setCurrentValue(controlValue);
                        }
                        if (speaker != null && speaker.isLinked() && masterSelected) {
                            setMasterSelected(false);
                        }
                        break;
                    case InputBVolumeMaster:
                        if (inputBVolumeMasterRotary != null) {
                            if (masterSelected) {
                                inputBVolumeMasterRotary.setCurrentValue(controlValue);
                            }
                            if (speaker != null && speaker.isLinked() && !masterSelected) {
                                setMasterSelected(true);
                            }
                        }
                        break;
                    case InputBVolumeSlave:
                        if (!masterSelected) {
                            inputBVolumeMasterRotary.setCurrentValue(controlValue);
                        }
                        if (speaker != null && speaker.isLinked() && masterSelected) {
                            setMasterSelected(false);
                        }
                        break;
                    case InputMP3VolumeMaster:
                        // MP3 updates touch only the side shown and never switch sides.
                        if (inputMP3VolumeRotary != null && masterSelected) {
                            inputMP3VolumeRotary.setCurrentValue(controlValue);
                        }
                        break;
                    case InputMP3VolumeSlave:
                        if (inputMP3VolumeRotary != null && !masterSelected) {
                            inputMP3VolumeRotary.setCurrentValue(controlValue);
                        }
                        break;
                    case BluetoothVolume:
                        if (inputBluetoothVolumeMasterRotary != null) {
                            inputBluetoothVolumeMasterRotary.setCurrentValue(controlValue);
                        }
                        break;
                    case MasterVolume:
                        if (volumeMasterRotary != null) {
                            volumeMasterRotary.setCurrentValue(controlValue);
                        }
                        break;
                    case SubVolume:
                        if (subRotary != null) {
                            subRotary.setCurrentValue(controlValue);
                        }
                        break;
                    case Mid:
                        if (eqSliders != null) {
                            eqSliders.setMidValue(controlValue);
                        }
                        break;
                    case Bass:
                        if (eqSliders != null) {
                            eqSliders.setBassValue(controlValue);
                        }
                        break;
                    case Treble:
                        if (eqSliders != null) {
                            eqSliders.setTrebleValue(controlValue);
                        }
                        break;
                    case Balance:
                        if (balanceRotary != null) {
                            balanceRotary.setCurrentValue(controlValue);
                        }
                        break;
                    case Position:
                        if (settingsButtonRotary != null) {
                            // Position stores the raw value in the speaker's settings A position
                            // object and then reads back its display name. The other settings keys
                            // look the name up in a static map of their payload class.
                            speaker.getSettingsA().getPositionSetting().setSpeakerValue(controlValue);
                            String state = speaker.getSettingsA().getPositionSetting().getValueName();
                            if (controlOptionsLayout != null) {
                                controlOptionsLayout.updateControlButtonState(Speaker.SpeakerControlValueKey.Position, state);
                            }
                        }
                        break;
                    case Mode:
                        if (settingsButtonRotary != null) {
                            // Mode uses the enum constant's name(). HPF, logo, crossover and phase
                            // use each entry's name field.
                            String state = SettingsADataPayload.ModeSetting.map.get(controlValue).name();
                            if (controlOptionsLayout != null) {
                                controlOptionsLayout.updateControlButtonState(Speaker.SpeakerControlValueKey.Mode, state);
                            }
                        }
                        break;
                    case HPF:
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.HPFSetting.map.get(controlValue).name;
                            if (controlOptionsLayout != null) {
                                controlOptionsLayout.updateControlButtonState(Speaker.SpeakerControlValueKey.HPF, state);
                            }
                        }
                        break;
                    case LogoSetting:
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.LogoSetting.map.get(controlValue).name;
                            if (controlOptionsLayout != null) {
                                controlOptionsLayout.updateControlButtonState(Speaker.SpeakerControlValueKey.LogoSetting, state);
                            }
                        }
                        break;
                    case Crossover:
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.Crossover.map.get(controlValue).name;
                            if (controlOptionsLayout != null) {
                                controlOptionsLayout.updateControlButtonState(Speaker.SpeakerControlValueKey.Crossover, state);
                            }
                        }
                        break;
                    case PhaseInvert:
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.PhaseInvert.map.get(controlValue).name;
                            if (controlOptionsLayout != null) {
                                controlOptionsLayout.updateControlButtonState(Speaker.SpeakerControlValueKey.PhaseInvert, state);
                            }
                        }
                        break;
                    case BacklightDim:
                        if (settingsButtonRotary != null) {
                            // A value of 1 means on; any other value means off.
                            String state = SettingsBDataPayload.isLcdBackLightOnString(controlValue == 1);
                            if (controlOptionsLayout != null) {
                                controlOptionsLayout.updateControlButtonState(Speaker.SpeakerControlValueKey.BacklightDim, state);
                            }
                        }
                        break;
                    case MonoSumming:
                        if (settingsButtonRotary != null) {
                            String state = SettingsBDataPayload.isMonoSummingOnString(controlValue == 1);
                            if (controlOptionsLayout != null) {
                                controlOptionsLayout.updateControlButtonState(Speaker.SpeakerControlValueKey.MonoSumming, state);
                            }
                        }
                        break;
                    case InputABassMaster:
                        // The eight per-input EQ keys and the four reverb keys apply only when the
                        // panel shows that input and that side. eqButtonPressed and
                        // setMasterSelected load the others from the speaker when their
                        // combination is shown.
                        if (masterSelected && eqReverbASelected && eqReverbSliders != null) {
                            eqReverbSliders.setBassValue(controlValue);
                        }
                        break;
                    case InputATrebleMaster:
                        if (masterSelected && eqReverbASelected && eqReverbSliders != null) {
                            eqReverbSliders.setTrebleValue(controlValue);
                        }
                        break;
                    case InputBBassMaster:
                        if (masterSelected && !eqReverbASelected && eqReverbSliders != null) {
                            eqReverbSliders.setBassValue(controlValue);
                        }
                        break;
                    case InputBTrebleMaster:
                        if (masterSelected && !eqReverbASelected && eqReverbSliders != null) {
                            eqReverbSliders.setTrebleValue(controlValue);
                        }
                        break;
                    case InputABassSlave:
                        if (!masterSelected && eqReverbASelected && eqReverbSliders != null) {
                            eqReverbSliders.setBassValue(controlValue);
                        }
                        break;
                    case InputATrebleSlave:
                        if (!masterSelected && eqReverbASelected && eqReverbSliders != null) {
                            eqReverbSliders.setTrebleValue(controlValue);
                        }
                        break;
                    case InputBBassSlave:
                        if (!masterSelected && !eqReverbASelected && eqReverbSliders != null) {
                            eqReverbSliders.setBassValue(controlValue);
                        }
                        break;
                    case InputBTrebleSlave:
                        if (!masterSelected && !eqReverbASelected && eqReverbSliders != null) {
                            eqReverbSliders.setTrebleValue(controlValue);
                        }
                        break;
                    case InputAReverbMaster:
                        if (masterSelected && eqReverbASelected && reverbSeekbar != null) {
                            reverbSeekbar.setProgress(controlValue);
                        }
                        break;
                    case InputBReverbMaster:
                        if (masterSelected && !eqReverbASelected && reverbSeekbar != null) {
                            reverbSeekbar.setProgress(controlValue);
                        }
                        break;
                    case InputAReverbSlave:
                        if (!masterSelected && eqReverbASelected && reverbSeekbar != null) {
                            reverbSeekbar.setProgress(controlValue);
                        }
                        break;
                    case InputBReverbSlave:
                        if (!masterSelected && !eqReverbASelected && reverbSeekbar != null) {
                            reverbSeekbar.setProgress(controlValue);
                        }
                        break;
                    default:
                        break;

                }
                // After the switch, for any key, the settings rotary takes the value if it
                // currently shows that key. It passes false as the second argument here, unlike
                // the true passed when an option is chosen.
                if (settingsButtonRotary != null) {
                    if (settingsButtonRotary.getValueKey() == speakerControlValueKey) {
                        settingsButtonRotary.setValue(controlValue, false);
                    }
                }
            }
        });
    }

    @Override
    public void speakerDidReceiveMeterValue(final int meterValue, final Speaker.SpeakerMeterKey speakerMeterKey) {
        // meterFilter maps the raw reading for this model. The mapping and the checks run on the
        // calling thread, and only the view update is posted.
        final float mappedMeterValue = Helpers.meterFilter(meterValue, speaker.getSpeakerModel());
        Log.d("speakerDidReceive", "key: " + speakerMeterKey + " value : " + meterValue + ", clip: " + speaker.getClipValue() + ", mapped: " + mappedMeterValue);
        // Readings for the side not shown are dropped, while the Bluetooth meter updates for
        // either side.
        switch (speakerMeterKey) {
            case InputAMaster:
                if (inputAMeterLevelView != null && masterSelected) {
                    animateMeterLevelInputProgressBarChange(inputAMeterLevelView, mappedMeterValue);
                }
                break;
            case InputASlave:
                if (inputAMeterLevelView != null && !masterSelected) {
                    animateMeterLevelInputProgressBarChange(inputAMeterLevelView, mappedMeterValue);
                }
                break;
            case InputBMaster:
                if (inputBMeterLevelView != null && masterSelected) {
                    animateMeterLevelInputProgressBarChange(inputBMeterLevelView, mappedMeterValue);
                }
                break;
            case InputBSlave:
                if (inputBMeterLevelView != null && !masterSelected) {
                    animateMeterLevelInputProgressBarChange(inputBMeterLevelView, mappedMeterValue);
                }
                break;
            case InputMP3Master:
                if (inputMP3MeterLevelView != null && masterSelected) {
                    animateMeterLevelInputProgressBarChange(inputMP3MeterLevelView, mappedMeterValue);
                }
                break;
            case InputMP3Slave:
                if (inputMP3MeterLevelView != null && !masterSelected) {
                    animateMeterLevelInputProgressBarChange(inputMP3MeterLevelView, mappedMeterValue);
                }
                break;
            case InputBT:
                if (inputBluetoothMeterLevelView != null) {
                    animateMeterLevelInputProgressBarChange(inputBluetoothMeterLevelView, mappedMeterValue);
                }
                break;
            default:
                break;
        }
    }

    private void animateMeterLevelInputProgressBarChange(final MeterLevelView meterLevelView, final float updatedValue) {
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                meterLevelView.setProgress(updatedValue);
            }
        });
    }

    @Override
    public void speakerDidChangeStereoMode(Speaker.SpeakerStereoMode speakerStereoMode) {
        // The comparison runs on the calling thread and the rebuild is posted. initializeMainPage
        // then resets masterSelected to true.
        if (isLinked != speaker.isLinked()) {
            isLinked = speaker.isLinked();
            // The rebuild swaps the input row layout, because linked and unlinked speakers use
            // different layouts.
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    initializeMainPage();
                }
            });
        }
    }

    @Override
    public void speakerDidChangeLock(Speaker.SpeakerRole speakerRole, final boolean lockStatus) {
        if (lockView != null) {
            // Each role updates only its own lock flag, and any other role is ignored. lockView is
            // checked before posting.
            if (speakerRole.equals(Speaker.SpeakerRole.Slave)) {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        lockView.setSlaveLocked(lockStatus);
                    }
                });
            }
            if (speakerRole.equals(Speaker.SpeakerRole.Master)) {
                uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        lockView.setMasterLocked(lockStatus);
                    }
                });
            }
        }
    }

    /**
     * Shows the DFU screen over everything else and points updateFirmwareButton at that screen's
     * button, so the progress and status callbacks update it.
     */
    private void initializeDFUScreen() {
        dfuStateScreen.setVisibility(View.VISIBLE);

        // No version check has run on this path, so the swipe fetches both the version and the
        // binary.
        updateFirmwareButton = findViewById(R.id.dfuStateScreenUpdateSwipeButton);
        updateFirmwareButton.initSwipeButton(new SwipeButton.OnChangeListener() {
            @Override
            public void swipeConfirmed() {
                fetchLatestFirmwareVersionAnBinary();
            }

            @Override
            public void swipeCancelled() {
            }
        });
    }

    /**
     * Handles connection to speaker. Initiates UI associated based on check for DFU mode or not
     */
    @Override
    public void speakerConnectedAndReady() {
        // Recorded now so that a later stereo-mode callback compares against the link state at
        // connection time.
        isLinked = speaker.isLinked();
        // Builds the page 1000 ms later, or does nothing if the speaker has been reset by then.
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (speaker != null) {
                    // The DFU screen is used only when the speaker is in DFU mode and the
                    // searching screen or the DFU screen is showing. Otherwise the normal page is
                    // rebuilt.
                    if (speaker.isInDfuMode() && (searchingScreen.getVisibility() == View.VISIBLE || dfuStateScreen.getVisibility() == View.VISIBLE)) {
                        initializeDFUScreen();
                    } else {
                        dfuStateScreen.setVisibility(View.GONE);

                        initializeActionBar();
                        initializeMainPage();
                        initializeControlOptions();
                        addFirmwareUpdateLayout();
                        initializeLock();
                        setActionBarTitle(speaker.getName());
                        // Re-enables the controls that resetSpeaker or updateFirmware locked.
                        unlockAllControls();

                        fetchLatestFirmwareVersion();
                    }
                    // The searching screen is hidden in both branches.
                    searchingScreen.setVisibility(View.GONE);

                }
            }
        }, 1000);
    }

    @Override
    public void speakerDisconnected() {
        // Sets a two-step timeline. At 3.5 s the same speaker tries to reconnect. At 7 s, if it is
        // still not connected, the speaker is reset and a new scan starts. Both steps are skipped
        // while the activity is stopped. For example, if the reconnect succeeds before 7 s, the
        // second task finds the speaker connected and does nothing.
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOpen) {
                    if (speaker != null) {
                        Log.d(TAG, "Attempting to reconnect");
                        speaker.reconnect();
                    }
                }
            }
        }, 3500);

        // Checks the connection again at 7 s and resets and rescans if it is still down.
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isOpen) {
                    if (speaker != null && !speaker.connected()) {
                        Log.d(TAG, "Attempting to scan");
                        resetSpeaker();
                    }
                    // Checked again after the reset, which also covers a speaker that was already
                    // null when the task ran.
                    if (speaker == null && isOpen) {
                        startLeScan();
                    }
                }
            }
        }, 7000);

        // While a DFU upload is running, the searching screen stays hidden and the firmware button
        // shows a reconnecting message instead.
        if (speaker == null || !speaker.isUpgradingDFU()) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {

                    searchingScreen.setVisibility(View.VISIBLE);
                }
            });
        } else if (updateFirmwareButton != null) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {

                    updateFirmwareButton.updateSwipeBoxText("Reconnecting to Speaker.");
                }
            });
        }
    }

    /**
     * Attempts to update speaker firmware from DFU file.
     * Locks all controls and informs the user of the updating procedure.
     *
     * @param dfuFilePath File path to the DFU update.
     */
    private void updateFirmware(String dfuFilePath) {
        // Ignored when there is no speaker or an upload is already running, so a second download
        // cannot start a second upload.
        if (speaker != null && !speaker.isUpgradingDFU()) {
            try {
                // getFileStreamPath resolves a bare file name inside the app's private files
                // directory, so FirmwareRequest must pass such a name.
                FileInputStream fileInputStream = new FileInputStream(this.getApplicationContext().getFileStreamPath(dfuFilePath));
                speaker.updateDFU(fileInputStream);
                // Controls are locked only after updateDFU returns without an exception. The
                // rebuild after the update finishes, or after a new connection, unlocks them
                // again.
                lockAllControls();

                currentFirmwareVersionText.setTextColor(getResources().getColor(R.color.eqTextColor));

                if (updateFirmwareButton != null) {
                    updateFirmwareButton.updateSwipeBoxText("Reconnecting to Speaker.");
                }

            } catch (Exception e) {
                // Any exception, such as a file that cannot be opened, is logged. No upload starts
                // and the controls stay as they were.
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets speaker object and all controls related to it.
     * Disconnects from the current speaker, deletes the instance and shows the searching screen.
     */
    private void resetSpeaker() {

        // Locking first stops any control from sending to the speaker while it is being torn down.
        lockAllControls();

        if (speaker != null) {
            Log.d(TAG, "disconnection because we are resetting");
            speaker.disconnect();
        }

        // The rows and options are removed here and rebuilt by initializeMainPage and
        // initializeControlOptions on the next connection.
        if (volumeRotariesLinearLayout != null) {
            volumeRotariesLinearLayout.removeAllViews();
        }
        if (controlOptionsLayout != null) {
            controlOptionsLayout.removeAllViews();
        }

        setActionBarTitle("");

        // With speaker null, pending delayed tasks and callbacks skip their work. The 7 s task in
        // speakerDisconnected uses this to start a new scan.
        speaker = null;
        searchingScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Disables and locks all controls. Overarching call to get a repeatable handle on the locking and unlocking of these controls anywhere in code.
     */
    private void lockAllControls() {
        // Each control is null-checked because its field is set only once a page has been built
        // and only for the features the model has.
        if (balanceRotary != null) {
            balanceRotary.setEnabled(false);
        }
        if (subRotary != null) {
            subRotary.setEnabled(false);
        }
        if (inputAVolumeMasterRotary != null) {
            inputAVolumeMasterRotary.setEnabled(false);
        }
        if (inputBVolumeMasterRotary != null) {
            inputBVolumeMasterRotary.setEnabled(false);
        }
        if (inputMP3VolumeRotary != null) {
            inputMP3VolumeRotary.setEnabled(false);
        }
        if (inputBluetoothVolumeMasterRotary != null) {
            inputBluetoothVolumeMasterRotary.setEnabled(false);
        }
        if (volumeMasterRotary != null) {
            volumeMasterRotary.setEnabled(false);
        }
        if (eqSliders != null) {
            eqSliders.setEnabled(false);
        }
        if (eqReverbSliders != null) {
            eqReverbSliders.setEnabled(false);
        }
        if (reverbSeekbar != null) {
            reverbSeekbar.setEnabled(false);
        }
        if (lockView != null) {
            lockView.disable();
        }
        if (settingsButtonRotary != null) {
            settingsButtonRotary.setEnabled(false);
        }
        if (updateFirmwareButton != null) {
            updateFirmwareButton.setEnabled(false);
        }
        if (controlOptionsLayout != null) {
            controlOptionsLayout.disable();
        }
    }

    /**
     * Enables and unlocks all controls. Overarching call to get a repeatable handle on the locking and unlocking of these controls anywhere in code.
     */
    private void unlockAllControls() {
        // Mirrors lockAllControls control for control, including the firmware button and the
        // option list.
        if (balanceRotary != null) {
            balanceRotary.setEnabled(true);
        }
        if (subRotary != null) {
            subRotary.setEnabled(true);
        }
        if (inputAVolumeMasterRotary != null) {
            inputAVolumeMasterRotary.setEnabled(true);
        }
        if (inputBVolumeMasterRotary != null) {
            inputBVolumeMasterRotary.setEnabled(true);
        }
        if (inputMP3VolumeRotary != null) {
            inputMP3VolumeRotary.setEnabled(true);
        }
        if (inputBluetoothVolumeMasterRotary != null) {
            inputBluetoothVolumeMasterRotary.setEnabled(true);
        }
        if (volumeMasterRotary != null) {
            volumeMasterRotary.setEnabled(true);
        }
        if (eqSliders != null) {
            eqSliders.setEnabled(true);
        }
        if (eqReverbSliders != null) {
            eqReverbSliders.setEnabled(true);
        }
        if (reverbSeekbar != null) {
            reverbSeekbar.setEnabled(true);
        }
        if (lockView != null) {
            lockView.enable();
        }
        if (settingsButtonRotary != null) {
            settingsButtonRotary.setEnabled(true);
        }
        if (updateFirmwareButton != null) {
            updateFirmwareButton.setEnabled(true);
        }
        if (controlOptionsLayout != null) {
            controlOptionsLayout.enable();
        }
    }

    /**
     * Checks for update, if associated with this family of speakers.
     * Then updates UI with up to date value.
     */
    private void fetchLatestFirmwareVersion() {
        // Runs only for models with the FirmwareUpdate feature. The chain authenticates first,
        // then asks for the latest version for this model, then compares it with the speaker's
        // version.
        if (speaker != null && speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.FirmwareUpdate)) {
            new AuthenticateRequest(getApplicationContext()).authenticate(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // The speaker may have been reset while authentication was pending, and in
                    // that case the version request is skipped.
                    if (speaker == null) return;
                    new FirmwareRequest(getApplicationContext()).getLatestFirmwareVersion(speaker.getSpeakerModel().familyName(),
                            speaker.getSpeakerModel().name().toLowerCase(), new Callback<FirmwareVersionResponseBody>() {
                                @Override
                                public void onResponse(Call<FirmwareVersionResponseBody> call, Response<FirmwareVersionResponseBody> response) {
                                    // The version string is split on dots, and missing parts
                                    // become 0. For example, "2.5" gives 2, 5, 0 and "3.0.1" gives
                                    // 3, 0, 1; any part after the third is ignored.
                                    String[] latestFirmwareVersionParts = response.body().getVersion().split("\\.");

                                    int majorVersion;
                                    int minorVersion;
                                    int patchVersion;

                                    if (latestFirmwareVersionParts.length > 0) {
                                        majorVersion = Integer.valueOf(latestFirmwareVersionParts[0]);
                                    } else {
                                        majorVersion = 0;
                                    }

                                    if (latestFirmwareVersionParts.length > 1) {
                                        minorVersion = Integer.valueOf(latestFirmwareVersionParts[1]);
                                    } else {
                                        minorVersion = 0;
                                    }

                                    if (latestFirmwareVersionParts.length > 2) {
                                        patchVersion = Integer.valueOf(latestFirmwareVersionParts[2]);
                                    } else {
                                        patchVersion = 0;
                                    }

                                    // A version of all zeros, such as "0.0.0", is treated as no
                                    // version, and the button stays hidden.
                                    if (majorVersion != 0 || minorVersion != 0 || patchVersion != 0) {
                                        // A NullPointerException thrown inside this block is
                                        // logged and leaves the update button as it was.
                                        try {
                                            FirmwareVersionPayload latestAvailableFirmwareVersion = new FirmwareVersionPayload(majorVersion, minorVersion, patchVersion);
                                            speaker.setLatestAvailableFirmwareVersion(latestAvailableFirmwareVersion);
                                            Log.d("latest", speaker.getLatestAvailableFirmwareVersion().toString());
                                            Log.d("current", speaker.getFirmwareVersion().toString());
                                            // The button appears and "(Outdated)" is added only
                                            // when compare returns a positive value. Otherwise it
                                            // stays hidden, as initializeUpdateFirmwareLayout left
                                            // it.
                                            if (FirmwareVersionPayload.compare(speaker.getLatestAvailableFirmwareVersion(), speaker.getFirmwareVersion()) > 0) {
                                                updateFirmwareButton.setVisibility(View.VISIBLE);
                                                currentFirmwareVersionText.setText(getString(R.string.firmware_version, speaker.getFirmwareVersion().toString()) + " (Outdated)");
                                            }
                                        } catch (NullPointerException e) {
                                            Log.e(TAG, "Error checking for firmware updates: ", e);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<FirmwareVersionResponseBody> call, Throwable t) {
                                    handleFirmwareRequestThrowable(t);
                                }
                            });
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    handleFirmwareRequestThrowable(t);
                }
            });
        }
    }

    /**
     * Gets latest firmware binary from the firmware server.
     */
    private void fetchLatestFirmwareBinary() {
        // Uses the version stored by fetchLatestFirmwareVersion, and does nothing if no version is
        // known yet.
        if (speaker.getLatestAvailableFirmwareVersion() != null) {
            if (updateFirmwareButton != null)
                updateFirmwareButton.updateSwipeBoxText("Downloading Firmware");
            // Asks for the binary by family, lower-cased model name and version text. On success
            // the file name goes to updateFirmware, and on failure a toast is shown.
            new FirmwareRequest(getApplicationContext()).getFirmwareBinary(speaker.getSpeakerModel().familyName(),
                    speaker.getSpeakerModel().name().toLowerCase(),
                    speaker.getLatestAvailableFirmwareVersion().toString(),
                    new FirmwareRequest.FirmwareBinaryCallback() {
                        @Override
                        public void onSuccess(String firmwareBinaryFilePath) {
                            updateFirmware(firmwareBinaryFilePath);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            handleFirmwareRequestThrowable(throwable);
                        }
                    });
        }
    }

    /**
     * Gets latest firmware version and binary from the firmware server.
     */
    private void fetchLatestFirmwareVersionAnBinary() {
        // The DFU screen path, where no earlier check has stored a version.
        if (updateFirmwareButton != null) {
            updateFirmwareButton.updateSwipeBoxText("Downloading Firmware");
        }

        // As in fetchLatestFirmwareVersion, authentication comes first and the speaker is checked
        // again once it answers.
        new AuthenticateRequest(getApplicationContext()).authenticate(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (speaker == null) return;
                new FirmwareRequest(getApplicationContext())
                        .getLatestFirmwareVersion(speaker.getSpeakerModel().familyName(),
                                speaker.getSpeakerModel().name().toLowerCase(), new Callback<FirmwareVersionResponseBody>() {
                                    @Override
                                    public void onResponse(Call<FirmwareVersionResponseBody> call, Response<FirmwareVersionResponseBody> response) {
                                        // Parsed the same way as in fetchLatestFirmwareVersion,
                                        // with missing parts set to 0.
                                        String[] latestFirmwareVersionParts = response.body().getVersion().split("\\.");

                                        int majorVersion;
                                        int minorVersion;
                                        int patchVersion;

                                        if (latestFirmwareVersionParts.length > 0) {
                                            majorVersion = Integer.valueOf(latestFirmwareVersionParts[0]);
                                        } else {
                                            majorVersion = 0;
                                        }

                                        if (latestFirmwareVersionParts.length > 1) {
                                            minorVersion = Integer.valueOf(latestFirmwareVersionParts[1]);
                                        } else {
                                            minorVersion = 0;
                                        }

                                        if (latestFirmwareVersionParts.length > 2) {
                                            patchVersion = Integer.valueOf(latestFirmwareVersionParts[2]);
                                        } else {
                                            patchVersion = 0;
                                        }

                                        // Unlike the settings path, an all-zero or equal version
                                        // does not stop the download here.
                                        FirmwareVersionPayload latestAvailableFirmwareVersion = new FirmwareVersionPayload(majorVersion, minorVersion, patchVersion);
                                        // Checked again because the speaker may have been reset
                                        // while the version request was pending.
                                        if (speaker != null) {
                                            speaker.setLatestAvailableFirmwareVersion(latestAvailableFirmwareVersion);

                                            // The binary is requested with the server's version
                                            // string exactly as received, not with the parsed
                                            // payload's text.
                                            new FirmwareRequest(getApplicationContext())
                                                    .getFirmwareBinary(speaker.getSpeakerModel().familyName(),
                                                            speaker.getSpeakerModel().name().toLowerCase(),
                                                            response.body().getVersion(), new FirmwareRequest.FirmwareBinaryCallback() {
                                                        @Override
                                                        public void onSuccess(String firmwareBinaryFilePath) {
                                                            updateFirmware(firmwareBinaryFilePath);
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable throwable) {
                                                            handleFirmwareRequestThrowable(throwable);
                                                        }
                                                    });
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<FirmwareVersionResponseBody> call, Throwable t) {
                                        handleFirmwareRequestThrowable(t);

                                    }
                                });

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                handleFirmwareRequestThrowable(t);
            }
        });
    }

    private void addFirmwareUpdateLayout() {
        initializeUpdateFirmwareLayout();
        // setPadding takes pixels, so the panel gets 5 pixels on every side.
        settingsLayout.setPadding(5, 5, 5, 5);
    }

    private void notifyDFUResult(String result) {
        if (speaker != null && speaker.getFirmwareVersion() != null) {
            // Sent only when a speaker and its current firmware version exist. The report carries
            // the model, the old and latest versions, the MAC address, the result and the DFU
            // start and end times.
            new FirmwareRequest(this).postNotifyComplete(speaker.getSpeakerModel().familyName(), speaker.getSpeakerModel().name().toLowerCase(),
                    speaker.getFirmwareVersion().toString(), speaker.getLatestAvailableFirmwareVersion().toString(), speaker.getMacAddress(), result,
                    speaker.getDfuStartTime(), speaker.getDfuEndTime());
        }
    }

    private void handleFirmwareRequestThrowable(Throwable throwable) {
        // UnknownHostException comes from a failed host-name lookup, which gives the no-internet
        // message. Every other failure gets the generic message.
        if (throwable instanceof UnknownHostException) {
            Toast.makeText(getApplicationContext(), "Unable to connect to firmware server. Make sure you are connected to the internet.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "Unknown issue occurred retrieving details from the firmware server.", Toast.LENGTH_LONG).show();
        }
    }


    private void setMasterSelected(boolean masterSelected) {

        Log.d(TAG, "Master selected: " + masterSelected);
        // Does nothing until a speaker, the input A rotary and the side selector exist. The side
        // selector is assigned only by the linked setups.
        if (speaker != null && inputAVolumeMasterRotary != null && masterInputLineSelect != null) {
            if (masterSelected) {
                this.masterSelected = true;
                inputAVolumeMasterRotary.setCurrentValue(speaker.getInputAMasterVolume());
                inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBMasterVolume());
                // Meters are zeroed so the old side's level does not stay on screen until the
                // first reading for the new side arrives.
                animateMeterLevelInputProgressBarChange(inputAMeterLevelView, 0);
                animateMeterLevelInputProgressBarChange(inputBMeterLevelView, 0);

                // The MP3 rotary is used without a check when the model has the MP3 feature, so
                // such models must have an MP3 row.
                if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.MP3)) {
                    inputMP3VolumeRotary.setCurrentValue(speaker.getInputMP3MasterVolume());
                    animateMeterLevelInputProgressBarChange(inputMP3MeterLevelView, 0);

                }
                masterInputLineSelect.setBackgroundResource(R.drawable.input_line_background_selected);
                slaveInputLineSelect.setBackgroundResource(R.drawable.input_line_background_not_selected);
            } else {
                this.masterSelected = false;
                inputAVolumeMasterRotary.setCurrentValue(speaker.getInputASlaveVolume());
                inputBVolumeMasterRotary.setCurrentValue(speaker.getInputBSlaveVolume());
                animateMeterLevelInputProgressBarChange(inputAMeterLevelView, 0);
                animateMeterLevelInputProgressBarChange(inputBMeterLevelView, 0);
                if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.MP3)) {
                    inputMP3VolumeRotary.setCurrentValue(speaker.getInputMP3SlaveVolume());
                    animateMeterLevelInputProgressBarChange(inputMP3MeterLevelView, 0);

                }
                masterInputLineSelect.setBackgroundResource(R.drawable.input_line_background_not_selected);
                slaveInputLineSelect.setBackgroundResource(R.drawable.input_line_background_selected);

            }

            // The parameter shadows the field but holds the same value. The per-input panel is
            // reloaded for the current input on the newly chosen side.
            if (eqReverbASelected) {
                if (masterSelected) {
                    eqReverbSliders.resetEQWithValues(speaker.getInputABassMaster(), 0, speaker.getInputATrebleMaster());
                    reverbSeekbar.setProgress(speaker.getInputAReverbMaster());

                } else {
                    eqReverbSliders.resetEQWithValues(speaker.getInputABassSlave(), 0, speaker.getInputATrebleSlave());
                    reverbSeekbar.setProgress(speaker.getInputAReverbSlave());
                }
            } else {
                if (masterSelected) {
                    eqReverbSliders.resetEQWithValues(speaker.getInputBBassMaster(), 0, speaker.getInputBTrebleMaster());
                    reverbSeekbar.setProgress(speaker.getInputBReverbMaster());
                } else {
                    eqReverbSliders.resetEQWithValues(speaker.getInputBBassSlave(), 0, speaker.getInputBTrebleSlave());
                    reverbSeekbar.setProgress(speaker.getInputBReverbSlave());
                }
            }
        }
    }

    //Depends on LockView.Delegate.
    @Override
    public void onLockStatusChanged(boolean isLocked) {
        // Only unlocking acts: it clears the speaker's passcode and asks the speaker for a fresh
        // lock status. A lock change from the view sends nothing from here.
        if (speaker != null && !isLocked) {
            speaker.clearPasscode();
            speaker.requestLockStatusUpdate();
        }
    }

    //Depends on LockView.Delegate.
    @Override
    public void onPasswordChanged(String password) {
        if (speaker != null) {
            // Hands the entered passcode to the speaker.
            speaker.setPasscode(password);
        }
    }

    //Depends on ControlOptionsLayout.Delegate.
    @Override
    public void onOptionStateChanged(Speaker.SpeakerControlValueKey selectedKey) {
        if (speaker != null && settingsButtonRotary != null) {
            // Switches the key first and then loads that option's stored value, passing true as in
            // the initial setup. The listener set in initializeSettingsButtonRotary now sends
            // under this key.
            settingsButtonRotary.setValueKey(selectedKey);
            settingsButtonRotary.setValue(speaker.getValueForControlOption(selectedKey), true);
        }
    }
}
