/*
 * Base for speed test tasks. run wraps the subclass's doWork in state reporting, moving from
 * CREATED to RUNNING to COMPLETED, or to FAILED on any throwable.
 */
package speedtest;

import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public abstract class TestWorker implements Runnable {

    public TestWorker(TestListener listener) {
        this.listener = listener;
        params = new Bundle();
        // CREATED is reported from inside this constructor, before any subclass constructor body
        // has added entries to params.
        setState(TestState.CREATED);
    }

    abstract void doWork() throws InterruptedException;

    protected TestListener listener;
    protected Bundle params;
    protected TestState state;
    protected Throwable error;

    private void setState(TestState state) {
        this.state = state;
        listener.onStateChanged(this, state);
    }

    public Bundle getParams() {
        return params;
    }

    public Map getResults() {
        return null;
    }

    @Override
    public void run() {
        try {
            setState(TestState.RUNNING);
            doWork();
            setState(TestState.COMPLETED);
        } catch (Throwable e) {
            Log.e("SPEED", "ERROR", e);
            error = e;
            setState(TestState.FAILED);
        }
    }
}
