/*
 * Loads the encrypted, gzip-compressed delivery database from the app's assets, keeps its decoded
 * JSON text in dataFile, and parses it into OTA target lists. The constructor does all the work in
 * order: readDataBaseFromFile opens the asset, readFromFile decrypts it into dataFile, and
 * parseDatabase fills the results. parseDatabase sets dbVersion, the no-content list and emptyApk,
 * then fills the new, ongoing and per-target entries unless emptyApk is true. The list and map
 * getters create their collection on first use, so they never return null, and parseDatabase
 * writes through them. A JSON error stops parsing midway and leaves whatever was filled so far.
 */
package com.motorola.imagertuning.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuningDeliveryDatabase implements TuningDataBaseParser{
    private static final String TUNING_BASE_VERSION_LABEL = "TUNING_BASE_VERSION";
    private static final String APPLICABLE_FOR_LABEL = "APPLICABLE_FOR";
    private static final String OTA_TARGETS_LABEL = "OTA_TARGETS";
    private static final String OTA_ONGOING_TARGETS_LABEL = "OTA_ONGOING_TARGETS";
    private static final String OTA_NEW_TARGETS_LABEL = "OTA_NEW_TARGETS";
    private static final String OTA_NO_CONTENT_LABEL = "OTA_NO_CONTENT";
    private static final String DB_VERSION_LABEL = "DB_VERSION";
    private static final String EMPTY_APK_LABEL = "EMPTY_APK";
    private static final String DATABASE_FILE = "databases/tuning_delivery_database.json";
    private static final String ALGORITHM = "Blowfish";
    private static final String MOT_DFT_JSON_KEY = "MOT_DFT_";

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Null until parseDatabase reads DB_VERSION. It stays null if the JSON cannot be parsed.
     */
    private String dbVersion;
    private String dataFile = "";

    /**
     * These collections are null until their getter is first called, so read and write them only
     * through the getters.
     */
    private List<String> OTANewTargets;
    private List<String> OTAOngoingTargets;
    private List<String> OTANoContent;
    private HashMap<String, ProductEntry> OTATargets;
    private Context context;
    /**
     * Set by optBoolean, so a missing EMPTY_APK key counts as false.
     */
    private boolean emptyApk;

    public TuningDeliveryDatabase(Context context) {
        super();
        this.context = context;
        // Order matters: parseDatabase reads the dataFile field, which readDataBaseFromFile sets.
        // If the asset is missing or decryption yields "", dataFile is "", parsing throws a
        // JSONException that is caught, and all results stay at their defaults.
        readDataBaseFromFile();
        parseDatabase(dataFile);
    }

    /**
     * The cast is checked at run time through cls. Duplicates are dropped and first-seen order is
     * kept: adding "a" twice to [] leaves ["a"].
     */
    private <T> void addIfNotExist(List<T> originalList, Object e, Class<T> cls) {
        if (!originalList.contains(e)) {
            originalList.add(cls.cast(e));
        }
    }

    /**
     * Any failure during decryption, including an IOException, is only printed, and dataFile keeps
     * its previous value. The stream is closed in every case.
     */
    private void readFromFile(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        try {
            /* Decrypt the input stream content and save it on the class attribute dataFile */
            dataFile = decryptJSonConfig(context,is);
            Log.d("TuningDeliveryDataBase", "Raw Database: "+ dataFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bufferedReader.close();
            is.close();
        }
    }

    /**
     *
     * This method will perform a union of two input list removing all the duplicate elements
     *
     * @param lOne List of type T
     * @param lTwo List of type T
     * @param cls class of type T
     * @param <T> Generic type
     * @return List of type T containing the union of two input list removing all the duplicates
     */
    private <T> List<T> productUnion(List<T> lOne, List<T> lTwo, Class<T> cls) {
        // Example: lOne [a, b] and lTwo [b, c] give [a, b, c], with lOne's order first and then
        // lTwo's new items. Each contains check is linear, so the cost grows with the square of
        // the total size.
        List<T> newList = new ArrayList<>();
        for(T e: lOne) {
            if(!newList.contains(e)) {
                newList.add(e);
            }
        }

        for(T e: lTwo) {
            if(!newList.contains(e)) {
                newList.add(e);
            }
        }
        return newList;
    }

    /**
     * This method parses the loaded data base removing duplicate elements
     *
     * @param dataBase not read; the content loaded into dataFile is parsed
     */
    @Override
    public void parseDatabase (String dataBase) {
        try {
            JSONObject deliveryDatabase = new JSONObject(dataFile);
            // getString throws if DB_VERSION is missing, which aborts all later parsing, including
            // OTA_NO_CONTENT.
            dbVersion = deliveryDatabase.getString(DB_VERSION_LABEL);

            JSONArray newTargets;
            JSONArray applicableFor;
            JSONArray ongoingTargets;
            JSONArray otaTargets;

            // Read before the emptyApk check, so the no-content list is filled even for an empty
            // package.
            JSONArray noContentTarget = deliveryDatabase.getJSONArray(OTA_NO_CONTENT_LABEL);
            for (int i = 0; i < noContentTarget.length(); i++) {
                addIfNotExist(getOTANoContent(), noContentTarget.getString(i), String.class);
            }

            emptyApk = deliveryDatabase.optBoolean(EMPTY_APK_LABEL);
            // An empty package stops here. The new, ongoing and per-target data stay empty, while
            // dbVersion and the no-content list are already set.
            if (emptyApk) {
                return;
            }

            // addIfNotExist drops duplicates inside each array. Because the lists persist across
            // calls, calling parseDatabase again only appends names not already present.
            newTargets = deliveryDatabase.getJSONArray(OTA_NEW_TARGETS_LABEL);
            for (int i = 0; i < newTargets.length(); i++) {
                addIfNotExist(getOTANewTargets(), newTargets.getString(i), String.class);
            }

            ongoingTargets = deliveryDatabase.getJSONArray(OTA_ONGOING_TARGETS_LABEL);
            for (int i = 0; i < ongoingTargets.length(); i++) {
                addIfNotExist(getOTAOngoingTargets(), ongoingTargets.getString(i), String.class);
            }

            otaTargets = deliveryDatabase.getJSONArray(OTA_TARGETS_LABEL);
            // Per-target entries are built only for names in the ongoing or new lists, and other
            // keys inside OTA_TARGETS are ignored. Every element of OTA_TARGETS is scanned for
            // each name, so a target found in two elements is stored from the later one.
            List<String> findTargets = productUnion(getOTAOngoingTargets(), getOTANewTargets(), String.class);
            for (String target: findTargets) {
                for (int i=0; i<otaTargets.length(); i++) {
                    JSONObject targets = otaTargets.getJSONObject(i);
                    if (targets.has(target)) {
                        JSONObject dataTargets = targets.getJSONObject(target);
                        List<String> appList  = new ArrayList<>();

                        // A missing APPLICABLE_FOR or TUNING_BASE_VERSION throws and ends parsing,
                        // leaving the targets processed so far in the map.
                        applicableFor = dataTargets.getJSONArray(APPLICABLE_FOR_LABEL);
                        for (int j=0; j<applicableFor.length(); j++) {
                            addIfNotExist(appList, applicableFor.getString(j), String.class);
                        }
                        getOTATargets().put(target, new ProductEntry(dataTargets.getString(TUNING_BASE_VERSION_LABEL), appList));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same Blowfish-then-gzip chain as TuningContentProvider.decryptJSonConfig, but over
     * an already open stream and returning UTF-8 text. Failures other than IOException, such as an
     * unavailable cipher, give "" instead of throwing.
     */
    private String decryptJSonConfig(Context context, InputStream is)
            throws IOException{
        //1. First of all we load the configuration file from the asset folder:
        String key = "BLOWFISH_KEY_PLACEHOLDER";
        try {

            Cipher c = Cipher.getInstance(ALGORITHM);
            SecretKeySpec k = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM);
            c.init(Cipher.DECRYPT_MODE, k);
            CipherInputStream cipherIs = new CipherInputStream(is,c);

            // Closing the GZIP stream also closes the cipher stream and the caller's stream.
            try (GZIPInputStream decompressStream = new GZIPInputStream(cipherIs);) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024]; // Adjust size as needed

                int bytesRead;
                while ((bytesRead = decompressStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                // Decoded as UTF-8 whatever the platform default charset is.
                return new String(out.toByteArray(),StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open compressed file");
            return "";
        }
    }

    @Override
    public List<String> getOTANewTargets() {
        if (OTANewTargets == null) {
            OTANewTargets = new ArrayList<>();
        }
        return OTANewTargets;
    }

    @Override
    public List<String> getOTAOngoingTargets() {
        if (OTAOngoingTargets == null) {
            OTAOngoingTargets = new ArrayList<>();
        }
        return OTAOngoingTargets;
    }

    @Override
    public List<String> getOTANoContent() {
        if (OTANoContent == null) {
            OTANoContent = new ArrayList<>();
        }
        return OTANoContent;
    }

    @Override
    public HashMap<String, ProductEntry> getOTATargets() {
        if (OTATargets == null) {
            OTATargets = new HashMap<>();
        }
        return OTATargets;
    }

    /**
     *
     * @return database version
     */
    @Override
    public String getDbVersion() {
        return dbVersion;
    }

    @Override
    public void readDataBaseFromFile() {
        try {
            // The path is relative to the assets root. If the asset is missing, open throws an
            // IOException that is printed, and dataFile stays "".
            InputStream inputStream = context.getAssets().open(DATABASE_FILE);
            readFromFile(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isEmptyAPK() {
        return emptyApk;
    }

    @Override
    public String getRawDatabase() {
        // Logs the whole database text at debug level on every call.
        Log.d(TAG,dataFile);
        return dataFile;
    }
}
