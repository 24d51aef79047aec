/*
 * Collects the update state into one JSON string. Sensor names, sensor metadata objects and NVRAM
 * file names accumulate in in-memory arrays until they are cleared. The update type, HAL version
 * and tuning base version are read from the package's private SharedPreferences each time
 * getUpdateData runs. updateUsingEmbeddedTuning is the only preference write in this class and
 * stores EMBEDDED_TUNING as the update type.
 */
package com.motorola.imagertuning;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DTOUpdate {

    public static final String UPDATE_TYPE_TAG = "UPDATE_TYPE";
    public static final String EMBEDDED_TUNING = "Using File System Tuning (lib64 folder)";
    public static final String PERSISTENT_UPDATE = "Updated From Persistent Partition";
    public static final String OTA_UPDATE = "Updated From Tuning APK PS/LE Store";
    public static final String CLEAN_UPDATE = "Clean OTA Partition";
    public static final String UPDATE_ERROR = " Error during Update Process";
    public static final String BASE_VERSION_TAG = "TUNING_BASE_VERSION";
    public static final String HAL_VERSION_TAG = "HAL_VERSION";
    public static final String NEWER_FRAMEWORK =  "IQ Rescue Feature HAL Implementation";
    public static final String OLDER_FRAMEWORK = "First ImagerTuning HAL Implementation";

    private String baseVersion;
    private String HALVersion;
    private String updateType;
    private JSONArray sensorsArray;
    private JSONArray sensorsMetadata;
    private JSONArray sensorsNVRAM;
    private Context context;
    private SharedPreferences sharedPreferences;

    public DTOUpdate (Context context) {
        this.context = context;
        sensorsArray = new JSONArray();
        sensorsMetadata = new JSONArray();
        sensorsNVRAM = new JSONArray();
        sharedPreferences = this.context.getSharedPreferences(
                context.getPackageName(),Context.MODE_PRIVATE);
    }

    private String getUpdateType() {
        // Defaults to EMBEDDED_TUNING when no update type was stored.
        updateType = sharedPreferences.getString(UPDATE_TYPE_TAG, EMBEDDED_TUNING);
        return updateType;
    }

    public String getBaseVersion() {
        // Returns an empty string when no base version was stored.
        baseVersion = sharedPreferences.getString(BASE_VERSION_TAG, "");
        Log.d("DTO", "Tuning BaseVersion from DB " + baseVersion);
        return baseVersion;
    }

    public String getAppVersion() {
        return Util.getAppVersionName(context);
    }

    public void appendSensor(String sensor) {
        // The duplicate check searches the array's JSON text for the quoted name, so only an equal
        // entry counts, e.g. "AB" is still added after "ABC".
        if (!sensorsArray.toString().contains(JSONObject.quote(sensor))) {
            sensorsArray.put(sensor);
        }
    }

    public void updateUsingEmbeddedTuning() {
        // apply writes to disk asynchronously, but later reads through SharedPreferences see the
        // new value at once.
        sharedPreferences.edit().putString(UPDATE_TYPE_TAG,
                EMBEDDED_TUNING).apply();
    }

    public void appendSensorMetaData(JSONObject metaData) {
        sensorsMetadata.put(metaData);
    }

    public void appendNVRAMFile (String name) {
        sensorsNVRAM.put(name);
    }

    public void clearSensorsMetaData() {
        // Swaps in a new array instead of emptying the old one.
        sensorsMetadata = new JSONArray();
    }

    public void clearSensorsArray() {
        sensorsArray = new JSONArray();
    }

    public void clearNVRASensorsArray() {
        sensorsNVRAM = new JSONArray();
    }

    /**
     * Builds a new JSON object on each call. A JSONException keeps the keys put so far, and the
     * string is still returned.
     */
    public String getUpdateData() {
        JSONObject dataObject = new JSONObject();

        try {
            dataObject.put("APK_VERSION", getAppVersion());
            dataObject.put(UPDATE_TYPE_TAG, getUpdateType());
            dataObject.put(HAL_VERSION_TAG, getHALVersion());
            dataObject.put(BASE_VERSION_TAG, getBaseVersion());
            dataObject.put("AVAIL_SENSORS", sensorsArray);
            dataObject.put("AVAIL_NVRAMS", sensorsNVRAM);
            dataObject.put("SENSORS_METADATA", sensorsMetadata);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataObject.toString();
    }

    public String getHALVersion() {
        HALVersion = sharedPreferences.getString(HAL_VERSION_TAG, "");
        return HALVersion;
    }
}
