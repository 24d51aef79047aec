/*
 * Describes one chromatix file, a .bin or .so file whose name starts with libchromatix, using its
 * name and contents. The constructor splits the name into base name and extension, picks a header
 * offset by extension, validates .bin files through ValidationUtil, derives the sensor name and
 * use case from the underscore-separated base name, then reads the revision with
 * parseRevisionNumber. A revision is either a value read from the file or one of the negative
 * PARSE_ERR codes. Equality and hash code use only the sensor name, use case and revision, so
 * copies of the same tuning in different directories compare equal.
 */
package com.motorola.imagertuning;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChromatixInfo {

    public static final String TAG = "ChromatixInfo";

    public static final String CHROMATIX_PREFIX = "libchromatix";
    public static final String CHROMATIX_COMMON_SUFFIX = "common";

    /**
     * Stored in place of a revision when reading fails. The comparison screen maps each code to
     * its own label and color.
     */
    public static final int PARSE_ERR_FILE_NOT_FOUND = -1;
    public static final int PARSE_ERR_IO_EXCEPTION = -2;
    public static final int PARSE_ERR_UNKNOWN_CHROMATIX_VERSION = -3;

    /* Number of bytes to be skipped before getting the version of the Chromatix binary. */
    public static final int SKIP_HEADER_BIN = 20;
    public static final int SKIP_HEADER_CRC_BIN = 2;
    private static final int SKIP_HEADER_SO = 12292;
    private static final int SKIP_HEADER_SO_3A = 12296;

    private static final int CHROMATIX_0x0301 = 0x301;
    private static final int CHROMATIX_0x0310 = 0x310;
    private static final int CHROMATIX_0x0308 = 0x308;
    private static final int CHROMATIX_0x0309 = 0x309;

    private int revision;
    private String filePath;
    private String sensorName;
    private String useCase;
    private String fileName;
    private String fileExtension;
    private Boolean corrupted = null;

    public ChromatixInfo(File file, String name) {
        this(file, name, null);
    }

    /**
     * A non-null name replaces the file's own name for parsing, while bytes are still read from
     * file. The name must contain a '.'; without one, lastIndexOf returns -1 and substring throws.
     */
    public ChromatixInfo(File file, String name, String sensor) {
        int skipHeader = SKIP_HEADER_BIN;

        if (name != null) {
            fileName = name.substring(0, name.lastIndexOf("."));
            fileExtension = name.substring(name.lastIndexOf("."));
        } else {
            name = file.getName();
            fileName = name.substring(0, name.lastIndexOf("."));
            fileExtension = name.substring(name.lastIndexOf("."));
        }

        // Only .bin files get a validity check, so corrupted stays null for .so files. Any other
        // extension throws, so every instance has a .bin or .so extension.
        if (this.fileExtension.equals(".bin")) {
            skipHeader = SKIP_HEADER_BIN;
            corrupted = !ValidationUtil.isChromatixValid(file.getAbsolutePath(),
                    CameraTunerApp.getContext());
        } else  if (this.fileExtension.equals(".so")) {

            // For example, libchromatix_s1_3a.so uses SKIP_HEADER_SO_3A; the suffix check ignores
            // case.
            if (this.fileName.toLowerCase().endsWith("3a")) {
                skipHeader = SKIP_HEADER_SO_3A;
            } else {
                skipHeader = SKIP_HEADER_SO;
            }
        } else {
            throw new IllegalArgumentException("The file does not contain a valid chromatix"
                + " extension.");
        }

        String[] sections = this.fileName.split("_");
        // Needs at least three sections, as in libchromatix_s1_preview; a name like
        // libchromatix_s1 throws.
        if (sections[0].equals(CHROMATIX_PREFIX) && sections.length > 2) {
            // With a sensor given, the use case is the text after the sensor's first occurrence
            // and one separator: sensor "s1" in libchromatix_s1_preview_hdr gives "preview_hdr".
            // The sensor keeps the case it was given in.
            if (sensor != null) {
                sensorName = sensor;
                useCase = fileName.substring(fileName.indexOf(sensor) + sensor.length() + 1);
            } else if (sections[sections.length-1].toLowerCase().equals(CHROMATIX_COMMON_SUFFIX)) {
                sensorName = this.fileName.substring(CHROMATIX_PREFIX.length() + 1,
                        this.fileName.toLowerCase().lastIndexOf(CHROMATIX_COMMON_SUFFIX)-1);
                sensorName = sensorName.toUpperCase();
                useCase = CHROMATIX_COMMON_SUFFIX;
            } else {
                // Otherwise the sensor is the second section and the use case runs from the first
                // occurrence of the third section to the end, so libchromatix_s1_video_hdr gives
                // S1 and video_hdr.
                sensorName = sections[1].toUpperCase();
                useCase = this.fileName.substring(this.fileName.indexOf(sections[2]));
            }
        } else {
            throw new IllegalArgumentException("The file does not contain a valid chromatix"
                + " prefix.");
        }
        filePath = file.getAbsolutePath();
        revision = parseRevisionNumber(file, skipHeader);
    }

    public String getFileName() {
        return fileName;
    }
    public String getFileExtension() {
        return fileExtension;
    }

    public String getSensorName() {
        return sensorName;
    }

    public int getRevision() {
        return revision;
    }

    public String getUseCase() {
        return useCase;
    }

    public String getFilePath() {
        return filePath;
    }

    public Boolean isCorrupted() {
        return corrupted;
    }

    /**
     * Parses the revision number of the given Chromatix binary or library file.
     *
     * @param file the Chromatix File (.bin or .so)
     * @param skipHeader the number of bytes to skip before reaching the beginning of the
     * version number.
     * @return version number of the given Chromatix
     */
    public static int parseRevisionNumber(File file, int skipHeader) {

        byte[] bytes = new byte[2];
        int revision = PARSE_ERR_UNKNOWN_CHROMATIX_VERSION;

        try (FileInputStream fis = new FileInputStream(file)) {
            fis.skip(skipHeader);

            // the first revision number is read
            fis.read(bytes);
            // The first short is read little-endian, so bytes 0x10 0x03 become 0x0310; this value
            // selects how far the revision lies beyond it.
            short chromatixHead = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();

            /*
             * If the chromatix has an extra revision field above it must be skipped
             * before getting the real CHROMATIX revision number
             */
            switch(chromatixHead) {
                // 0x0308 has six more bytes before the revision and 0x0301 has two; 0x0310 and
                // 0x0309 have the revision right after. Any other value returns the
                // unknown-version code without reading further.
                case CHROMATIX_0x0308:
                    fis.skip(6);
                    break;
                case CHROMATIX_0x0301:
                    fis.skip(2);
                    break;
                case CHROMATIX_0x0310:
                case CHROMATIX_0x0309:
                    break;
                default:
                    /*
                     * PARSE_ERR_UNKNOWN_CHROMATIX_VERSION already declared in the beginning
                     * of the method
                     */
                    return revision;
            }

            // the revision number is now obtained.
            fis.read(bytes);
            revision = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // gets its own code.
            if (Util.DEBUG) Log.d(TAG, "The file " + file.getAbsolutePath() +
                    " was not found. Revision number will return -1 (PARSE_ERR_FILE_NOT_FOUND)."
            );
            revision = PARSE_ERR_FILE_NOT_FOUND;
        } catch (IOException e) {
            if (Util.DEBUG) Log.d(TAG, "I/O Exception when trying to read from "
                    + file.getAbsolutePath() + ". Revision number will return -2"
                    + " (PARSE_ERR_IO_EXCEPTION).");
            revision = PARSE_ERR_IO_EXCEPTION;
        }

        return revision;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects get equal hashes. The constructor
        // sets sensorName and useCase or throws, so neither is null here.
        return sensorName.hashCode() + useCase.hashCode() * 2 + revision * 3;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChromatixInfo) {
            ChromatixInfo info = (ChromatixInfo)obj;
            if (info.sensorName.equals(sensorName) && info.useCase.equals(useCase) &&
                    info.revision == revision) {
                return true;
            }
        }
        return false;
    }
}
