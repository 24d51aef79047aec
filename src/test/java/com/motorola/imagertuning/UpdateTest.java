package com.motorola.imagertuning;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Looper;

import com.motorola.imagertuning.data.TuningDeliveryDatabase;
import com.motorola.imagertuning.delivery.TuningDeliveryManager;
import com.motorola.libimgTuner.ImageTuner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Boot, package replaced, the update job and the raw database. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String FORCE_RELOAD = "force_reload.bin";
    private final Application app = RuntimeEnvironment.getApplication();
    private JobScheduler scheduler;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.nio();
        Device.preinstalled(app, BuildConfig.VERSION_CODE);
        scheduler = app.getSystemService(JobScheduler.class);
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
    }

    private boolean scheduledAfter(String action) {
        scheduler.cancelAll();
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return scheduler.getPendingJob(1) != null;
    }

    private ShadowJobService runJob() {
        return runJob(Robolectric.setupService(BackgroundService.class));
    }

    private ShadowJobService runJob(BackgroundService service) {
        BackgroundService.schedule(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(service.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(service);
    }

    /** The app's context, reading its assets from the given manager. */
    private Context withAssets(AssetManager assets) {
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void bootSchedulesOnFirstBootAndWhenThePreinstalledApkIsNewer() {
        assertTrue(scheduledAfter(Intent.ACTION_BOOT_COMPLETED));
        prefs.edit().putInt(Util.SHARED_VCODE_LOAD_START, BuildConfig.VERSION_CODE).commit();
        assertFalse(scheduledAfter(Intent.ACTION_BOOT_COMPLETED));
        Device.preinstalled(app, BuildConfig.VERSION_CODE + 1);
        assertTrue(scheduledAfter(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(scheduledAfter(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(ImageTuner.committed.isEmpty());
    }

    @Test
    public void incompatibleBuildsClearTheMiscFolderAndScheduleNothing() {
        for (String[] build : new String[][] {{"excludedprod", Device.BASE_BUILD},
                {"otherprod", Device.BASE_BUILD}, {"nio", "NIO9.999"}}) {
            ShadowBuild.setProduct(build[0]);
            ShadowSystemProperties.override("ro.vendor.mot.base_buildid", build[1]);
            ImageTuner.committed.clear();
            assertFalse(scheduledAfter(Intent.ACTION_BOOT_COMPLETED));
            assertFalse(scheduledAfter(Intent.ACTION_MY_PACKAGE_REPLACED));
            assertTrue(ImageTuner.committed.containsKey(FORCE_RELOAD));
        }
    }

    @Test
    public void rescueFilesScheduleEvenForAnExcludedProduct() {
        ShadowBuild.setProduct("excludedprod");
        ImageTuner.taVersion = Device.TA_VERSION;
        ImageTuner.persisted.put("persisted.bin", new byte[] {1});
        assertTrue(scheduledAfter(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(ImageTuner.committed.isEmpty());
    }

    @Test
    public void packageReplacedSchedulesTheJob() {
        prefs.edit().putInt(Util.SHARED_VCODE_LOAD_START, BuildConfig.VERSION_CODE).commit();
        assertTrue(scheduledAfter(Intent.ACTION_MY_PACKAGE_REPLACED));
    }

    @Test
    public void jobSendsTheProductAssetsAndRecordsTheUpdate() throws Exception {
        ImageTuner.taVersion = Device.TA_VERSION;
        ShadowJobService job = runJob();

        Map<String, byte[]> sent = ImageTuner.committed;
        assertEquals(Arrays.asList("com.qti.tuned.mot_nio_imx582.bin",
                "com.qti.tuned.mot_nio_ov8856.bin", "mot_nio_tuning.db"), Arrays.asList(sent.keySet().toArray()));
        assertArrayEquals(asset("nio.com.qti.tuned.mot_nio_imx582.bin"), sent.get("com.qti.tuned.mot_nio_imx582.bin"));
        byte[] db = asset("nio.mot_nio_tuning.db");
        assertArrayEquals(Arrays.copyOfRange(db, 2, db.length - 2), sent.get("mot_nio_tuning.db"));
        assertEquals(DTOUpdate.OTA_UPDATE, prefs.getString(DTOUpdate.UPDATE_TYPE_TAG, null));
        assertEquals(DTOUpdate.NEWER_FRAMEWORK, prefs.getString(DTOUpdate.HAL_VERSION_TAG, null));
        assertEquals("NIO-TUNING-3", prefs.getString(DTOUpdate.BASE_VERSION_TAG, null));
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt(Util.SHARED_VCODE_LOAD_START, 0));
        assertTrue(job.getIsJobFinished());
        assertFalse(job.getIsRescheduleNeeded());
    }

    @Test
    public void firstFrameworkVersionTakesTheOlderPath() {
        runJob();
        assertEquals(DTOUpdate.OLDER_FRAMEWORK, prefs.getString(DTOUpdate.HAL_VERSION_TAG, null));
        assertEquals(DTOUpdate.OTA_UPDATE, prefs.getString(DTOUpdate.UPDATE_TYPE_TAG, null));
        assertEquals(3, ImageTuner.committed.size());
    }

    @Test
    public void nonTaSoftwareWithoutApplicableAssetsClears() {
        ImageTuner.taVersion = Device.TA_VERSION;
        ImageTuner.persisted.put("persisted.bin", new byte[] {1});
        ShadowSystemProperties.override("ro.vendor.mot.base_buildid", "NIO1.200");
        ShadowBuild.setProduct("otherprod");
        runJob();
        assertEquals(DTOUpdate.EMBEDDED_TUNING, prefs.getString(DTOUpdate.UPDATE_TYPE_TAG, null));
        assertTrue(ImageTuner.committed.containsKey(FORCE_RELOAD));
    }

    @Test
    public void taSoftwareWithPersistedFilesUpdatesFromThePersistentPartition() {
        ImageTuner.taVersion = Device.TA_VERSION;
        ImageTuner.persisted.put("persisted.bin", new byte[] {1, 2});
        ShadowBuild.setProduct("otherprod");
        ShadowJobService job = runJob();
        assertEquals(DTOUpdate.PERSISTENT_UPDATE, prefs.getString(DTOUpdate.UPDATE_TYPE_TAG, null));
        assertEquals(Device.BASE_BUILD, prefs.getString(DTOUpdate.BASE_VERSION_TAG, null));
        assertArrayEquals(new byte[] {1, 2}, ImageTuner.committed.get("persisted.bin"));
        assertFalse(job.getIsRescheduleNeeded());
    }

    @Test
    public void failedUpdateAsksForAReschedule() {
        ImageTuner.taVersion = Device.TA_VERSION;
        ImageTuner.initializeUpdate();
        ShadowJobService job = runJob();
        assertTrue(ImageTuner.committed.isEmpty());
        assertTrue(job.getIsJobFinished());
        assertTrue(job.getIsRescheduleNeeded());
        assertEquals(-1, prefs.getInt(Util.SHARED_VCODE_LOAD_START, -1));
    }

    @Test
    public void badCrcSendsNothing() throws Exception {
        // The job's assets hold one product file whose CRC header no longer matches its bytes.
        ImageTuner.taVersion = Device.TA_VERSION;
        byte[] data = asset("nio.com.qti.tuned.mot_nio_ov8856.bin");
        data[5] ^= 1;
        File apk = new File(app.getCacheDir(), "bad.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/nio.com.qti.tuned.mot_nio_ov8856.bin"));
            zip.write(data);
        }
        AssetManager assets = new AssetManager.Builder()
                .addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        BackgroundService service = new BackgroundService();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(service, withAssets(assets));
        ShadowJobService job = runJob(service);
        assertTrue(ImageTuner.committed.isEmpty());
        assertNull(ImageTuner.pending);
        assertTrue(job.getIsRescheduleNeeded());
    }

    @Test
    public void crcHeaderMustMatchTheBytesAfterIt() throws Exception {
        byte[] data = asset("nio.com.qti.tuned.mot_nio_ov8856.bin");
        assertTrue(ValidationUtil.isCrcValid(data, app));
        data[5] ^= 1;
        assertFalse(ValidationUtil.isCrcValid(data, app));
    }

    @Test
    public void missingDatabaseGivesNoTargets() {
        TuningDeliveryDatabase db = new TuningDeliveryDatabase(withAssets(new AssetManager.Builder().build()));
        assertTrue(db.getOTANewTargets().isEmpty());
        assertEquals("", db.getRawDatabase());
    }

    @Test
    public void rawDatabaseIsOneRowOfTheDecryptedJson() throws Exception {
        Cursor cursor = TuningDeliveryManager.getTuningDeliveryManager().getRawDatabase();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        JSONObject db = new JSONObject(cursor.getString(0));
        assertEquals("1.0", db.getString("DB_VERSION"));
        assertEquals("nio", db.getJSONArray("OTA_NEW_TARGETS").getString(0));
    }
}
