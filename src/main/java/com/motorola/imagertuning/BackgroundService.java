package com.motorola.imagertuning;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.motorola.imagertuning.delivery.TuningDeliveryManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class extends the JobService class allowing the application
 * to execute tuning update in the background
 */
public class BackgroundService extends JobService {

    private static final String TAG = "ImagerTuning";
    /**
     * A fixed job id means a later schedule() call replaces any pending job with the same id.
     */
    private static final int JOB_ID = 1;
    /**
     * The override deadline is 60 * 1000 = 60000 ms. With zero minimum latency, the job runs as
     * soon as possible and is forced to run within one minute.
     */
    private static final long DEADLINE = 60 * 1000;

    private TuningDeliveryManager tuningDeliveryManager;
    private static Context schedule_ctx;
    private SharedPreferences sharedPrefs;
    private static final String bin = "bin";

    public static void schedule(Context ctx) {

        ComponentName serviceName = new ComponentName(ctx,
                BackgroundService.class);

        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName)
                .setMinimumLatency(0)
                .setOverrideDeadline(DEADLINE);

        JobScheduler scheduler = (JobScheduler) ctx
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(builder.build());
            // The static field keeps the scheduling context for getScheduleCtx(). It is only set
            // when a scheduler was obtained.
            BackgroundService.schedule_ctx = ctx;
        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "Error getting JobScheduler, chromatix won't update");
            }
        }
    }

    /**
     * Method used to allow other services in use the same
     * context as the BackgroundService
     *
     * @return the context in use
     */
    public static Context getScheduleCtx() {
        return BackgroundService.schedule_ctx;
    }

    /**
     * Method is called whenever the JobScheduler class starts the
     * job scheduled through the schedule method
     *
     * Starts an AsyncTask to keep the application in the background
     *
     * @param params the JobService parameters
     *
     * @return true if the job will be executed asynchronously by
     * the service
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        if (Util.DEBUG) {
            Log.d(TAG, "Starting BackgroundService Job");
        }

        // Static fields do not survive a process restart. A job started in a fresh process
        // therefore finds this null and falls back to the application context.
        if (BackgroundService.schedule_ctx == null) {
            if (Util.DEBUG) {
                Log.d(TAG, "Schedule Context is null, Changing to App Context");
            }
            BackgroundService.schedule_ctx = CameraTunerApp.getContext();
        }

        if (BackgroundService.schedule_ctx != null) {

            String packageName = BackgroundService.schedule_ctx.getPackageName();
            // Preferences are stored in a private file named after the package. Both update paths
            // write to them, so they must be set before the task starts.
            sharedPrefs = BackgroundService.schedule_ctx.getSharedPreferences(packageName,
                    Context.MODE_PRIVATE);

            tuningDeliveryManager = TuningDeliveryManager.getTuningDeliveryManager();

            new UpdateChromatixTask(params).execute();

            // Returning true means the work continues on the AsyncTask, and the job stays active
            // until jobFinished() is called.
            return true;
        } else {
            Log.d(TAG, "No Context available, Skiping");
            return false;
        }

    }

    /**
     * Method is called when the JobScheduler class is stopping the
     * job whether the return is needed
     *
     * @param params service parameters
     *
     * @return always false
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if (Util.DEBUG) {
            Log.d(TAG, "Stopping BackgroundService Job");
        }
        // Returning false asks the scheduler not to reschedule a job that was stopped early.
        return false;
    }

    /**
     * Class that extends the AsyncTask class to keep the
     * service in the background alongside the application
     */
    private class UpdateChromatixTask extends AsyncTask<Void, Void, Boolean> {

        JobParameters mParams;

        UpdateChromatixTask(JobParameters params) {
            mParams = params;
        }

        /**
         * Default method used to process the background task
         *
         * Binds to the camera HAL server and calls it to update the tuning
         *
         * @param voids required parameters
         *
         * @return true if update has finished
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            if (Util.DEBUG) {
                Log.d(TAG, "Updating camera tuning using ImageTuner HAL");
            }

            boolean completed = updateThroughImageTunerHAL();

            if (Util.DEBUG) {
                Log.d(TAG, "UpdateChromatixTask background processing done, completed=" + completed);
            }

            return completed;
        }

        /**
         * Called whenever the background task is finished, if its completed successfully
         * the build properties are recovered and the background process is finished
         *
         * @param completed true if the update was successfully completed
         */
        @Override
        protected void onPostExecute(Boolean completed) {
            Context ctx = BackgroundService.this;
            String product;
            String version;

            if (completed) {
                PackageInfo packageInfo = null;
                String packageName = ctx.getPackageName();
                try {
                    packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
                    sharedPrefs = ctx.getSharedPreferences(packageName, Context.MODE_PRIVATE);
                } catch (PackageManager.NameNotFoundException e) {
                    if (Util.DEBUG) {
                        Log.d(TAG, "Error getting package info / sharedPrefs", e);
                    }
                }
                if (packageInfo != null && sharedPrefs != null) {
                    // The version code is recorded only after a successful update. BootReceiver
                    // compares the preinstalled APK's version code against it to decide whether to
                    // schedule again.
                    sharedPrefs.edit().putInt("versionCodeLoadStart",
                            packageInfo.versionCode).apply();
                    if (Util.DEBUG) {
                        Log.d(TAG, "Updated SHARED_VCODE_LOAD_START to " + packageInfo.versionCode);
                    }
                }

                // Fingerprints have the form brand/name/device:release/id/incremental:type/tags.
                // For "b/n/dev:13/ID1/inc:user/keys", index 2 gives product "dev" and index 3
                // gives version "ID1". There must be at least three '/' or the indexing throws.
                String tempFP = Build.FINGERPRINT;
                Log.d(TAG, "Build fingerprint: " + tempFP);
                product = tempFP.split("/", 5)[2];
                product = product.split(":", 2)[0];
                version = tempFP.split("/", 5)[3];
                Log.d(TAG, "product: " + product + "; version: " + version);

                // false tells the scheduler not to reschedule.
                jobFinished(mParams, false);
                return;
            }
            // A failed update asks the scheduler to reschedule the job under its backoff policy.
            jobFinished(mParams, true);
        }

        /**
         * Method used to bind to the camera HAL, the actual methods used to update the files
         * depends on the version of the framework
         *
         * @return true if the update was successful
         */
        private boolean updateThroughImageTunerHAL() {

            Log.d(TAG, "updateThroughImageTunerHAL()");

            ImagerTuningFWInterface implInterface = new ImagerTuningFWInterface(getApplicationContext());

            // Only VERSION_1 takes the older asset-only path. Any other version uses the
            // rescue-feature logic.
            if (implInterface.determineFrameworkVersion() == ImagerTuningFWInterface.VERSION_1) {
                Log.d(TAG, "Older Framework detected");
                return olderProcess(implInterface);
            } else {
                Log.d(TAG, "Newer Framework detected");
                return newerProcess(implInterface);
            }
        }

        /**
         * Method used by V1 of the framework to update the system files
         *
         * @param implInterface interface in use to communicate to the HAL server
         *
         * @return true if the update was successful
         */
        private boolean olderProcess(ImagerTuningFWInterface implInterface) {
            sharedPrefs.edit().putString("HAL_VERSION", "First ImagerTuning HAL Implementation").apply();
            AssetManager assetManager = getAssets();
            List<String> validFiles = new ArrayList<>();
            try {
                Log.d(TAG, "call getAssets()");
                String[] rawFiles = assetManager.list("");
                String product = ValidationUtil.getProductFromBuild();
                List<String> listFiles = Arrays.asList(rawFiles);
                // Only assets named product + "." + ... are kept. For product "foo", "foo.a.bin"
                // matches, but "foobar.bin" does not.
                List<String> filteredFiles = listFiles.stream()
                        .filter(s -> s.startsWith(product + "."))
                        .collect(Collectors.toList());

                // With no assets for this product, the misc folder is cleared instead of updated.
                boolean compatible = filteredFiles.size() != 0;

                if (compatible) {
                    return updateFilesFromTuningAPK(assetManager, filteredFiles, implInterface);
                } else {
                    return cleanOtaPartition(implInterface);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Method used by V2 of the framework to update the system files
         *
         * The in use option is IQ Rescue Feature, which may update the files
         * in 4 different ways
         * 1- Updates from a valid tuning APK
         * 2- Updates from valid files in persistent partition
         * 3- keeps the stock files unchanged if the device is running stock build
         * 4- cleans the chromatix misc folder if none of the
         *    above conditions are valid
         *
         * @param implInterface interface in use to communicate to the HAL server
         *
         * @return true if the update was successful
         */
        private boolean newerProcess(ImagerTuningFWInterface implInterface) {
            boolean compatible = false;
            List<String> filteredFiles = new ArrayList<>();
            sharedPrefs.edit().putString("HAL_VERSION", "IQ Rescue Feature HAL Implementation").apply();
            TuningDeliveryManager deliveryManager = TuningDeliveryManager.getTuningDeliveryManager();
            AssetManager assetManager = getAssets();

            final boolean hasPersistedTuningFiles = implInterface.hasPersistedFiles();
            Log.d(TAG, "Has files on Persistent partition? " + (hasPersistedTuningFiles ? "Yes" : "No"));

            String ta_version = implInterface.recoverTAVersion(true);
            String build_version = Util.recoverBaseBuildVersion();
            // Either sentinel means the TA version is unusable, and it blocks the
            // persistent-partition branch below.
            boolean taFileNotAvailable = ta_version.equals(Util.TA_FILE_NOT_AVAILABLE) ||
                    ta_version.equals(Util.TA_FILE_NOT_READY);
            if (taFileNotAvailable) {
                Log.d(TAG, "TA_VERSION.txt file not available, ignoring persistent files");
            }

            final boolean isInSoftware = Util.nonTAVersion(ta_version, build_version);

            Log.d(TAG, "Is runing TA  Version Software? " + (isInSoftware ? "No" : "Yes"));

            try {
                Log.d(TAG, "call getAssets()");
                String[] rawFiles = assetManager.list("");
                String product = ValidationUtil.getProductFromBuild();
                List<String> listFiles = Arrays.asList(rawFiles);
                filteredFiles = listFiles.stream()
                        .filter(s -> s.startsWith(product + "."))
                        .collect(Collectors.toList());

                // The non-short-circuit & always calls softwareNProductCompatible(), even when no
                // asset matched. If listing the assets throws, compatible stays false.
                compatible = (filteredFiles.size() != 0) & deliveryManager.softwareNProductCompatible();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Tuning APK has content for this product? " + (compatible ? "Yes" : "No"));

            // Precedence: APK content first, then clearing when isInSoftware is true, then
            // persisted files only when the TA file is available. Anything else clears.
            if (compatible){
                return updateFilesFromTuningAPK(assetManager, filteredFiles, implInterface);
            }else if (isInSoftware){
                return cleanOtaPartition(implInterface);
            }else if (hasPersistedTuningFiles && !taFileNotAvailable){
                return updateFromPersistentPartition(implInterface);
            }else {
                return cleanOtaPartition(implInterface);
            }

        }

        /**
         * Method used to send the tuning files to the HAL server
         *
         * @param assetManager asset manager holding the tuning files
         * @param binFilesNames list of available tuning filename
         * @param implInterface interface in use to communicate to the HAL server
         *
         * @return true if the update was successful
         */
        private boolean updateFilesFromTuningAPK(AssetManager assetManager,
                                                 List<String> binFilesNames,
                                                 ImagerTuningFWInterface implInterface) {

            // CRCs of all files are checked before startUpdate(), so nothing is sent to the HAL if
            // any bin file is invalid.
            boolean updateSucessful = validCRCFiles(assetManager, binFilesNames);
            if (!updateSucessful) {
                return updateSucessful;
            }
            updateSucessful &= implInterface.startUpdate();
            if (!updateSucessful) {
                return updateSucessful;
            }

            for (String filename : binFilesNames) {
                try (InputStream ins = assetManager.open(filename)){

                        // The whole asset is read in one call, with the buffer sized from
                        // available().
                        int size = ins.available();
                        byte[] buffer = new byte[size];
                        ins.read(buffer);

                        // The key is stripped after the asset is opened. The HAL receives the
                        // stripped name, and the "db" test applies to that name.
                        filename = ValidationUtil.removeKeyOfBinFilename(filename);

                        if (Util.DEBUG) {
                            Log.d(TAG, "Adding file " + filename + "; size:" + size);
                        }

                        // For a 10-byte file the bytes kept are indexes 2 to 7, which is 6 bytes.
                        // The size must be at least 4, otherwise copyOfRange throws.
                        if (filename.endsWith("db")) {
                            // Drop the first two and the last two bytes
                            buffer = Arrays.copyOfRange(buffer, 2, size - 2);
                        }

                        updateSucessful &= implInterface.addFile(filename, buffer);

                        // The first rejected file stops the loop, but finishUpdate() below is
                        // still called.
                        if (!updateSucessful) {
                            break;
                        }

                    } catch (IOException e) {
                    Log.e(TAG, "Failed to load compressed asset resource.", e);
                }
            }

            updateSucessful &= implInterface.finishUpdate();

            if (updateSucessful) {
                sharedPrefs.edit().putString("UPDATE_TYPE", "Updated From Tuning APK PS/LE Store").apply();
                // The base version stored here is the delivery manager's, not the TA version used
                // by the persistent path.
                sharedPrefs.edit().putString("TUNING_BASE_VERSION", tuningDeliveryManager.getTuningBaseVersion()).apply();
                Log.d(TAG, "Tuning BaseVersion from DB " + tuningDeliveryManager.getTuningBaseVersion());
            } else {
                sharedPrefs.edit().putString("UPDATE_TYPE", "Updated From Tuning APK PS/LE Store Error during Update Process").apply();
            }

            return updateSucessful;
        }

        /**
         * Method used to clear the chromatix misc folder
         *
         * @param implInterface interface in use to communicate to the HAL server
         *
         * @return true if clean process was successful
         */
        private boolean cleanOtaPartition(ImagerTuningFWInterface implInterface) {
            boolean isUpdatedMotFolder = implInterface.clearChromatixMiscFolder();
            if (isUpdatedMotFolder) {
                sharedPrefs.edit().putString("UPDATE_TYPE", "Using File System Tuning (lib64 folder)").apply();
            } else {
                sharedPrefs.edit().putString("UPDATE_TYPE", "Using File System Tuning (lib64 folder) Error during Update Process").apply();
            }
            return isUpdatedMotFolder;
        }

        /**
         * Method used to validate the CRC of the tuning files
         *
         * @param assetManager asset manager holding the tuning files
         * @param binFilesNames list of available tuning filename
         *
         * @return true if every bin file has a valid CRC
         */
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        private boolean validCRCFiles(AssetManager assetManager,
                                      List<String> binFilesNames) {
            boolean isCRCValid = true;
            Log.d(TAG, "Validate CRC for ALL files before sending ANY of them; len=" + binFilesNames.size());
            for (String filename : binFilesNames) {
                // The extension is the text after the last '.'. A name without a dot yields the
                // whole name.
                String extension = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
                // Only .bin files are CRC-checked. Other matching assets skip this check but are
                // still sent by updateFilesFromTuningAPK.
                if (!bin.equals(extension)) {
                    continue;
                }
                try (InputStream ins = assetManager.open(filename)){
                    Log.d(TAG, "Read bin filename: " + filename);

                    byte[] buffer = new byte[ins.available()];
                    ins.read(buffer);

                    if (Util.DEBUG) {
                        Log.d(TAG, "Verifying CRC for filename: " + filename);
                    }

                    // The check stops at the first file with a bad CRC.
                    isCRCValid &= ValidationUtil.isCrcValid(buffer, getApplicationContext());

                    if (!isCRCValid) {
                        break;
                    }

                } catch (IOException e) {
                    Log.e(TAG, "Failed to load compressed asset resource.", e);
                }
            }

            if (!isCRCValid) {
                Log.e(TAG, "Invalid files detected. Skipping copy of tuning files to vendor partition");
            }
            return isCRCValid;
        }

        /**
         * Method used to update the tuning files with valid files in persistent partition
         *
         * @param implInterface interface in use to communicate to the HAL server
         *
         * @return true if update was successful
         */
        private boolean updateFromPersistentPartition(ImagerTuningFWInterface implInterface) {
            boolean updateSucessful = implInterface.startUpdate();
            // &= evaluates its right side, so updateFromPersistentPartition() runs even if
            // startUpdate() failed.
            updateSucessful &= implInterface.updateFromPersistentPartition();
            if (!updateSucessful) {
                // On failure the misc folder is cleared and finishUpdate() is not called.
                implInterface.clearChromatixMiscFolder();
                sharedPrefs.edit().putString("UPDATE_TYPE", "Updated From Persistent Partition Error during Update Process").apply();
                return updateSucessful;
            }
            updateSucessful &= implInterface.finishUpdate();
            if (!updateSucessful) {
                sharedPrefs.edit().putString("UPDATE_TYPE", "Updated From Persistent Partition Error during Update Process").apply();
                return updateSucessful;
            }

            sharedPrefs.edit().putString("UPDATE_TYPE", "Updated From Persistent Partition").apply();
                sharedPrefs.edit()
                        .putString("TUNING_BASE_VERSION", implInterface.recoverTAVersion(true)).apply();
                Log.d(TAG, "DTO_BASE VERSION " + implInterface.recoverTAVersion(true));

            return updateSucessful;
        }
    }
}
