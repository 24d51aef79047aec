package com.motorola.imagertuning;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps itself in a static as soon as its base context is attached, so
 * code with no Context of its own reaches it through getContext() or getInstance(), also from
 * components that the host creates before Application.onCreate.
 */
public class CameraTunerApp extends Application {
    public static final String TAG = "ImagerTuning";

    private static CameraTunerApp instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    public static CameraTunerApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}
