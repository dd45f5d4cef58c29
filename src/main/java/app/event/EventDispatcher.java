/*
 * Passes page commands, page events and get or set command responses to one EventListener. Each
 * dispatch wraps the call in a Runnable posted to a Handler on the main looper, so the listener
 * always runs on the main thread, in the order the posts were made.
 */
package app.event;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands page commands, page events and command responses to a listener on the main looper. Each
 * dispatch is posted, so it runs later even when the caller is on the main thread: doCommand
 * dispatches while it holds the response lock and only then waits.
 */
public class EventDispatcher {

    /** Put before a command's JSON array; the listener cuts it off again. */
    private static final String COMMAND_PREFIX = "doCmd:";

    public interface EventListener {
        void handleCommand(String pageCmd);
        void handlePageEvent(String pageEvent);
        void handleGetCommandResponse(String cmdToken, boolean success, String result);
        void handleSetCommandResponse(String cmdToken, boolean success, String result);
    }

    private final EventListener listener;
    /**
     * Bound to the main looper whatever thread builds the dispatcher.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public EventDispatcher(EventListener listener) {
        this.listener = listener;
    }

    public void dispatchCommand(final String json) {
        // For example, the json "[1]" reaches the listener as "doCmd:[1]".
        handler.post(() -> listener.handleCommand(COMMAND_PREFIX + json));
    }

    public void dispatchPageEvent(final String pageEvent) {
        handler.post(() -> listener.handlePageEvent(pageEvent));
    }

    public void dispatchGetCommandResponse(final String cmdToken, final boolean success, final String result) {
        handler.post(() -> listener.handleGetCommandResponse(cmdToken, success, result));
    }

    public void dispatchSetCommandResponse(final String cmdToken, final boolean success, final String result) {
        handler.post(() -> listener.handleSetCommandResponse(cmdToken, success, result));
    }
}
