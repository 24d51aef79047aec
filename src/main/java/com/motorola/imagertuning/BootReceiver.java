/*
 * Decides on each boot whether to schedule the tuning update job run by BackgroundService. The
 * intent action is checked first, then checkCompatibility, which may clear the chromatix misc
 * folder as a side effect. Last, the pre-installed APK's version code is compared with the
 * "versionCodeLoadStart" preference. BackgroundService writes that preference only after a
 * successful update, so a change does not run again on later boots.
 */
package com.motorola.imagertuning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.motorola.imagertuning.delivery.TuningDeliveryManager;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "ImagerTuning";

    /**
     * This method is entrypoint for this broadcast receiver, it will check and schedule
     * update background process using the schedule BackgroundService method.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "BootReceive::onReceive (E)");

        final String action = intent.getAction();
        // Any other action returns before any tuning work or scheduling happens.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.i(TAG, "Not expected action received: " + action);
            return;
        }

        // When this returns false, checkCompatibility may already have cleared the misc folder, so
        // the device keeps its file-system tuning and no job is scheduled.
        if (!checkCompatibility(context)){
            Log.i(TAG, "Special case detected, ending routine");
            return;
        }

        PackageInfo packageInfo = getInstallingPackageInfo(context);
        if (packageInfo == null) {
            Log.e(TAG, "Can't recover installing package data");
            return;
        }

        PackageInfo preinstalledPackage = getPreInstalledPackageInfo(context);
        if (preinstalledPackage == null) {
            Log.e(TAG, "Can't recover pre installed package data");
            return;
        }

        // The preference file is named after the package, matching the one BackgroundService
        // writes. The value defaults to 0 when no update has ever completed.
        int currentControlProperty = context
                .getSharedPreferences(packageInfo.packageName, Context.MODE_PRIVATE)
                .getInt("versionCodeLoadStart", 0);

        // always run on first boot or when the pre installed APK has a newer version code
        Log.d(TAG, "currentControlProperty == " + currentControlProperty
                + " || preInstalledPackage.versionCode = " + preinstalledPackage.versionCode
                + " > currentControlProperty = " + currentControlProperty);
        // For example, a stored 12104000 with a pre-installed 12104000 schedules nothing. A
        // pre-installed 12105000 schedules the job.
        if (currentControlProperty == 0 ||
                preinstalledPackage.versionCode > currentControlProperty) {
            BackgroundService.schedule(context);
            if (Util.DEBUG) {
                Log.d(TAG, "Scheduled BackgroundService Job from BootReceiver");
            }
        }
    }

    /**
     * Returns null on NameNotFoundException, so onReceive logs and stops instead of throwing.
     */
    private PackageInfo getInstallingPackageInfo(Context context) {
        PackageInfo packageInfo;
        try {
            String packageName = context.getPackageName();
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        }catch (PackageManager.NameNotFoundException e){
            Log.e(TAG, "Failed to get Installing Package Data ", e);
            packageInfo = null;
        }
        return packageInfo;
    }

    /**
     * Parses the APK file at the default path rather than the installed package. PackageManager
     * returns null if that file can't be parsed.
     */
    private PackageInfo getPreInstalledPackageInfo(Context context){
        return context.getPackageManager().getPackageArchiveInfo(
                Util.getDefaultApkPath(context), 0);
    }

    /**
     * Rescue-feature data takes priority over every product check. Otherwise each failing product
     * or build check clears the misc folder and returns false. Only a product that passes all
     * checks reaches execute = true.
     */
    private boolean checkCompatibility(Context context) {
        boolean execute = false;
        ImagerTuningFWInterface implInterface = new ImagerTuningFWInterface(context);
        TuningDeliveryManager deliveryManager = TuningDeliveryManager.getTuningDeliveryManager();

        if (deliveryManager.hasRescueFeatureFiles(implInterface)) {
            Log.d(TAG, "Rescue Feature Data Detected, executing Update Process");
            execute = true;
        }else {
            if (deliveryManager.isNoContentForProduct()) {
                Log.d(TAG, "Excluded product Detected!, cleaning all OTA Files");
                implInterface.clearChromatixMiscFolder();
            } else if (!deliveryManager.isOnGoingProduct() && !deliveryManager.isTargetProduct()) {
                Log.d(TAG, "There are no available Tuning For this product yet");
                implInterface.clearChromatixMiscFolder();
            } else if (!deliveryManager.softwareNProductCompatible()) {
                Log.d(TAG, "Combination, product and build version not Compatible with available Tunings");
                implInterface.clearChromatixMiscFolder();
            } else {
                execute = true;
            }
        }
        return execute;
    }

}
