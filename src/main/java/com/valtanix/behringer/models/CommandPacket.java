/*
 * Builds and parses framed command packets: two sync bytes 0xFF 0x55, a length byte, a type byte,
 * the payload, and a trailing checksum byte. Outgoing packets are assembled from a
 * CommandPacketType and a data array. Incoming notification values are split by
 * ParseGattCharacteristicValue into consecutive packets, each sized by its own length byte.
 * Checksums are the two's complement, mod 256, of the sum of the bytes from the length byte
 * through the end of the payload.
 */
package com.valtanix.behringer.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CommandPacket {

    /**
     * Packet type codes written at index 3 of a short packet; each constant pairs a display name
     * with its wire byte, and no two constants share a byte value.
     */
    public enum CommandPacketType {
        //@formatter:off
        Ack                         ("Ack",                         (byte) 0x01),
        SpeakerState                ("SpeakerState",                (byte) 0x02),
        QuerySpeakerState           ("QuerySpeakerState",           (byte) 0x03),
        ModelName                   ("ModelName",                   (byte) 0x04),
        ModelCode                   ("ModelCode",                   (byte) 0x05),
        FirmwareLength              ("FirmwareLength",              (byte) 0x06),
        FirmwareData                ("FirmwareData",                (byte) 0x07),
        FirmwareDataLong            ("FirmwareDataLong",            (byte) 0xF8),
        EnterDFUMode                ("EnterDFUMode",                (byte) 0x0F),

        AllSpeakerSettingsRequest   ("AllSpeakerSettingsRequest",   (byte) 0x10),
        AllSpeakerSettings          ("AllSpeakerSettings",          (byte) 0x11),
        AllSpeakerV2Settings        ("AllSpeakerSettings",          (byte) 0x15),

        MasterVolume                ("MasterVolume",                (byte) 0x20),
        InputGainMaster             ("InputGainMaster",             (byte) 0x30),
        InputGainSlave              ("InputGainSlave",              (byte) 0x31),
        BluetoothGain               ("BluetoothGain",               (byte) 0x32),
        SubGain                     ("SubGain",                     (byte) 0x33),
        MasterSpeakerMP3            ("MasterSpeakerMP3",            (byte) 0x34),
        SlaveSpeakerMP3             ("SlaveSpeakerMP3",             (byte) 0x35),

        SettingsA                   ("SettingsA",                   (byte) 0x40),
        EQValues                    ("EQValues",                    (byte) 0x50),
        MidEQ                       ("MidEQ",                       (byte) 0x51),
        InputAEqValues              ("InputAEqValues",              (byte) 0x52),
        InputBEqValues              ("InputBEqValues",              (byte) 0x53),
        SlaveInputAEqValues         ("SlaveInputAEqValues",         (byte) 0x54),
        SlaveInputBEqValues         ("SlaveInputBEqValues",         (byte) 0x55),
        SettingsB                   ("SettingsB",                   (byte) 0x60),
        Mute                        ("Mute",                        (byte) 0x70),

        MasterReverb                ("MasterReverb",                (byte) 0x80),
        SlaveReverb                 ("SlaveReverb",                 (byte) 0x81),

        MetersStereo                ("MetersStereo",                (byte) 0x90),
        MetersMono                  ("MetersMono",                  (byte) 0x91),

        ExitLCD                     ("ExitLCD",                     (byte) 0xA0),
        SetPassword                 ("SetPassword",                 (byte) 0xB0),
        ClearPassword               ("ClearPassword",               (byte) 0xB1),

        LinkLockStatusRequest       ("LinkLockStatusRequest",       (byte) 0xC0),
        LinkLockStatus              ("LinkLockStatus",              (byte) 0xC1);


        private final String name;
        private final byte byteValue;
        /**
         * Reverse lookup from wire byte to constant, filled once by the static block below from
         * values().
         */
        private static Map<Byte, CommandPacketType> map = new HashMap<Byte, CommandPacketType>();

        static {
            for (CommandPacketType commandPacketType : CommandPacketType.values()) {
                map.put(commandPacketType.byteValue, commandPacketType);
            }
        }
        //@formatter:on

        private CommandPacketType(String name, byte byteValue) {
            this.name = name;
            this.byteValue = byteValue;
        }

        /**
         * True only for the six types with codes 0x02 through 0x07; EnterDFUMode and
         * FirmwareDataLong return false.
         */
        public boolean isDFUPacketType() {
            //@formatter:off
            switch (this) {
                case SpeakerState:
                case QuerySpeakerState:
                case ModelName:
                case ModelCode:
                case FirmwareLength:
                case FirmwareData:
                    return true;
                default:
                    return false;
            }
            //@formatter:on
        }

        /**
         * Overloads the generated valueOf(String); returns null when the byte matches no constant.
         */
        public static CommandPacketType valueOf(byte commandPacketType) {
            return map.get(commandPacketType);
        }

        /**
         * Returns the name passed to the constructor, not the constant's identifier.
         */
        public String toString() {
            return this.name;
        }

    }

    /**
     * For short packets: [0]=0xFF, [1]=0x55, [2]=length, [3]=type, [4..] payload, last byte
     * checksum.
     */
    private byte[] packetBytes;
    public CommandPacketType commandPacketType;
    /**
     * From a parsed packet this is the raw length byte, which counts the type byte plus the
     * payload; the building constructor stores data.length instead.
     */
    public int dataLength;
    /**
     * Sync pair, length byte and checksum add 4, so a length byte of 3 gives 7 bytes.
     */
    public int packetLength;

    private static int DATA_LENGTH_INDEX = 2;
    private static int COMMAND_PACKET_TYPE_INDEX = 3;
    public static String TAG = "CommandPacket";

    /**
     * Walks the buffer packet by packet, starting each packet at the offset where the previous one
     * ended.
     */
    public static ArrayList<CommandPacket> ParseGattCharacteristicValue(byte[] value) {
        ArrayList<CommandPacket> commandPackets = new ArrayList<>();

        int bytesParsed = 0;
        while (bytesParsed < value.length) {
            // Five bytes is the smallest short packet (empty payload), so a shorter tail is
            // discarded and the packets already parsed are returned.
            if (value.length - bytesParsed < 5) {
                //not enough bytes to parse, auto drop value
                return commandPackets;
            }
            // The copy runs to the end of the buffer; the constructor then trims it to its own
            // packetLength. If the length byte claims more than remains, Arrays.copyOf pads the
            // copy with zeros.
            CommandPacket commandPacket = new CommandPacket(Arrays.copyOfRange(value, bytesParsed, value.length));
            commandPackets.add(commandPacket);
            // packetLength is at least 4, so each pass moves forward and the loop ends.
            bytesParsed += commandPacket.packetLength;
        }
        return commandPackets;
    }
    
    /**
     * Reads a single length byte at index 2: bytes FF 55 03 20 0A 0B CS give dataLength 3 and
     * packetLength 7.
     */
    public CommandPacket(byte[] packetBytes) {
        this.dataLength = packetBytes[DATA_LENGTH_INDEX] & 0xFF;
        this.packetLength = this.dataLength + 4;
        this.packetBytes = Arrays.copyOf(packetBytes, this.packetLength);
        // Unknown type bytes leave commandPacketType null.
        this.commandPacketType = CommandPacketType.valueOf(packetBytes[COMMAND_PACKET_TYPE_INDEX]);
    }

    /**
     * Uses the one-byte length form while data.length + 1 fits in a byte, i.e. up to 254 data
     * bytes; longer data uses a two-byte big-endian length and shifts the type and data one
     * position right.
     */
    public CommandPacket(CommandPacketType commandPacketType, byte[] data) {
        this.commandPacketType = commandPacketType;
        if (data.length + 1 < 0x100) {
            this.packetBytes = new byte[data.length + 5];
            this.dataLength = data.length;

            this.packetBytes[0] = (byte) 0xFF;
            this.packetBytes[1] = (byte) 0x55;

            // The length value covers the type byte plus the data, so 2 data bytes give 0x03.
            this.packetBytes[DATA_LENGTH_INDEX] = (byte) ((data.length + 1) & 0xFF);
            this.packetBytes[COMMAND_PACKET_TYPE_INDEX] = commandPacketType.byteValue;

            System.arraycopy(data, 0, this.packetBytes, 4, data.length);

            // Set last, because calculateCheckSum reads the length byte already written and sums
            // only indices 2 through length + 2, which excludes this slot.
            this.packetBytes[this.packetBytes.length - 1] = (byte) (CommandPacket.calculateCheckSum(this.packetBytes) & 0xFF);
        } else {
            this.packetBytes = new byte[data.length + 6];
            this.dataLength = data.length;

            this.packetBytes[0] = (byte) 0xFF;
            this.packetBytes[1] = (byte) 0x55;

            // For 299 data bytes, 300 splits into 0x01 then 0x2C (300 = 1 * 256 + 44).
            this.packetBytes[DATA_LENGTH_INDEX] = (byte) (((data.length + 1) / 0x100) & 0xFF);
            this.packetBytes[DATA_LENGTH_INDEX + 1] = (byte) (((data.length + 1) % 0x100) & 0xFF);
            this.packetBytes[DATA_LENGTH_INDEX + 2] = commandPacketType.byteValue;

            System.arraycopy(data, 0, this.packetBytes, 5, data.length);

            // Covers both length bytes, the type byte and all data, indices 2 through data.length
            // + 4, ending just before the checksum slot.
            byte[] checksumPacketBytes = Arrays.copyOfRange(this.packetBytes, 2, data.length + 1 + 2 + 2);
            this.packetBytes[this.packetBytes.length - 1] = (byte) (CommandPacket.calculateCheckSumWithDataBytes(checksumPacketBytes) & 0xFF);
        }
    }
    
    public byte[] getPacketBytes() {
        return packetBytes;
    }

    /**
     * Recomputes the sum using the length byte at index 2 and compares it with the stored last
     * byte.
     */
    public boolean verifyCheckSum() {
        int calculatedCheckSum = CommandPacket.calculateCheckSum(this.packetBytes);
        return (calculatedCheckSum == this.getCheckSum());
    }

    /**
     * Skips the type byte: for dataLength 3 it returns indices 4 and 5, the two payload bytes.
     */
    public byte[] getPayload() {
        return Arrays.copyOfRange(this.packetBytes, DATA_LENGTH_INDEX + 2, DATA_LENGTH_INDEX + this.dataLength + 1);
    }

    private int getCheckSum() {
        return (this.packetBytes[(this.packetBytes.length - 1)] & 0xFF) % 256;
    }

    /**
     * For length 0x02, type 0x20, data 0x10, the sum is 0x32 = 50 and the result is 206, so the
     * covered bytes plus the checksum total 256, which is 0 mod 256.
     */
    public static int calculateCheckSum(byte[] packetBytes) {
        byte[] checksumPacketBytes = Arrays.copyOfRange(packetBytes, DATA_LENGTH_INDEX, DATA_LENGTH_INDEX + (packetBytes[DATA_LENGTH_INDEX] & 0xFF) + 1);
        int checkSum = 0;
        for (int i = 0; i < checksumPacketBytes.length; i++) {
            checkSum = (checkSum + (checksumPacketBytes[i] & 0xFF)) % 256;
        }
        return (256 - checkSum) % 256;
    }

    /**
     * Same two's complement sum, but over the whole array given, for callers that have already cut
     * out the checksummed range.
     */
    public static int calculateCheckSumWithDataBytes(byte[] packetBytes) {
        int checkSum = 0;
        for (int i = 0; i < packetBytes.length; i++) {
            checkSum = (checkSum + (packetBytes[i] & 0xFF)) % 256;
        }
        return (256 - checkSum) % 256;
    }
}
