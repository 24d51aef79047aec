/*
 * Stand-in for the phone's camera tuning HAL library (a device, not rebuilt here), on the test
 * class path only. ImagerTuningFWInterface reaches these static methods by reflection. It keeps
 * the files of the update in progress in memory and, once finalized, the set last committed.
 * Its TA version and its persisted files are state that a test or the start sets.
 */
package com.motorola.libimgTuner;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImageTuner {
    /** What the TA version file reports; "" is what a first-version library gives. */
    public static String taVersion = "";
    /** Tuning files held on the persistent partition, by name. */
    public static Map<String, byte[]> persisted = new LinkedHashMap<>();
    /** The files of the last finalized update, by name. */
    public static Map<String, byte[]> committed = new LinkedHashMap<>();
    /** The files of the update in progress; null when no update is open. */
    public static Map<String, byte[]> pending;

    /** Opens an update; fails while another one is still open. */
    public static boolean initializeUpdate() {
        if (pending != null) {
            return false;
        }
        pending = new LinkedHashMap<>();
        return true;
    }

    public static boolean addChromatixFile(String name, byte[] data) {
        if (pending == null) {
            return false;
        }
        pending.put(name, data);
        return true;
    }

    public static boolean finalizeUpdate() {
        if (pending == null) {
            return false;
        }
        committed = pending;
        pending = null;
        return true;
    }

    public static String TAVersion() {
        return taVersion;
    }

    public static boolean getHasupdateFilesFromPersist() {
        return !persisted.isEmpty();
    }

    /** Adds the persisted files to the open update. */
    public static boolean startUpdateFilesFromPersist() {
        if (pending == null || persisted.isEmpty()) {
            return false;
        }
        pending.putAll(persisted);
        return true;
    }
}
