/*
 * Counts bytes into per-second buckets measured from a start time and, once finished, freezes the
 * counts and fixes how many seconds they cover. Callers update from any thread, call finish with
 * the end time, then read getSamples or log with report; all bucket access is synchronized on the
 * instance.
 */
package measurement;

import android.util.Log;

import java.util.ArrayList;

/**
 * Bytes transferred by one transfer (or by all of them together), counted per 1-second bucket
 * from the start time. update is called from many worker threads at once.
 */
public class DownloadStats {
    private final String id;
    private final long startMs;
    /**
     * -1 means not finished; any value of 0 or more makes update ignore further bytes.
     */
    private long finishMs = -1;
    private final ArrayList<Long> buckets = new ArrayList<>();

    private DownloadStats(String id, long startMs) {
        this.id = id;
        this.startMs = startMs;
    }

    public static DownloadStats create(String id, long startMs) {
        return new DownloadStats(id, startMs);
    }

    public synchronized void update(long tsMs, long bytes) {
        if (finishMs >= 0) return;
        // A timestamp 2500 ms after start lands in bucket 2; buckets 0 to 2 are first added as
        // zeros if missing.
        int bucket = (int) ((tsMs - startMs) / 1000);
        while (buckets.size() <= bucket) {
            buckets.add(0L);
        }
        buckets.set(bucket, buckets.get(bucket) + bytes);
    }

    public synchronized void finish(long tsMs) {
        finishMs = tsMs;
    }

    /**
     * One entry per second from start to finish (a started second counts), 0 where nothing came.
     */
    public synchronized ArrayList<Long> getSamples() {
        // Finished 4200 ms after start gives (4200 + 999) / 1000 = 5 entries; buckets beyond that
        // are cut off and missing ones padded with 0. Unfinished, it is just the buckets filled so
        // far.
        int count = (finishMs < 0) ? buckets.size() : (int) ((finishMs - startMs + 999) / 1000);
        ArrayList<Long> samples = new ArrayList<>(buckets.subList(0, Math.min(count, buckets.size())));
        while (samples.size() < count) {
            samples.add(0L);
        }
        return samples;
    }

    public void report() {
        ArrayList<Long> samples = getSamples();
        long total = 0;
        for (long bytes : samples) {
            total += bytes;
        }
        Log.i("SPEED", id + ": " + total + " bytes in " + (finishMs - startMs) + " ms, per second: " + samples);
    }
}
