package activity;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class FileUtils {
	private static String logTag = "UtilsFileIO";

	public static void deleteFileTree(File path) {
		// Children go first because File.delete fails on a non-empty directory.
		if (path.isDirectory()) {
			for (File child : path.listFiles()) {
				if (child.isDirectory()) {
					deleteFileTree(child);
				} else {
					child.delete();
				}
			}
		}
		// Failures are ignored here; deleteRecursive checks existence afterwards.
		path.delete();
	}


	/**
	 * Deletes the file or directory and subdirectory.
	 *
	 * @param fileOrDirectoryName
	 *        - the path of the file to be deleted
	 */
	public static void deleteRecursive(String fileOrDirectoryName) {
		File fileOrDirectory = new File(fileOrDirectoryName);

		if (fileOrDirectory.exists()) {
			logWarning("deleteRecursive, Deleting: " + fileOrDirectoryName);
			deleteFileTree(fileOrDirectory);
		}
		if (fileOrDirectory.exists()) {
			logWarning("deleteRecursive, Did not delete: " + fileOrDirectoryName);
		}
	}

	/**
	 * Reads only the current entry, because ZipInputStream.read returns -1 at the entry's end. An
	 * existing file at the path is overwritten.
	 */
	private static boolean extractFile(ZipInputStream aZipStream, String aExtractedFileName) {
		boolean result = false;
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(aExtractedFileName))) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = aZipStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
			outputStream.close();
			result = true;
		}
		catch (Exception e) {
			logWarning("extractFile, Exception: " + e);
		}
		return result;
	}


	/**
	 * Return all the data from the file as an array of bytes
	 * @param path
	 * @return array of bytes read from the file
	 */
	public static byte[] readFileBytes(String path) {

		logVerbose("getFileContents, Path: " + path);
		
		File source			= new File(path);
		
		if (!source.exists()) {
			return null;
		}
		
		byte[] contents 	= null;
		int size 			= (int) source.length();
		byte[] data			= new byte[size];
 
		try {
			BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(source));
			buffer.read(data, 0, size);
			buffer.close();
			contents = data;
		}
		catch (Exception e) {
			logWarning("getFileContents, Exception:" + e + "( " + path + ")");
		}
		
		return contents;
	}


	private static void logError(String message) {
		Log.e(logTag, message);
	}

	
	private static void logVerbose(String message) {
		Log.v(logTag, message);
	}

	
	private static void logWarning(String message) {
		Log.w(logTag, message);
	}

    /**
     * Unzips the zip stream into the destination directory
     * @param aZipInputStream			The inputStream which contains the zip file
     * @param aDestinationDirectory
     * @return true if every file was extracted successfully
     */
    public static boolean unzip(InputStream aZipInputStream, String aDestinationDirectory) {
        boolean result = false;
        int count = 0;
		try {
			File destinationDirectory = new File(aDestinationDirectory);
			if (!destinationDirectory.exists()) {
				// mkdir creates only the last path level.
				destinationDirectory.mkdir();
			}

			// Canonical form resolves ".." and symlinks, so the containment check below compares
			// real paths.
			String destinationDirectoryRoot = destinationDirectory.getCanonicalPath();

			result = true;

			ZipInputStream zipInputStream = new ZipInputStream(aZipInputStream);
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry != null) {
				String entryName = zipEntry.getName();

				// Resolve file's absolute path
				// Then make sure the resulting absolute path lies inside the extraction root directory
				String filePath = destinationDirectoryRoot + File.separator + entryName;

				File fullPathDestFile = new File(filePath);
				String fullPath = fullPathDestFile.getCanonicalPath();
				// Entries such as "../x" that resolve outside the root stop the whole extraction;
				// files already written stay.
				if (!fullPath.equals(destinationDirectoryRoot)
						&& !fullPath.startsWith(destinationDirectoryRoot + File.separator)) {
					logError("unzip, Entry has relative path: " + entryName);
					result = false;
					break;
				}

				if (!zipEntry.isDirectory()) {
					// An archive may list a file without an entry for its folder.
					fullPathDestFile.getParentFile().mkdirs();
					boolean fileExtracted = extractFile(zipInputStream, filePath);
					if (fileExtracted) {
						count++;
					}
					// A failed file does not stop the loop; later entries are still extracted, but
					// the result stays false.
					result = result && fileExtracted;

				} else {
					fullPathDestFile.mkdirs();
				}

				zipInputStream.closeEntry();
				zipEntry = zipInputStream.getNextEntry();
			}

			zipInputStream.close();
        }
        catch (Exception e) {
            result = false;
            logWarning("unzip, Exception: " + e);
            // The stream is closed here as on success, so a failed bundle leaves no file open.
            try { aZipInputStream.close(); } catch (Exception ignored) { }
        }

		logVerbose("unzip, Extracted: " + count);
        return result;
    }
}
