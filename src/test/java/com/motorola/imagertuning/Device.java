package com.motorola.imagertuning;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.motorola.libimgTuner.ImageTuner;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.LinkedHashMap;

import static org.robolectric.Shadows.shadowOf;

/** The phone the tests and the start run on: a userdebug nio build whose base build the database lists. */
final class Device {
    static final String BASE_BUILD = "NIO1.100";
    static final String TA_VERSION = "moto/nio/nio:12/" + BASE_BUILD + "/7:userdebug/test-keys";

    static void nio() {
        ShadowBuild.setType("userdebug");
        ShadowBuild.setTags("test-keys");
        ShadowBuild.setProduct("nio");
        ShadowBuild.setFingerprint(TA_VERSION);
        ShadowSystemProperties.override("ro.product.device", "nio");
        ShadowSystemProperties.override("ro.vendor.mot.base_buildid", BASE_BUILD);
        ImageTuner.taVersion = "";
        ImageTuner.persisted = new LinkedHashMap<>();
        ImageTuner.committed = new LinkedHashMap<>();
        ImageTuner.pending = null;
    }

    /** Registers the preinstalled APK that the phone would hold at Util.getDefaultApkPath. */
    static void preinstalled(Context context, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = context.getPackageName();
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(Util.getDefaultApkPath(context), info);
    }
}
