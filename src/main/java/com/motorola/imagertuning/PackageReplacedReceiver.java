package com.motorola.imagertuning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.motorola.imagertuning.delivery.TuningDeliveryManager;

public class PackageReplacedReceiver extends BroadcastReceiver {
    private final static String TAG = "ImagerTuning";
    private DTOUpdate dtoUpdate = new DTOUpdate(CameraTunerApp.getContext());

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "PackageReplaceReceiver::onReceive (E)");
        // Make sure that we received a correct intent
        String action = intent.getAction();
        // Only MY_PACKAGE_REPLACED is handled; any other action ends here.
        if (!"android.intent.action.MY_PACKAGE_REPLACED".equals(action)) {
            Log.i(TAG, "Not expected action received: " + action);
            return;
        }

        // The compatibility check runs before the package lookups, so tuning data can be cleared
        // even when scheduling is later abandoned.
        if (!checkCompatibility(context)) {
            Log.i(TAG, "Special case detected, ending routine");
            return;
        }
        // Make sure both package infos can be recovered before scheduling
        PackageInfo installingPackageInfo = getInstallingPackageInfo(context);
        if (installingPackageInfo == null) {
            Log.e(TAG, "Can't recover installing package data");
            return;
        }
        PackageInfo preInstalledPackageInfo = getPreInstalledPackageInfo(context);
        if (preInstalledPackageInfo == null) {
            Log.e(TAG, "Can't recover pre installed package data");
            return;
        }
        // Scheduling happens only when both the installed and the default package info were
        // recovered.
        BackgroundService.schedule(context);

        if (Util.DEBUG) {
            Log.d(TAG, "Scheduled BackgroundService Job ");
        }
    }


    /**
     * Get Installing Package Information
     *
     */
    private PackageInfo getInstallingPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            String packageName = context.getPackageName();
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get Installing Package Data ", e);
        }
        return packageInfo;
    }

    /**
     * Get Pre Installed Package Information from the default APK
     *
     */
    private PackageInfo getPreInstalledPackageInfo(Context context) {
        // getPackageArchiveInfo returns null when the APK at the default path cannot be read or
        // parsed, which stops scheduling.
        return context.getPackageManager().getPackageArchiveInfo(Util.getDefaultApkPath(context), 0);
    }


    /**
     * The order sets priority. Rescue files force the update even for excluded or incompatible
     * products. Every false outcome clears the tuning data first, and the result of that clear is
     * ignored.
     */
    private boolean checkCompatibility(Context context) {
        TuningDeliveryManager tuningDeliveryManager = TuningDeliveryManager.getTuningDeliveryManager();
        ImagerTuningFWInterface ftwHelper = new ImagerTuningFWInterface(context);

        if (tuningDeliveryManager.hasRescueFeatureFiles(ftwHelper)) {
            // There are Rescue Feature data available, so force the update process
            Log.d(TAG, "Rescue Feature Data Detected, executing Update Process");
            return true;
        }

        if (tuningDeliveryManager.isNoContentForProduct()) {
            // The current device product is excluded, clean the tuning data
            Log.d(TAG, "Excluded product Detected!, cleaning all OTA Files");
            ftwHelper.clearChromatixMiscFolder();
            return false;
        }

        if (!tuningDeliveryManager.isOnGoingProduct() &&
                !tuningDeliveryManager.isTargetProduct()) {
            // The current running product has no tuning available, clean the tuning data
            Log.d(TAG, "There are no available Tuning For this product yet");
            ftwHelper.clearChromatixMiscFolder();
            return false;
        }

        if (!tuningDeliveryManager.softwareNProductCompatible()) {
            // Product and software version are not compatible with the available tunings
            Log.d(TAG, "Combination, product and build version not Compatible with available Tunings");
            ftwHelper.clearChromatixMiscFolder();
            return false;
        }

        return true;
    }

}
