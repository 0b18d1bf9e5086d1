/*
 * Wraps a one-byte status code from the speaker as a SpeakerState constant. The byte constructor
 * looks up the first byte through SpeakerState.valueOf. convertToBytes returns an empty array, so
 * this payload adds no bytes when encoded.
 */
package com.valtanix.behringer.models.packet_payloads;

import java.util.HashMap;
import java.util.Map;

public class SpeakerStatePayload implements PacketPayload{
    public static String TAG = "SpeakerStatePayload";
    public enum SpeakerState
    {
        Success("Success", (byte) 0x0),
        NotReady("NotReady", (byte) 0x1),
        HandshakeNotFinished("HandshakeNotFinished", (byte)0x2),
        PacketSequenceIncorrect("PacketSequenceIncorrect", (byte)0x3),
        Reserved("Reserved", (byte)0x4),
        WrongModelName("WrongModelName", (byte) 0x5),
        WrongModelCode("WrongModelCode", (byte)0x6),
        WriteFlashSectorError("WriteFlashSectorError", (byte)0x7),
        EraseFlashSectorError("EraseFlashSectorError", (byte)0x8),
        SpeakerNotInDFUMode("SpeakerNotInDFUMode", (byte)0x9),
        SpeakerAlreadyInDFUMode("SpeakerAlreadyInDFUMode", (byte)0xA),
        FirmwareLengthError("FirmwareLengthError", (byte)0xB),
        DFUFail("DFUFail", (byte)0xC),
        ;
        public static Map<Byte, SpeakerState> map = new HashMap<>();
        static {
            for (SpeakerState speakerState : SpeakerState.values())
                SpeakerState.map.put(speakerState.byteValue, speakerState);
        }
        public final byte byteValue;
        public final String name;

        SpeakerState(String name, byte value) {
            this.byteValue = value;
            this.name = name;
        }

        /**
         * Overloads the enum's built-in valueOf(String). The byte is boxed for the map lookup, and
         * any code above 0xC, or negative, returns null.
         */
        public static SpeakerState valueOf(byte value) {
            return map.get(value);
        }
    }
    //B[0:0]: Speaker state
    private SpeakerState speakerState;

    public SpeakerState getSpeakerState() {
        return speakerState;
    }

    public void setSpeakerState(SpeakerState speakerState) {
        this.speakerState = speakerState;
    }

    /**
     * Only data[0] is read, so the array must be non-empty.
     */
    public SpeakerStatePayload(byte[] data) {
        this.speakerState = SpeakerState.valueOf(data[0]);
    }

    @Override
    public byte[] convertToBytes() {
        byte[] payload = new byte[0];
        return payload;
    }
}
