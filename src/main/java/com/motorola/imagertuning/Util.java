/*
 * Works out build and package facts for the app and turns them into paths, version strings and
 * file hashes. The static block reads Build.TYPE, Build.TAGS and Build.PRODUCT once, when the
 * class loads, into the build-flavour flags. The APK path helpers take their product name from
 * ValidationUtil.getValidationProductFromApp. recoverBaseBuildVersion reads system properties
 * through SystemSetting and falls back to getBuildVersion when none is set. generateFileHash
 * streams a file through a MessageDigest and returns it as a lowercase hex string.
 */
package com.motorola.imagertuning;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.motorola.imagertuning.content.SystemSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
    private static final String LOG_TAG = "ImagerTuning";
    public static final String DEFAULT_APK_PATH = "/product/priv-app/ImagerTuning/ImagerTuning.apk";
    public static final String DEFAULT_V2_APK_BASENAME = "ImagerTuning-";
    public static final String DEFAULT_V2_APK_BASEPATH = "/system_ext/priv-app";
    public static final String PRODUCT_V2_APK_BASEPATH = "/product/priv-app";
    public static final String SHARED_VCODE_LOAD_START = "versionCodeLoadStart";
    public static final String LAST_VERSION_BUILD = "buildVersion";
    public static final int O_VERSION_CODE = 26;
    public static final boolean DEBUG;
    public static final boolean DOGFOOD_BUILD;
    public static final boolean ENG_BUILD;
    public static final boolean TEST_BUILD;
    public static final boolean USER_BUILD;
    public static final boolean USER_SIGNED_BUILD;
    public static final boolean USERDEBUG_BUILD;
    /**
     * nonTAVersion treats these two strings as "no stored version". They are public and not final,
     * so changing them changes that comparison.
     */
    public static String TA_FILE_NOT_AVAILABLE;
    public static String TA_FILE_NOT_READY;
    private static final String[] BASE_BUILD_KEYS;
    public static final String ALGO_MD5 = "MD5";
    public static final String ALGO_SHA1 = "SHA1";

    static {
        ENG_BUILD = "eng".equals(Build.TYPE);
        USERDEBUG_BUILD = "userdebug".equals(Build.TYPE);
        // Any build type other than eng or userdebug counts as a user build, including types this
        // code does not know.
        USER_BUILD = !ENG_BUILD && !USERDEBUG_BUILD;
        TEST_BUILD = Build.TAGS.contains("test-keys");
        DOGFOOD_BUILD = Build.TAGS.contains("dfcfg") || Build.PRODUCT.contains("_df");
        USER_SIGNED_BUILD = USER_BUILD && !TEST_BUILD;
        // A user build also logs debug output when that tag is enabled at debug level.
        DEBUG = !USER_BUILD || Log.isLoggable(CameraTunerApp.TAG, Log.DEBUG);
        TA_FILE_NOT_AVAILABLE = "TA Version not Available";
        TA_FILE_NOT_READY = "Not Ready";
        BASE_BUILD_KEYS = new String[]{"ro.vendor.mot.base_buildid", "ro.mot.base_buildid"};
    }

    /**
     * The product comes from ValidationUtil, which yields "V2" here, giving
     * "/system_ext/priv-app/ImagerTuning-V2/ImagerTuning-V2.apk". getProductApkPath builds the
     * same name under /product/priv-app.
     */
    public static String getDefaultApkPath(Context context) {
        String apkName = "ImagerTuning-" + ValidationUtil.getValidationProductFromApp(context);
        return DEFAULT_V2_APK_BASEPATH + "/" + apkName + "/" + apkName + ".apk";
    }

    public static String getProductApkPath(Context context) {
        String apkName = "ImagerTuning-" + ValidationUtil.getValidationProductFromApp(context);
        return PRODUCT_V2_APK_BASEPATH + "/" + apkName + "/" + apkName + ".apk";
    }

    /**
     * A null context or an unknown package gives an empty string, so callers get a string back
     * rather than an exception.
     */
    public static String getAppVersionName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(LOG_TAG, "Package information is not available yet", e);
            return "";
        }
    }

    /**
     * Unlike getAppVersionName, this does not check context for null. Only NameNotFoundException
     * is caught, and it gives 0.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return versionCode;
        }
    }

    public static void disableComponentForCurrentUser(Context context, Class<?> clazz) {
        ComponentName name = new ComponentName(context, clazz);
        // Flags 0 omit DONT_KILL_APP, so the app process may be stopped.
        context.getPackageManager().setComponentEnabledSetting(name,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    public static String getBuildVersion() {
        String buildFp = Build.FINGERPRINT;
        Log.d(LOG_TAG, "full Build finger_print " + buildFp);
        // A fingerprint has the form brand/product/device:release/id/incremental:type/tags, and
        // split with limit 5 puts the build id at index 3. For example
        // "b/p/d:13/ABC.12/9:user/keys" gives "ABC.12".
        String str = buildFp.split("/", 5)[3];
        Log.d(LOG_TAG, "Build finger_print " + str);
        return str;
    }

    /**
     * Returns true only when a real stored version differs from the running one. Either
     * placeholder gives false, and a null storedVersion throws.
     */
    public static boolean nonTAVersion(String storedVersion, String runningVersion) {
        Log.d(LOG_TAG, "Camparing StoredVersion: " + storedVersion + " with running version " + runningVersion);
        if (storedVersion.equals(TA_FILE_NOT_AVAILABLE) || storedVersion.equals(TA_FILE_NOT_READY)) {
            Log.d(LOG_TAG, "TA_VERSION.txt file not available, not able to determine if its TA or not");
            return false;
        }
        return !storedVersion.equals(runningVersion);
    }

    /**
     * Keys are tried in array order and the first non-empty value wins. If none is set, the
     * fingerprint build id is used. Anything from the first "/" onward is cut, so "XYZ.1/extra"
     * gives "XYZ.1", while a string that starts with "/" comes back unchanged.
     */
    public static String recoverBaseBuildVersion() {
        String baseBuildVersion = "";
        for (String baseBuildKey : BASE_BUILD_KEYS) {
            baseBuildVersion = SystemSetting.getString(baseBuildKey, "");
            if (!baseBuildVersion.isEmpty()) {
                Log.d(LOG_TAG, "Base version found with " + baseBuildKey + "key name");
                break;
            }
        }
        if (baseBuildVersion.isEmpty()) {
            baseBuildVersion = getBuildVersion().trim();
            Log.d(LOG_TAG, "base version not found, using build version : " + baseBuildVersion);
        }
        int delimiterIndex = baseBuildVersion.indexOf("/");
        if (delimiterIndex > 0) {
            return baseBuildVersion.substring(0, delimiterIndex).trim();
        }
        return baseBuildVersion;
    }

    public static String generateFileHash(File file, String hashAlgorithm) throws IOException {
        // A missing file returns this literal text instead of a hash, so callers that compare
        // hashes see a mismatch rather than an exception.
        if (!file.exists()) {
            return "File not found";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] byteArray = new byte[1024];
                // The file is read in 1024-byte chunks until read returns -1, and the digest is
                // updated only with the bytes actually read. Read errors propagate as IOException.
                while (true) {
                    int bytesCount = fis.read(byteArray);
                    if (bytesCount == -1) {
                        break;
                    }
                    digest.update(byteArray, 0, bytesCount);
                }
            }
            byte[] bytes = digest.digest();
            StringBuffer sb = new StringBuffer("");
            // Adding 256 always gives three hex digits, and dropping the first keeps two. For
            // example byte 0x0A becomes 266, then "10a", then "0a".
            for (int i = 0; i < bytes.length; i++) {
                // two lowercase hex digits per byte, keeping the leading zero
                sb.append(Integer.toString((bytes[i] & 255) + 256, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked exception instead of IOException.
            throw new RuntimeException(e);
        }
    }
}
