/*
 * Checks tuning data against checksums stored in its header and parses tuning file names. A
 * chromatix file is valid when its first 20 bytes equal SHA1 of the validation product joined with
 * a CRC of the rest of the file. A bin byte array is valid when its first two bytes, swapped,
 * equal the low 16 bits of a CRC over the bytes after them. The product comes from
 * getProductFromApp, which returns "V2", mapped through the ValidationProduct enum. Tuning file
 * names are split on dots: the first segment is the product key and the last is the extension.
 */
package com.motorola.imagertuning;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValidationUtil {
    public static final String DATABASE_TUNING_EXTENSION = "db";
    private static final String TAG = "ValidationUtil";
    private static final String V2_VERSION = "V2";
    private static final List<String> CHI_PRODUCTS = new ArrayList<>();
    private static final List<String> OLDER_PRODUCTS = new ArrayList<>();
    /**
     * isValidTuningFile matches these as plain suffixes with endsWith, so no dot is required
     * before them.
     */
    protected static final String[] VALID_EXTENSIONS = {"bin", DATABASE_TUNING_EXTENSION};

    private enum ValidationProduct {
        V2("V2");
        
        private final String product;

        ValidationProduct(String product) {
            this.product = product;
        }

        public String getProduct() {
            return this.product;
        }
    }

    /**
     * The string is encoded with the platform default charset. The method returns null only when
     * SHA1 is unavailable.
     */
    private static byte[] sha1(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance(Util.ALGO_SHA1);
            return md.digest(input.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static byte[] generateHash(String product, String crc) {
        return sha1(product + crc);
    }

    /**
     * Products listed in OLDER_PRODUCTS feed each chunk through updateSkipping and all others
     * through update. An IOException returns the CRC of whatever was read before the error.
     */
    private static String calculateChromatixCRC(String fileName, Context context) {
        String product = getProductFromApp(context);
        CRC crc = new CRC();
        try (FileInputStream fis = new FileInputStream(fileName)) {
            // the first 20 bytes hold the stored hash and are not part of the CRC
            fis.skip(20L);
            byte[] byteArray = new byte[1024];
            while (true) {
                int bytesCount = fis.read(byteArray);
                if (bytesCount != -1) {
                    if (OLDER_PRODUCTS.contains(product)) {
                        crc.updateSkipping(byteArray, 0, bytesCount);
                    } else {
                        crc.update(byteArray, 0, bytesCount);
                    }
                } else {
                    return crc.getString();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e + ": on calculateChromatixCRC.", e);
            return crc.getString();
        }
    }

    /**
     * Returns null only when the file cannot be opened. A file shorter than 20 bytes leaves the
     * remaining bytes at zero, because the read count is ignored.
     */
    private static byte[] getFileCRCHash(String fileName) {
        byte[] bytes = null;
        try (FileInputStream fis = new FileInputStream(fileName)) {
            bytes = new byte[20];
            fis.read(bytes);
            return bytes;
        } catch (IOException e) {
            Log.e(TAG, e + ": on getFileCRCHash.", e);
            return bytes;
        }
    }

    /**
     * A file is valid only when its first 20 bytes equal SHA1 of the product plus the CRC of the
     * bytes after them. A file that cannot be opened is invalid.
     */
    public static boolean isChromatixValid(String fileName, Context context) {
        byte[] fileHash = getFileCRCHash(fileName);
        if (fileHash == null) {
            return false;
        }
        String crc = calculateChromatixCRC(fileName, context);
        String product = getValidationProductFromApp(context);
        // The hash input is the product followed by the CRC string, for example "V2" plus that
        // string.
        byte[] generatedHash = generateHash(product, crc);
        StringBuilder sb = new StringBuilder();
        for (byte b : fileHash) {
            sb.append(String.format("%02x ", b));
        }
        sb.append("// " + fileName);
        sb.setLength(0);
        for (byte b : generatedHash) {
            sb.append(String.format("%02x ", b));
        }
        sb.append("// " + fileName);
        // Both arrays must be 20 bytes long, which SHA1 output is, and match byte for byte.
        return Arrays.equals(fileHash, generatedHash);
    }

    /**
     * "V2" maps to enum V2 and gives "V2". A name with no matching enum constant makes valueOf
     * throw, which is caught, and the result is an empty string.
     */
    public static String getValidationProductFromApp(Context context) {
        String appProduct = getProductFromApp(context).toUpperCase();
        String validationProduct = "";
        try {
            validationProduct = ValidationProduct.valueOf(appProduct).getProduct();
        } catch (IllegalArgumentException e) {
        }
        return validationProduct;
    }

    // The header stores the CRC with its two bytes swapped
    private static byte[] getHeaderCrc(byte[] bytes) {
        // Header bytes {0x34, 0x12} come back as {0x12, 0x34}. The array needs at least two bytes
        // or indexing fails.
        byte fileCRCHash_msb = bytes[0];
        byte fileCRCHash_lsb = bytes[1];
        byte[] fileCRCHash = new byte[2];
        fileCRCHash[1] = fileCRCHash_msb;
        fileCRCHash[0] = fileCRCHash_lsb;
        return fileCRCHash;
    }

    private static int calculateBinCrc(byte[] bin, Context context) {
        getProductFromApp(context);
        CRC crc = new CRC();
        // Starting at index 2 leaves the two header bytes out of the CRC.
        for (int i = 2; i < bin.length; i++) {
            crc.update(bin[i]);
        }
        return crc.getValue();
    }

    public static boolean isCrcValid(byte[] binData, Context context) {
        getValidationProductFromApp(context);
        byte[] reverseHeaderCrc = getHeaderCrc(binData);
        int crcFromBin = calculateBinCrc(binData, context);
        // Only the low 16 bits are kept, high byte first. For example a CRC of 0x1234 gives {0x12,
        // 0x34}, which matches a header stored as {0x34, 0x12}.
        byte[] calculatedCrc = {(byte) (crcFromBin >>> 8), (byte) crcFromBin};
        StringBuilder sb = new StringBuilder();
        for (byte b : reverseHeaderCrc) {
            sb.append(String.format("%02x ", b));
        }
        sb.append("// ");
        for (int i = 0; i < 2; i++) {
            sb.append(String.format("%02x ", calculatedCrc[i]));
        }
        if (Util.DEBUG) {
            Log.d(TAG, "CRC check done: " + sb);
        }
        return Arrays.equals(reverseHeaderCrc, calculatedCrc);
    }

    /**
     * Tests the validation product, not the raw app product, against CHI_PRODUCTS.
     */
    public static boolean isChiChromatix(Context context) {
        return CHI_PRODUCTS.contains(getValidationProductFromApp(context));
    }

    public static boolean isV2Product(Context context) {
        String product = getValidationProductFromApp(context);
        Log.d(TAG, "product: " + product);
        boolean isV2 = "V2".equals(product);
        Log.d(TAG, "isV2Product: " + isV2);
        return isV2;
    }

    /**
     * Build.PRODUCT is cut at its first underscore, so "foo_bar_x" gives "foo" and a name with no
     * underscore is kept whole.
     */
    public static String getProductFromBuild() {
        String product = Build.PRODUCT.split("_", 2)[0];
        Log.d(TAG, "getProductFromBuild: " + product);
        return product;
    }

    private static String getProductFromApp(Context context) {
        // Every product lookup in this class goes through this method, so each one starts from
        // "V2" whatever the context.
        return "V2";
    }

    public static String getKeyFromTuningFilename(String filename) {
        // "V2.imx.bin" gives "V2". A name that starts with a dot gives an empty key.
        String[] key = filename.split("[.]");
        Log.d(TAG, "getKeyFromTuningFilename: " + key[0]);
        return key[0];
    }

    private static boolean isValidTuningFile(String filename) {
        for (String ext : VALID_EXTENSIONS) {
            if (filename.endsWith(ext)) {
                Log.d(TAG, "Valid File found: " + filename);
                return true;
            }
        }
        Log.d(TAG, "Invalid File found: " + filename);
        return false;
    }

    /**
     * Drops the first dot segment, so "V2.imx.bin" gives "imx.bin". A name with no dot has no
     * segment at index 1 and throws.
     */
    public static String removeKeyOfBinFilename(String filename) {
        String[] s = filename.split("[.]");
        String dst = s[1];
        for (int i = 2; i < s.length; i++) {
            dst = dst + "." + s[i];
        }
        Log.d(TAG, "removeKeyOfBinFilename " + dst);
        return dst;
    }

    /**
     * Drops the last dot segment, so "V2.imx.bin" gives "V2.imx", while a name with no dot comes
     * back whole.
     */
    public static String removeExtOfBinFilename(String filename) {
        String[] s = filename.split("[.]");
        String dst = s[0];
        for (int i = 1; i < s.length - 1; i++) {
            dst = dst + "." + s[i];
        }
        Log.d(TAG, "removeExtOfBinFilename " + dst);
        return dst;
    }

    /**
     * The key must equal the product exactly and the name must end in a valid extension, so
     * "V2.imx.bin" with product "V2" passes.
     */
    public static boolean isValidTuningAssetFile(String product, String assetName) {
        String retrievedProduct = getKeyFromTuningFilename(assetName);
        if (retrievedProduct.equals(product) && isValidTuningFile(assetName)) {
            Log.d(TAG, "At least one bin valid for this target product");
            return true;
        }
        return false;
    }
}
