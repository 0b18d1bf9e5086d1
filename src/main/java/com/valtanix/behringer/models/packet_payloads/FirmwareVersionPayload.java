package com.valtanix.behringer.models.packet_payloads;

/**
 * The version is packed into two bytes: the major and minor numbers share byte 0 as high and low
 * nibbles, and byte 1 holds the patch.
 */
public class FirmwareVersionPayload implements PacketPayload {
    public static String TAG = "FirmwareVersionPayload";

    private int minorVersion;
    private int majorVersion;
    private int patchVersion;

    public FirmwareVersionPayload(int majorVersion, int minorVersion, int patchVersion){
        this.minorVersion = minorVersion;
        this.majorVersion = majorVersion;
        this.patchVersion = patchVersion;
    }

    public FirmwareVersionPayload(byte[] payloadData){
        // Shifting and masking keeps the major number within 0 to 15 even though the byte is
        // signed; for example 0x23 0x05 reads as 2.3.5.
        this.majorVersion = (payloadData[0] >> 4) & 0xF;
        this.minorVersion = payloadData[0] & 0xF;
        this.patchVersion = payloadData[1] & 0xFF;
    }

    @Override
    public String toString(){
        return majorVersion + "." + minorVersion + "." + patchVersion;
    }

    @Override
    public byte[] convertToBytes() {
        // Major and minor must each fit in 4 bits; a larger minor would spill into the major
        // nibble.
        byte[] payloadData = new byte[]{
                (byte) ((majorVersion << 4) | minorVersion),
                (byte) patchVersion
        };
        return payloadData;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    /**
     * Compares two FirmwareVersionPayload instances.
     * Returns -1 if firmwareVersionPayload1 is less than firmwareVersionPayload2.
     * Returns 0 if both are equal.
     * Returns 1 if firmwareVersionPayload1 is greater than firmwareVersionPayload2.
     *
     * A version of 0.0.0 is handled specially: if firmwareVersionPayload1 is 0.0.0 it returns 1,
     * otherwise if firmwareVersionPayload2 is 0.0.0 it returns -1.
     */
    public static int compare(FirmwareVersionPayload firmwareVersionPayload1, FirmwareVersionPayload firmwareVersionPayload2){

        // if this firmware version is 0.0.0, it is treated as greater
        if (firmwareVersionPayload1.getMajorVersion() == 0
                && firmwareVersionPayload1.getMinorVersion() == 0
                && firmwareVersionPayload1.getPatchVersion() == 0){
            // A 0.0.0 version outranks every other, even another 0.0.0, so comparing two zero
            // versions gives 1, not 0.
            return 1;
        }

        // if the other firmware version is 0.0.0, this one is treated as lesser
        if (firmwareVersionPayload2.getMajorVersion() == 0
            && firmwareVersionPayload2.getMinorVersion() == 0
            && firmwareVersionPayload2.getPatchVersion() == 0){
            return -1;
        }

        if (firmwareVersionPayload1.getMajorVersion() > firmwareVersionPayload2.getMajorVersion()){
            return 1;
        }

        if (firmwareVersionPayload1.getMajorVersion() < firmwareVersionPayload2.getMajorVersion()){
            return -1;
        }

        if (firmwareVersionPayload1.getMinorVersion() > firmwareVersionPayload2.getMinorVersion()){
            return 1;
        }

        if (firmwareVersionPayload1.getMinorVersion() < firmwareVersionPayload2.getMinorVersion()){
            return -1;
        }

        if (firmwareVersionPayload1.getPatchVersion() > firmwareVersionPayload2.getPatchVersion()){
            return 1;
        }

        if (firmwareVersionPayload1.getPatchVersion() < firmwareVersionPayload2.getPatchVersion()){
            return -1;
        }

        return 0;
    }



}
