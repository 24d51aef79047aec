/*
 * Builds lists of ChromatixInfo from either the app's assets or a directory, keeping files that
 * match a sensor name and dropping files of other sensors. The asset route copies each candidate
 * into a cache temp directory, parses the copies through the File[] overload and then deletes
 * them. The directory route lists files that start with libchromatix and contain a dot, then uses
 * the same overload. isAssetsLoaded combines both listings to tell whether a directory holds every
 * asset tuning.
 */
package com.motorola.imagertuning;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChromatixUtil {

    private static final String TAG = "ChromatixUtil";

    /**
     * Modes for matching sensorName against the base file name. CHROMATIX_SENSOR_NAME matches like
     * CONTAINS and also passes the sensor to ChromatixInfo so it can cut out the use case. Mode 0,
     * used by the short overloads, matches no mode, so those overloads rely on a null sensorName
     * to keep every file.
     */
    public static final int CHROMATIX_NAME_CONTAINS = 1;
    public static final int CHROMATIX_NAME_STARTS_WITH = 2;
    public static final int CHROMATIX_NAME_ENDS_WITH = 3;
    public static final int CHROMATIX_SENSOR_NAME = 4;
    public static final String PATH_MISC_LIBS = "/data/misc/imager/";
    public static final String PATH_BASE_LIBS = "/system/vendor/lib/";

    public static List<ChromatixInfo> listChromatixInfo(AssetManager am) {
        return listChromatixInfo(am, 0, null, null);
    }

    public static List<ChromatixInfo> listChromatixInfo(AssetManager am, int mode,
            String sensorName, List<String> nameFilters) {
        if (am == null) {
            return null;
        }

        try {
            // Lists only the asset root, and only names containing a dot and starting with the
            // prefix are copied.
            String[] all = am.list("");
            List<File> finalList = new ArrayList<>();
            Context context = CameraTunerApp.getInstance();

            File tempDir = new File(context.getCacheDir(), "temp");
            if (!tempDir.exists()) {
               tempDir.mkdirs();
            }

            for(String filename : all) {
                if (filename.contains(".") && filename.startsWith(ChromatixInfo.CHROMATIX_PREFIX)) {
                    File copyFile = new File(tempDir, filename);
                    // Each asset becomes a real file because ChromatixInfo reads and validates it
                    // by path.
                    try (InputStream in = am.open(filename);
                         OutputStream out = new FileOutputStream(copyFile)) {
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                    finalList.add(copyFile);
                }
            }

            List<ChromatixInfo> chromatixList;

            if (!finalList.isEmpty()) {
                chromatixList = listChromatixInfo(finalList.toArray(
                        new File[finalList.size()]), mode, sensorName, nameFilters);
            } else {
                chromatixList = new ArrayList<>();
            }

            // The returned infos hold the copies' paths, and those files no longer exist after
            // this loop.
            for (File deleteFile : finalList) {
                if (deleteFile.exists()) {
                    deleteFile.delete();
                }
            }

            return chromatixList;

        } catch (IOException e) {
            // Any IOException while listing or copying returns null instead of a partial list.
            e.printStackTrace();
        }
        return null;
    }

    public static List<ChromatixInfo> listChromatixInfo(File dir) {
        return listChromatixInfo(dir, 0, null, null);
    }

    public static List<ChromatixInfo> listChromatixInfo(File dir, int mode, String sensorName,
            List<String> nameFilters) {
        List<ChromatixInfo> chromatixList = new ArrayList<>();

        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles(
                new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return (filename.startsWith(ChromatixInfo.CHROMATIX_PREFIX)
                        // the following check prevents the listing of files with no extension
                        && filename.contains("."));
                    }
            });

            if (files.length != 0) {
                chromatixList = listChromatixInfo(files, mode, sensorName, nameFilters);
            }
        }

        return chromatixList;
    }

    /**
     * Returns the information contained in the given Chromatix files.
     *
     * @param files the array of Chromatix files
     * @return A list with the information of each matching file
     */
    public static List<ChromatixInfo> listChromatixInfo(File[] files, int mode,
            String sensorName, List<String> nameFilters) {
        List<ChromatixInfo> chromatixList = new ArrayList<>();

        for (File file : files) {
            String fileName = file.getName();
            // Matching compares the name without extension, in its original case, against the
            // lower-cased sensorName, so a file name in upper case does not match.
            fileName = fileName.substring(0, fileName.lastIndexOf("."));

            if (sensorName == null || ((mode == CHROMATIX_NAME_CONTAINS ||
                    mode == CHROMATIX_SENSOR_NAME) && fileName.contains(sensorName.toLowerCase())) ||
                    (mode == CHROMATIX_NAME_STARTS_WITH &&
                    fileName.startsWith(sensorName.toLowerCase())) ||
                    (mode == CHROMATIX_NAME_ENDS_WITH &&
                    fileName.endsWith(sensorName.toLowerCase()))) {

                boolean addFile = true;

                if (nameFilters != null && !nameFilters.isEmpty()) {

                    // skip files that belong to another sensor
                    for (String filter : nameFilters) {
                        // A file is dropped when its name contains a filter in lower case and
                        // sensorName does not contain that filter in upper case. With sensor S1
                        // and filter s12, libchromatix_s12_preview is dropped, while
                        // libchromatix_s1_preview is kept.
                        if (addFile && !((sensorName != null && sensorName.contains(filter.toUpperCase()))
                                || !fileName.contains(filter.toLowerCase()))) {
                            addFile = false;
                            break;
                        }

                    }
                }

                if (addFile) {
                    // The lower-cased sensor lets ChromatixInfo find it in the file name.
                    if ( mode == CHROMATIX_SENSOR_NAME && sensorName != null ) {
                        chromatixList.add(new ChromatixInfo(file, null, sensorName.toLowerCase()));
                    } else {
                        chromatixList.add(new ChromatixInfo(file, null));
                    }
                }
            }
        }

        return chromatixList;
    }

    public static boolean isAssetsLoaded(AssetManager am, File dir) {
        List<ChromatixInfo> assetsList = listChromatixInfo(am);
        List<ChromatixInfo> localList = listChromatixInfo(dir);

        // Equality ignores file names and directories. Assets count as loaded when they could be
        // listed and each has an entry in dir with the same sensor, use case and revision.
        return assetsList != null && localList.containsAll(assetsList);
    }
}
