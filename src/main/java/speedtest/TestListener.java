/*
 * Callback a worker uses to report bytes moved, with a timestamp, and its state changes.
 */
package speedtest;

public interface TestListener {
    public void onProgress(TestWorker worker, long ts, long bytes);
    public void onStateChanged(TestWorker worker, TestState state);
}
