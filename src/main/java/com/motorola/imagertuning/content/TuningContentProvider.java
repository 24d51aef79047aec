/*
 * Serves per-product tuning configuration through a content provider. onCreate derives the product
 * from the ro.product.device property, dropping any suffix after the first underscore. It then
 * decrypts every asset in the folder of that name into a one-row, one-column cursor and caches
 * each cursor under its file name. query answers from that cache by the URI's last path segment,
 * and on a miss it decrypts and caches the file. For products in hdrp_products, onCreate also
 * copies a raw resource into the cache directory and registers it in assetMap, so openAssetFile
 * can hand out a read-only descriptor for it.
 */
package com.motorola.imagertuning.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.motorola.imagertuning.ImagerTuningFWInterface;
import com.motorola.imagertuning.R;
import com.motorola.imagertuning.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class TuningContentProvider extends ContentProvider {
    private static final String TAG = TuningContentProvider.class.getSimpleName();
    private static final String EMPTY_JSON = "{}";
    private static final String PACKAGE_NAME = "com.motorola.imagertuning";
    private static final String PROVIDER_AUTHORITY =
            PACKAGE_NAME + ".content";

    private static final String ALGORITHM = "Blowfish";
    private static final int BUFFER_SIZE_IN_BYTES = 8192;
    private static final String TUNING_METADATA = "tuning_metadata";
    private static final String TARGET_PRODUCT_LABEL = "ro.product.device";
    private static final String CONFIG_COLUMN_NAME = "tuningConfig";
    private static final String MOT_DFT_JSON_KEY = "MOT_DFT_";
    private static final String MOT_HDR_PLUS_DATASET_FILENAME = "hdrp_dataset.bin";
    private static final String MOT_HDR_PLUS_DATASET_ASSET_ID = "HDR_PLUS";

    /**
     * Keyed by config file name, which is also the last URI path segment. Each cursor holds one
     * row with the decrypted bytes in the tuningConfig column. The map is filled in onCreate and
     * grows in query on misses, but the tuning_metadata cursor is not stored.
     */
    private HashMap<String, MatrixCursor> cachedQueries;
    private static final int DEFAULT_CAPACITY_SIZE = 1;

    /**
     * Stripped product names for which the dataset is copied and exposed through openAssetFile.
     */
    private Vector<String> hdrp_products = new Vector<String>(Arrays.asList(
            "burton", "hiphi", "hiphic", "nio", "pstar"));

    /**
     * Product name with any suffix after the first '_' removed. It also names the asset folder
     * that holds this product's configs.
     */
    private String productName = null;
    /**
     * Cache-directory copy of the dataset. It is null when no copy was made or the copy failed.
     */
    private File hdrpDatasetFile = null;
    /**
     * Maps a URI's last path segment to a raw resource id that openAssetFile may serve.
     */
    private HashMap<String, Integer> assetMap = new HashMap<String, Integer>();
    @Override
    public boolean onCreate() {
        // Created before the config loop, because each file's cursor is stored as soon as it is
        // read.
        cachedQueries = new HashMap<String, MatrixCursor>();
        Context context = getContext();

        if (context == null) {
            throw new NullPointerException("context is null");
        }

        // Must run before getConfigurationList, which lists the asset folder named by productName.
        productName = getTargetProduct();

        String[] configFiles = getConfigurationList(context);

        for (String file: configFiles) {
            MatrixCursor internalCursor = new MatrixCursor(
                    new String[] {CONFIG_COLUMN_NAME}, DEFAULT_CAPACITY_SIZE);
            // Kept as the row content if decryption throws an IOException, so every listed file
            // still gets a cached entry.
            byte[] strbufByte = EMPTY_JSON.getBytes();
            try {
                strbufByte = decryptJSonConfig(context, file, productName);
            } catch (IOException e) {
                Log.e(TAG, "Failed to get tuning config for " + file, e);
            }
            Log.v(TAG, "caching " + file);
            internalCursor.addRow(new Object[] {
                    strbufByte
            });
            cachedQueries.put(file, internalCursor);
        }

        // Products outside the list get no assetMap entry, so openAssetFile returns null for every
        // URI they send.
        if (hdrp_products.contains(productName)) {
          /* Load HDR+ dataset file into private storage directory */
          loadHdrpDatasetFromCompressedResource();

          Log.i(TAG, "HDRp dataset file loading process has " +
                        (hdrpDatasetFile != null ? "succeeded!" : "failed!"));

          /* Add HDRp dataset file to asset map */
          assetMap.put(MOT_HDR_PLUS_DATASET_ASSET_ID, R.raw.hdrp_dataset);
        }

        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        if (Util.DEBUG) {
            Log.d(TAG, "openAssetFile() uri: " + uri.toString() + ", mode: " + mode);
        }

        // The last segment is the asset id, for example HDR_PLUS for the dataset.
        String uriPath = uri.getLastPathSegment();
        Integer resource = assetMap.get(uriPath);
        if (resource != null) {
            // For the dataset the cached copy is preferred. If the copy is absent or cannot be
            // opened, control falls through to the error log and then to the raw resource.
            if (resource == R.raw.hdrp_dataset) {
                if (hdrpDatasetFile != null) {
                    try {
                        // Offset 0 with UNKNOWN_LENGTH describes the whole file.
                        return new AssetFileDescriptor(ParcelFileDescriptor.open(
                                                                hdrpDatasetFile,
                                                                ParcelFileDescriptor.MODE_READ_ONLY),
                                                        0, AssetFileDescriptor.UNKNOWN_LENGTH);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "Failed to find HDRp dataset file.", e);
                    }
                }
                Log.e(TAG, "HDRp dataset file either hasn't been created yet or failed to be.");
            }
            // Used for every other mapped resource, and for the dataset when its cached copy is
            // unusable.
            return getContext().getResources().openRawResourceFd(resource);
        }

        Log.w(TAG, "Failed to find asset resource for URI " + uri.toString());
        // Unknown ids return null instead of throwing.
        return null;
    }

    /**
     * Copies the raw resource into the cache directory so that openAssetFile can return a file
     * descriptor for it. hdrpDatasetFile is assigned before the copy starts and set back to null
     * when reading or writing fails, so openAssetFile then serves the raw resource.
     */
    private void loadHdrpDatasetFromCompressedResource() {
        if (Util.DEBUG) {
            Log.d(TAG, "loadHdrpDatasetFromCompressedResource()");
        }
        // The try-with-resources closes the raw resource stream whether or not the copy succeeds.
        try (InputStream is =
                        getContext().getResources().openRawResource(R.raw.hdrp_dataset);) {
          File cacheDir = getContext().getCacheDir();
          // The file name is fixed, so each onCreate overwrites the copy made by the previous one.
          hdrpDatasetFile = new File(cacheDir, MOT_HDR_PLUS_DATASET_FILENAME);
          writeInputStreamToFile(is, hdrpDatasetFile);
          Log.d(TAG, "Successfully loaded compressed asset resource and stored it to " +
                        hdrpDatasetFile.getAbsolutePath());
        } catch(IOException e) {
          Log.e(TAG, "Failed to load compressed asset resource.", e);
          hdrpDatasetFile = null;
        }
    }

    private void writeInputStreamToFile(InputStream in, File dst) throws IOException {
        // FileOutputStream truncates an existing file, so an old copy is replaced, not appended
        // to.
        try (FileOutputStream fos = new FileOutputStream(dst);) {
          byte[] buffer = new byte[BUFFER_SIZE_IN_BYTES];
          int bytesRead = 0;

          // Loops until read returns -1. With a non-empty buffer a read does not return 0, so the
          // loop ends only at end of stream.
          while ((bytesRead = in.read(buffer)) > 0) {
            fos.write(buffer, 0, bytesRead);
          }
        } catch (FileNotFoundException e) {
          Log.e(TAG, "HDRP Dataset file creation failed: ", e);
        }
    }

    /**
     * The provider is read-only. Delete and update change nothing and report 0 rows, and insert
     * returns a null URI.
     */
    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String s, String[] strings,
                        String s1) {
        // A URI without path segments gives null here. That misses the cache and, as no config
        // has that name, gives the "{}" row.
        String uritoken = uri.getLastPathSegment();

        MatrixCursor mc = cachedQueries.get(uritoken);
        if (mc == null) {
            Log.v(TAG, uritoken + "is not in the cache. Trying to get from content manager");
            Context context = getContext();

            if (context == null) {
                throw new NullPointerException("context is null");
            }

            // tuning_metadata is never put in the cache, so every such query builds a fresh cursor
            // through ImagerTuningFWInterface.
            if (TUNING_METADATA.equals(uritoken)) {
                ImagerTuningFWInterface it = new ImagerTuningFWInterface(context);
                mc = it.metaDataRecover();
            } else {
                // For a name with no matching asset, the asset open throws FileNotFoundException,
                // which is an IOException. The cached cursor then holds "{}", and later queries
                // for that name get it from the cache without retrying.
                byte[] strbufByte = EMPTY_JSON.getBytes();
                mc = new MatrixCursor(new String[] { CONFIG_COLUMN_NAME }, DEFAULT_CAPACITY_SIZE);

                try {
                    strbufByte = decryptJSonConfig(context, uritoken, productName);
                } catch (IOException e) {
                    Log.e(TAG, "failed to get tuning config " + uritoken);
                }

                mc.addRow(new Object[] {
                        strbufByte
                });
                cachedQueries.put(uritoken, mc);
            }
        } else {
            Log.v(TAG, "Found " + uritoken + " in cache");
        }
        return mc;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s,
                      String[] strings) {
        return 0;
    }

    private String[] getConfigurationList(Context context) {
        String[] list = new String[0];
        try {
            // If listing throws, the empty array is kept. onCreate then caches nothing, and query
            // decrypts files on demand.
            list = context.getAssets().list(productName);
        } catch (IOException e) {
            Log.e(TAG, "failed get assets list");
        }

        return list;
    }

    /**
     * Keeps only the text before the first underscore. For example, "abc_def_g" becomes "abc", and
     * "abc" is returned unchanged.
     */
    private String stripVariant(String product) {
        int pos = product.indexOf('_');
        /* There is no suffix */
        if (pos == -1)
            return product;

        return product.substring(0, pos);
    }

    private String getTargetProduct() {
        String product;
        // "invalid" is used when the reflective call cannot be made.
        product = SystemSetting.getString(TARGET_PRODUCT_LABEL, "invalid");
        Log.v(TAG, "product name = " + product);
        return stripVariant(product);
    }

    /**
     * Decrypts assets/<targetName>/<fileName> through a chain of streams: the asset stream is
     * decrypted with Blowfish by a CipherInputStream, then gunzipped, and the output is collected
     * into a byte array. IOExceptions, such as a missing asset or bad gzip data, are rethrown for
     * the caller to handle. Any other exception, such as an unavailable cipher or a rejected key,
     * is logged and yields "{}" bytes.
     */
    private byte[] decryptJSonConfig(Context context, String fileName, String targetName)
            throws IOException{
        //1. First of all we load the configuration file from the asset folder:
        String key = "BLOWFISH_KEY_PLACEHOLDER";
        try {

            Cipher c = Cipher.getInstance(ALGORITHM);
            SecretKeySpec k =
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM);
            c.init(Cipher.DECRYPT_MODE, k);
            InputStream inputStream = context.getAssets().open(targetName + "/" + fileName);
            CipherInputStream cipherIs = new CipherInputStream(inputStream,c);

            // Closing the GZIP stream also closes the cipher and asset streams it wraps.
            try (GZIPInputStream decompressStream = new GZIPInputStream(cipherIs);) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024]; // Adjust size as needed

                int bytesRead;
                while ((bytesRead = decompressStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                // Raw bytes are returned, not a String, so the cursor column holds them as a blob.
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Failed to open compressed file");
            return EMPTY_JSON.getBytes();
        }
    }
}
