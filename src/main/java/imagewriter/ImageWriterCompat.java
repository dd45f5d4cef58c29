/*
 * Creates an ImageWriter on a Surface through one entry point, choosing a helper by the running
 * SDK level. It throws RuntimeException when the level is too low.
 */
package imagewriter;

import android.media.ImageWriter;
import android.os.Build;
import android.view.Surface;

public abstract class ImageWriterCompat {
    /**
     * On API 26 and above this goes through the reflective Api26 path. Below 26 it throws.
     */
    public static ImageWriter newInstance(Surface surface, int maxImages, int imageFormat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ImageWriterCompatApi26.newInstance(surface,maxImages,imageFormat);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ImageWriterCompatApi29.newInstance(surface,maxImages, imageFormat);
        }
        // The message names the running level, so a failure on API 25 reads "on API 25".
        throw new RuntimeException(
                "Unable to call newInstance(Surface, int, int)"
                        + " on API " + Build.VERSION.SDK_INT + ". Version 26 or higher"
                        + " required.");
    }
}
