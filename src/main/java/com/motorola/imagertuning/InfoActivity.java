/*
 * Shows the app version and whether the bundled chromatix tuning looks loaded, then lists each
 * chromatix entry found in the assets with its sensor name and revision. The status comes from
 * comparing the installed version code with the one saved under versionCodeLoadStart and, when
 * they match, from checking the misc folder against the assets. Each row's details button opens
 * ChromatixComparisonActivity with that sensor, the names of the other listed sensors and the
 * row's revision. On user-signed builds that are not dogfood builds, the activity first disables
 * its own component.
 */
package com.motorola.imagertuning;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends Activity {
    private static final String TAG = "InfoActivity";
    private static final String MISC_PATH = "/data/misc/imager/";
    private ListView sensorList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only marks the activity to close, so onCreate keeps running and the layout is
        // still set and filled before it goes away.
        if (Util.USER_SIGNED_BUILD && !Util.DOGFOOD_BUILD) {
            // Disable info activity shown in the launcher on user builds
            ComponentName componentName = new ComponentName(this, InfoActivity.class);
            // DONT_KILL_APP keeps the app process alive while the component state changes, and the
            // disabled state lasts until the component is enabled again.
            this.getPackageManager().setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            Toast.makeText(this, getString(R.string.toast_access_denied), Toast.LENGTH_SHORT).show();

            // close this activity
            finish();
        }

        setContentView(R.layout.activity_info);

        String version = Util.getAppVersionName(this);
        int code = Util.getAppVersionCode(this);
        String status;
        boolean isLoaded;

        // Get last loaded versionCode from shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(),
                Context.MODE_PRIVATE);
        // -1 is returned when the key was never written, which the branches below read as nothing
        // loaded yet.
        int codeLoaded = sharedPreferences.getInt("versionCodeLoadStart", -1);

        // With an installed code of 42, a saved 42 checks the folder, a saved -1 gives not loaded,
        // and any other saved value such as 41 gives unknown.
        if (code == codeLoaded) {
            File misc = new File(MISC_PATH);
            // The exists and isDirectory checks come first so list() is only reached for a
            // directory; loaded also needs a non-empty folder and ChromatixUtil.isAssetsLoaded to
            // agree.
            if (misc.exists() && misc.isDirectory() && misc.list().length > 0 &&
                    ChromatixUtil.isAssetsLoaded(getAssets(), misc)) {
                // Version matches & chromatix files in /data/ are loaded
                status = getString(R.string.status_loaded);
                isLoaded = true;
            } else {
                // Version matches but chromatix files in /data/ are not loaded or don't exist
                status = getString(R.string.status_error_loading);
                isLoaded = false;
            }
        } else if (codeLoaded == -1) {
            // No chromatix app data loaded previously
            status = getString(R.string.status_not_loaded);
            isLoaded = false;
        } else {
            // Version doesn't match
            status = getString(R.string.status_unknown);
            isLoaded = false;
        }

        TextView app_version = findViewById(R.id.app_version);
        TextView chromatix_status = findViewById(R.id.chromatix_status);

        app_version.setText(version);
        chromatix_status.setText(status);
        // Green marks the loaded status and red every other status.
        chromatix_status.setTextColor(isLoaded ? getResources().getColor(R.color.green) :
                getResources().getColor(R.color.red));

        // get reference to ListView
        sensorList = findViewById(R.id.sensor_list);

        // add adapter to ListView
        SensorListAdapter adapter = new SensorListAdapter(this);
        sensorList.setAdapter(adapter);
    }

    private class SensorListAdapter extends BaseAdapter {
        private Context context;
        private List<ChromatixInfo> chromatixInfos;

        public SensorListAdapter(Context context) {
            this.context = context;
            this.chromatixInfos = ChromatixUtil.listChromatixInfo(getAssets(),
                    ChromatixUtil.CHROMATIX_NAME_ENDS_WITH, "common",
                    null);
            // null when the assets could not be copied to the cache: no sensor is listed then
            if (this.chromatixInfos == null) {
                this.chromatixInfos = new ArrayList<>();
            }
        }

        @Override
        public int getCount() {
            return chromatixInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return chromatixInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, which holds because the list is fixed once the
            // adapter is built.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate the row view if there is none to reuse
            if (convertView == null) {
                // Rows are recycled, so inflation happens only when the ListView has no old row to
                // hand back, and the subviews and listener are then rebound for this position.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.sensor_list_item, parent, false);
            }

            // get current item to be displayed
            ChromatixInfo currentChromatix = chromatixInfos.get(position);

            // get subviews of row view
            TextView sensorName = convertView.findViewById(R.id.sensor_name);
            TextView revisionVersion = convertView.findViewById(R.id.revision_version);
            Button detailsButton = convertView.findViewById(R.id.details_button);

            // set/update text for the labels
            sensorName.setText(currentChromatix.getSensorName());
            revisionVersion.setText(String.valueOf(currentChromatix.getRevision()));
            // A new listener is set on every bind, replacing the one left on a recycled row so the
            // button refers to the sensor now shown.
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getSensorList builds a fresh list, so removing the current name leaves
                    // chromatixInfos untouched, and remove drops only the first equal name; with
                    // sensors A, B and C, tapping B sends B as the sensor and [A, C] as the
                    // others.
                    ArrayList<String> sensorsList = getSensorList();
                    sensorsList.remove(currentChromatix.getSensorName());
                    Intent detailsIntent = new Intent(getApplicationContext(),
                            ChromatixComparisonActivity.class);
                    detailsIntent.putExtra("com.motorola.imagertuning.SENSOR_NAME",
                            currentChromatix.getSensorName());
                    detailsIntent.putStringArrayListExtra("com.motorola.imagertuning.OTHER_SENSORS",
                            sensorsList);
                    detailsIntent.putExtra("com.motorola.imagertuning.COMMON_REVISION",
                            currentChromatix.getRevision());
                    startActivity(detailsIntent);
                }
            });

            return convertView;
        }

        public ArrayList<String> getSensorList() {
            ArrayList<String> list = new ArrayList<String>();
            for (ChromatixInfo info : this.chromatixInfos) {
                list.add(info.getSensorName());
            }
            return list;
        }
    }
}
