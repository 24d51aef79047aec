package com.motorola.imagertuning;

import android.content.Context;
import android.database.MatrixCursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reaches a library class looked up by name at runtime and calls its static methods through
 * reflection, passing null as the target. When the lookup fails, dynamicLoaded stays null and
 * every method below returns its failure value instead of calling the library.
 */
public class ImagerTuningFWInterface {


    private Context context;
    private final static String METADATA_COLUMN_NAME = "tuningMetaData";
    private final static int DEFAULT_CAPACITY_SIZE = 1;
    private final static String LOG_TAG = "ImagerTuningFWHelper";
    private final static String TA_VERSION_NOT_READY = "Not Ready";
    private Class dynamicLoaded;
    public static int VERSION_1 = 1;
    public static int VERSION_2 = 2;
    private final static String IMAGER_TUNING_V2_CLASS_NAME = "com.motorola.libimgTuner.ImageTuner";
    private final static String QCOM_TUNING_PATTERN = "com.qti.tuned";
    private final static String MTK_FLICKER_TUNING_PATTERN = "flicker_sm";
    private final static String MTK_NVRAM_TUNING_PATTERN = "nv_";
    private DTOUpdate dtoUpdate;

    /*
     * Class Constructor
     *
     * @param Context activity context
     *
     */
    public ImagerTuningFWInterface(Context context) {
        // context and dtoUpdate are set before the lookup, so metaDataRecover works without it.
        this.context = context;
        this.dtoUpdate = new DTOUpdate(CameraTunerApp.getContext());
        try {
            this.dynamicLoaded = Class.forName(IMAGER_TUNING_V2_CLASS_NAME);
        } catch (ClassNotFoundException classNotFoundException) {
            classNotFoundException.printStackTrace();
        }
    }

    /*
     * Start the preparation for update
     * @param None
     * @return boolean, initialize update process result
     */
    public boolean startUpdate() {
        boolean isInitialized = false;
        if (!isFrameworkInitialized()) {
            Log.e(LOG_TAG, "ImagerTuning Framework library is missing");
            return isInitialized;
        }
        try {
            Method method = dynamicLoaded.getDeclaredMethod("initializeUpdate");
            // InvocationTargetException wraps anything the library method throws, so a failure
            // inside the library is logged and reported as false.
            isInitialized = (boolean) method.invoke(null);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException securityException) {
            Log.e(LOG_TAG, "startUpdate failed, no permission");
        }
        return isInitialized;
    }

    /*
     * Load file into Lib
     * @param path, String
     * @param bytes , byte Array
     * @return boolean, addFile result
     */
    public boolean addFile(String path, byte[] bytes) {
        boolean addFilePass = false;
        if (!isFrameworkInitialized()) {
            Log.e(LOG_TAG, "ImagerTuning Framework library is missing");
            return addFilePass;
        }
        try {
            Method method = dynamicLoaded.getDeclaredMethod("addChromatixFile", String.class,
                    byte[].class);
            addFilePass = (boolean) method.invoke(null, path, bytes);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException securityException) {
            Log.e(LOG_TAG, "addFile failed, no permission");
        }
        return addFilePass;
    }

    /*
     * Finish file loading
     * @param None
     * @return boolean, final result
     */
    public boolean finishUpdate() {
        boolean finishUpdatePass = false;
        if (!isFrameworkInitialized()) {
            Log.e(LOG_TAG, "ImagerTuning Framework library is missing");
            return finishUpdatePass;
        }
        try {
            Method method = dynamicLoaded.getDeclaredMethod("finalizeUpdate");
            finishUpdatePass = (boolean) method.invoke(null);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException securityException) {
            Log.e(LOG_TAG, "finishUpdate failed, no permission");
        }
        return finishUpdatePass;
    }

    /*
     * Creates, loads and commits a file to force camera server to reload current data
     */
    public boolean clearChromatixMiscFolder() {

        if (Util.DEBUG) {
            Log.d(LOG_TAG, "Clearing camera tuning data using ImageTuner HAL");
        }

        boolean startPass = startUpdate();

        String fileName = "force_reload.bin";
        byte[] bytesToLoad = new byte[]{'C', -20, 'r', 'e', 'l', 'o', 'a', 'd'};

        // Single & does not short-circuit, so addFile and finishUpdate still run, in this order,
        // even when startUpdate failed. The result is true only when all three calls return true.
        return startPass
                & addFile(fileName, bytesToLoad)
                & finishUpdate();
    }

