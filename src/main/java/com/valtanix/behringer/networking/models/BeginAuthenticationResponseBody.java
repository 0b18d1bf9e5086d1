package com.valtanix.behringer.networking.models;

/**
 * The server's half of the handshake: its proof, the salts for both proofs and where the client
 * sends its own proof.
 */
public class BeginAuthenticationResponseBody {
    private String responsePath;
    private Client client;

    public String getResponsePath() {
        return responsePath;
    }

    public Client getClient() {
        return client;
    }

    public static class Client {
        private String proof;
        private String proofSalt;
        private String salt;

        public String getProof() {
            return proof;
        }

        public String getProofSalt() {
            return proofSalt;
        }

        public String getSalt() {
            return salt;
        }
    }
}
