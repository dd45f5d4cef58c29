package activity;

import android.os.Handler;
import android.os.Message;

/**
 * Repeating tick driven by a Handler on the creating thread's Looper. Each tick passes the message
 * code to the listener, not a running count.
 */
public class RepeatingTimer implements Handler.Callback {
    public interface TickListener {
        void onTick(int timerId);
    }

    private Handler handler = null;
    private boolean running = false;
    private long intervalMs;
    private int what;
    private TickListener listener;

    public RepeatingTimer(TickListener listener, int what, long intervalMs) {
        this.what = what;
        this.intervalMs = intervalMs;
        this.listener = listener;
        handler = new Handler(this);
    }

    public boolean isRunning() {
        return(running);
    }

    public void start() {
        schedule(intervalMs);
    }

    public void schedule(long delayMs) {
        // Clears any pending tick first, so at most one message with this code is ever queued.
        handler.removeMessages(what);
        handler.sendEmptyMessageDelayed(what, delayMs);
        running = true;
    }

    public void stop() {
        running = false;
        handler.removeMessages(what);
    }

    @Override
    public boolean handleMessage(Message message) {
        handler.removeMessages(what);
        if (running) {
            listener.onTick(what);
        }
        // Rechecked after onTick, so a listener that calls stop() prevents the next tick from
        // being scheduled, and one that calls schedule() keeps its own delay.
        if (running && !handler.hasMessages(what)) {
            // Schedule next tick
            //
            handler.sendEmptyMessageDelayed(what, intervalMs);
        }

        return(true);
    }
}
