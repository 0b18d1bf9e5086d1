/*
 * Decodes a fixed 15-byte speaker settings payload into levels, tone values and four nested
 * sub-payloads, and convertToBytes writes the same layout back. Byte 0 is link lock status, bytes
 * 1 to 7 are signed levels, byte 8 is the unsigned input clip, byte 9 is settings A, bytes 10 and
 * 11 are bass and treble, byte 12 is settings B, and bytes 13 to 14 are the firmware version. The
 * byte-array constructor and convertToBytes must keep these offsets in step, or a payload no
 * longer survives a decode and re-encode unchanged.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.helpers.ByteHelpers;
import com.valtanix.behringer.models.Speaker;

import java.util.Arrays;

public class iXAllSpeakerSettingsPayload implements PacketPayload{
    public static String TAG = "iXAllSpeakerSettingsPayload";

    private int masterVolumeMaster;
    private int masterVolumeSlave;
    private int inputAGainMaster;
    private int inputBGainMaster;
    private int inputAGainSlave;
    private int inputBGainSlave;
    private int bluetoothGain;
    /**
     * Held as 0 to 255, unlike the other level fields, which hold sign-extended byte values.
     */
    private int inputClip;
    private int bass;
    private int treble;
    private LinkLockStatusPayload linkLockStatusPayload;
    private SettingsADataPayload settingsADataPayload;
    private SettingsBDataPayload settingsBDataPayload;
    private FirmwareVersionPayload firmwareVersionPayload;

    /**
     * Values are stored as given with no range check, so whether they fit in one byte only matters
     * when convertToBytes runs.
     */
    public iXAllSpeakerSettingsPayload(int masterVolumeMaster,
            int masterVolumeSlave,
            int inputAGainMaster,
            int inputBGainMaster,
            int inputAGainSlave,
            int inputBGainSlave,
            int bluetoothGain,
            int inputClip,
            int bass,
            int treble,
            LinkLockStatusPayload linkLockStatusPayload,
            SettingsADataPayload settingsADataPayload,
            SettingsBDataPayload settingsBDataPayload,
            FirmwareVersionPayload firmwareVersionPayload) {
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
        this.linkLockStatusPayload = linkLockStatusPayload;
        this.settingsADataPayload = settingsADataPayload;
        this.settingsBDataPayload = settingsBDataPayload;
        this.firmwareVersionPayload = firmwareVersionPayload;
    }

    /**
     * Reading payloadData[11] directly needs at least 12 bytes or an
     * ArrayIndexOutOfBoundsException follows; for shorter tails Arrays.copyOfRange pads the nested
     * slices with zeros, and bytes past index 14 are ignored.
     */
    public iXAllSpeakerSettingsPayload(byte[] payloadData) {
        linkLockStatusPayload = new LinkLockStatusPayload(Arrays.copyOf(payloadData, 1));

        // A plain byte-to-int assignment sign-extends, so a raw 0xF6 is stored as -10.
        masterVolumeMaster = payloadData[1];
        masterVolumeSlave = payloadData[2];
        inputAGainMaster = payloadData[3];
        inputBGainMaster = payloadData[4];
        inputAGainSlave = payloadData[5];
        inputBGainSlave = payloadData[6];
        bluetoothGain = payloadData[7];
        // Masking keeps the byte unsigned: 0xF6 becomes 246 rather than -10.
        inputClip = payloadData[8] & 0xFF;
        // Settings A and B are both decoded as the iX12 model, whichever speaker sent the payload.
        settingsADataPayload = new SettingsADataPayload(Arrays.copyOfRange(payloadData, 9, 10), Speaker.SpeakerModel.iX12);
        bass = payloadData[10];
        treble = payloadData[11];
        settingsBDataPayload = new SettingsBDataPayload(Arrays.copyOfRange(payloadData, 12, 13), Speaker.SpeakerModel.iX12);

        firmwareVersionPayload = new FirmwareVersionPayload(Arrays.copyOfRange(payloadData, 13, 15));
    }

    @Override
    public byte[] convertToBytes() {
        // Sub-payloads contribute only their leading bytes (one, one, one and two), so each
        // convertToBytes must return at least that many or System.arraycopy throws
        // IndexOutOfBoundsException; a null sub-payload passed to the field constructor throws
        // NullPointerException here.
        byte[] payloadData = new byte[15];

        System.arraycopy(linkLockStatusPayload.convertToBytes(), 0, payloadData, 0, 1);

        payloadData[1] = ByteHelpers.IntToSignedByte(masterVolumeMaster);
        payloadData[2] = ByteHelpers.IntToSignedByte(masterVolumeSlave);
        payloadData[3] = ByteHelpers.IntToSignedByte(inputAGainMaster);
        payloadData[4] = ByteHelpers.IntToSignedByte(inputBGainMaster);
        payloadData[5] = ByteHelpers.IntToSignedByte(inputAGainSlave);
        payloadData[6] = ByteHelpers.IntToSignedByte(inputBGainSlave);
        payloadData[7] = ByteHelpers.IntToSignedByte(bluetoothGain);
        // Casting the masked value reverses the decode, so 246 is written back as 0xF6.
        payloadData[8] = (byte)(inputClip & 0xFF);

        System.arraycopy(settingsADataPayload.convertToBytes(), 0, payloadData, 9, 1);
        payloadData[10] = ByteHelpers.IntToSignedByte(bass);
        payloadData[11] = ByteHelpers.IntToSignedByte(treble);

        System.arraycopy(settingsBDataPayload.convertToBytes(), 0, payloadData, 12, 1);
        System.arraycopy(firmwareVersionPayload.convertToBytes(), 0, payloadData, 13, 2);

        return payloadData;
    }

    public int getMasterVolumeMaster() { return masterVolumeMaster; }

    public int getMasterVolumeSlave() { return masterVolumeSlave; }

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

    public int getInputClip() { return inputClip; }

    public int getBass() { return bass; }

    public int getTreble() { return treble; }

    /**
     * The nested payload getters return the held object itself, not a copy.
     */
    public LinkLockStatusPayload getLinkLockStatusPayload() { return linkLockStatusPayload; }

    public SettingsADataPayload getSettingsADataPayload() { return settingsADataPayload; }

    public SettingsBDataPayload getSettingsBDataPayload() { return settingsBDataPayload; }

    public FirmwareVersionPayload getFirmwareVersionPayload() { return firmwareVersionPayload; }
}
