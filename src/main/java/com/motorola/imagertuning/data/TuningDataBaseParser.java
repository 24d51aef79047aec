/*
 * Contract for loading a tuning delivery database and exposing its version, OTA target lists,
 * per-target entries, raw text and empty-package flag.
 */
package com.motorola.imagertuning.data;

import java.util.HashMap;
import java.util.List;

public interface TuningDataBaseParser {
    void parseDatabase(String dataFile);
    List<String> getOTANewTargets();
    List<String> getOTAOngoingTargets();
    List<String> getOTANoContent();
    HashMap<String, ProductEntry> getOTATargets();
    String getDbVersion();
    void readDataBaseFromFile();
    String getRawDatabase();
    boolean isEmptyAPK();
}
