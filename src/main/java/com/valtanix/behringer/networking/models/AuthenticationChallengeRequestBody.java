/*
 * Request body holding only the client's proof for the handshake.
 */
package com.valtanix.behringer.networking.models;

public class AuthenticationChallengeRequestBody {
    private String clientProof;

    public AuthenticationChallengeRequestBody(String clientProof) {
        this.clientProof = clientProof;
    }
}
