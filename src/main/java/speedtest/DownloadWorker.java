/*
 * Downloads one URL with an HTTP GET and reports every block read to its listener, with a
 * timestamp and byte count. The URL and id live in the worker's params, where the manager reads
 * them to attribute progress and to build a replacement worker.
 */
package speedtest;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadWorker extends TestWorker {

    public DownloadWorker(TestListener listener, final String id, final String serverUrl) {
        super(listener);
        params.putString("id", id);
        params.putString("serverUrl", serverUrl);
    }

    @Override
    void doWork() {
        String serverUrl = params.getString("serverUrl");
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        // Every failure, including a non-200 response, is logged and passed on, so run() reports
        // FAILED for this worker and the manager does not restart it.
        try {
            Log.i("SPEED", "About to download: " + serverUrl);

            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // getResponseCode blocks until the status line arrives, and only 200 is accepted.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP error code: " + responseCode);
            }

            inputStream = connection.getInputStream();
            // 512 KiB read buffer (1024 * 512 = 524288 bytes). Each read may return fewer bytes,
            // and the actual count, not the buffer size, is reported.
            byte[] data = new byte[1024 * 512];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                listener.onProgress(this, System.currentTimeMillis(), count);
            }
        } catch (Exception e) {
            Log.e("SPEED", "Downloader exception: ", e);
            // Wrapped in an unchecked exception because doWork declares no checked exception that
            // would carry it.
            throw new RuntimeException(e);
        } finally {
            // Close errors are ignored so that disconnect still runs.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
