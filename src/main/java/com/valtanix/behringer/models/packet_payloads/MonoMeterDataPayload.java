/*
 * Carries level-meter readings for inputs A and B, Bluetooth, and on some models MP3 and mixed
 * output, in a byte layout chosen by the speaker model. MPA models use five bytes and others three
 * or four. hasMp3 records which layout was decoded so that encoding follows it.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.models.Speaker;

public class MonoMeterDataPayload implements PacketPayload {

    public static String TAG = "MonoMeterDataPayload";

    private int inputAVUMeter;
    private int inputBVUMeter;
    private int bluetoothVUMeter;

    private int mp3VUMeter;

    private int mixedOutputVUMeter;

    /**
     * Set true only by the MPA branch; it selects the four-byte encoding.
     */
    private boolean hasMp3;


    /**
     * Values built here encode as three bytes; the MP3 and mixed levels stay 0.
     */
    public MonoMeterDataPayload(int inputAVUMeter, int inputBVUMeter, int bluetoothVUMeter){
        this.inputAVUMeter = inputAVUMeter;
        this.inputBVUMeter = inputBVUMeter;
        this.bluetoothVUMeter = bluetoothVUMeter;
        this.hasMp3 = false;
    }

    public MonoMeterDataPayload(byte[] payloadData, Speaker.SpeakerModel speakerModel) {
        // The MPA layout puts the MP3 level before Bluetooth: A, B, MP3, Bluetooth, mixed output.
        // All values are masked to 0–255, so 0xC8 reads as 200.
        if (speakerModel.isMPAModel()){
            this.inputAVUMeter = payloadData[0] & 0xFF;
            this.inputBVUMeter = payloadData[1] & 0xFF;
            this.mp3VUMeter = payloadData[2] & 0xFF;
            this.bluetoothVUMeter = payloadData[3] & 0xFF;
            this.mixedOutputVUMeter = payloadData[4] & 0xFF;
            this.hasMp3 = true;
        }else{
            this.inputAVUMeter = payloadData[0] & 0xFF;
            this.inputBVUMeter = payloadData[1] & 0xFF;
            this.bluetoothVUMeter = payloadData[2] & 0xFF;

            // Only an exactly four-byte payload supplies mixed output; three bytes leave it 0, and
            // longer arrays are read only up to index 2.
            if (payloadData.length == 4){
                this.mixedOutputVUMeter = payloadData[3] & 0xFF;
            }

            this.hasMp3 = false;
        }
    }

    @Override
    public byte[] convertToBytes() {
        byte[] payloadData;
        // Writes the levels in the byte constructor's order. Levels above 127 become negative
        // bytes but keep their bit pattern, so 200 is written as 0xC8.
        if (this.hasMp3){
            payloadData = new byte[]{
                    (byte) this.inputAVUMeter,
                    (byte) this.inputBVUMeter,
                    (byte) this.mp3VUMeter,
                    (byte) this.bluetoothVUMeter,
            };
        }else{
            payloadData = new byte[]{
                    (byte) this.inputAVUMeter,
                    (byte) this.inputBVUMeter,
                    (byte) this.bluetoothVUMeter,
            };
        }

        return payloadData;
    }

    public int getInputAVUMeter() {
        return inputAVUMeter;
    }

    public int getInputBVUMeter() {
        return inputBVUMeter;
    }

    public int getBluetoothVUMeter() {
        return bluetoothVUMeter;
    }

    public int getMp3VUMeter() {
        return mp3VUMeter;
    }

    public boolean isHasMp3() {
        return hasMp3;
    }
}
