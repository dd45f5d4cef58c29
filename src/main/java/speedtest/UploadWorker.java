/*
 * Uploads a random payload to one URL by writing a raw HTTP/1.0 POST over a plain socket,
 * reporting each written chunk to its listener. All instances share one static buffer that is
 * filled once with random bytes, and every upload sends that buffer chunkCount times. A normal
 * return lets run() report COMPLETED; exceptions are logged and rethrown so it reports FAILED.
 */
package speedtest;

import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;

public class UploadWorker extends TestWorker {

    /**
     * Number of times the shared buffer is written per upload.
     */
    final int chunkCount;

    public UploadWorker(TestListener listener, final String id, final String serverUrl, final int contentLength) {
        super(listener);
        chunkCount = 10000;
        params.putString("id", id);
        params.putString("serverUrl", serverUrl);
        params.putInt("contentLength", contentLength);
        // the random payload is shared by all workers and filled only once
        synchronized (initLock) {
            if (!seeded) {
                new SecureRandom().nextBytes(data);
                seeded = true;
            }
        }
    }

    static boolean seeded;
    /**
     * Shared 10 KiB payload (1024 * 10 = 10240 bytes), sent unchanged as every chunk.
     */
    static byte data[] = new byte[1024 * 10];
    /**
     * Dedicated monitor that guards seeded and the first fill of data across the threads that
     * create workers.
     */
    static Lock initLock = new Lock();

    static class Lock {

    }

    @Override
    void doWork() {
        String serverUrl = params.getString("serverUrl");
        // A missing URL returns normally, so run() reports COMPLETED for this worker.
        if (serverUrl == null) {
            Log.e("UploadWorker2", "DATA_SERVER_URL is null - not running upload test");
            return;
        }


        Socket socket = null;
        OutputStream socketStream = null;

        try {
            URL url = new URL(serverUrl);
            final String host = url.getHost();
            final String upstreamResource = url.getPath();
            // getPort returns -1 when the URL names no explicit port, and the check below turns
            // that into a failure.
            final int port = url.getPort();
            if (host == null) {
                Log.e("UploadWorker2", "URL host is null - not running upload test");
                return;
            }
            if (port <= 0) {
                // Failed, not completed, so the manager does not start it again at once.
                throw new IllegalArgumentException("Port is not set - not running upload test");
            }
            socket = new Socket(host, port);

            socketStream = socket.getOutputStream();

            if (socketStream == null) {
                Log.e("UploadWorker2", "Could not create socketStream - not running upload test");
                return;
            }

            // The HTTP/1.0 request head is written by hand. The declared length 102400000 equals
            // chunkCount * data.length = 10000 * 10240 bytes, the full body sent below.
            socketStream.write(("POST " + upstreamResource + " HTTP/1.0\r\nHost: "+ host +"\r\nContent-Type: application/octet-stream\r\nContent-Length: 102400000\r\n\r\n").getBytes());
            for (int i = 0; i < chunkCount; i++) {
                socketStream.write(data);
                socketStream.flush();
                // Progress is the buffer length, 10240 bytes per flushed chunk.
                listener.onProgress(this, System.currentTimeMillis(), data.length);
            }

        } catch (Exception e) {
            Log.e("UploadWorker2", "Exception writing data", e);
            throw new RuntimeException(e);
        } finally {
            // Closing a socket's output stream also closes the socket itself, so this one close
            // releases the connection.
            if (socketStream != null) {
                try {
                    Log.d("UploadWorker2", "Closing socket");
                    socketStream.close();
                } catch (Exception e) {
                    Log.e("UploadWorker2", "Exception closing socket", e);
                }
            }
        }
    }

}
