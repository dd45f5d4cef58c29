/*
 * Fake speed tester that picks a simulated speed and records its byte count in the
 * TrafficSimulator counters right away. It reports both values to the listener 3000 ms later on
 * the Timer's background thread.
 */
package app.speedtest;

import app.context.TrafficSimulator;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class DemoSpeedTester implements SpeedTester {
    private final Timer timer = new Timer();
    private WeakReference listener;

    @Override
    public void start(ResultListener listener, String testType) {
        this.listener = new WeakReference(listener);
        double speedMbps;
        long bytes;
        if ("wan-down".equals(testType)) {
            speedMbps = TrafficSimulator.sampleLatency();
            bytes = TrafficSimulator.toBytes(speedMbps, 3.0);
            TrafficSimulator.incrementTx(bytes);
        } else {
            speedMbps = TrafficSimulator.sampleJitter();
            bytes = TrafficSimulator.toBytes(speedMbps, 3.0);
            TrafficSimulator.incrementRx(bytes);
        }
        TimerTask task = new TimerTask() {
            public void run() {
                // Reads the field when the task runs, so a task scheduled by an earlier start
                // reports to the latest listener, and reports nothing once that listener is
                // garbage-collected.
                ResultListener confirmedListener = (ResultListener) DemoSpeedTester.this.listener.get();
                if (confirmedListener != null) {
                    confirmedListener.onResult(speedMbps, bytes);
                }
            }
        };

        timer.schedule(task, 3000);
    }
}
