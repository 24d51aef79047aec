/*
 * Answers questions about the running device's product using tuning delivery tables held by a
 * TuningDeliveryDatabase, reached through one shared, lazily created instance. The build's product
 * string is checked for membership in the ongoing, new-target and no-content lists, and looked up
 * in the product table, whose entry lists the base builds it applies to. getTuningBaseVersion
 * relies on softwareNProductCompatible to guard its table lookup. Rescue files are judged from the
 * framework interface rather than the tables, and the whole database can be exported as a one-cell
 * cursor.
 */
package com.motorola.imagertuning.delivery;

import android.database.MatrixCursor;
import android.util.Log;

import com.motorola.imagertuning.CameraTunerApp;
import com.motorola.imagertuning.ImagerTuningFWInterface;
import com.motorola.imagertuning.Util;
import com.motorola.imagertuning.ValidationUtil;
import com.motorola.imagertuning.data.ProductEntry;
import com.motorola.imagertuning.data.TuningDataBaseParser;
import com.motorola.imagertuning.data.TuningDeliveryDatabase;

import java.util.List;

/**
 * Concentrates all the business logic for reading tuning content delivery tables and
 * get content from them
 */
public class TuningDeliveryManager {
    private static final String TAG = TuningDeliveryManager.class.getSimpleName();
    private static final String ALL_LABEL = "all";

    /**
     * Initial row capacity of the export cursor, matching the single row that getRawDatabase adds.
     */
    private static final int DEFAULT_CAPACITY_SIZE = 1;

    private static final String TUNING_DELIVERY = "tuning_delivery";

    private TuningDataBaseParser database;
    /**
     * Shared instance, created on the first getTuningDeliveryManager call and reused afterwards.
     */
    private static TuningDeliveryManager m_instance;

    private TuningDeliveryManager() {
        // Builds the tables from the application context, so CameraTunerApp must already have a
        // context when the first instance is made.
        this.database = new TuningDeliveryDatabase(CameraTunerApp.getContext());
    }

    public List<String> getSupportedProducts() {
        return this.database.getOTAOngoingTargets();
    }

    public List<String> getExcludedProducts() {
        return this.database.getOTANoContent();
    }

    public List<String> getTargetProducts() {
        return this.database.getOTANewTargets();
    }

    public String getTuningBaseVersion() {
        String productBaseVersion;
        // The table lookup runs only after compatibility has confirmed that the product is a key,
        // so get cannot miss here; otherwise the build version is used instead.
        if (this.softwareNProductCompatible()) {
            String product = ValidationUtil.getProductFromBuild();
            ProductEntry products = this.database.getOTATargets().get(product);
            productBaseVersion = products.getTuningBaseVersion();
        }
        else {
            productBaseVersion = Util.getBuildVersion();
        }
        return productBaseVersion;
    }

    public boolean isNoContentForProduct() {
        String product = ValidationUtil.getProductFromBuild();
        return this.getExcludedProducts().contains(product);
    }

    public boolean isOnGoingProduct() {
        String product = ValidationUtil.getProductFromBuild();
        return this.getSupportedProducts().contains(product);
    }

    public boolean isTargetProduct() {
        String product = ValidationUtil.getProductFromBuild();
        return this.getTargetProducts().contains(product);
    }

    public boolean hasRescueFeatureFiles(ImagerTuningFWInterface fwInterface) {
        // Version 1 frameworks report no rescue files without querying any persisted state.
        if (fwInterface.determineFrameworkVersion() == ImagerTuningFWInterface.VERSION_1) {
            return false;
        }

        boolean persistedFiles = fwInterface.hasPersistedFiles();
        String taVersion = fwInterface.recoverTAVersion(true);

        // Persisted files count only when the TA version can be read; either sentinel value forces
        // the result to false.
        if(taVersion.equals(Util.TA_FILE_NOT_AVAILABLE) || taVersion.equals(Util.TA_FILE_NOT_READY)) {
            Log.d(TAG, "TA_VERSION.txt file not available, ignoring persistent files");
            persistedFiles = false;
       }

        return persistedFiles;
    }

    public boolean softwareNProductCompatible() {
        String product = ValidationUtil.getProductFromBuild();
        String baseVersion = Util.recoverBaseBuildVersion();
        Log.d(TAG, "base version processed: " + baseVersion);

        // search for product in database product table
        if (this.database.getOTATargets().containsKey(product)) {
            Log.d(TAG, "Product found in Product data list");
            ProductEntry entry = this.database.getOTATargets().get(product);
            Log.d(TAG, entry.getApplicationList().toString());
            return entry.getApplicationList().contains(baseVersion);
        }
        return false;
    }

    public MatrixCursor getRawDatabase() {
        // One column named tuning_delivery holding a single row, whose only cell is the database's
        // raw content.
        MatrixCursor cursor = new MatrixCursor(new String[] {TUNING_DELIVERY}, DEFAULT_CAPACITY_SIZE);
        cursor.addRow(new Object[] {this.database.getRawDatabase()});
        return cursor;
    }

    public static TuningDeliveryManager getTuningDeliveryManager() {
    	// Built on the first call and returned unchanged afterwards.
    	if (m_instance == null) {
    		m_instance = new TuningDeliveryManager();
    	}

        return m_instance;
    }
}
