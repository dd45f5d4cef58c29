/*
 * Creates an ImageWriter by invoking ImageWriter.newInstance(Surface, int, int) through a Method
 * looked up once per class load. newInstance calls it as a static method and turns a null result,
 * reflection failures and a low SDK level into exceptions.
 */
package imagewriter;

import android.media.ImageWriter;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import androidx.core.util.Preconditions;

abstract class ImageWriterCompatApi26 {
    /**
     * The method is looked up once, when the class loads. If the lookup fails, it is logged and
     * not thrown, so newInstanceMethod stays null.
     */
    private static Method newInstanceMethod;
    static {
        try {
            // getMethod finds only public methods; here that is the static three-argument factory.
            newInstanceMethod = ImageWriter.class.getMethod("newInstance",Surface.class,int.class,int.class);
        } catch (NoSuchMethodException e) {
            Log.i("ImageWriterCompatApi26", "Unable to initialize via reflection.", e);
        }
    }

    /**
     * Every failure becomes a RuntimeException. Reflection errors are kept as its cause; below API
     * 26 the cause is null.
     */
    static ImageWriter newInstance(Surface surface, int maxImages, int imageFormat) {
        ReflectiveOperationException cause = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // invoke gets null as the receiver because the target is static. checkNotNull
                // turns a null result into a NullPointerException.
                return (ImageWriter) Preconditions.checkNotNull(newInstanceMethod.invoke(null, surface,maxImages,imageFormat));
            }
        } catch (IllegalAccessException|InvocationTargetException e) {
            cause = e;
        }
        throw new RuntimeException(
                "Unable to invoke newInstance(Surface, int, int) via reflection.", cause);
    }
}
