/*
 * Shows one list card per chromatix use case of a sensor, comparing the revision bundled in the
 * app's assets with the copies under the vendor library directory and the misc imager directory.
 * onCreate reads the sensor name, the names of other sensors and a common revision from the
 * launching intent and hands them to the adapter. The adapter's constructor does all file reading
 * up front: it merges the three listings by file name into card records, then sorts them by use
 * case. getView only inflates or reuses a row and lets the card record fill and color it.
 */
package com.motorola.imagertuning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChromatixComparisonActivity extends Activity {

    private final static String TAG = "ChromatixCompActivity";

    /**
     * Intent extra keys. The caller supplies the sensor name, an ArrayList of other sensor names
     * whose files are left out, and an int revision that asset revisions are compared against.
     */
    public static final String EXTRA_SENSOR_NAME =
            "com.motorola.imagertuning.SENSOR_NAME";
    public static final String EXTRA_OTHER_SENSORS =
            "com.motorola.imagertuning.OTHER_SENSORS";
    public static final String EXTRA_COMMON_REVISION =
            "com.motorola.imagertuning.COMMON_REVISION";

    /**
     * Fallback when the intent carries no common revision. An asset revision that differs from the
     * common revision is shown in yellow by populateView.
     */
    private static final int EMPTY_COMMON_REV = -30;

    /**
     * Text color of a revision view as first inflated, captured once by populateView. Rows are
     * recycled, so each row is reset to this color before recoloring; otherwise red or yellow from
     * an earlier row would carry over.
     */
    private ColorStateList defaultTextColor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comparison);

        Intent it = getIntent();
        String sensorName = it.getStringExtra(EXTRA_SENSOR_NAME);
        // May be null when the extra is absent, and listChromatixInfo then applies no name filter.
        ArrayList<String> otherSensors = it.getStringArrayListExtra(EXTRA_OTHER_SENSORS);
        int commonRevision = it.getIntExtra(EXTRA_COMMON_REVISION, EMPTY_COMMON_REV);

        ((TextView) findViewById(R.id.sensor_name_title)).setText(sensorName);

        ChromatixListAdapter adapter = new ChromatixListAdapter(this, sensorName, otherSensors,
                commonRevision);
        ((ListView) findViewById(R.id.card_list)).setAdapter(adapter);
    }

    private class ChromatixListAdapter extends BaseAdapter {

        private Context context;
        /**
         * Built once in the constructor and not changed afterwards, so getCount and getView need
         * no refresh.
         */
        private List<ChromatixCardInfo> chromatixCardInfos;

        public ChromatixListAdapter(Context context, String sensorName,
                List<String> otherSensors, int commonRevision) {

            this.context = context;
            chromatixCardInfos = new ArrayList<>();

            // Reading assets copies them to the cache first. This call returns null when there is
            // no AssetManager or the copy fails, and then no asset gets a card.
            List<ChromatixInfo> assets = ChromatixUtil.listChromatixInfo(context.getAssets(),
                    ChromatixUtil.CHROMATIX_SENSOR_NAME, sensorName, otherSensors);
            if (assets == null) {
                assets = new ArrayList<>();
            }
            // The directory listings return an empty list for a missing directory, so unlike the
            // asset listing they need no null check.
            List<ChromatixInfo> miscChromatix = ChromatixUtil.listChromatixInfo(
                    new File(ChromatixUtil.PATH_MISC_LIBS),
                    ChromatixUtil.CHROMATIX_SENSOR_NAME, sensorName, otherSensors);
            List<ChromatixInfo> baseChromatix = ChromatixUtil.listChromatixInfo(
                    new File(ChromatixUtil.PATH_BASE_LIBS),
                    ChromatixUtil.CHROMATIX_SENSOR_NAME, sensorName, otherSensors);

            // First pass gives one card per asset, matched by base file name without extension to
            // at most one misc entry and one base entry, so x.bin can match x.so. A matched entry
            // is removed so the second pass does not give it another card, and the break after
            // each remove stops iteration of the changed list.
            for (ChromatixInfo info : assets) {
                int assetRev = info.getRevision();
                Boolean corruptedFile = info.isCorrupted();
                // A file absent from that directory is marked PARSE_ERR_FILE_NOT_FOUND, so
                // populateView shows it as "File not found".
                int baseRev = ChromatixInfo.PARSE_ERR_FILE_NOT_FOUND;
                int miscRev = ChromatixInfo.PARSE_ERR_FILE_NOT_FOUND;

                for (ChromatixInfo misc : miscChromatix) {
                    if (misc.getFileName().equals(info.getFileName())) {
                        miscRev = misc.getRevision();
                        miscChromatix.remove(misc);
                        break;
                    }
                }

                for (ChromatixInfo base : baseChromatix) {
                    if (base.getFileName().equals(info.getFileName())) {
                        baseRev = base.getRevision();
                        baseChromatix.remove(base);
                        break;
                    }
                }

                chromatixCardInfos.add(new ChromatixCardInfo(
                        info.getFileName(),
                        info.getUseCase(),
                        commonRevision,
                        assetRev,
                        baseRev,
                        miscRev,
                        corruptedFile));
            }

            // Second pass gives each base file left unmatched a card with a not-found asset
            // revision. Its isCorrupted stays null unless an asset with the same name is still
            // listed. Misc files matched in neither pass get no card.
            for (ChromatixInfo base : baseChromatix) {
                int baseRev = base.getRevision();
                int miscRev = ChromatixInfo.PARSE_ERR_FILE_NOT_FOUND;
                int assetRev = ChromatixInfo.PARSE_ERR_FILE_NOT_FOUND;
                Boolean corruptedFile = null;

                for (ChromatixInfo misc : miscChromatix) {
                    if (misc.getFileName().equals(base.getFileName())) {
                        miscRev = misc.getRevision();
                        miscChromatix.remove(misc);
                        break;
                    }
                }

                for (ChromatixInfo asset : assets) {
                    if (asset.getFileName().equals(base.getFileName())) {
                        assetRev = asset.getRevision();
                        corruptedFile = asset.isCorrupted();
                        assets.remove(asset);
                        break;
                    }
                }

                chromatixCardInfos.add(new ChromatixCardInfo(
                        base.getFileName(),
                        base.getUseCase(),
                        commonRevision,
                        assetRev,
                        baseRev,
                        miscRev,
                        corruptedFile));
            }

            // Sorts by use case ignoring case, so "Preview" comes before "snapshot".
            // Collections.sort is stable, so cards with equal use cases keep the assets-then-base
            // order.
            Collections.sort(chromatixCardInfos, new Comparator<ChromatixCardInfo>() {
                public int compare(ChromatixCardInfo c1, ChromatixCardInfo c2) {
                    return c1.useCase.compareToIgnoreCase(c2.useCase);
                }
            });
        }

        @Override
        public int getCount() {
            return chromatixCardInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return chromatixCardInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids because the list never changes after construction.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as is, and populateView resets its colors and backgrounds
            // before setting new ones.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.chromatix_usecase_item, parent, false);
            }

            ChromatixCardInfo info = chromatixCardInfos.get(position);
            info.populateView(view);
            return view;
        }

        /**
         * Each revision field holds a parsed revision, a ChromatixInfo PARSE_ERR_* code, or
         * PARSE_ERR_FILE_NOT_FOUND for a file absent from that directory.
         */
        private class ChromatixCardInfo {
            private String useCase;
            private String fileName;
            private int assetsCommonRevision;
            private int assetsRevision;
            private int baseRevision;
            private int miscRevision;
            /**
             * Null when no asset matched or the asset was a .so file, since ChromatixInfo checks
             * validity only for .bin files.
             */
            private Boolean isCorrupted;

            public ChromatixCardInfo(String fileName, String useCase, int assetsCommonRevision,
                    int assetsRevision, int baseRevision, int miscRevision,Boolean isCorrupted) {
                this.useCase = useCase;
                this.fileName = fileName;
                this.assetsCommonRevision = assetsCommonRevision;
                this.assetsRevision = assetsRevision;
                this.baseRevision = baseRevision;
                this.miscRevision = miscRevision;
                this.isCorrupted = isCorrupted;
            }

            /**
             * Fills one row: resets colors and backgrounds, turns each revision into a label and
             * color, then highlights the container of the copy judged to be in use.
             */
            public void populateView(View view) {
                TextView viewUseCase = view.findViewById(R.id.usecase_title);
                TextView viewFile = view.findViewById(R.id.chromatix_file);
                TextView viewAppRev = view.findViewById(R.id.chromatix_app_revision);
                TextView viewBaseRev = view.findViewById(R.id.chromatix_base_revision);
                RelativeLayout appChromatix = view.findViewById(R.id.chromatix_app_container);
                RelativeLayout baseChromatix = view.findViewById(R.id.chromatix_base_container);

                // Captured on the first call only, before this method has recolored any view.
                if (defaultTextColor == null) {
                    defaultTextColor = viewAppRev.getTextColors();
                }
                viewAppRev.setTextColor(defaultTextColor);
                viewBaseRev.setTextColor(defaultTextColor);

                // Both containers are cleared because the branches below set at most one
                // highlight.
                appChromatix.setBackgroundColor(getResources().getColor(R.color.transparent));
                baseChromatix.setBackgroundColor(getResources().getColor(R.color.transparent));

                // Chromatix from assets
                String valueAssetRev = null;
                // Corruption takes precedence over the asset's revision value. A parsed revision
                // is checked against the common one: with a common revision of 12, an asset
                // revision of 12 keeps the default color and 11 turns yellow.
                if (isCorrupted != null && isCorrupted) {
                    valueAssetRev = "Corrupted file";
                    viewAppRev.setTextColor(
                            ChromatixComparisonActivity.this.getResources().getColor(R.color.red));
                } else if (assetsRevision == ChromatixInfo.PARSE_ERR_UNKNOWN_CHROMATIX_VERSION) {
                    valueAssetRev = getString(R.string.revision_label) + " N/A";
                    viewAppRev.setTextColor(
                            ChromatixComparisonActivity.this.getResources().getColor(
                                    R.color.yellow));
                } else if (assetsRevision == ChromatixInfo.PARSE_ERR_IO_EXCEPTION) {
                    valueAssetRev = "I/O error";
                    viewAppRev.setTextColor(
                            ChromatixComparisonActivity.this.getResources().getColor(R.color.red));
                } else if (assetsRevision == ChromatixInfo.PARSE_ERR_FILE_NOT_FOUND) {
                    valueAssetRev = "File not found";
                    viewAppRev.setTextColor(
                            ChromatixComparisonActivity.this.getResources().getColor(R.color.red));
                } else {
                    valueAssetRev = getString(R.string.revision_label)
                            + " " + String.valueOf(assetsRevision);
                    if (assetsRevision != assetsCommonRevision) {
                        viewAppRev.setTextColor(
                                ChromatixComparisonActivity.this.getResources().getColor(
                                        R.color.yellow));
                    }
                }

                // Chromatix from /system/vendor/lib
                String valueBaseRev;
                // The base copy gets no corruption check and no comparison with the common
                // revision, so only error codes change its color.
                if (baseRevision == ChromatixInfo.PARSE_ERR_UNKNOWN_CHROMATIX_VERSION) {
                    valueBaseRev = getString(R.string.revision_label) + " N/A";
                    viewBaseRev.setTextColor(
                            ChromatixComparisonActivity.this.getResources().getColor(
                                    R.color.yellow));
                } else if (baseRevision == ChromatixInfo.PARSE_ERR_IO_EXCEPTION) {
                    valueBaseRev = "I/O error";
                    viewBaseRev.setTextColor(
                            ChromatixComparisonActivity.this.getResources().getColor(R.color.red));
                } else if (baseRevision == ChromatixInfo.PARSE_ERR_FILE_NOT_FOUND) {
                    valueBaseRev = "File not found";
                    viewBaseRev.setTextColor(
                            ChromatixComparisonActivity.this.getResources().getColor(R.color.red));
                } else {
                    valueBaseRev = getString(R.string.revision_label)
                            + " " + String.valueOf(baseRevision);
                }

                // Highlight the chromatix that is currently loaded in /data/misc/imager
                if (miscRevision == assetsRevision && (miscRevision >= 0 ||
                        miscRevision == ChromatixInfo.PARSE_ERR_UNKNOWN_CHROMATIX_VERSION)
                        && (isCorrupted == null || !isCorrupted)) {
                    // Reached when the misc and asset revisions are equal, are either parsed (>=
                    // 0) or the unknown-version code, and the asset is not known to be corrupted.
                    // For example, misc 5 with asset 5 highlights the app container, while misc -1
                    // with asset -1 (both not found) does not.
                    appChromatix.setBackgroundColor(
                            getResources().getColor(R.color.selected));
                } else if ((baseRevision >= 0 ||
                        baseRevision == ChromatixInfo.PARSE_ERR_UNKNOWN_CHROMATIX_VERSION)
                        && miscRevision < 0 &&
                        miscRevision != ChromatixInfo.PARSE_ERR_UNKNOWN_CHROMATIX_VERSION) {
                    // Reached when base is parsed or unknown-version and misc is any other
                    // negative code; for example, misc -1 (not found) with base 7 highlights base.
                    baseChromatix.setBackgroundColor(
                            getResources().getColor(R.color.selected));
                } else if (isCorrupted == null || isCorrupted) {
                    // Fallback: base is highlighted when the asset has no validity result or is
                    // corrupted, even if base itself was not found.
                    baseChromatix.setBackgroundColor(
                            getResources().getColor(R.color.selected));
                }
                // The use case is shown in upper case and the file name, which has no extension,
                // in lower case.
                viewUseCase.setText(useCase.toUpperCase());
                viewFile.setText(fileName.toLowerCase());
                viewAppRev.setText(valueAssetRev);
                viewBaseRev.setText(valueBaseRev);
            }
        }
    }
}
