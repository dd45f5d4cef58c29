/*
 * Starts a speed test by id and reports speed and bytes, or an error.
 */
package app.speedtest;

public interface SpeedTester {
    interface ResultListener {
        void onResult(double speedMbps, long bytes);
        void onError(String message);
    }

    void start(ResultListener listener, String testId);
}
