/*
 * Runs a timed upload test built the same way as the download test: one UploadWorker per URL on a
 * fixed pool, each restarted on completion while the manager is running, with bytes counted per
 * worker and in a combined_results entry. It listens to its own workers and also reports its own
 * state to its listener. Stats reuse the DownloadStats type. When the window closes, all entries
 * are finished with one timestamp and reported.
 */
package speedtest;

import android.os.BaseBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import measurement.DownloadStats;

public class UploadManager extends TestWorker implements TestListener {

    String[] urls;
    private final int count;
    private final int timeoutSeconds;
    private final ExecutorService executor;
    private final List pending = new ArrayList();
    private final Map stats;

    public UploadManager(TestListener listener, final int timeoutSeconds, final String[] urls) {
        super(listener);
        this.urls = urls;
        count = urls.length;
        this.timeoutSeconds = timeoutSeconds;
        // The pool size equals the URL count; an empty array gives zero, which newFixedThreadPool
        // rejects.
        executor = Executors.newFixedThreadPool(count);
        stats = new HashMap();
    }

    @Override
    public void doWork() throws InterruptedException {
        final long ts = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            // Index 0 becomes upload:00, and the same id is copied to any replacement worker.
            final String id = String.format("upload:%02d", i);
            stats.put(id, DownloadStats.create(id, ts));
            final String serverUrl = urls[i];
            // Initial workers get a content length of 512 KiB (1024 * 512 = 524288 bytes) in their
            // params.
            executor.submit(new UploadWorker(this, id, serverUrl, 1024 * 512));
        }
        stats.put("combined_results", DownloadStats.create("combined_results", ts));
        // Blocks for the full timeout because the pool is still open; shutdownNow afterwards
        // interrupts any worker mid-upload.
        executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
        executor.shutdownNow();
        final long finishTime = System.currentTimeMillis();
        Iterator iterator = stats.keySet().iterator();
        while (iterator.hasNext()) {
            DownloadStats dlStats = (DownloadStats) stats.get(iterator.next());
            dlStats.finish(finishTime);
        }
        iterator = stats.keySet().iterator();
        while (iterator.hasNext()) {
            DownloadStats dlStats = (DownloadStats) stats.get(iterator.next());
            dlStats.report();
        }
    }

    @Override
    public void onProgress(TestWorker worker, long ts, long count) {
        final String id = worker.getParams().getString("id");
        final DownloadStats dlStats = (DownloadStats) stats.get(id);
        dlStats.update(ts, count);
        final DownloadStats combinedStats = (DownloadStats) stats.get("combined_results");
        combinedStats.update(ts, count);
    }

    @Override
    public synchronized void onStateChanged(TestWorker worker, TestState state) {
        switch (state) {
            case CREATED:
                pending.add(worker);
                break;
            case RUNNING:
                break;
            case COMPLETED:
                pending.remove(worker);

                // Restarts happen only while the manager's own run() is inside doWork; after the
                // window ends, completions just leave the pending list.
                if (this.state != TestState.RUNNING) {
                    break;
                }

                // schedule a new upload
                BaseBundle workerParams = worker.getParams();
                final String id = workerParams.getString("id");
                final String serverURL = workerParams.getString("serverUrl");
                // Replacements carry a 1 MiB content length (1024 * 1024 = 1048576), double the
                // initial 524288.
                executor.submit(new UploadWorker(this, id, serverURL, 1024 * 1024));
                break;
            case FAILED:
                // No retry follows a failure.
                pending.remove(worker);
                break;
        }
    }

    @Override
    public Map getResults() {
        return stats;
    }
}
