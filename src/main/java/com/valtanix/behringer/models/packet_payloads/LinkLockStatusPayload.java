/*
 * Packs three flags into one status byte: bit 0 means speakers linked, bit 7 master locked and bit
 * 4 slave locked. The byte constructor and convertToBytes invert each other for these three bits,
 * and any other bits are dropped.
 */
package com.valtanix.behringer.models.packet_payloads;

public class LinkLockStatusPayload implements PacketPayload {
    public static String TAG = "LinkLockStatusPayload";

    private boolean speakersLinked;
    private boolean masterLocked;
    private boolean slaveLocked;

    public LinkLockStatusPayload(boolean speakersLinked, boolean masterLocked, boolean slaveLocked) {
        this.speakersLinked = speakersLinked;
        this.masterLocked = masterLocked;
        this.slaveLocked = slaveLocked;
    }

    public LinkLockStatusPayload(byte[] payloadData) {
        this.speakersLinked = (payloadData[0] & 0x01) == 1;
        // Shifting a signed byte sign-extends, so the & 0x01 mask is what isolates bit 7; 0x91
        // decodes to all three flags true.
        this.masterLocked = ((payloadData[0] >> 7) & 0x01) == 1;
        this.slaveLocked = ((payloadData[0] >> 4) & 0x01) == 1;
    }

    @Override
    public byte[] convertToBytes() {
        byte[] payloadData = new byte[1];
        byte speakerLinkedByte = (byte) (speakersLinked ? 1 : 0);
        byte masterLockedByte = (byte) ((masterLocked ? 1 : 0) << 7);
        byte slaveLockedByte = (byte) ((slaveLocked ? 1 : 0) << 4);
        // With all three flags set this combines 0x01, 0x80 and 0x10 into 0x91; the other five
        // bits are written as zero.
        payloadData[0] = (byte) (speakerLinkedByte | masterLockedByte | slaveLockedByte);
        return payloadData;
    }

    public boolean isSpeakersLinked() {
        return speakersLinked;
    }

    public boolean isMasterLocked() {
        return masterLocked;
    }

    public boolean isSlaveLocked() {
        return slaveLocked;
    }
}