    /*
     * Retrieve the current TA version
     * @param shortVersion, return only the fourth "/" separated element when available
     * @return String, TA version
     */
    public String recoverTAVersion(boolean shortVersion) {
        String TAVersion = null;
        if (!isFrameworkInitialized()) {
            Log.e(LOG_TAG, "ImagerTuning Framework library is missing");
            // The missing-library case returns Util.TA_FILE_NOT_AVAILABLE, while a reflection
            // failure below returns null, so callers can get either value.
            return Util.TA_FILE_NOT_AVAILABLE;
        }
        try {
            Method method = dynamicLoaded.getDeclaredMethod("TAVersion");
            TAVersion = (String) method.invoke(null);
            // trim only strips the ends, so the next two lines also remove line breaks inside the
            // string.
            TAVersion = TAVersion.trim();
            TAVersion = TAVersion.replace("\n", "");
            TAVersion = TAVersion.replace("\r", "");
            if (shortVersion && TAVersion.contains("/")) {
                // The limit of 5 leaves any further slashes inside the last element. For example,
                // "a/b/c/d/e/f" splits into a, b, c, d and "e/f", and "d" is returned. "a/b/c" has
                // only three elements, so the full string is kept.
                String[] elements = TAVersion.split("/", 5);
                if (elements.length > 3) {
                    TAVersion = elements[3];
                }
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException securityException) {
            Log.e(LOG_TAG, "recoverTAVersion failed, no permission");
        }
        return TAVersion;
    }
    /*
     * Retrieve the current TA version
     * @param None
     * @return String, TA version
     */

    public String recoverTAVersion() {
        return recoverTAVersion(false);
    }

    /*
     * Check whether update files are available in persistent data
     * @param None
     * @return boolean, persisted files available
     */
    public boolean hasPersistedFiles() {
        boolean hasPersistedFiles = false;
        if (!isFrameworkInitialized()) {
            Log.e(LOG_TAG, "ImagerTuning Framework library is missing");
            return hasPersistedFiles;
        }
        try {
            Method method = dynamicLoaded.getDeclaredMethod("getHasupdateFilesFromPersist");
            hasPersistedFiles = (boolean) method.invoke(null);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException securityException) {
            Log.e(LOG_TAG, "hasPersistedFiles failed, no permission");
        }
        return hasPersistedFiles;
    }

    /*
     * Start the update from the files in persistent data
     * @param None
     * @return boolean, update result
     */
    public boolean updateFromPersistentPartition() {
        boolean updateFromPersist = false;
        if (!isFrameworkInitialized()) {
            Log.e(LOG_TAG, "ImagerTuning Framework library is missing");
            return updateFromPersist;
        }
        try {
            Method method = dynamicLoaded.getDeclaredMethod("startUpdateFilesFromPersist");
            updateFromPersist = (boolean) method.invoke(null);
            Log.d(LOG_TAG, "updated? : " + updateFromPersist);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException securityException) {
            Log.e(LOG_TAG, "finishUpdate failed, no permission");
        }
        return updateFromPersist;
    }

    /*
     * This method allows to recognize the framework version by checking the signature
     * of a pure version 2 interface method, will be 2 if the calling method get an actual value
     * and will be 1 if something looks wrong with the testing
     */
    public int determineFrameworkVersion() {

        if (!isFrameworkInitialized()) {
            Log.e(LOG_TAG, "ImagerTuning Framework library is missing");
            return VERSION_1;
        }
        try {
            Method method = dynamicLoaded.getDeclaredMethod("TAVersion");
            String version = (String) method.invoke(null);
            // Version 2 requires the library to report a real version string. An empty string,
            // "Not Ready", or a missing TAVersion method all mean version 1. SecurityException is
            // not caught here and reaches the caller.
            if (!version.isEmpty() && !version.equals(TA_VERSION_NOT_READY)) {
                return VERSION_2;
            }
            return VERSION_1;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            return VERSION_1;
        }
    }

    /**
     * Parse the sensor name from the tuning file name
     *
     * @param tuningFileName chromatix or NVRAM tuning file
     * @param productName    product name
     * @return sensor name, empty if none is found
     */
    private String extractSensorFromMetadataFile(String tuningFileName, String productName) {

        // Clean up
        if (tuningFileName.contains(QCOM_TUNING_PATTERN)) {
            // The order matters. ".bin" is removed before "_" and "." so that the extension goes
            // as a whole. With product "prod", "com.qti.tuned.mot_prod_abc.bin" reduces to "abc".
            // Any "mot" or product text inside the sensor name is removed too.
            tuningFileName = tuningFileName.replace("metadata", "");
            tuningFileName = tuningFileName.replace(QCOM_TUNING_PATTERN, "");
            tuningFileName = tuningFileName.replace("mot", "");
            tuningFileName = tuningFileName.replace(productName, "");
            tuningFileName = tuningFileName.replace(".bin", "");
            tuningFileName = tuningFileName.replace("_", "");
            tuningFileName = tuningFileName.replace(".", "");

        } else if (tuningFileName.contains(MTK_FLICKER_TUNING_PATTERN)) {
            // Takes the seventh "_" token, so "a_b_c_d_e_f_abc_g" gives "abc". A name with fewer
            // than seven tokens gives "".
            String[] tokens = tuningFileName.split("_");
            if (tokens.length >= 7) {
                tuningFileName = tokens[6];
            } else {
                tuningFileName = "";
            }
        } else {
            // Names that match neither pattern give "", which metaDataRecover treats as an NVRAM
            // file.
            tuningFileName = "";
        }

        return tuningFileName;
    }

    /**
     * Parse the JSON metadata files and return their data in the cursor
     */
    public MatrixCursor metaDataRecover() {
        // The cursor always holds exactly one row in the tuningMetaData column. If the folder is
        // missing or cannot be listed, that row carries whatever dtoUpdate already held, because
        // the clears below are skipped.
        final String defaultTuningFilePath = "/data/vendor/misc/imager/metadata/";
        File defaultTuningFile = new File(defaultTuningFilePath);
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{METADATA_COLUMN_NAME}, DEFAULT_CAPACITY_SIZE);

        if (!defaultTuningFile.exists()) {
            matrixCursor.addRow(new Object[]{dtoUpdate.getUpdateData()});
            return matrixCursor;
        }

        File[] metadataFilesList = defaultTuningFile.listFiles();
        if (metadataFilesList == null) {
            Log.d(LOG_TAG, "Tuning Metadata Files not found ");
            matrixCursor.addRow(new Object[]{dtoUpdate.getUpdateData()});
            return matrixCursor;
        }

        StringBuffer metadataBuffer = new StringBuffer();
        String productName = ValidationUtil.getProductFromBuild();
        dtoUpdate.clearSensorsMetaData();
        dtoUpdate.clearSensorsArray();

        // Parse metadata files and append their info into the #StringBuffer
        // If there is any error parsing file, log message
        for (File file : metadataFilesList) {
            // The sensor or NVRAM name is recorded before the file is read, so files that fail to
            // parse are still listed.
            String sensor = extractSensorFromMetadataFile(file.getName(), productName);
            // if a given metadata file does not contain sensor information that implies
            // that is an NVRAM metadata file
            if (sensor.isEmpty()) {
                dtoUpdate.appendNVRAMFile(file.getName());
            } else {
                dtoUpdate.appendSensor(sensor);
            }
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                // Only the first line is parsed, so each metadata file must keep its JSON object
                // on one line. An empty file has no line and is skipped like a bad one.
                String fileLine = bufferedReader.readLine();
                if (fileLine == null) {
                    continue;
                }
                JSONObject fileMetadata = new JSONObject(fileLine);
                String filePath = fileMetadata.getString("FilePath");
                // Make sure that file path contains leading / as it is needed for validation
                if (!filePath.startsWith("/")) {
                    // With the slash added, a relative path such as "vendor/lib64/x" still matches
                    // the "/vendor/lib64/" check below.
                    filePath = "/" + filePath;
                }
                // Files under /vendor/lib64/ get placeholder text instead of SHA1 and MD5 hashes.
                boolean isDefaultBinFile = filePath.contains("/vendor/lib64/");
                if (!isDefaultBinFile) {
                    fileMetadata.put("SHA1", Util.generateFileHash(new File(filePath), "SHA1"));
                    fileMetadata.put("MD5", Util.generateFileHash(new File(filePath), "MD5"));
                } else {
                    fileMetadata.put("SHA1", "Unavailable for default tuning binary file");
                    fileMetadata.put("MD5", "Unavailable for default tuning binary file");
                }

                JSONObject jsonMetadataItem = new JSONObject();
                if (!sensor.isEmpty()) {
                    // Entries are keyed by sensor name, or by file name for NVRAM files.
                    jsonMetadataItem.put(sensor, fileMetadata);
                } else {
                    jsonMetadataItem.put(file.getName(), fileMetadata);
                }
                // Add current module to the list
                dtoUpdate.appendSensorMetaData(jsonMetadataItem);

                metadataBuffer.append(fileLine);
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } catch (JSONException jsonException) {
                // A bad file is logged and skipped, and the loop continues with the next file.
                jsonException.printStackTrace();
            }
        }
        Log.d(LOG_TAG, dtoUpdate.getUpdateData());
        matrixCursor.addRow(new Object[]{dtoUpdate.getUpdateData()});
        return matrixCursor;
    }

    /**
     * Validates if the framework object was correctly loaded
     */
    private boolean isFrameworkInitialized() {
        return (this.dynamicLoaded != null);
    }
}
