/*
 * Runs a real Speaker against a StandInSpeaker through AppTestBase's helpers, and reads a DFUFile
 * from an in-memory file. connect builds the Speaker for the StandInSpeaker's device, waits until
 * it is ready, then lets more time pass. Tests then either call Speaker methods and inspect what
 * the StandInSpeaker received, through lastPayload per packet type and the received list, or push
 * packets from the StandInSpeaker and read what the Listener stored in reported.
 */
package com.valtanix.behringer;

import android.bluetooth.BluetoothAdapter;

import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.CommandPacket.CommandPacketType;
import com.valtanix.behringer.models.DFUFile;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.stubs.StandInSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules inside Speaker and DFUFile: the balance split, the send throttle, the master and
 * balance read back, and the firmware file's order, segments and checksum.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerRulesTest extends AppTestBase {

    /**
     * Holds the latest value Speaker reported for each control key; only
     * speakerDidChangeControlValue fills it.
     */
    private final Map<Speaker.SpeakerControlValueKey, Integer> reported = new EnumMap<>(Speaker.SpeakerControlValueKey.class);

    /**
     * Waits for isReady and then a further 200 ms, so packets sent during start-up have arrived
     * before a test records counts or compares payloads.
     */
    private Speaker connect(StandInSpeaker standIn) throws InterruptedException {
        Speaker speaker = new Speaker(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(standIn.address), new Listener(), RuntimeEnvironment.getApplication());
        waitUntil("ready", speaker::isReady);
        idle(200);
        return speaker;
    }

    @Test
    public void masterVolumeIsSplitByBalanceAndClamped() throws Exception {
        StandInSpeaker linked = speaker("iX12", "1.0.0", true);
        Speaker speaker = connect(linked);

        // Master volume goes out as two bytes, one per linked speaker, and with no balance both
        // carry the same value.
        speaker.setControlValue(-10, Speaker.SpeakerControlValueKey.MasterVolume);
        // 150 ms is longer than the 100 ms window in which a repeat send of the same type is held
        // back, so each send has gone out before it is checked.
        idle(150);
        assertArrayEquals(new byte[]{-10, -10}, linked.lastPayload.get(CommandPacketType.MasterVolume));
        // A negative balance lowers the first byte by its size, -10 - 20 = -30, and a positive
        // balance lowers the second, -10 - 30 = -40.
        speaker.setControlValue(-20, Speaker.SpeakerControlValueKey.Balance);
        idle(150);
        assertArrayEquals(new byte[]{-30, -10}, linked.lastPayload.get(CommandPacketType.MasterVolume));
        speaker.setControlValue(30, Speaker.SpeakerControlValueKey.Balance);
        idle(150);
        assertArrayEquals(new byte[]{-10, -40}, linked.lastPayload.get(CommandPacketType.MasterVolume));
        // -10 - 100 = -110 is clamped to -81.
        speaker.setControlValue(-100, Speaker.SpeakerControlValueKey.Balance);
        idle(150);
        assertArrayEquals(new byte[]{-81, -10}, linked.lastPayload.get(CommandPacketType.MasterVolume));

        // Mono ignores balance: the balance of -100, still set, adds no offset.
        speaker.setSpeakerStereoMode(Speaker.SpeakerStereoMode.Mono);
        speaker.setControlValue(-12, Speaker.SpeakerControlValueKey.MasterVolume);
        idle(150);
        assertArrayEquals(new byte[]{-12, -12}, linked.lastPayload.get(CommandPacketType.MasterVolume));
    }

    @Test
    public void masterAndBalanceAreReadBackFromBothSides() throws Exception {
        StandInSpeaker linked = speaker("iX12", "1.0.0", true);
        Speaker speaker = connect(linked);

        // The StandInSpeaker reports -10 and -30 for the two sides, and Speaker reports master -10
        // and balance -28, so a gap of 20 does not read back as 20.
        linked.pushControl(CommandPacketType.MasterVolume, -10, -30);
        idle(50);
        assertEquals(-10, (int) reported.get(Speaker.SpeakerControlValueKey.MasterVolume));
        assertEquals(-28, (int) reported.get(Speaker.SpeakerControlValueKey.Balance));
        // Swapping the sides flips the balance sign, giving 28.
        linked.pushControl(CommandPacketType.MasterVolume, -30, -10);
        idle(50);
        assertEquals(28, (int) reported.get(Speaker.SpeakerControlValueKey.Balance));

        // In mono, the first byte is read as master and balance reads 0 whatever the gap.
        speaker.setSpeakerStereoMode(Speaker.SpeakerStereoMode.Mono);
        linked.pushControl(CommandPacketType.MasterVolume, -30, -10);
        idle(50);
        assertEquals(-30, (int) reported.get(Speaker.SpeakerControlValueKey.MasterVolume));
        assertEquals(0, (int) reported.get(Speaker.SpeakerControlValueKey.Balance));
    }

    @Test
    public void sendsOfOneTypeWithin100MsKeepOnlyTheNewest() throws Exception {
        StandInSpeaker standIn = speaker("iX12", "1.0.0", false);
        Speaker speaker = connect(standIn);
        // Start-up may already have sent EQValues, so counts are taken relative to this one.
        int before = Collections.frequency(standIn.received, CommandPacketType.EQValues);

        // Of several sends of one type within 100 ms, the first goes out at once; later ones are
        // held and only the newest survives. A send of another type is not held.
        speaker.sendCommandPacket(new CommandPacket(CommandPacketType.EQValues, new byte[]{1, 1}));
        speaker.sendCommandPacket(new CommandPacket(CommandPacketType.EQValues, new byte[]{2, 2}));
        speaker.sendCommandPacket(new CommandPacket(CommandPacketType.EQValues, new byte[]{3, 3}));
        speaker.sendCommandPacket(new CommandPacket(CommandPacketType.MidEQ, new byte[]{4}));
        // After 5 ms only {1, 1} has arrived, while MidEQ went out at once because the hold
        // applies per type.
        idle(5);
        assertEquals(before + 1, Collections.frequency(standIn.received, CommandPacketType.EQValues));
        assertArrayEquals(new byte[]{1, 1}, standIn.lastPayload.get(CommandPacketType.EQValues));
        assertArrayEquals(new byte[]{4}, standIn.lastPayload.get(CommandPacketType.MidEQ));
        // Once the window passes, the held {3, 3} goes out and {2, 2} is dropped, making two sends
        // in all.
        idle(150);
        assertEquals(before + 2, Collections.frequency(standIn.received, CommandPacketType.EQValues));
        assertArrayEquals(new byte[]{3, 3}, standIn.lastPayload.get(CommandPacketType.EQValues));
    }

    @Test
    public void dfuFileIsReadInOrderInSegmentsAndChecked() throws Exception {
        // dfuFile builds an iP300 file for version 1.2.0 with 25 firmware bytes, read here with an
        // MTU of 30.
        byte[] file = dfuFile("iP300", 1, 2, 0, 25);
        DFUFile dfuFile = new DFUFile(new ByteArrayInputStream(file), 30);
        // The fields must be read in file order, so asking for the model code first throws.
        try {
            dfuFile.readModelCode();
            fail("model code before model name");
        } catch (Exception expected) {
        }
        assertArrayEquals("iP300".getBytes(), dfuFile.readModelName());
        assertArrayEquals(new byte[]{0x12, 0x34}, dfuFile.readModelCode());
        assertArrayEquals(new byte[]{1, 2, 0}, dfuFile.readFirmwareVersion());
        // readFirmwareLength stores the length, which is read back through getFirmwareDataLength.
        dfuFile.readFirmwareLength();
        assertEquals(25, dfuFile.getFirmwareDataLength());
        dfuFile.readFirmwareCheckSum();
        // an MTU of 30 leaves 10 bytes a segment
        assertEquals(10, dfuFile.readFirmwareData().length);
        assertEquals(10, dfuFile.readFirmwareData().length);
        assertFalse(dfuFile.atEndOfFile());
        // 25 bytes split into 10, 10 and 5: the last segment is short, the end is reached only
        // after it, and the segment index stands at 3.
        assertEquals(5, dfuFile.readFirmwareData().length);
        assertTrue(dfuFile.atEndOfFile());
        assertEquals(3, dfuFile.getFirmwareDataIndex());

        // Here a segment is held to 500 bytes even though the MTU given is 1000.
        byte[] big = dfuFile("iP300", 1, 2, 0, 1200);
        DFUFile capped = new DFUFile(new ByteArrayInputStream(big), 1000);
        capped.readModelName();
        capped.readModelCode();
        capped.readFirmwareVersion();
        capped.readFirmwareLength();
        capped.readFirmwareCheckSum();
        assertEquals(500, capped.readFirmwareData().length);

        // Each DFUFile gets its own stream, so changing the array only affects the next one. A
        // changed final byte makes readFirmwareCheckSum throw, so the check runs at that step,
        // before any segment is read.
        file[file.length - 1]++;
        DFUFile corrupt = new DFUFile(new ByteArrayInputStream(file), 30);
        corrupt.readModelName();
        corrupt.readModelCode();
        corrupt.readFirmwareVersion();
        corrupt.readFirmwareLength();
        try {
            corrupt.readFirmwareCheckSum();
            fail("checksum");
        } catch (Exception expected) {
        }
    }

    /**
     * Records only control-value changes into reported and ignores every other callback.
     */
    private class Listener implements Speaker.SpeakerChangeListener {
        @Override public void speakerDidChangeControlValue(int newValue, Speaker.SpeakerControlValueKey key) { reported.put(key, newValue); }
        @Override public void speakerDidReceiveMeterValue(int meterValue, Speaker.SpeakerMeterKey meterKey) { }
        @Override public void speakerDidChangeLock(Speaker.SpeakerRole role, boolean isLocked) { }
        @Override public void speakerStartedDFU() { }
        @Override public void speakerDFUProgressUpdated(float progress) { }
        @Override public void speakerFinishedUploadingDFU() { }
        @Override public void speakerConnectedAndReady() { }
        @Override public void speakerDisconnected() { }
        @Override public void speakerFinishedDFUUpdate() { }
        @Override public void speakerDFUFailed() { }
        @Override public void speakerDidChangeStereoMode(Speaker.SpeakerStereoMode stereoMode) { }
    }
}
