/*
 * Decodes an acknowledgement reply: byte 0 is the acknowledged packet type, byte 1 a status code,
 * and optional later bytes a sequence number.
 */
package com.valtanix.behringer.models.packet_payloads;

import com.valtanix.behringer.helpers.ByteHelpers;
import com.valtanix.behringer.models.CommandPacket;

public class AckPayload implements PacketPayload {

    public static String TAG = "AckPayload";

    private CommandPacket.CommandPacketType packetType;
    private int statusCode;
    private long packetSequenceNumber;

    public AckPayload(byte[] payloadData) {
        this.packetType = CommandPacket.CommandPacketType.valueOf(payloadData[0]);
        // The status is stored as a signed byte, so a raw 0xFF reads back as -1.
        this.statusCode = payloadData[1];
        // A two-byte payload leaves the sequence number at 0; any longer payload needs at least
        // four bytes, because index 3 is read.
        if (payloadData.length > 2){
            byte[] packetSequenceNumberBytes = new byte[4];
            // Bytes 2 and 3 fill the last two slots of a fresh four-byte buffer, so its first two
            // slots stay zero.
            packetSequenceNumberBytes[2] = payloadData[2];
            packetSequenceNumberBytes[3] = payloadData[3];
            this.packetSequenceNumber = ByteHelpers.getUnsignedLong(packetSequenceNumberBytes);
        }
    }

    @Override
    public byte[] convertToBytes() {
        byte[] payloadData = new byte[0];

        return payloadData;
    }

    public CommandPacket.CommandPacketType getPacketType() {
        return packetType;
    }

    public void setPacketType(CommandPacket.CommandPacketType packetType) {
        this.packetType = packetType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public long getPacketSequenceNumber() {
        return packetSequenceNumber;
    }

    public void setPacketSequenceNumber(long packetSequenceNumber) {
        this.packetSequenceNumber = packetSequenceNumber;
    }
}
