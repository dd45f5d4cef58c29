/*
 * Rebuilds the app's private assets directory from a bundled asset file. extractAssets empties the
 * directory, then asks getPlainTextStream for a stream that opens the asset and decrypts it with
 * AES/CBC, then hands that stream to FileUtils.unzip. The IV and key come as hex strings from
 * Utils.getNativeParameter, and createDecryptStream only sets up the cipher. Each failure path in
 * extractAssets ends in a logged message and a false result rather than an exception.
 */
package activity;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AssetsExtractor {
    private static String assetsDirName = "assets";
    private static String bundleFileName = "webview.x";

    private static void logVerbose(String message) {
        Log.v("AssetsExtractor", message);
    }

    private static void logWarning(String message) {
        Log.w("AssetsExtractor", message);
    }

    public static boolean extractAssets(Context context) {
        try {
            // Emptying the directory before unzipping keeps files from an earlier extraction from
            // mixing with the new bundle's contents.
            String assetsPath = context.getDir(assetsDirName, Context.MODE_PRIVATE).getAbsolutePath();

            FileUtils.deleteRecursive(assetsPath);

            InputStream stream = getPlainTextStream(context, bundleFileName);
            if (stream == null) {
                logVerbose("extractAssets, Could not get zip stream: " + bundleFileName);
                return (false);
            }

            if (!FileUtils.unzip(stream, assetsPath)){
                logVerbose("extractAssets, Could not unzip assets: " + bundleFileName);
                return (false);
            }

            return (true);

        } catch (Exception ex) {
            logWarning("extractAssets, Exception: " + ex);
        }
        return (false);
    }

    /**
     * Decryption happens as the returned stream is read, not here, so key or data problems can
     * only appear during unzipping. This returns null when the cipher cannot be created or
     * initialised.
     */
    private static CipherInputStream createDecryptStream(SecretKey aesKey, IvParameterSpec iv, InputStream inStream) {
        CipherInputStream plainTextStream = null;
        try {
            // decrypt the text
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);

            plainTextStream = new CipherInputStream(inStream, cipher);

        } catch (Exception ex) {

        }
        return (plainTextStream);
    }

    private static InputStream getPlainTextStream(Context context, String inAssetFile) {
        CipherInputStream decryptStream = null;

        try {
            // Parameter 1 becomes the IV and parameter 2 the key. For AES/CBC the IV must decode
            // to 16 bytes and the key to a valid AES length; otherwise init throws and
            // createDecryptStream returns null.
            String ivHex = Utils.getNativeParameter(1);
            String aesKeyHex = Utils.getNativeParameter(2);
            byte[] ivBytes = Utils.hexToBytes(ivHex);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            byte[] keyBytes = Utils.hexToBytes(aesKeyHex);
            SecretKey aesKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

            // AssetManager.open throws when the file is missing, which is handled by the catch
            // below.
            InputStream in = context.getResources().getAssets().open(inAssetFile);
            if (in == null) {
                logWarning("getPlainTextStream, Could not open asset bundle file");
                return(null);
            }

            decryptStream = createDecryptStream(aesKey, iv, in);
            if (decryptStream == null) {
                logWarning("getPlainTextStream, Could not get plain text stream");
                return(null);
            }
            logVerbose("getPlainTextStream, Plain text stream opened");

            return(decryptStream);

        } catch (Exception e) {
            logWarning("getPlainTextStream, Exception: " + e);
        }
        return (decryptStream);
    }

}
