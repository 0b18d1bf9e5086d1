/*
 * Response body from which only the issued token is read.
 */
package com.valtanix.behringer.networking.models;

public class AuthenticationChallengeResponseBody {
    private String token;

    public String getToken() {
        return token;
    }
}
