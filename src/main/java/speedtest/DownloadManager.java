/*
 * Runs a timed download test: one worker per URL on a fixed pool, each restarted as soon as it
 * completes while the test is running, with bytes tallied per worker and in a combined total. The
 * manager is both a TestWorker, reporting its own state to its listener, and the TestListener of
 * every worker it creates. Worker progress and state changes therefore flow back into its shared
 * stats map. When the time window ends, the results are finished and reported.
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

public class DownloadManager extends TestWorker implements TestListener {

    private String[] urls;
    private final int count;
    private final int timeoutSeconds;
    private final ExecutorService executor;
    /**
     * Workers that have been created but have not yet completed or failed; changed only inside the
     * synchronized onStateChanged.
     */
    private final List pending = new ArrayList();
    /**
     * Keys are worker ids such as download:00 plus combined_results; values are DownloadStats.
     */
    private final Map stats;

    public DownloadManager(TestListener listener, final int timeoutSeconds, final String urls[]) {
        super(listener);
        this.urls = urls;
        count = urls.length;
        this.timeoutSeconds = timeoutSeconds;
        // One thread per URL, so every initial worker starts at once and restarted workers reuse
        // the threads. An empty array gives a pool size of zero, which newFixedThreadPool rejects
        // with IllegalArgumentException.
        executor = Executors.newFixedThreadPool(count);
        stats = new HashMap();
    }

    @Override
    public void doWork() throws InterruptedException {
        final long ts = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            // Two-digit ids, so index 3 becomes download:03. The id is stored in the worker's
            // params and carried into restarts, so a restarted worker adds to the same stats
            // entry.
            final String id = String.format("download:%02d", i);
            stats.put(id, DownloadStats.create(id, ts));
            final String serverUrl = urls[i];
            executor.submit(new DownloadWorker(this, id, serverUrl));
        }
        stats.put("combined_results", DownloadStats.create("combined_results", ts));
        // The executor has not been shut down yet, so this waits the whole timeout (unless
        // interrupted) while workers keep restarting. shutdownNow then interrupts whatever is
        // still running.
        executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
        executor.shutdownNow();
        // Every entry, combined included, is closed with the same finish time before any is
        // reported.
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
        // Looks up the entry by the worker's id param and adds the byte count both to it and to
        // the combined entry.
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

                // this.state is the manager's own state. It is RUNNING only while run() is inside
                // doWork, so completions after the test window ends are not restarted.
                if (this.state != TestState.RUNNING) {
                    break;
                }

                // schedule a new download
                BaseBundle workerParams = worker.getParams();
                final String id = workerParams.getString("id");
                final String serverUrl = workerParams.getString("serverUrl");
                executor.submit(new DownloadWorker(this, id, serverUrl));
                break;
            // Failed workers are dropped without a restart, so that URL adds nothing for the rest
            // of the test.
            case FAILED:
                pending.remove(worker);
                break;
        }
    }

    @Override
    public Map getResults() {
        return stats;
    }
}
