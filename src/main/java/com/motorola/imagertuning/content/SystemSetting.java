/*
 * Reads and writes Android system properties by reflection on android.os.SystemProperties, a class
 * that is hidden from apps. Each public call looks up the static method by name and parameter
 * types through getMethod, invokes it with a null receiver, and logs the result when Util.DEBUG is
 * set. No state is kept between calls, so the Method is looked up again every time. Lookup
 * failures and invocation exceptions are logged instead of thrown, and the getters then return the
 * caller's default.
 */
package com.motorola.imagertuning.content;

import android.util.Log;

import com.motorola.imagertuning.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * {@link android.os.SystemProperties} is hidden in Android framework.
 * Use reflection to access it
 */
public class SystemSetting {
    private static final String TAG = "SystemSetting";

    private static final String GET = "get";
    private static final String GET_INT = "getInt";
    private static final String SET = "set";
    private static final String ANDROID_OS_SYSTEM_PROPERTIES = "android.os.SystemProperties";

    /**
     * Returns null instead of throwing when the class or the public method cannot be found, so
     * each caller checks for null before invoking.
     */
    private static Method getMethod(String className, String methodName,
            @SuppressWarnings("rawtypes") Class[] parameterTypes) {
        Method method = null;
        try {
            method = Class.forName(className).getMethod(methodName,
                    parameterTypes);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getMethod", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getMethod", e);
        }
        return method;
    }

    /**
     * Get the value for the given key.
     *
     * @return an integer (default if the key isn't found)
     */
    public static int getInt(String key, int def) {
        try {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Method method = getMethod(ANDROID_OS_SYSTEM_PROPERTIES, GET_INT,
                    new Class[] { String.class, int.class });
            if (method != null) {
                // A null receiver works because getInt is static. The int default is boxed for the
                // call and the boxed result is unboxed by the cast. def is overwritten so that one
                // variable is returned whether or not the call succeeded.
                def = (int) method.invoke(null, key, def);
                if (Util.DEBUG) {
                    Log.d(TAG, "getInt: " + key + "=" + def);
                }
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getInt", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "getInt", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getInt", e);
        }

        // Reached both after a successful call and after any caught exception. In the second case
        // def still holds the caller's default.
        return def;
    }

    /**
     * Get the String value for the given key.
     *
     * @return {@link String} value
     */
    public static String getString(String key, String def) {
        try {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Method method = getMethod(ANDROID_OS_SYSTEM_PROPERTIES, GET,
                    new Class[] { String.class, String.class });
            if (method == null) {
                return def;
            }
            // The cast is unchecked at compile time. It holds because SystemProperties.get(String,
            // String) returns a String.
            String value = (String) method.invoke(null, key, def);
            if (Util.DEBUG) {
                Log.d(TAG, "getString: " + key + "=" + value);
            }
            return value;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getString", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "getString", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getString", e);
        }
        return def;
    }

    /**
     * Reflection wraps any exception thrown by the framework's set in an
     * InvocationTargetException, which is logged and reported as false.
     */
    public static boolean setString(String key, String value) {
        try {
            @SuppressWarnings({ "rawtypes", "unchecked" })
            Method method = getMethod(ANDROID_OS_SYSTEM_PROPERTIES, SET,
                    new Class[] { String.class, String.class });
            if (method != null) {
                method.invoke(null, key, value);
                if (Util.DEBUG) {
                    // Only the value is logged here, not the key.
                    Log.d(TAG, "setString: " + value);
                }
            }

            return true;
        } catch (IllegalAccessException e) {
            Log.e(TAG, "setString error ", e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "setString error ", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "setString error ", e);
        }

        return false;
    }
}
