/*
 * Each test drives MainActivity under Robolectric the way a user or the speaker's own panel would.
 * It then checks the screen and the test speaker's recorded state: packet types received, stored
 * values and connection counts. Tests build a speaker of a given model, call startConnected, and
 * act through real touch dispatch or performClick. They idle the main looper so queued packets and
 * animations finish before asserting. The helpers at the end find input lines and collect an EQ
 * view's SeekBars by child type. They also read option labels and read a meter's private progress
 * field through reflection.
 */
package com.valtanix.behringer;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.valtanix.behringer.UIComponents.ButtonRotary;
import com.valtanix.behringer.UIComponents.InputLineLayout;
import com.valtanix.behringer.UIComponents.MeterLevelView;
import com.valtanix.behringer.models.CommandPacket.CommandPacketType;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.stubs.StandInHost;
import com.valtanix.behringer.stubs.StandInSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of the app (../shared/JOBS.md), driven as a user or the speaker's panel would.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTestBase {

    /**
     * Location is not granted first, so the app must show its explanation before requesting
     * anything.
     */
    @Test
    public void firstStartExplainsThenAsksForLocation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchingScreen).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No permission request yet: it waits for the dialog to close.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.dismiss();
        // A short idle lets the dismiss handling run and issue the request.
        idle(10);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // the scan that started without the permission starts again once it is granted
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Callbacks registered before the grant, kept to show that the scan running afterwards is
        // a different one.
        Set<ScanCallback> before = new HashSet<>(scanner.getScanCallbacks());
        StandInHost.grantLocation();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // One scan callback remains, and it is not among the earlier ones, so the current scan was
        // started after the grant.
        assertEquals(1, scanner.getScanCallbacks().size());
        assertFalse(before.containsAll(scanner.getScanCallbacks()));
    }

    @Test
    public void connectsTheStrongestSpeakerAndBuildsItsModelsPage() throws Exception {
        // Three advertisers: a prefixed speaker at -70, a device without the prefix at -20 and a
        // prefixed speaker at -40. The app must skip the strongest for its name and prefer -40
        // over -70.
        StandInSpeaker weaker = new StandInSpeaker(prefix + " iP300", "00:11:22:33:44:01", -70, new FirmwareVersionPayload(1, 0, 0), false);
        new StandInSpeaker("Kitchen radio", "00:11:22:33:44:02", -20, new FirmwareVersionPayload(1, 0, 0), false);
        StandInSpeaker nearest = new StandInSpeaker(prefix + " iX12", "00:11:22:33:44:03", -40, new FirmwareVersionPayload(1, 0, 0), false);

        MainActivity activity = startConnected();

        // Never asked to connect, so the choice was made before any connection attempt.
        assertEquals(0, weaker.connectionRequests);
        // The chosen speaker was asked for all its settings, which the page is built from.
        assertTrue(nearest.received.contains(CommandPacketType.AllSpeakerSettingsRequest));
        assertEquals(prefix + " iX12", ((TextView) activity.findViewById(R.id.action_bar_title)).getText().toString());
        // iX12, unlinked: no master/slave selector, no MP3 line, no sub, balance, mid or per-input EQ
        assertNull(activity.findViewById(R.id.inputLineSelectLayout));
        assertNull(activity.findViewById(R.id.inputLineMP3Layout));
        assertNotNull(activity.findViewById(R.id.inputLineBluetoothLayout));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sub_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.balance_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.eq_button).getVisibility());
        assertEquals(View.GONE, inputLine(activity, R.id.inputLineBluetoothLayout).getEqReverbButton().getVisibility());
        // Bass and treble only, because initEQ left out the mid slider.
        assertEquals(2, sliders(activity, R.id.eq_sliders).length);
    }

    @Test
    public void inputAndMasterRotariesSendTheirPackets() throws Exception {
        // A linked pair with both master volumes at -20, so a rise above -20 shows the turn's
        // direction.
        StandInSpeaker speaker = speaker("MPA200BT", "1.0.0", true);
        speaker.masterVolumeMaster = -20;
        speaker.masterVolumeSlave = -20;
        MainActivity activity = startConnected();
        // This model shows no per-input EQ button on the MP3 or Bluetooth lines.
        assertEquals(View.GONE, inputLine(activity, R.id.inputLineMP3Layout).getEqReverbButton().getVisibility());
        assertEquals(View.GONE, inputLine(activity, R.id.inputLineBluetoothLayout).getEqReverbButton().getVisibility());

        // A 40 px upward drag raises input A's master gain while input B stays at 0, so each
        // rotary addresses only its own input.
        turn(rotary(activity, R.id.inputLineALayout), 40);
        assertTrue(speaker.inputAGainMaster > 0);
        assertEquals(0, speaker.inputBGainMaster);
        turn(rotary(activity, R.id.inputLineBLayout), 40);
        assertTrue(speaker.inputBGainMaster > 0);
        turn(rotary(activity, R.id.inputLineMP3Layout), 40);
        assertTrue(speaker.mp3GainMaster > 0);
        // A downward drag lowers the Bluetooth gain below zero.
        turn(rotary(activity, R.id.inputLineBluetoothLayout), -40);
        assertTrue(speaker.bluetoothGain < 0);
        // With the balance centred, the master volume rotary sets both sides to the same value.
        turn(activity.findViewById(R.id.master_volume_large_rotary), 20);
        int master = speaker.masterVolumeMaster;
        assertTrue(master > -20);
        assertEquals(master, speaker.masterVolumeSlave);
        View balance = activity.findViewById(R.id.small_rotary_balance);
        turn(balance, 30);
        // balance towards the master side turns the slave side down
        assertEquals(master, speaker.masterVolumeMaster);
        assertTrue(speaker.masterVolumeSlave < master);
        // Kept to check that reapplying the same balance later sends the same slave volume.
        int turnedDown = speaker.masterVolumeSlave;

        // a double tap centres the balance; a flick back to the same balance is sent again
        long down = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point, each lasting 50 ms, form a double tap.
        for (long tap : new long[]{down, down + 100}) {
            balance.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 10, 10, 0));
            balance.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // Lets the resulting packet reach the speaker before checking.
        idle(400);
        // Centred again, so the slave side matches the master.
        assertEquals(master, speaker.masterVolumeSlave);
        float x = balance.getWidth() / 2f, y = balance.getHeight() / 2f;
        // One move event instead of five makes a fast drag; the slave side must come back to the
        // same turned-down value.
        drag(balance, x, y, x, y - 30, 1, MotionEvent.ACTION_UP);
        assertEquals(turnedDown, speaker.masterVolumeSlave);
    }

    @Test
    public void subRotarySendsSubGain() throws Exception {
        // This model has a sub output, so its sub rotary is visible and a 20 px upward turn must
        // send a positive SubGain.
        StandInSpeaker speaker = speaker("iP3000", "1.0.0", false);
        MainActivity activity = startConnected();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.sub_layout).getVisibility());
        turn(activity.findViewById(R.id.small_rotary_sub), 20);
        assertTrue(speaker.received.contains(CommandPacketType.SubGain));
        assertTrue(speaker.subGain > 0);
    }

    @Test
    public void outputEqSlidersSendBassMidAndTreble() throws Exception {
        StandInSpeaker speaker = speaker("iP3000", "1.0.0", false);
        MainActivity activity = startConnected();
        SeekBar[] bands = sliders(activity, R.id.eq_sliders);

        // Each band is tapped at a fraction of its width: 0.9 is near progress 27, about +12,
        // while 0.1 lies below the centre and gives a negative gain.
        slide(bands[0], 0.9f);
        slide(bands[1], 0.1f);
        slide(bands[2], 0.7f);
        assertTrue(speaker.bass > 0);
        assertTrue(speaker.mid < 0);
        assertTrue(speaker.treble > 0);
        // Checks the length of the last EQValues payload the speaker received.
        assertEquals(2, speaker.lastPayload.get(CommandPacketType.EQValues).length);
    }

    @Test
    public void inputButtonsShowAndSendThatInputsEqAndReverb() throws Exception {
        StandInSpeaker speaker = speaker("iP300", "1.0.0", false);
        // Input B's bass 5, treble -3 and the reverbs 4 (input A) and 11 (input B) are stored
        // before connecting, so the panel has values to show.
        speaker.inputBassMaster[1] = 5;
        speaker.inputTrebleMaster[1] = -3;
        speaker.inputReverbMaster[0] = 4;
        speaker.inputReverbMaster[1] = 11;
        MainActivity activity = startConnected();
        assertEquals(View.VISIBLE, inputLine(activity, R.id.inputLineALayout).getEqReverbButton().getVisibility());
        assertEquals(View.VISIBLE, inputLine(activity, R.id.inputLineBLayout).getEqReverbButton().getVisibility());
        assertEquals(View.GONE, inputLine(activity, R.id.inputLineBluetoothLayout).getEqReverbButton().getVisibility());

        // performClick skips touch handling; the idle lets the panel open.
        inputLine(activity, R.id.inputLineBLayout).getEqReverbButton().performClick();
        idle(100);
        SeekBar[] bands = sliders(activity, R.id.eq_reverb_sliders);
        SeekBar reverb = activity.findViewById(R.id.reverb_seek);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eqReverbLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.eq_sliders_layout).getVisibility());
        assertEquals(2, bands.length);
        // Progress is gain plus 15: bass 5 gives 20 and treble -3 gives 12.
        assertEquals(20, bands[0].getProgress());
        assertEquals(12, bands[1].getProgress());
        // Shows input B's 11, not input A's 4, so the panel reads the input whose button was
        // pressed.
        assertEquals(11, reverb.getProgress());

        // A tap near the left end gives input B a negative bass, and its treble stays -3.
        slide(bands[0], 0.1f);
        assertTrue(speaker.inputBassMaster[1] < 0);
        assertEquals(-3, speaker.inputTrebleMaster[1]);
        // Only input B's reverb changes; the middle of the bar gives 15 as asserted.
        slide(reverb, 0.5f);
        assertEquals(4, speaker.inputReverbMaster[0]);
        assertEquals(15, speaker.inputReverbMaster[1]);
    }

    @Test
    public void slaveSelectorSwitchesControlsAndMetersToTheSlave() throws Exception {
        StandInSpeaker speaker = speaker("iP3000", "1.0.0", true);
        // A linked pair whose slave values differ from the master's: input A gain 20 and input B
        // reverb 7.
        speaker.inputAGainSlave = 20;
        speaker.inputReverbSlave[1] = 7;
        MainActivity activity = startConnected();

        // Selecting the slave line sends later controls to the slave.
        activity.findViewById(R.id.slaveInputLineSelect).performClick();
        idle(100);
        turn(rotary(activity, R.id.inputLineALayout), 30);
        // The slave's gain rises past 20, and no InputGainMaster packet was ever sent.
        assertTrue(speaker.inputAGainSlave > 20);
        assertFalse(speaker.received.contains(CommandPacketType.InputGainMaster));

        inputLine(activity, R.id.inputLineALayout).getEqReverbButton().performClick();
        idle(100);
        slide(sliders(activity, R.id.eq_reverb_sliders)[0], 0.9f);
        // The input EQ goes to the slave too, leaving the master's bass at 0.
        assertTrue(speaker.inputBassSlave[0] > 0);
        assertEquals(0, speaker.inputBassMaster[0]);

        // With the slave selected, this stereo reading fills input A's bar completely.
        speaker.sendStereoMeters(0, 0, 173, 0, 0);
        idle(50);
        assertEquals(1f, meter(activity, R.id.inputLineALayout), 0.001f);

        // the master's reverb does not show on the slave's input B
        inputLine(activity, R.id.inputLineBLayout).getEqReverbButton().performClick();
        idle(100);
        SeekBar reverb = activity.findViewById(R.id.reverb_seek);
        // Shows the slave's reverb of 7, stored before connecting.
        assertEquals(7, reverb.getProgress());
        // A master reverb report must not overwrite the slave's value shown.
        speaker.pushControl(CommandPacketType.MasterReverb, 3, 9);
        idle(50);
        assertEquals(7, reverb.getProgress());

        // once the pair is unlinked, the page and its meters are the master's again
        speaker.pushLinkLock(false, false, false);
        idle(100);
        // Input A's bar follows mono readings again; 21 fills 4/9 of it.
        speaker.sendMonoMeters(21, 0, 0);
        idle(50);
        assertEquals(4f / 9, meter(activity, R.id.inputLineALayout), 0.001f);
    }

    @Test
    public void speakerPanelChangesReachTheControls() throws Exception {
        // The speaker pushes an EQ change, a settings byte and link and lock states without being
        // asked, and the controls must follow.
        StandInSpeaker speaker = speaker("iX12", "1.0.0", false);
        MainActivity activity = startConnected();

        speaker.pushControl(CommandPacketType.EQValues, 7, -4);
        speaker.pushControl(CommandPacketType.SettingsB, 0x81);
        speaker.pushLinkLock(false, true, false);
        idle(50);
        SeekBar[] bands = sliders(activity, R.id.eq_sliders);
        // Bass 7 and treble -4 give progress 22 and 11.
        assertEquals(22, bands[0].getProgress());
        assertEquals(11, bands[1].getProgress());
        // The third option button shows the phase from the pushed settings byte.
        assertEquals("PhaseInvert: 180", optionText(activity, 2));
        // The pushed lock state turns the lock switch on.
        assertTrue(((Switch) activity.findViewById(R.id.lockSwitch)).isChecked());

        // Linking the pair afterwards shows the master/slave selector and the balance rotary.
        speaker.pushLinkLock(true, false, false);
        idle(50);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputLineSelectLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.balance_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void meterReadingsMoveTheMeterBars() throws Exception {
        StandInSpeaker speaker = speaker("iX12", "1.0.0", false);
        MainActivity activity = startConnected();

        // The bars for inputs A, B and Bluetooth read 4/9, full and empty for these mono readings.
        speaker.sendMonoMeters(24, 250, 0);
        idle(50);
        assertEquals(4f / 9, meter(activity, R.id.inputLineALayout), 0.001f);
        assertEquals(1f, meter(activity, R.id.inputLineBLayout), 0.001f);
        assertEquals(0f, meter(activity, R.id.inputLineBluetoothLayout), 0.001f);
        // the full bar reaches the border, in the clipping colour
        MeterLevelView full = inputLine(activity, R.id.inputLineBLayout).getMeterLevelView();
        Bitmap drawn = Bitmap.createBitmap(full.getWidth(), full.getHeight(), Bitmap.Config.ARGB_8888);
        full.draw(new Canvas(drawn));
        // The pixel 2 px in from the right edge at mid height must carry the clipping colour.
        assertEquals(activity.getColor(R.color.clippingColor), drawn.getPixel(full.getWidth() - 2, full.getHeight() / 2));

        // Stereo readings replace the mono ones: A drops to 2/9, B empties and Bluetooth reads (1
        // + 3/6)/9, which is 1/6.
        speaker.sendStereoMeters(10, 0, 250, 250, 7);
        idle(50);
        assertEquals(2f / 9, meter(activity, R.id.inputLineALayout), 0.001f);
        assertEquals(0f, meter(activity, R.id.inputLineBLayout), 0.001f);
        assertEquals((1 + 3f / 6) / 9, meter(activity, R.id.inputLineBluetoothLayout), 0.001f);
    }

    @Test
    public void settingsPageSlidesInListsTheModelsOptionsAndSendsTheChosenValue() throws Exception {
        // Covers opening and closing the settings page by swipes along the title and by the
        // settings button, the model's option list, and setting HPF through the rotary.
        StandInSpeaker speaker = speaker("iX12", "1.0.0", false);
        MainActivity activity = startConnected();
        View settings = activity.findViewById(R.id.settings_layout);
        View title = activity.findViewById(R.id.action_bar_title);

        // A right-to-left swipe across the title slides the settings page in, translating it by
        // minus its width.
        drag(activity.findViewById(R.id.rootView), title.getRight() - 10, title.getHeight() / 2f, title.getLeft() + 10, title.getHeight() / 2f);
        assertEquals(-settings.getWidth(), settings.getTranslationX(), 1);
        // The opposite swipe moves it back to 0.
        drag(activity.findViewById(R.id.rootView), title.getLeft() + 10, title.getHeight() / 2f, title.getRight() - 10, title.getHeight() / 2f);
        assertEquals(0, settings.getTranslationX(), 1);
        // The status bar button opens it again.
        activity.findViewById(R.id.status_bar_settings_button).performClick();
        idle(200);
        assertEquals(-settings.getWidth(), settings.getTranslationX(), 1);

        ViewGroup options = activity.findViewById(R.id.controlOptionsLayout);
        String[] texts = new String[options.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = optionText(activity, i);
        }
        // This model has neither crossover nor mono summing, so those options are absent; Position
        // comes first and so starts selected.
        assertEquals(Arrays.asList("Position: Stand", "Mode: Music", "PhaseInvert: 0", "HPF: Off", "LogoSetting: Off", "BacklightDim: On"), Arrays.asList(texts));

        // Selects the fourth button, HPF.
        options.getChildAt(3).performClick();
        idle(200);
        ButtonRotary rotary = activity.findViewById(R.id.setting_button_rotary);
        // the third of four values sits 33.75 degrees clockwise from the top
        double angle = Math.toRadians(33.75);
        // The tap lands one third of the rotary's width from its centre.
        float radius = rotary.getWidth() / 3f;
        // Measured clockwise from straight up: x adds r·sin, y subtracts r·cos.
        tap(rotary, rotary.getWidth() / 2f + radius * (float) Math.sin(angle), rotary.getHeight() / 2f - radius * (float) Math.cos(angle));
        // The HPF choice sits in bits 1 to 3 of the settings byte; value 2, the third entry, is
        // labelled 100Hz.
        assertEquals(2, (speaker.settingsB >> 1) & 0x7);
        assertEquals("HPF: 100Hz", optionText(activity, 3));

        // a turn that ends in a cancel still lets the speaker's next value show
        float x = rotary.getWidth() / 2f, y = rotary.getHeight() / 2f;
        // A 60 px upward drag that ends in ACTION_CANCEL instead of ACTION_UP.
        drag(rotary, x, y, x, y - 60, 5, MotionEvent.ACTION_CANCEL);
        speaker.pushControl(CommandPacketType.SettingsB, 0x80);
        idle(500);
        // After the speaker's report, the rotary's first child rests at -101.25 degrees.
        assertEquals(-101.25f, rotary.getChildAt(0).getRotation(), 0.01f);
    }

    @Test
    public void choosingAnOptionKeepsTheSpeakersValue() throws Exception {
        StandInSpeaker speaker = speaker("iP12B", "1.0.0", false);
        // Mono summing is preloaded as on, shown as "Mono" on the fifth button.
        speaker.settingsB = (byte) 0x90; // mono summing on, backlight on
        MainActivity activity = startConnected();

        ViewGroup options = activity.findViewById(R.id.controlOptionsLayout);
        assertEquals("MonoSumming: Mono", optionText(activity, 4));
        // Selecting the option sends a SettingsB packet, yet the stored byte stays 0x90.
        options.getChildAt(4).performClick();
        idle(200);
        assertTrue(speaker.received.contains(CommandPacketType.SettingsB));
        assertEquals(0x90, speaker.settingsB & 0xFF);
    }

    @Test
    public void lockSwitchSetsAndClearsThePasscode() throws Exception {
        StandInSpeaker speaker = speaker("iX12", "1.0.0", false);
        MainActivity activity = startConnected();
        Switch lockSwitch = activity.findViewById(R.id.lockSwitch);
        EditText passcode = activity.findViewById(R.id.lockPasswordEditText);

        // Turning the switch on shows the passcode field. A two-digit code is refused and a
        // four-digit code is sent.
        lockSwitch.performClick();
        assertEquals(View.VISIBLE, passcode.getVisibility());
        passcode.setText("12");
        passcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Still visible, because the two-digit entry was not accepted.
        assertEquals(View.VISIBLE, passcode.getVisibility());
        passcode.setText("1234");
        passcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(500);
        // Finds the last ExitLCD and requires the next two packets to be SetPassword and then
        // AllSpeakerSettingsRequest.
        int exit = speaker.received.lastIndexOf(CommandPacketType.ExitLCD);
        assertEquals(Arrays.asList(CommandPacketType.ExitLCD, CommandPacketType.SetPassword, CommandPacketType.AllSpeakerSettingsRequest),
                speaker.received.subList(exit, exit + 3));
        assertEquals("1234", speaker.passcode);
        assertTrue(speaker.masterLocked);
        assertTrue(lockSwitch.isChecked());

        // Turning the switch off clears the passcode and asks for the lock status.
        lockSwitch.performClick();
        idle(200);
        assertNull(speaker.passcode);
        assertTrue(speaker.received.contains(CommandPacketType.LinkLockStatusRequest));
        assertFalse(lockSwitch.isChecked());
    }

    @Test
    public void lostLinkShowsSearchingThenReconnectsOrScansAfresh() throws Exception {
        // Covers a dropped link recovered by timed steps, a short drop that reconnects without a
        // new request, and a drop during shutdown.
        StandInSpeaker speaker = speaker("iX12", "1.0.0", false);
        MainActivity activity = startConnected();
        View searching = activity.findViewById(R.id.searchingScreen);

        speaker.dropLink();
        idle(100);
        assertEquals(View.VISIBLE, searching.getVisibility());
        // Idles 7.6 s in one go, so both timed steps described below run.
        idle(7600);
        // the reconnection at 3.5 s went unanswered: at 7 s the app scanned and connected afresh
        assertEquals(2, speaker.connectionRequests);
        speaker.restoreLink();
        // With the link back, the page returns.
        waitUntil("page back", () -> searching.getVisibility() == View.GONE);

        // A drop restored within 100 ms reconnects, and the request count stays at 2.
        speaker.dropLink();
        idle(100);
        speaker.restoreLink();
        waitUntil("reconnected", () -> searching.getVisibility() == View.GONE);
        assertEquals(2, speaker.connectionRequests);

        // a drop that is still on its way when the app closes
        speaker.dropLink();
        // Tears the activity down while the drop is still being handled; the searching screen
        // remains visible afterwards.
        controller.pause().stop().destroy();
        idle(100);
        assertEquals(View.VISIBLE, searching.getVisibility());
    }

    private static InputLineLayout inputLine(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Cast to View so the touch helpers can drive it.
     */
    private static View rotary(MainActivity activity, int inputLineId) {
        return (View) inputLine(activity, inputLineId).getInputRotary();
    }

    /**
     * Keeps only SeekBar children, skipping the TextView label before each bar, so index 0 is bass
     * and the last index is treble.
     */
    private static SeekBar[] sliders(MainActivity activity, int id) {
        ViewGroup eqSliders = activity.findViewById(id);
        java.util.List<SeekBar> seekBars = new java.util.ArrayList<>();
        for (int i = 0; i < eqSliders.getChildCount(); i++) {
            if (eqSliders.getChildAt(i) instanceof SeekBar) {
                seekBars.add((SeekBar) eqSliders.getChildAt(i));
            }
        }
        return seekBars.toArray(new SeekBar[0]);
    }

    /**
     * The index follows the order in which ControlOptionsLayout adds buttons.
     */
    private static String optionText(MainActivity activity, int index) {
        return ((Button) ((ViewGroup) activity.findViewById(R.id.controlOptionsLayout)).getChildAt(index)).getText().toString();
    }

    /**
     * Reads MeterLevelView's private float progress by reflection, so renaming that field breaks
     * these tests.
     */
    private static float meter(MainActivity activity, int inputLineId) throws Exception {
        MeterLevelView meterLevelView = inputLine(activity, inputLineId).getMeterLevelView();
        Field progress = MeterLevelView.class.getDeclaredField("progress");
        progress.setAccessible(true);
        return progress.getFloat(meterLevelView);
    }
}
