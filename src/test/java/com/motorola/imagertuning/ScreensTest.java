package com.motorola.imagertuning;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen, the details screen and the "update done" dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.nio();
    }

    static InfoActivity launch(Application app) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(InfoActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(InfoActivity.class, launcher).setup().get();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int color(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void launcherShowsVersionStatusAndSensors() {
        Object[][] cases = {{null, "Not loaded"}, {BuildConfig.VERSION_CODE - 1, "Unknown"},
                {BuildConfig.VERSION_CODE, "Error loading"}};
        for (Object[] c : cases) {
            if (c[0] != null) {
                app.getSharedPreferences(app.getPackageName(), 0).edit()
                        .putInt(Util.SHARED_VCODE_LOAD_START, (Integer) c[0]).commit();
            }
            InfoActivity activity = launch(app);
            assertFalse(activity.isFinishing());
            View screen = activity.getWindow().getDecorView();
            assertEquals("1.21.40", text(screen, R.id.app_version));
            assertEquals(c[1], text(screen, R.id.chromatix_status));
            assertEquals(app.getColor(R.color.red), color(screen, R.id.chromatix_status));
        }
        ListView list = launch(app).findViewById(R.id.sensor_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList("IMX582", "120"), Arrays.asList(
                text(row(list, 0), R.id.sensor_name), text(row(list, 0), R.id.revision_version)));
        assertEquals(Arrays.asList("OV8856", "40"), Arrays.asList(
                text(row(list, 1), R.id.sensor_name), text(row(list, 1), R.id.revision_version)));
    }

    @Test
    public void detailsShowOneCardPerUseCaseOfTheSensor() {
        InfoActivity info = launch(app);
        ListView sensors = info.findViewById(R.id.sensor_list);
        row(sensors, 0).findViewById(R.id.details_button).performClick();
        Intent details = shadowOf(info).getNextStartedActivity();
        assertEquals(ChromatixComparisonActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("IMX582", details.getStringExtra(ChromatixComparisonActivity.EXTRA_SENSOR_NAME));
        assertEquals(new ArrayList<>(Arrays.asList("OV8856")),
                details.getStringArrayListExtra(ChromatixComparisonActivity.EXTRA_OTHER_SENSORS));
        assertEquals(120, details.getIntExtra(ChromatixComparisonActivity.EXTRA_COMMON_REVISION, 0));

        ChromatixComparisonActivity activity =
                Robolectric.buildActivity(ChromatixComparisonActivity.class, details).setup().get();
        assertEquals("IMX582", text(activity.getWindow().getDecorView(), R.id.sensor_name_title));
        ListView cards = activity.findViewById(R.id.card_list);
        ListAdapter adapter = cards.getAdapter();
        assertEquals(3, adapter.getCount());
        String[][] expected = {{"COMMON", "Revision 120"}, {"PREVIEW", "Revision 120"}, {"VIDEO", "Revision 118"}};
        for (int i = 0; i < expected.length; i++) {
            View card = row(cards, i);
            assertEquals(expected[i][0], text(card, R.id.usecase_title));
            assertEquals("libchromatix_imx582_" + expected[i][0].toLowerCase(), text(card, R.id.chromatix_file));
            assertEquals(expected[i][1], text(card, R.id.chromatix_app_revision));
            assertEquals("File not found", text(card, R.id.chromatix_base_revision));
            assertEquals(app.getColor(R.color.red), color(card, R.id.chromatix_base_revision));
        }
        assertNotEquals(app.getColor(R.color.yellow), color(row(cards, 1), R.id.chromatix_app_revision));
        assertEquals(app.getColor(R.color.yellow), color(row(cards, 2), R.id.chromatix_app_revision));
    }

    @Test
    public void screensListNoAssetsWhenTheirCopyToTheCacheFails() throws Exception {
        // cache/temp is a file, so the asset copies under it fail
        assertTrue(new File(app.getCacheDir(), "temp").createNewFile());
        assertEquals(0, ((ListView) launch(app).findViewById(R.id.sensor_list)).getAdapter().getCount());
        Intent details = new Intent(app, ChromatixComparisonActivity.class)
                .putExtra(ChromatixComparisonActivity.EXTRA_SENSOR_NAME, "IMX582");
        ChromatixComparisonActivity activity =
                Robolectric.buildActivity(ChromatixComparisonActivity.class, details).setup().get();
        assertEquals(0, ((ListView) activity.findViewById(R.id.card_list)).getAdapter().getCount());
        assertFalse(ChromatixUtil.isAssetsLoaded(app.getAssets(), temp.getRoot()));
    }

    @Test
    public void chromatixWithABadHashHeaderIsCorrupted() throws Exception {
        File file = temp.newFile("libchromatix_imx582_video.bin");
        try (InputStream in = app.getAssets().open(file.getName())) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        ChromatixInfo info = new ChromatixInfo(file, null);
        assertEquals(Arrays.asList("IMX582", "video", 118),
                Arrays.asList(info.getSensorName(), info.getUseCase(), info.getRevision()));
        assertFalse(info.isCorrupted());

        byte[] bytes = Files.readAllBytes(file.toPath());
        bytes[0] ^= 1;
        Files.write(file.toPath(), bytes);
        assertTrue(new ChromatixInfo(file, null).isCorrupted());
        assertTrue(new ChromatixInfo(new File(temp.getRoot(), "libchromatix_imx582_missing.bin"), null).isCorrupted());
    }

    @Test
    public void upperCaseCommonNameGivesTheSensor() throws Exception {
        ChromatixInfo info = new ChromatixInfo(temp.newFile("libchromatix_imx582_COMMON.bin"), null);
        assertEquals(Arrays.asList("IMX582", "common"), Arrays.asList(info.getSensorName(), info.getUseCase()));
    }

    @Test
    public void revisionFollowsTheChromatixHead() throws Exception {
        File file = temp.newFile("chromatix.bin");
        byte[][] heads = {{0x10, 0x03, 7, 0}, {0x01, 0x03, 0, 0, 7, 0}, {0x08, 0x03, 0, 0, 0, 0, 0, 0, 7, 0}};
        for (byte[] head : heads) {
            Files.write(file.toPath(), head);
            assertEquals(7, ChromatixInfo.parseRevisionNumber(file, 0));
        }
        Files.write(file.toPath(), new byte[] {0x02, 0x03, 7, 0});
        assertEquals(ChromatixInfo.PARSE_ERR_UNKNOWN_CHROMATIX_VERSION, ChromatixInfo.parseRevisionNumber(file, 0));
        assertEquals(ChromatixInfo.PARSE_ERR_FILE_NOT_FOUND,
                ChromatixInfo.parseRevisionNumber(new File(temp.getRoot(), "missing.bin"), 0));
    }

    @Test
    public void updateDoneDialogClosesTheActivityOnOk() {
        ImagerActivity activity = Robolectric.buildActivity(ImagerActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.update_done), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
