/*
 * Subclasses implement processMessage. sendMessage packs an id and an argument into a Message, and
 * the handler callback unpacks them, returning true so the message counts as handled.
 */
package app.messaging;

import android.os.Handler;
import android.util.Log;

/**
 * Carries messages from any thread to processMessage on the looper of the thread that created the
 * messenger, so a worker thread reports back on the thread that started it.
 */
public abstract class MessengerBase {
    private static final String logTag = "MessengerBase";
    /**
     * A Handler built without a looper binds to the current thread's looper, so the messenger must
     * be created on a thread that has one.
     */
    private final Handler handler = new Handler(message -> {
        processMessage(message.what, message.obj);
        return true;
    });

    protected abstract void processMessage(int msgId, Object msgArg);

    public void sendMessage(int msgId, Object msgArg) {
        handler.sendMessage(handler.obtainMessage(msgId, msgArg));
    }

    public static void logWarning(String message) { Log.w(logTag, message); }

    public static void logError(String message) { Log.e(logTag, message); }
}
