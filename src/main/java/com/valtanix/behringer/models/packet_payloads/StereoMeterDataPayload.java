/*
 * Holds VU meter levels for inputs A and B on master and slave, plus a Bluetooth level, and on
 * some models MP3 input and mixed output levels. The byte constructor chooses a layout from the
 * model and the array length: MPA models read nine bytes, and other models read five or seven.
 * Each byte is masked to 0-255. hasMP3 records whether the MPA layout was used, and it decides the
 * layout convertToBytes writes.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

public class StereoMeterDataPayload implements PacketPayload{
    public static String TAG = "StereoMeterDataPayload";
    private int inputAMasterVUMeter;
    private int inputBMasterVUMeter;
    private int inputASlaveVUMeter;
    private int inputBSlaveVUMeter;
    private int bluetoothVUMeter;

    private int inputMP3MasterVUMeter;
    private int inputMP3SlaveVUMeter;

    private int masterMixedOutputVUMeter;
    private int slaveMixedOutputVUMeter;

    /**
     * True only after the MPA branch of the byte constructor.
     */
    private boolean hasMP3;

    /**
     * Sets the five levels common to every layout. MP3 and mixed output levels stay 0 and hasMP3
     * stays false, so this payload encodes as five bytes.
     */
    public StereoMeterDataPayload(int inputAMasterVUMeter, int inputBMasterVUMeter, int inputASlaveVUMeter, int inputBSlaveVUMeter, int bluetoothVUMeter) {
        this.inputAMasterVUMeter = inputAMasterVUMeter;
        this.inputBMasterVUMeter = inputBMasterVUMeter;
        this.inputASlaveVUMeter = inputASlaveVUMeter;
        this.inputBSlaveVUMeter = inputBSlaveVUMeter;
        this.bluetoothVUMeter = bluetoothVUMeter;
    }

    /**
     * An MPA model needs at least nine bytes, whatever the array length. For other models, a
     * length other than 5 or 7 matches no branch, which leaves every level at 0 and hasMP3 false.
     * Masking with 0xFF turns a raw byte 0xC8 into 200 rather than -56.
     */
    public StereoMeterDataPayload(byte[] data, Speaker.SpeakerModel speakerModel){
        if(speakerModel.isMPAModel())
        {
            this.inputAMasterVUMeter = data[0] & 0xFF;
            this.inputBMasterVUMeter = data[1] & 0xFF;
            this.inputMP3MasterVUMeter = data[2] & 0xFF;
            this.inputASlaveVUMeter = data[3] & 0xFF;
            this.inputBSlaveVUMeter = data[4] & 0xFF;
            this.inputMP3SlaveVUMeter = data[5] & 0xFF;
            this.bluetoothVUMeter = data[6] & 0xFF;
            this.masterMixedOutputVUMeter = data[7] & 0xFF;
            this.slaveMixedOutputVUMeter = data[8] & 0xFF;
            this.hasMP3 = true;
        }
        else if(data.length == 5)
        {
            this.inputAMasterVUMeter = data[0] & 0xFF;
            this.inputBMasterVUMeter = data[1] & 0xFF;
            this.inputASlaveVUMeter = data[2] & 0xFF;
            this.inputBSlaveVUMeter = data[3] & 0xFF;
            this.bluetoothVUMeter = data[4] & 0xFF;
            this.hasMP3 = false;
        }
        else if(data.length == 7)
        {
            // The seven-byte layout is the five-byte one followed by the master and slave mixed
            // output levels.
            this.inputAMasterVUMeter = data[0] & 0xFF;
            this.inputBMasterVUMeter = data[1] & 0xFF;
            this.inputASlaveVUMeter = data[2] & 0xFF;
            this.inputBSlaveVUMeter = data[3] & 0xFF;
            this.bluetoothVUMeter = data[4] & 0xFF;
            this.masterMixedOutputVUMeter = data[5] & 0xFF;
            this.slaveMixedOutputVUMeter = data[6] & 0xFF;
            this.hasMP3 = false;
        }
    }

    @Override
    public byte[] convertToBytes() {
        byte[] payload;
        // With MP3 the output is seven bytes: A master, B master, MP3 master, A slave, B slave,
        // MP3 slave, then Bluetooth. Otherwise it is five bytes in the order of the five-byte
        // input. The cast keeps the low eight bits, so a level of 200 is written back as the same
        // byte 0xC8.
        if(this.hasMP3){
            payload = new byte[]{
                    (byte)inputAMasterVUMeter,
                    (byte)inputBMasterVUMeter,
                    (byte)inputMP3MasterVUMeter,
                    (byte)inputASlaveVUMeter,
                    (byte) inputBSlaveVUMeter,
                    (byte)inputMP3SlaveVUMeter,
                    (byte) bluetoothVUMeter
            };
        }
        else{
        payload = new byte[]{(byte)inputAMasterVUMeter,(byte)inputBMasterVUMeter,(byte)inputASlaveVUMeter,(byte) inputBSlaveVUMeter, (byte) bluetoothVUMeter};}
        return payload;
    }

    public int getInputAMasterVUMeter() {
        return inputAMasterVUMeter;
    }

    public int getInputBMasterVUMeter() {
        return inputBMasterVUMeter;
    }

    public int getInputASlaveVUMeter() {
        return inputASlaveVUMeter;
    }

    public int getInputBSlaveVUMeter() {
        return inputBSlaveVUMeter;
    }

    public int getBluetoothVUMeter() {
        return bluetoothVUMeter;
    }

    public int getInputMP3MasterVUMeter() {
        return inputMP3MasterVUMeter;
    }

    public int getInputMP3SlaveVUMeter() {
        return inputMP3SlaveVUMeter;
    }

    public int getMasterMixedOutputVUMeter() {
        return masterMixedOutputVUMeter;
    }

    public int getSlaveMixedOutputVUMeter() {
        return slaveMixedOutputVUMeter;
    }

    public boolean isHasMP3() {
        return hasMP3;
    }

}
