package com.motorola.imagertuning;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** The launcher screen on a user-signed build: a sandbox of its own, so Util's build flags load from that build. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.motorola.imagertuning.userbuild")
public class AccessDeniedTest {
    @Test
    public void userSignedBuildDeniesTheLauncherScreen() {
        Application app = RuntimeEnvironment.getApplication();
        InfoActivity activity = ScreensTest.launch(app);
        assertEquals(app.getString(R.string.toast_access_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, InfoActivity.class)));
    }
}
