/*
 * Decodes and encodes a fixed 17-byte block of speaker settings, using the iP12B model for the
 * nested settings. Single-byte levels such as volumes, gains, bass, treble, sub gain and mid EQ
 * are stored as ints. Bytes 0, 9, 12 and 13-14 are passed to the LinkLockStatus, SettingsA,
 * SettingsB and FirmwareVersion payload classes. convertToBytes writes every field back at the
 * offset it was read from, so a decoded block keeps the same layout when encoded.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.helpers.ByteHelpers;
import com.valtanix.behringer.models.Speaker;

import java.util.Arrays;

public class iPAllSpeakerSettingsPayload implements PacketPayload {
    public static String TAG = "iPAllSpeakerSettingsPayload";

    private int masterVolumeMaster;
    private int masterVolumeSlave;

    private int inputAGainMaster;
    private int inputBGainMaster;

    private int inputAGainSlave;
    private int inputBGainSlave;

    private int bluetoothGain;
    private int inputClip;

    private int bass;
    private int treble;

    private int subGain;
    private int midEQ;

    private LinkLockStatusPayload linkLockStatusPayload;
    private SettingsADataPayload settingsADataPayload;
    private SettingsBDataPayload settingsBDataPayload;
    private FirmwareVersionPayload firmwareVersionPayload;

    /**
     * Stores the values as given, with no range checks; they are narrowed to bytes only in
     * convertToBytes.
     */
    public iPAllSpeakerSettingsPayload(int masterVolumeMaster, int masterVolumeSlave, int inputAGainMaster, int inputBGainMaster, int inputAGainSlave, int inputBGainSlave, int bluetoothGain, int inputClip, int bass, int treble, int subGain, int midEQ, LinkLockStatusPayload linkLockStatusPayload, SettingsADataPayload settingsADataPayload, SettingsBDataPayload settingsBDataPayload, FirmwareVersionPayload firmwareVersionPayload) {
        this.masterVolumeMaster = masterVolumeMaster;
        this.masterVolumeSlave = masterVolumeSlave;
        this.inputAGainMaster = inputAGainMaster;
        this.inputBGainMaster = inputBGainMaster;
        this.inputAGainSlave = inputAGainSlave;
        this.inputBGainSlave = inputBGainSlave;
        this.bluetoothGain = bluetoothGain;
        this.inputClip = inputClip;
        this.bass = bass;
        this.treble = treble;
        this.subGain = subGain;
        this.midEQ = midEQ;
        this.linkLockStatusPayload = linkLockStatusPayload;
        this.settingsADataPayload = settingsADataPayload;
        this.settingsBDataPayload = settingsBDataPayload;
        this.firmwareVersionPayload = firmwareVersionPayload;
    }

    /**
     * data must hold at least 17 bytes, or the reads past its end throw. Offsets: 0 link lock, 1-2
     * master volume for master and slave, 3-6 input A and B gain for master and slave, 7 Bluetooth
     * gain, 8 input clip, 9 settings A, 10 bass, 11 treble, 12 settings B, 13-14 firmware, 15 sub
     * gain, 16 mid EQ.
     */
    public iPAllSpeakerSettingsPayload(byte[] data) {
        this.linkLockStatusPayload = new LinkLockStatusPayload(Arrays.copyOf(data,1));
        // Assigning a byte to an int sign-extends, so these levels range from -128 to 127; for
        // example, 0xF6 becomes -10.
        this.masterVolumeMaster = data[1];
        this.masterVolumeSlave = data[2];
        this.inputAGainMaster = data[3];
        this.inputBGainMaster = data[4];
        this.inputAGainSlave = data[5];
        this.inputBGainSlave =  data[6];
        this.bluetoothGain = data[7];
        // Only input clip is masked, which keeps it in 0-255.
        this.inputClip = data[8] & 0xFF;
        // Settings A and B are always decoded as iP12B. The position class and the
        // feature-dependent fields of settings B therefore follow that model's features, whichever
        // speaker sent the data.
        this.settingsADataPayload = new SettingsADataPayload(Arrays.copyOfRange(data, 9, 10), Speaker.SpeakerModel.iP12B);
        this.bass = data[10] ;
        this.treble = data[11];
        this.settingsBDataPayload = new SettingsBDataPayload(Arrays.copyOfRange(data,12,13), Speaker.SpeakerModel.iP12B);
        this.firmwareVersionPayload = new FirmwareVersionPayload(Arrays.copyOfRange(data,13,15));
        this.subGain = data[15];
        this.midEQ = data[16];

    }

    @Override
    public byte[] convertToBytes() {
        // Each nested payload's encoding is copied in at its offset. Only its first byte is taken,
        // or two bytes for firmware. Each nested encoding must have at least that many bytes or
        // arraycopy throws, and all four nested payloads must be non-null.
        byte[] payloadBytes = new byte[17];
        System.arraycopy(this.linkLockStatusPayload.convertToBytes(), 0, payloadBytes, 0, 1);
        // Signed levels go through ByteHelpers.IntToSignedByte. Input clip is instead cast with a
        // 0xFF mask, matching the unsigned read in the byte constructor.
        payloadBytes[1] = ByteHelpers.IntToSignedByte(this.masterVolumeMaster);
        payloadBytes[2] = ByteHelpers.IntToSignedByte(this.masterVolumeSlave);
        payloadBytes[3] = ByteHelpers.IntToSignedByte(this.inputAGainMaster);
        payloadBytes[4] = ByteHelpers.IntToSignedByte(this.inputBGainMaster);
        payloadBytes[5] = ByteHelpers.IntToSignedByte(this.inputAGainSlave);
        payloadBytes[6] = ByteHelpers.IntToSignedByte(this.inputBGainSlave);
        payloadBytes[7] = ByteHelpers.IntToSignedByte(this.bluetoothGain);
        payloadBytes[8] = (byte)(this.inputClip & 0xFF);
        System.arraycopy(this.settingsADataPayload.convertToBytes(),0,payloadBytes, 9, 1);
        payloadBytes[10] = ByteHelpers.IntToSignedByte(this.bass);
        payloadBytes[11] = ByteHelpers.IntToSignedByte(this.treble);
        System.arraycopy(this.settingsBDataPayload.convertToBytes(),0,payloadBytes,12,1);
        System.arraycopy(this.firmwareVersionPayload.convertToBytes(), 0, payloadBytes, 13,2);
        payloadBytes[15] = ByteHelpers.IntToSignedByte(this.subGain);
        payloadBytes[16] = ByteHelpers.IntToSignedByte(this.midEQ);
        return payloadBytes;
    }

    public int getMasterVolumeMaster() {
        return masterVolumeMaster;
    }

    public int getMasterVolumeSlave() {
        return masterVolumeSlave;
    }

    public int getInputAGainMaster() {
        return inputAGainMaster;
    }

    public int getInputBGainMaster() {
        return inputBGainMaster;
    }

    public int getInputAGainSlave() {
        return inputAGainSlave;
    }

    public int getInputBGainSlave() {
        return inputBGainSlave;
    }

    public int getBluetoothGain() {
        return bluetoothGain;
    }

    public int getInputClip() {
        return inputClip;
    }

    public int getBass() {
        return bass;
    }

    public int getTreble() {
        return treble;
    }

    public int getSubGain() {return subGain;}

    public int getMidEQ() {return midEQ;}

    public LinkLockStatusPayload getLinkLockStatusPayload() {
        return linkLockStatusPayload;
    }

    public SettingsADataPayload getSettingsADataPayload() {
        return settingsADataPayload;
    }

    public SettingsBDataPayload getSettingsBDataPayload() {
        return settingsBDataPayload;
    }

    public FirmwareVersionPayload getFirmwareVersionPayload() {
        return firmwareVersionPayload;
    }
}
