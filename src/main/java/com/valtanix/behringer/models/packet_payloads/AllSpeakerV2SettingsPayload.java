/*
 * Parses a full settings snapshot from one byte array by moving a running index forward one field
 * at a time. The link/lock byte read first and the speaker model's feature flags decide which
 * optional fields are present, so the reads must stay in exactly this order or every later field
 * shifts. Sub-structures are handed one- or two-byte slices and parsed by their own payload
 * classes. Fields whose block is absent keep their default of 0.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

import java.util.Arrays;

public class AllSpeakerV2SettingsPayload implements PacketPayload {

    public static String TAG = "AllSpeakerV2SettingsPayload";

    /**
     * Decoded from byte 0; its link flag decides whether each slave field below is read.
     */
    private LinkLockStatusPayload linkLockStatusPayload;
    private SettingsBDataPayload settingsBDataPayload;
    private SettingsADataPayload settingsADataPayload;
    private FirmwareVersionPayload firmwareVersionPayload;

    private int masterVolumeMaster;
    private int masterVolumeSlave;

    private int inputAGainMaster;
    private int inputBGainMaster;

    private int inputAGainSlave;
    private int inputBGainSlave;

    private int bluetoothGain;

    private int inputClip;

    private int inputABassMaster;
    private int inputBBassMaster;

    private int inputABassSlave;
    private int inputBBassSlave;

    private int inputATrebleMaster;
    private int inputBTrebleMaster;

    private int inputATrebleSlave;
    private int inputBTrebleSlave;

    private int inputAReverbMaster;
    private int inputBReverbMaster;

    private int inputAReverbSlave;
    private int inputBReverbSlave;

    private int midEQ;

    private int subGain;

    private int mp3Gain;

    private int outputBass;
    private int outputTreble;

    /**
     * With no link and no optional features the layout is link byte, master volume, gain A, gain
     * B, Bluetooth gain, clip, settings A, settings B and two firmware bytes, 10 bytes in all.
     * Linking adds 3. Features add OutputEQ 2, MidEQ 1, Sub 1, MP3 1, InputEQ 4 (8 linked) and
     * InputReverb 2 (4 linked). A direct read past the end of a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public AllSpeakerV2SettingsPayload(byte[] payloadData, Speaker speaker) {
        // get byte at index 0
        int payloadIndex = 0;

        // Only byte 0 is copied; the link flag must be known before any slave field can be
        // located.
        linkLockStatusPayload = new LinkLockStatusPayload(Arrays.copyOf(payloadData, 1));
        payloadIndex++;

        // Plain byte reads sign-extend, so 0xF6 is stored as -10, and these fields range from -128
        // to 127.
        masterVolumeMaster = payloadData[payloadIndex++];

        // The slave value exists only when linked; otherwise the slave field stays 0 and the next
        // byte is gain A.
        if (linkLockStatusPayload.isSpeakersLinked()){
            masterVolumeSlave = payloadData[payloadIndex++];
        }

        // The master's gain A and gain B are read on every path.
        inputAGainMaster = payloadData[payloadIndex++];
        inputBGainMaster = payloadData[payloadIndex++];

        if (linkLockStatusPayload.isSpeakersLinked()){
            inputAGainSlave = payloadData[payloadIndex++];
            inputBGainSlave = payloadData[payloadIndex++];
        }

        // Bluetooth gain and clip follow the slave gains, so they sit at indexes 4 and 5 when
        // unlinked and at 7 and 8 when linked.
        bluetoothGain = payloadData[payloadIndex++];

        // Masked to 0–255, unlike the other values, so 0x80 reads as 128 rather than -128.
        inputClip = payloadData[payloadIndex++] & 0xFF;

        // A one-byte slice goes to the settings parser together with the speaker model; the index
        // is advanced separately below.
        settingsADataPayload = new SettingsADataPayload(
                Arrays.copyOfRange(payloadData, payloadIndex, (payloadIndex + 1)),
                speaker.getSpeakerModel()
        );
        payloadIndex++;

        // Output EQ sits between the two settings bytes, so for models with it settings B moves
        // two bytes later.
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.OutputEQ)) {
            outputBass = payloadData[payloadIndex++];
            outputTreble = payloadData[payloadIndex++];
        }

        // Settings B lands at index 7 when unlinked without output EQ and at 9 with it; linking
        // adds 3 to both.
        settingsBDataPayload = new SettingsBDataPayload(
                Arrays.copyOfRange(payloadData, payloadIndex, (payloadIndex + 1)),
                speaker.getSpeakerModel()
        );
        payloadIndex++;

        firmwareVersionPayload = new FirmwareVersionPayload(
                Arrays.copyOfRange(payloadData, payloadIndex, (payloadIndex + 2))
        );
        // firmware version takes two bytes
        payloadIndex++;
        // Both increments are needed; without the second, mid EQ and every later field would read
        // the second firmware byte.
        payloadIndex++;

        // Single optional bytes follow in a fixed order: mid EQ, sub gain, then MP3 gain. Each is
        // read only when the model has that feature, so a missing feature moves the rest up by
        // one.
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.MidEQ)) {
            midEQ = payloadData[payloadIndex++];
        }

        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.Sub)) {
            subGain = payloadData[payloadIndex++];
        }

        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.MP3)) {
            mp3Gain = payloadData[payloadIndex++];
        }

        // Input EQ is interleaved per input: A bass, A treble, B bass, B treble, then the same
        // four for the slave when linked.
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.InputEQ)) {
            inputABassMaster = payloadData[payloadIndex++];
            inputATrebleMaster = payloadData[payloadIndex++];

            inputBBassMaster = payloadData[payloadIndex++];
            inputBTrebleMaster = payloadData[payloadIndex++];

            if (linkLockStatusPayload.isSpeakersLinked()){
                inputABassSlave = payloadData[payloadIndex++];
                inputATrebleSlave = payloadData[payloadIndex++];

                inputBBassSlave = payloadData[payloadIndex++];
                inputBTrebleSlave = payloadData[payloadIndex++];
            }
        }

        // Reverb comes last: A then B for the master, then A and B for the slave when linked. A
        // linked model with only InputReverb reads 13 + 4 = 17 bytes.
        if (speaker.getSpeakerModel().hasFeature(Speaker.SpeakerModel.Feature.InputReverb)) {
            inputAReverbMaster = payloadData[payloadIndex++];
            inputBReverbMaster = payloadData[payloadIndex++];

            if (linkLockStatusPayload.isSpeakersLinked()){
                inputAReverbSlave = payloadData[payloadIndex++];
                inputBReverbSlave = payloadData[payloadIndex++];
            }
        }
    }

    /**
     * Encoding returns an empty array; the only constructor is the byte parser above.
     */
    @Override
    public byte[] convertToBytes() {
        byte[] payloadData = new byte[0];

        return payloadData;
    }

    public int getMasterVolumeMaster() {
        return masterVolumeMaster;
    }

    public void setMasterVolumeMaster(int masterVolumeMaster) {
        this.masterVolumeMaster = masterVolumeMaster;
    }

    public int getMasterVolumeSlave() {
        return masterVolumeSlave;
    }

    public void setMasterVolumeSlave(int masterVolumeSlave) {
        this.masterVolumeSlave = masterVolumeSlave;
    }

    public int getInputAGainMaster() {
        return inputAGainMaster;
    }

    public void setInputAGainMaster(int inputAGainMaster) {
        this.inputAGainMaster = inputAGainMaster;
    }

    public int getInputBGainMaster() {
        return inputBGainMaster;
    }

    public void setInputBGainMaster(int inputBGainMaster) {
        this.inputBGainMaster = inputBGainMaster;
    }

    public int getInputAGainSlave() {
        return inputAGainSlave;
    }

    public void setInputAGainSlave(int inputAGainSlave) {
        this.inputAGainSlave = inputAGainSlave;
    }

    public int getInputBGainSlave() {
        return inputBGainSlave;
    }

    public void setInputBGainSlave(int inputBGainSlave) {
        this.inputBGainSlave = inputBGainSlave;
    }

    public int getBluetoothGain() {
        return bluetoothGain;
    }

    public void setBluetoothGain(int bluetoothGain) {
        this.bluetoothGain = bluetoothGain;
    }

    public int getInputClip() {
        return inputClip;
    }

    public void setInputClip(int inputClip) {
        this.inputClip = inputClip;
    }

    public int getInputABassMaster() {
        return inputABassMaster;
    }

    public void setInputABassMaster(int inputABassMaster) {
        this.inputABassMaster = inputABassMaster;
    }

    public int getInputBBassMaster() {
        return inputBBassMaster;
    }

    public void setInputBBassMaster(int inputBBassMaster) {
        this.inputBBassMaster = inputBBassMaster;
    }

    public int getInputABassSlave() {
        return inputABassSlave;
    }

    public void setInputABassSlave(int inputABassSlave) {
        this.inputABassSlave = inputABassSlave;
    }

    public int getInputBBassSlave() {
        return inputBBassSlave;
    }

    public void setInputBBassSlave(int inputBBassSlave) {
        this.inputBBassSlave = inputBBassSlave;
    }

    public int getInputATrebleMaster() {
        return inputATrebleMaster;
    }

    public void setInputATrebleMaster(int inputATrebleMaster) {
        this.inputATrebleMaster = inputATrebleMaster;
    }

    public int getInputBTrebleMaster() {
        return inputBTrebleMaster;
    }

    public void setInputBTrebleMaster(int inputBTrebleMaster) {
        this.inputBTrebleMaster = inputBTrebleMaster;
    }

    public int getInputATrebleSlave() {
        return inputATrebleSlave;
    }

    public void setInputATrebleSlave(int inputATrebleSlave) {
        this.inputATrebleSlave = inputATrebleSlave;
    }

    public int getInputBTrebleSlave() {
        return inputBTrebleSlave;
    }

    public void setInputBTrebleSlave(int inputBTrebleSlave) {
        this.inputBTrebleSlave = inputBTrebleSlave;
    }

    public int getInputAReverbMaster() {
        return inputAReverbMaster;
    }

    public void setInputAReverbMaster(int inputAReverbMaster) {
        this.inputAReverbMaster = inputAReverbMaster;
    }

    public int getInputBReverbMaster() {
        return inputBReverbMaster;
    }

    public void setInputBReverbMaster(int inputBReverbMaster) {
        this.inputBReverbMaster = inputBReverbMaster;
    }

    public int getInputAReverbSlave() {
        return inputAReverbSlave;
    }

    public void setInputAReverbSlave(int inputAReverbSlave) {
        this.inputAReverbSlave = inputAReverbSlave;
    }

    public int getInputBReverbSlave() {
        return inputBReverbSlave;
    }

    public void setInputBReverbSlave(int inputBReverbSlave) {
        this.inputBReverbSlave = inputBReverbSlave;
    }

    public int getSubGain() {
        return subGain;
    }

    public void setSubGain(int subGain) {
        this.subGain = subGain;
    }

    public int getMidEQ() {
        return midEQ;
    }

    public void setMidEQ(int midEQ) {
        this.midEQ = midEQ;
    }

    public int getMp3Gain() {
        return mp3Gain;
    }

    public void setMp3Gain(int mp3Gain) {
        this.mp3Gain = mp3Gain;
    }

    public LinkLockStatusPayload getLinkLockStatusPayload() {
        return linkLockStatusPayload;
    }

    public void setLinkLockStatusPayload(LinkLockStatusPayload linkLockStatusPayload) {
        this.linkLockStatusPayload = linkLockStatusPayload;
    }

    public SettingsADataPayload getSettingsADataPayload() {
        return settingsADataPayload;
    }

    public void setSettingsADataPayload(SettingsADataPayload settingsADataPayload) {
        this.settingsADataPayload = settingsADataPayload;
    }

    public SettingsBDataPayload getSettingsBDataPayload() {
        return settingsBDataPayload;
    }

    public void setSettingsBDataPayload(SettingsBDataPayload settingsBDataPayload) {
        this.settingsBDataPayload = settingsBDataPayload;
    }

    public FirmwareVersionPayload getFirmwareVersionPayload() {
        return firmwareVersionPayload;
    }

    public void setFirmwareVersionPayload(FirmwareVersionPayload firmwareVersionPayload) {
        this.firmwareVersionPayload = firmwareVersionPayload;
    }

    public int getOutputBass() {
        return outputBass;
    }

    public void setOutputBass(int outputBass) {
        this.outputBass = outputBass;
    }

    public int getOutputTreble() {
        return outputTreble;
    }

    public void setOutputTreble(int outputTreble) {
        this.outputTreble = outputTreble;
    }
}
