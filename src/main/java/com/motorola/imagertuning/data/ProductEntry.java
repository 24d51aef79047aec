/*
 * Holds one OTA target's tuning base version and the names from its APPLICABLE_FOR array. The
 * one-argument constructor leaves the list null, so getApplicationList may return null.
 */
package com.motorola.imagertuning.data;

import java.util.List;

public class ProductEntry {
    private String tuningBaseVersion;
    private List<String> applicationList;

    public ProductEntry(String tuningBaseVersion, List<String> applicableFor) {
        this.tuningBaseVersion = tuningBaseVersion;
        applicationList = applicableFor;
    }

    public ProductEntry(String tuningBaseVersion){
        this.tuningBaseVersion = tuningBaseVersion;
    }

    public String getTuningBaseVersion() {
        return tuningBaseVersion;
    }

    public List<String> getApplicationList() {
        return applicationList;
    }
}
