/*
 * Fakes a Wi-Fi measurement: each start samples one throughput from TrafficSimulator and later
 * passes it to the listener, which never gets an error.
 */
package lanspeed;

import app.context.TrafficSimulator;

import java.util.Timer;
import java.util.TimerTask;

public class DemoSpeedTest implements SpeedTest {
    private final Timer timer = new Timer();

    @Override
    public void start(final Listener listener) {
        // Sampled when start is called, not when the task fires.
        final double speedMbps = TrafficSimulator.sampleThroughput();
        // Answers once after three seconds on the timer's thread, like the WAN demo tester.
        timer.schedule(new TimerTask() {
            public void run() {
                listener.onSpeedResult(speedMbps);
            }
        }, 3000);
    }
}
