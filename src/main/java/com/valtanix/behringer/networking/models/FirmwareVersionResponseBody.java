/*
 * Response body holding the version string the firmware server reports.
 */
package com.valtanix.behringer.networking.models;

public class FirmwareVersionResponseBody {
    private String version;

    public String getVersion() {
        return version;
    }
}
