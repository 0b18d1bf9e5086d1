/*
 * Request body that opens the handshake with the client's identifier.
 */
package com.valtanix.behringer.networking.models;

public class BeginAuthenticationRequestBody {
    private String clientId;

    public BeginAuthenticationRequestBody(String clientId) {
        this.clientId = clientId;
    }
}
