/*
 * Holds the master and slave volumes as a two-byte payload, master first, decoded from or encoded
 * to device bytes.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.helpers.ByteHelpers;

public class MasterVolumePayload implements PacketPayload {

    public static String TAG = "MasterVolumePayload";

    private short masterSpeakerVolume;
    private short slaveSpeakerVolume;

    /**
     * Needs at least two bytes and ignores the rest; each byte is sign-extended, so 0xF6 becomes
     * -10.
     */
    public MasterVolumePayload(byte[] payloadData) {
        this.masterSpeakerVolume = (short) payloadData[0];
        this.slaveSpeakerVolume = (short) payloadData[1];
    }

    /**
     * Builds a payload for sending; the values are not range-checked here.
     */
    public MasterVolumePayload(short masterSpeakerVolume, short slaveSpeakerVolume){
        this.masterSpeakerVolume = masterSpeakerVolume;
        this.slaveSpeakerVolume = slaveSpeakerVolume;
    }

    public short getMasterSpeakerVolume() {
        return masterSpeakerVolume;
    }

    public void setMasterSpeakerVolume(short masterSpeakerVolume) {
        this.masterSpeakerVolume = masterSpeakerVolume;
    }

    public short getSlaveSpeakerVolume() {
        return slaveSpeakerVolume;
    }

    public void setSlaveSpeakerVolume(short slaveSpeakerVolume) {
        this.slaveSpeakerVolume = slaveSpeakerVolume;
    }

    @Override
    public byte[] convertToBytes() {
        // The order must match the byte constructor: master byte first, then slave byte.
        byte[] payloadData = new byte[]{
                ByteHelpers.IntToSignedByte(this.masterSpeakerVolume),
                ByteHelpers.IntToSignedByte(this.slaveSpeakerVolume)
        };
        return payloadData;
    }
}
