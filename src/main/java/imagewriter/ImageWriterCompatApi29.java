/*
 * Holds a static, reflection-free ImageWriter factory that takes the same surface, image count and
 * format arguments as the reflective one.
 */
package imagewriter;

import android.media.ImageWriter;
import android.view.Surface;

abstract class ImageWriterCompatApi29 {

    /**
     * Calls ImageWriter.newInstance(Surface, int, int) directly, without reflection.
     */
    static ImageWriter newInstance(Surface surface, int maxImages, int imageFormat) {
        return ImageWriter.newInstance(surface,maxImages,imageFormat);
    }
}
