/*
 * Feeds hand-built byte arrays into the packet and payload classes and asserts the decoded values,
 * which pins down the byte offsets, bit fields and arithmetic that the rest of the app depends on.
 * Bytes are filled with distinct values, or with their own index, so each assertion shows which
 * byte a getter read. Where a payload can also be encoded, the test checks that convertToBytes
 * gives back its input unchanged. Payloads whose layout depends on the model take either a
 * SpeakerModel or a Speaker built by speaker(), and no test shares state with another.
 */
package com.valtanix.behringer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valtanix.behringer.models.CommandPacket;
import com.valtanix.behringer.models.CommandPacket.CommandPacketType;
import com.valtanix.behringer.models.Speaker;
import com.valtanix.behringer.models.packet_payloads.AckPayload;
import com.valtanix.behringer.models.packet_payloads.AllSpeakerV2SettingsPayload;
import com.valtanix.behringer.models.packet_payloads.FirmwareVersionPayload;
import com.valtanix.behringer.models.packet_payloads.MonoMeterDataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsADataPayload;
import com.valtanix.behringer.models.packet_payloads.SettingsBDataPayload;
import com.valtanix.behringer.models.packet_payloads.StereoMeterDataPayload;
import com.valtanix.behringer.models.packet_payloads.iPAllSpeakerSettingsPayload;
import com.valtanix.behringer.models.packet_payloads.iXAllSpeakerSettingsPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The packet rules the jobs rest on: framing, the settings dumps, settings bits, meters, acks,
 * firmware versions and the meter curve.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    @Test
    public void framingAndChecksums() {
        CommandPacket packet = new CommandPacket(CommandPacketType.EQValues, new byte[]{3, -2});
        // The expected bytes show the framing: the 0xFF 0x55 header, a length of 3 that counts the
        // type byte 0x50 plus two payload bytes, the payload, then a checksum. 0xAC brings the
        // bytes after the header to zero mod 256: 3 + 0x50 + 3 + 0xFE = 340, and 340 + 172 = 512.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x55, 3, 0x50, 3, -2, (byte) 0xAC}, packet.getPacketBytes());
        // Parsing the emitted bytes and verifying them shows that building and checking use the
        // same checksum rule.
        assertTrue(new CommandPacket(packet.getPacketBytes()).verifyCheckSum());

        // several packets in one notification, the second with a bad checksum
        byte[] second = new CommandPacket(CommandPacketType.MidEQ, new byte[]{4}).getPacketBytes();
        // The last byte of a short packet is its checksum, so bumping it leaves the framing intact
        // but makes verification fail.
        second[second.length - 1]++;
        // The buffer is three bytes longer than the two packets, and those bytes stay zero.
        byte[] both = new byte[packet.getPacketBytes().length + second.length + 3];
        System.arraycopy(packet.getPacketBytes(), 0, both, 0, 7);
        System.arraycopy(second, 0, both, 7, second.length);
        List<CommandPacket> parsed = CommandPacket.ParseGattCharacteristicValue(both);
        assertEquals(2, parsed.size()); // the three trailing bytes are too few for a packet
        assertEquals(CommandPacketType.EQValues, parsed.get(0).commandPacketType);
        assertArrayEquals(new byte[]{3, -2}, parsed.get(0).getPayload());
        assertEquals(CommandPacketType.MidEQ, parsed.get(1).commandPacketType);
        // A bad checksum does not stop parsing: the packet is still returned, and only
        // verifyCheckSum reports the fault.
        assertFalse(parsed.get(1).verifyCheckSum());

        // the long form: a two-byte length, and the checksum over all but the header
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 7);
        byte[] longPacket = new CommandPacket(CommandPacketType.FirmwareDataLong, data).getPacketBytes();
        // 306 = 2 header bytes + 2 length bytes + 1 type byte + 300 payload bytes + 1 checksum
        // byte.
        assertEquals(306, longPacket.length);
        // The length 0x012D = 301 counts the type byte plus the payload, high byte first, and 0xF8
        // sits in the type position.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x55, 0x01, 0x2D, (byte) 0xF8}, Arrays.copyOf(longPacket, 5));
        int sum = 0;
        for (int i = 2; i < longPacket.length; i++) {
            sum += longPacket[i] & 0xFF;
        }
        // The length bytes 1 + 45, the type 248 and 300 × 7 of data sum to 2394, which is 90 mod
        // 256, so the checksum byte must be 166 for the total to reach zero mod 256.
        assertEquals(0, sum % 256);
    }

    @Test
    public void v2SettingsDumpFollowsLinkAndFeatures() {
        // Byte 0 is 0x80, so the speakers are not linked and each value has one byte: master
        // volume -10, gains 5 and 6, Bluetooth gain -3, input clip 200 (read unsigned), settings A
        // 0x11, bass 2, treble -2, settings B 0x81, and the version 0x10 0x02.
        AllSpeakerV2SettingsPayload unlinked = new AllSpeakerV2SettingsPayload(
                new byte[]{(byte) 0x80, -10, 5, 6, -3, (byte) 200, 0x11, 2, -2, (byte) 0x81, 0x10, 0x02}, speaker("iX12"));
        assertTrue(unlinked.getLinkLockStatusPayload().isMasterLocked());
        assertEquals(-10, unlinked.getMasterVolumeMaster());
        // Slave values read 0 in the unlinked layout.
        assertEquals(0, unlinked.getMasterVolumeSlave());
        assertEquals(6, unlinked.getInputBGainMaster());
        assertEquals(0, unlinked.getInputAGainSlave());
        assertEquals(-3, unlinked.getBluetoothGain());
        assertEquals(200, unlinked.getInputClip());
        assertEquals(SettingsADataPayload.ModeSetting.Live, unlinked.getSettingsADataPayload().getModeSetting());
        assertEquals(2, unlinked.getOutputBass());
        assertEquals(-2, unlinked.getOutputTreble());
        assertEquals(SettingsBDataPayload.PhaseInvert.Degree180, unlinked.getSettingsBDataPayload().getPhaseInvert());
        // 0x10 holds the major version in its high nibble and the minor in its low nibble, and the
        // next byte is the patch.
        assertEquals("1.0.2", unlinked.getFirmwareVersionPayload().toString());

        // Each byte holds its own index, so every assertion below names the offset that its getter
        // reads.
        byte[] linked = new byte[29];
        for (int i = 0; i < linked.length; i++) {
            linked[i] = (byte) i;
        }
        // Byte 0 of 0x01 marks the speakers as linked, which adds three slave bytes to the volume
        // and gain block and moves later fields three places: Bluetooth gain goes from 4 to 7 and
        // bass from 7 to 10.
        linked[0] = 0x01;
        // Bytes 9 and 12 are the settings A and settings B bytes in the linked layout, so they get
        // fixed values instead of their index.
        linked[9] = 0x20;
        linked[12] = 0x00;
        // Past the version, the iP3000 dump goes on with mid EQ, sub gain, per-input bass and
        // treble for master and slave, and then reverb, at offsets 15 through 28.
        AllSpeakerV2SettingsPayload iP3000 = new AllSpeakerV2SettingsPayload(linked, speaker("iP3000"));
        assertEquals(2, iP3000.getMasterVolumeSlave());
        assertEquals(6, iP3000.getInputBGainSlave());
        assertEquals(7, iP3000.getBluetoothGain());
        assertEquals(10, iP3000.getOutputBass());
        assertEquals(15, iP3000.getMidEQ());
        assertEquals(16, iP3000.getSubGain());
        assertEquals(17, iP3000.getInputABassMaster());
        assertEquals(20, iP3000.getInputBTrebleMaster());
        assertEquals(21, iP3000.getInputABassSlave());
        assertEquals(24, iP3000.getInputBTrebleSlave());
        assertEquals(25, iP3000.getInputAReverbMaster());
        assertEquals(28, iP3000.getInputBReverbSlave());
    }

    @Test
    public void olderSettingsDumpsForIpAndIx() {
        // Linked layout of the older dump: master and slave volume at 1 and 2, four gains,
        // Bluetooth gain -7, input clip 250 (read unsigned), settings A 0x31, bass 8, treble 9,
        // settings B 0x95, version 0.9.3, then sub gain and mid EQ.
        byte[] dump = {0x01, -5, -6, 1, 2, 3, 4, -7, (byte) 250, 0x31, 8, 9, (byte) 0x95, 0x09, 0x03, -12, 11};
        iPAllSpeakerSettingsPayload iP = new iPAllSpeakerSettingsPayload(dump);
        assertTrue(iP.getLinkLockStatusPayload().isSpeakersLinked());
        assertEquals(-6, iP.getMasterVolumeSlave());
        assertEquals(250, iP.getInputClip());
        assertEquals("Wall", iP.getSettingsADataPayload().getPositionSetting().getValueName());
        assertEquals(9, iP.getTreble());
        assertTrue(iP.getSettingsBDataPayload().isForceMono());
        assertEquals("0.9.3", iP.getFirmwareVersionPayload().toString());
        assertEquals(-12, iP.getSubGain());
        assertEquals(11, iP.getMidEQ());
        // convertToBytes rebuilds every field, so the same 17 bytes come back.
        assertArrayEquals(dump, iP.convertToBytes());

        // The iX dump has the same layout in 15 bytes, without the trailing sub gain and mid EQ,
        // and its settings B byte is read as an HPF model's.
        byte[] ixDump = Arrays.copyOf(dump, 15);
        ixDump[12] = (byte) 0xA7;
        iXAllSpeakerSettingsPayload iX = new iXAllSpeakerSettingsPayload(ixDump);
        assertEquals(SettingsBDataPayload.HPFSetting.Hertz120, iX.getSettingsBDataPayload().getHpfSetting());
        assertEquals(8, iX.getBass());
        assertArrayEquals(ixDump, iX.convertToBytes());
    }

    @Test
    public void settingsBitsFollowTheModel() {
        // Settings A holds the mode in the high nibble and the position in the low nibble, but the
        // position's name depends on the model: 2 is Floor on the iX12 and Corner on the iP300,
        // and 0 is Corner on the iP3000.
        assertEquals("Floor", new SettingsADataPayload(new byte[]{0x32}, Speaker.SpeakerModel.iX12).getPositionSetting().getValueName());
        assertEquals("Corner", new SettingsADataPayload(new byte[]{0x32}, Speaker.SpeakerModel.iP300).getPositionSetting().getValueName());
        assertEquals("Corner", new SettingsADataPayload(new byte[]{0x30}, Speaker.SpeakerModel.iP3000).getPositionSetting().getValueName());
        assertEquals(SettingsADataPayload.ModeSetting.Club, new SettingsADataPayload(new byte[]{0x32}, Speaker.SpeakerModel.iX12).getModeSetting());
        // A high nibble of 5 matches no mode, so getModeSetting returns null rather than throwing.
        assertNull(new SettingsADataPayload(new byte[]{0x52}, Speaker.SpeakerModel.iX12).getModeSetting());
        // Encoding packs Club as 3 in the high nibble and position value 2 in the low nibble, the
        // same byte decoded above.
        assertArrayEquals(new byte[]{0x32}, new SettingsADataPayload(SettingsADataPayload.ModeSetting.Club,
                new SettingsADataPayload.CornerSpeakerSettings(2, Speaker.SpeakerModel.iP3000)).convertToBytes());

        // On the iX12, settings B decodes into phase, HPF, logo and LCD backlight and has no
        // crossover. The iP12B below reads crossover and force mono instead, with HPF and logo
        // null. Both encode back to the byte they came from.
        SettingsBDataPayload hpfModel = new SettingsBDataPayload(new byte[]{(byte) 0xA7}, Speaker.SpeakerModel.iX12);
        assertEquals(SettingsBDataPayload.PhaseInvert.Degree180, hpfModel.getPhaseInvert());
        assertEquals(SettingsBDataPayload.HPFSetting.Hertz120, hpfModel.getHpfSetting());
        assertEquals(SettingsBDataPayload.LogoSetting.Limit, hpfModel.getLogoSetting());
        assertTrue(hpfModel.isLcdBackLightOn());
        assertNull(hpfModel.getCrossover());
        assertArrayEquals(new byte[]{(byte) 0xA7}, hpfModel.convertToBytes());

        SettingsBDataPayload crossoverModel = new SettingsBDataPayload(new byte[]{(byte) 0x95}, Speaker.SpeakerModel.iP12B);
        assertEquals(SettingsBDataPayload.Crossover.Hertz120, crossoverModel.getCrossover());
        assertTrue(crossoverModel.isForceMono());
        assertNull(crossoverModel.getHpfSetting());
        assertNull(crossoverModel.getLogoSetting());
        assertArrayEquals(new byte[]{(byte) 0x95}, crossoverModel.convertToBytes());
    }

    @Test
    public void meterLayouts() {
        // Nine MPA200BT stereo bytes put the MP3 master at 2, slave input A at 3, slave MP3 at 5
        // and Bluetooth at 6.
        StereoMeterDataPayload mpa = new StereoMeterDataPayload(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, Speaker.SpeakerModel.MPA200BT);
        assertEquals(3, mpa.getInputMP3MasterVUMeter());
        assertEquals(4, mpa.getInputASlaveVUMeter());
        assertEquals(6, mpa.getInputMP3SlaveVUMeter());
        assertEquals(7, mpa.getBluetoothVUMeter());
        assertTrue(mpa.isHasMP3());
        // A five-byte layout without MP3 puts slave input A at 2, and meter bytes are read
        // unsigned, so 200 stays 200.
        StereoMeterDataPayload five = new StereoMeterDataPayload(new byte[]{(byte) 200, 2, 3, 4, 5}, Speaker.SpeakerModel.iX12);
        assertEquals(200, five.getInputAMasterVUMeter());
        assertEquals(3, five.getInputASlaveVUMeter());
        assertFalse(five.isHasMP3());
        // The seven-byte iP3000 layout puts Bluetooth at 4 and the slave mixed output last, at 6.
        StereoMeterDataPayload seven = new StereoMeterDataPayload(new byte[]{1, 2, 3, 4, 5, 6, 7}, Speaker.SpeakerModel.iP3000);
        assertEquals(5, seven.getBluetoothVUMeter());
        assertEquals(7, seven.getSlaveMixedOutputVUMeter());

        // In mono, the MPA200BT puts MP3 at 2 and Bluetooth at 3. The three-byte iX12 layout ends
        // in Bluetooth, which is read unsigned as 255.
        MonoMeterDataPayload mpaMono = new MonoMeterDataPayload(new byte[]{1, 2, 3, 4, 5}, Speaker.SpeakerModel.MPA200BT);
        assertEquals(3, mpaMono.getMp3VUMeter());
        assertEquals(4, mpaMono.getBluetoothVUMeter());
        MonoMeterDataPayload mono = new MonoMeterDataPayload(new byte[]{1, 2, (byte) 255}, Speaker.SpeakerModel.iX12);
        assertEquals(255, mono.getBluetoothVUMeter());
        assertFalse(mono.isHasMp3());
    }

    @Test
    public void ackCarriesTypeStatusAndSequence() {
        // Byte 0 is the acknowledged packet type, byte 1 the status, and bytes 2 and 3 a
        // big-endian sequence number: 0x01 × 256 + 0x2C = 300.
        AckPayload segment = new AckPayload(new byte[]{0x07, 0, 0x01, 0x2C});
        assertEquals(CommandPacketType.FirmwareData, segment.getPacketType());
        assertEquals(300, segment.getPacketSequenceNumber());
        // A two-byte ack has no sequence bytes, so the sequence reads 0, and the status 0xFF is
        // read signed as -1.
        AckPayload failed = new AckPayload(new byte[]{0x10, (byte) 0xFF});
        assertEquals(CommandPacketType.AllSpeakerSettingsRequest, failed.getPacketType());
        assertEquals(-1, failed.getStatusCode());
        assertEquals(0, failed.getPacketSequenceNumber());
    }

    @Test
    public void firmwareVersionsCompareWithTheirZeroRules() {
        // compare orders versions by major, then minor, then patch and returns 1, -1 or 0. The
        // exception is 0.0.0, which counts as newer than any version, itself included: it gives 1
        // as the first argument, even against 0.0.0, and -1 as the second.
        FirmwareVersionPayload zero = new FirmwareVersionPayload(0, 0, 0);
        assertEquals(1, FirmwareVersionPayload.compare(v(1, 2, 0), v(1, 1, 9)));
        assertEquals(-1, FirmwareVersionPayload.compare(v(1, 1, 9), v(1, 2, 0)));
        assertEquals(-1, FirmwareVersionPayload.compare(v(1, 2, 0), v(2, 0, 0)));
        assertEquals(1, FirmwareVersionPayload.compare(v(1, 2, 1), v(1, 2, 0)));
        assertEquals(0, FirmwareVersionPayload.compare(v(1, 2, 0), v(1, 2, 0)));
        assertEquals(1, FirmwareVersionPayload.compare(zero, v(9, 9, 9)));
        assertEquals(1, FirmwareVersionPayload.compare(zero, zero));
        assertEquals(-1, FirmwareVersionPayload.compare(v(1, 0, 0), zero));
        // The first byte carries major and minor as nibbles and the second carries the patch, and
        // convertToBytes reverses this.
        assertEquals("2.3.5", new FirmwareVersionPayload(new byte[]{0x23, 0x05}).toString());
        assertArrayEquals(new byte[]{0x23, 0x05}, v(2, 3, 5).convertToBytes());
    }

    @Test
    public void meterCurveInterpolatesBetweenTheModelsBreakpoints() {
        // iX12: {0, 4, 10, 16, 24, 40, 80, 140, 250}
        assertEquals(0f, Helpers.meterFilter(-5, Speaker.SpeakerModel.iX12), 0);
        // Both -5 and 0 give 0, so nothing below the first breakpoint turns negative.
        assertEquals(0f, Helpers.meterFilter(0, Speaker.SpeakerModel.iX12), 0);
        // 13 lies half way between the breakpoints 10 (index 2) and 16, so the result is (2 + 0.5)
        // / 9.
        assertEquals((2 + 0.5f) / 9, Helpers.meterFilter(13, Speaker.SpeakerModel.iX12), 0.0001f);
        // A value on a breakpoint gives that breakpoint's index over 9: 24 is index 4.
        assertEquals(4f / 9, Helpers.meterFilter(24, Speaker.SpeakerModel.iX12), 0.0001f);
        // The top breakpoint gives 1.
        assertEquals(1f, Helpers.meterFilter(250, Speaker.SpeakerModel.iX12), 0);
        // MPA200BT: {0, 1, 2, 5, 12, 26, 55, 81, 112}
        assertEquals(1f, Helpers.meterFilter(112, Speaker.SpeakerModel.MPA200BT), 0);
        // 96 lies between 81 (index 7) and 112, at 15 / 31 ≈ 0.484 of the way. That gives about
        // 0.8315 against 0.8333 for the half-way figure, which the 0.02 tolerance covers.
        assertEquals((7 + 0.5f) / 9, Helpers.meterFilter(96, Speaker.SpeakerModel.MPA200BT), 0.02f);
    }

    private static FirmwareVersionPayload v(int major, int minor, int patch) {
        return new FirmwareVersionPayload(major, minor, patch);
    }

    /**
     * Builds a Speaker with no listener from a shadow device named with the model after the
     * "LE-SPK " prefix. The model-specific results for the iX12 and iP3000 dumps rest on this
     * name, since no model is passed any other way.
     */
    private static Speaker speaker(String model) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("LE-SPK " + model);
        return new Speaker(device, null, RuntimeEnvironment.getApplication());
    }
}
