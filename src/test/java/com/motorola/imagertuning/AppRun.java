package com.motorola.imagertuning;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.motorola.libimgTuner.ImageTuner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.motorola.imagertuning.ScreensTest.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the phone does, under Robolectric: boot, the scheduled update job, the
 * launcher and details screens, and a client's queries. Run with: mvn test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        Device.nio();
        ImageTuner.taVersion = Device.TA_VERSION;
        Device.preinstalled(app, Util.getAppVersionCode(app));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        System.out.println("Boot scheduled: " + job.getService().getClassName());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JobService service = Robolectric.setupService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class));
        service.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        ImageTuner.committed.forEach((name, bytes) ->
                System.out.println("HAL received: " + name + " (" + bytes.length + " bytes)"));
        System.out.println("UPDATE_TYPE: " + app.getSharedPreferences(app.getPackageName(), 0)
                .getString(DTOUpdate.UPDATE_TYPE_TAG, null));

        Activity info = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("Version: " + text(info.getWindow().getDecorView(), R.id.app_version)
                + ", status: " + text(info.getWindow().getDecorView(), R.id.chromatix_status));
        ListView sensors = info.findViewById(R.id.sensor_list);
        for (int i = 0; i < sensors.getAdapter().getCount(); i++) {
            View row = sensors.getAdapter().getView(i, null, sensors);
            System.out.println("Sensor " + text(row, R.id.sensor_name) + ", revision "
                    + text(row, R.id.revision_version));
            if (i == 0) {
                row.findViewById(R.id.details_button).performClick();
            }
        }
        Activity details = open(shadowOf(info).getNextStartedActivity());
        ListView cards = details.findViewById(R.id.card_list);
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            View card = cards.getAdapter().getView(i, null, cards);
            System.out.println("Card " + text(card, R.id.usecase_title) + " " + text(card, R.id.chromatix_file)
                    + ": app " + text(card, R.id.chromatix_app_revision)
                    + ", base " + text(card, R.id.chromatix_base_revision));
        }

        System.out.println("tuning_metadata: " + ProviderTest.row(app.getContentResolver(), "tuning_metadata", false));
        System.out.println("camera_config.json: "
                + ProviderTest.row(app.getContentResolver(), "camera_config.json", true));
    }

    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }
}
