/*
 * Relays two remote-session app events from ServiceMonitor to a listener. Construction binds the
 * service; once connected the object registers itself as an app-event observer and unbinds at
 * once, so delivery rests only on ServiceMonitor's observer list. onAppEvent then maps each known
 * event string to one listener call.
 */
package remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.obrinor.fixgenius.services.ServiceMonitor;

import app.context.ActivityProvider;

/**
 * Incoming messages of the remote session for the remote page. It registers with ServiceMonitor's
 * app events (binding once, as the one-shot monitor clients do) and passes on the session's
 * disconnect-started and close-requested events. ServiceMonitor holds observers weakly, so the
 * page keeps this object for as long as it wants the messages.
 */
public class RemoteSession implements ServiceConnection, ServiceMonitor.AppEventObserver {

    public interface RemoteSessionListener {
        void onCloseRequested();

        void onDisconnectStarted();
    }

    private static String TAG = "RemoteSession";
    private final RemoteSessionListener listener;
    /**
     * Taken from ActivityProvider at construction and reused for the unbind, so bind and unbind go
     * through the same context.
     */
    private Context context;

    public RemoteSession(RemoteSessionListener listener) {
        this.listener = listener;
        this.context = ActivityProvider.getInstance().getContext();
        // Registration happens later, in onServiceConnected, not before this constructor returns.
        context.bindService(new Intent(context, ServiceMonitor.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onAppEvent(String appEvent) {
        // Any other event string is ignored.
        if ("--app-event-disconnect-started--".equals(appEvent)) {
            listener.onDisconnectStarted();
        } else if ("--app-event-close-requested--".equals(appEvent)) {
            listener.onCloseRequested();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.v(TAG, "onServiceConnected");
        // The observer list outlives the binding, so the binding is only needed to register.
        ((ServiceMonitor.FocusHubBinder) binder).getService().addAppEventObserver(this);
        context.unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; the observer registration does not depend on the binding staying up.
        Log.v(TAG, "onServiceDisconnected");
    }
}
