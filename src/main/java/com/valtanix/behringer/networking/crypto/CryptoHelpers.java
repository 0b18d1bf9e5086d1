package com.valtanix.behringer.networking.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoHelpers {

    /**
     * The SHA-256 digest that both sides of the firmware server handshake make their proofs with.
     */
    public static byte[] hashOfBytes(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
