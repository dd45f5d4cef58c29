/*
 * Converts and shrinks binary payloads: gzip compression and decompression of byte arrays, and
 * decoding, downscaling and re-encoding of images. reduceImage chains the image steps: it decodes
 * the bytes, passes the bitmap to scaleBitmap and then encodes it with bitmapToBytes. Failure or
 * "nothing to do" is reported with a null result rather than an exception, so callers must test
 * for null. The class keeps no state beyond its log tag.
 */
package activity;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class DataUtils {

	// == Static Constants
	
	static private String logTag				= "UtilsData";
	
	// == Static Functions
	
	public static byte[] bitmapToBytes(Bitmap image, CompressFormat format) {
		
		byte[] data = null;

		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream ();
			// Quality is fixed at 50, and a lossless format such as PNG ignores it. On any
			// exception data stays null, so null is returned.
			image.compress(format, 50, outputStream);

			// -- Now convert to byte array
			
			data = outputStream.toByteArray();
			outputStream.close();
		}
		catch (Exception e) {
			logError("getBitmapData, Exception - Could not convert image: " + e.toString());
		}

		return data;
	}


	public static byte[] compress(byte[] rawData, int minimumSizeToAttemptCompress) {

		if (rawData == null) {
			return null;
		}

		// Returns null, not the input, both here and when gzip does not shrink the data, so null
		// tells the caller to keep the raw bytes.
		if (rawData.length < minimumSizeToAttemptCompress) {
			return null;
		}

		byte[] compressedData = null;

		try {
			long ms = Utils.currentTimeMillis();

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(rawData.length);
			OutputStream gzipOutputStream = new GZIPOutputStream(outputStream);

			gzipOutputStream.write(rawData);
			gzipOutputStream.close();

			byte[] compressedBytes = outputStream.toByteArray();

			long totalTimeInCompression = Utils.currentTimeMillis() - ms;
			int oldSize = rawData.length;
			int newSize = compressedBytes.length;

			// Compressed size as a percent of the original, e.g. 1000 bytes to 250 gives 25. It is
			// only logged.
			int ratio = newSize*100 / oldSize;

			logVerbose(
					"compressPayload, From: " + oldSize +
							", To: " + newSize +
							", In: " + totalTimeInCompression +
							", Ratio: " + (ratio));

			// Only use the compressed version if its shorter than the original
			if (newSize < oldSize) {
				compressedData = compressedBytes;
			} else {
				compressedData = null;
			}
		}
		catch (Exception e) {
			logWarning("compressPayload, Exception: " + e);
		}
		return compressedData;
	}


	private static void logError(String string) {
		Log.e(logTag, string);
	}

	
	private static void logVerbose(String string) {
		Log.v(logTag, string);
	}

	
	private static void logWarning(String string) {
		Log.w(logTag, string);
	}

	
	public static byte[] reduceImage(byte[] inputData, CompressFormat outputFormat, int maxSize) {
		
		logVerbose("reduceImage, Size: " + inputData.length);

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(inputData, 0, inputData.length);
		}
		catch (Exception e) {
			// -- In rare case, it cannot create the bitmap.
			logVerbose("reduceImage, Failed to create image bitmap: " + e);
		}
		
		// decodeByteArray returns null for bytes it cannot decode; that case and the exception
		// case both end here.
		if (bitmap == null) {
			return null;
		}
		
		// Rotation 0 keeps the orientation. A null result means the image already fits within
		// maxSize on both sides, so no smaller version is produced.
		bitmap = scaleBitmap(bitmap, maxSize, 0);

		if (bitmap == null) {
			logVerbose("reduceImage, Did not resize image");
			return null;
		}
		
		byte[] bytes = bitmapToBytes(bitmap, outputFormat);
		logVerbose("reduceImage, Original: " + inputData.length + ", Reduced: " + bytes.length);
		return bytes;
	}


	public static byte[] decompress(byte[] rawData) {
		if (rawData == null || rawData.length == 0) {
			return null;
		}

		byte[] decompressedData = null;

		try {

			long startTime = Utils.currentTimeMillis();
			ByteArrayInputStream inputStream = new ByteArrayInputStream(rawData);
			GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int received = 0;
			// Reads in 8 KB chunks until read returns -1, since the decompressed size is unknown
			// in advance. Input that is not gzip throws, and the result stays null.
			while ((received = gzipInputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, received);
			}

			gzipInputStream.close();

			byte[] decompressed = outputStream.toByteArray();

			long totalTimeInUncompression = startTime - Utils.currentTimeMillis();
			int oldSize = rawData.length;
			int newSize = decompressed.length;

			// Compressed size as a percent of the output, e.g. 250 of 1000 gives 25; 0 for no output.
			int ratio = newSize == 0 ? 0 : oldSize*100 / newSize;

			logVerbose(
					"=== uncompressPayload, From: " + decompressed.length +
							", To: " + oldSize +
							", In: " + -totalTimeInUncompression +
							", Ratio: " + (ratio));

			decompressedData = decompressed;
		}
		catch (Exception e) {
			logWarning("compressPayload, Exception: " + e);
		}

		return decompressedData;

	}


	/**
	 * Scales so the longer side becomes maxSize and keeps the aspect ratio, e.g. 4000 x 3000 with
	 * maxSize 1000 gives ratio 0.25 and 1000 x 750. It returns null for a zero-sized bitmap or one
	 * already within maxSize, so it never enlarges, and in that case the rotation is not applied
	 * either.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize, int rotation) {
		
		int oldWidth = bitmap.getWidth();
		int oldHeight = bitmap.getHeight();
		
		if (oldWidth == 0 || oldHeight == 0) {
			return null;
		}
		
		if (oldWidth <= maxSize && oldHeight <= maxSize) {
			return null;
		}
		
		// -- Constrain the larger dimension

		double ratio = (double) maxSize / ((oldWidth>oldHeight) ? oldWidth : oldHeight);
		
		int newWidth = (int) (oldWidth * ratio);
		int newHeight = (int) (oldHeight * ratio); 

		logVerbose("getReducedBitmap, Old: " + oldWidth + " x " + oldHeight + ", New: " + newWidth + " x " + newHeight);

		Bitmap result = null;

		Matrix matrix = new Matrix();
		// Scale factors are taken from the truncated integer sizes so the scaled image matches the
		// newWidth and newHeight logged above. The final true argument turns on filtering while
		// scaling.
		matrix.postScale((float) newWidth / oldWidth, (float) newHeight / oldHeight);
		matrix.postRotate(rotation);
		// resize the bitmap
		result = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);

		return result;
	}

}
