package com.valtanix.behringer.models.packet_payloads;

/**
 * Each payload converts between a model and its device byte layout.
 */
public interface PacketPayload {

    /**
     * Convert the instantiated packet payload model to a byte array
     *
     * @return byte[] where the byte array contains the payload data in the proper order for sending to the device
     */
    byte[] convertToBytes();

}
