/*
 * Shows an alert that the update is done each time the activity resumes; pressing OK finishes the
 * activity and removes its task, and pausing dismisses the alert.
 */
package com.motorola.imagertuning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class ImagerActivity extends Activity {
    private static final String TAG = "ImagerTuning";

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show dialog to inform the user that the update is done
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title);
        builder.setMessage(R.string.update_done);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Util.DEBUG) Log.d(TAG, "Dialog OK pressed\n");
                ImagerActivity.this.finishAndRemoveTask();
            }
        });
        // A new dialog is built on every resume, and keeping the latest one in mDialog lets
        // onPause dismiss it so its window is not left showing over a paused activity.
        mDialog = builder.create();
        mDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
