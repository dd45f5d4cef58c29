/*
 * Runs a timed WAN download or upload test and turns its sample series into one speed figure.
 * start checks the URL list for the requested direction, then submits a DownloadManager or
 * UploadManager to a new single-thread executor, with this object as its TestListener. Workers
 * report state changes to onStateChanged, which tracks them in activeTasks. On completion,
 * processResults sums all samples into a byte total, takes the best windowed average as the speed
 * and sends both to the weakly held listener; a failure or missing results produce the error "Test
 * Failed".
 */
package app.speedtest;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import measurement.DownloadStats;
import speedtest.DownloadManager;
import speedtest.TestListener;
import speedtest.TestState;
import speedtest.TestWorker;
import speedtest.UploadManager;

public class WanSpeedTester implements SpeedTester, TestListener {
    /**
     * Weak, so a pending test never keeps the caller alive; reports are silently dropped once the
     * listener is collected.
     */
    private WeakReference listenerRef;
    private static String logTag = "WanSpeedExampleVendor1";
    private ExecutorService executor;

    private final int durationSeconds = 30;
    private final String[] downUrls;
    private final String[] upUrls;
    private final List activeTasks = new ArrayList();


    private String testType;

    /**
     * Null URL arrays become empty, so the length checks in start need no null test.
     */
    public WanSpeedTester(String[] downUrls, String[] upUrls) {
        if (downUrls == null) {
            this.downUrls = new String[0];
        } else {
            this.downUrls = downUrls;
        }

        if (upUrls == null) {
            this.upUrls = new String[0];
        } else {
            this.upUrls = upUrls;
        }
    }

    private void reportFailure() {
        ResultListener listener = (ResultListener) listenerRef.get();
        if (listener != null) {
            listener.onError("Test Failed");
        }
    }

    private void reportSpeed(long bytes, double speedMbps) {
        ResultListener listener = (ResultListener) this.listenerRef.get();
        if (listener != null) {
            listener.onResult(speedMbps, bytes);
        }
    }

    // Highest average over any run of up to four consecutive samples.
    private long maxWindowAverage(ArrayList samplesData) {
        // get rid of the first three (discarding them)
        List samples = (samplesData.size() > 3) ? samplesData.subList(3, samplesData.size()) : samplesData;
        // Once the first three are dropped, [10, 20, 30, 40, 50] gives a window of 4 and start
        // positions 0 and 1, averaging 25 and 35, so 35 is returned. A null sample adds nothing
        // but still counts in the divisor.
        int windowSize = (samples.size() < 4) ? samples.size() : 4;
        int endIndex = (samples.size() - windowSize);
        long maxAverage = Long.valueOf(0);
        for (int i = 0; i <= endIndex; i++) {
            Long sum = Long.valueOf(0);
            for (int j = 0; j < windowSize; j++) {
                Long value = (Long) samples.get((i + j));
                if (value != null) {
                    sum += value;
                }
            }
            // Integer division truncates the average toward zero.
            long average = sum / windowSize;
            if (average > maxAverage) {
                maxAverage = average;
            }
        }
        return maxAverage;
    }

    public void start(ResultListener listener, String testId) {
        this.listenerRef = new WeakReference(listener);
        // Only the two known ids are checked; any other id skips this check and runs the upload
        // branch below.
        if (("wan-down".equals(testId) && this.downUrls.length == 0) || ("wan-up".equals(testId) && this.upUrls.length == 0)) {
            Log.e("SPEED", "missing urls");
            reportFailure();
            return;
        }
        // A fresh single-thread pool on each start; the manager runs there and calls back from it,
        // and the pool's thread ends once the manager is done.
        this.executor = Executors.newFixedThreadPool(1);
        if ("wan-down".equals(testId)) {
            this.executor.submit(new DownloadManager(this, this.durationSeconds, this.downUrls));
        } else {
            this.executor.submit(new UploadManager(this, this.durationSeconds, this.upUrls));
        }
        // Shutdown lets the submitted manager run to completion while refusing further tasks.
        this.executor.shutdown();
        this.testType = testId;
    }

    public void onProgress(TestWorker worker, long bytesTransferred, long totalBytes) {
    }

    /**
     * Synchronized so state callbacks cannot change activeTasks concurrently. The state tests are
     * independent, so COMPLETED both processes results and removes the worker.
     */
    public synchronized void onStateChanged(TestWorker worker, TestState newState) {
        if (newState == TestState.CREATED) {
            this.activeTasks.add(worker);
        }
        if (newState == TestState.COMPLETED) {
            processResults(worker.getResults());
        }
        if (newState == TestState.FAILED) {
            reportFailure();
        }
        if (newState == TestState.COMPLETED || newState == TestState.FAILED) {
            this.activeTasks.remove(worker);
        }
    }

    void processResults(Map results) {
        Log.i("SPEED", "processResults");
        // Only the combined series under this key is used; when it is absent the test reports
        // failure.
        DownloadStats allResult = (DownloadStats) results.get("combined_results");
        if (allResult == null) {
            Log.i("SPEED", "ERROR: no results");
            reportFailure();
            return;
        }
        Log.i("SPEED", "got result");
        ArrayList<Long> samples = allResult.getSamples();
        Long totalBytes = 0L;
        // The byte total includes the first three samples that maxWindowAverage drops from the
        // speed.
        Iterator<Long> bytesIt = samples.iterator();
        while(bytesIt.hasNext()) {
          totalBytes += bytesIt.next();
        }

        long speed;
        if ("wan-up".equals(this.testType)) {
            speed = maxWindowAverage(samples);
            Log.d(logTag, "Fastest window speed: " + speed);
        } else {
            speed = maxWindowAverage(samples);
        }
        // Multiplies by 8 and divides by one million in float precision, so an average of
        // 1,250,000 gives 10.0.
        double mbps = (float)(speed * 8L) / 1000000f;
        Log.i("SPEED", "mbps: " + mbps);
        reportSpeed(totalBytes, mbps);
    }
}
