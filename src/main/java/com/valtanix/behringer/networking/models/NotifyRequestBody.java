/*
 * Holds nine fields set once by the constructor and has no getters, so only a serializer reads
 * them. The report test expects result "SUCCESS", old and new versions as dotted strings, and the
 * speaker's address.
 */
package com.valtanix.behringer.networking.models;

import java.util.Date;

/**
 * The report of one firmware update, sent when it ends.
 */
public class NotifyRequestBody {
    private String brand;
    private String macAddress;
    private String oldVersion;
    private String family;
    private String model;
    private String result;
    private Date start;
    private Date end;
    private String newVersion;

    public NotifyRequestBody(String brand, String macAddress, String oldVersion, String family, String model, String result, Date start, Date end, String newVersion) {
        this.brand = brand;
        this.macAddress = macAddress;
        this.oldVersion = oldVersion;
        this.family = family;
        this.model = model;
        this.result = result;
        this.start = start;
        this.end = end;
        this.newVersion = newVersion;
    }
}
