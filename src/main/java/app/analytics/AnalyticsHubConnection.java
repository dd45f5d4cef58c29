package app.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.context.SessionStore;

import com.obrinor.fixgenius.services.AppAnalyticsHub;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

 //
//  AnalyticsHubConnection.java
//
//  Implements the ServiceConnection interface so that we may communicate
//  with the analytics hub.
//

public class AnalyticsHubConnection implements ServiceConnection {
    /**
     * Holds events until the hub is bound. It is also the lock for hub, connected and contextRef.
     */
    private ArrayList pendingEvents = new ArrayList();
    private AppAnalyticsHub hub = null;
    private boolean connected = false;
    /** True from a bind request until disconnect, even while the hub has not connected yet. */
    private boolean bound = false;
    /**
     * Weak, so this connection does not keep the context alive. It is cleared on disconnect and on
     * service disconnect, after which bindToHub only logs and returns.
     */
    private WeakReference contextRef;

    //
    //  Construction - meh!
    //
     public AnalyticsHubConnection(Context context)  {
        contextRef = new WeakReference(context);
        connected = false;
    }

    //
    //  bindToHub - Connects to our analytics hub.
    //  This is an Async call
    //
   private void bindToHub() {
        Context context;

         synchronized(pendingEvents) {
             logDebug("connectToAppAnalyticsHub");

             if (contextRef == null) {
                 logError("connectToAppAnalyticsHub, No context not initialised");
                 return;
             }
             context = (Context)contextRef.get();
             if (context == null) {
                 logError("connectToAppAnalyticsHub, Context has closed");
                 return;
             }

             // The bind is asynchronous. onServiceConnected later sets hub and flushes the queue.
             if (context.bindService( new Intent(context, AppAnalyticsHub.class), this, Context.BIND_AUTO_CREATE)) bound = true;
         }
    }

    //
    //  flushEvents - Sends all pending events to the logging hub.
    //
      private void flushEvents() {

         synchronized(pendingEvents) {
             logDebug("doSendAppAnalyticsEvents, Queue size: " + pendingEvents.size());

             if (hub == null) {
                 logError("doSendAppAnalyticsEvents, Not connected to logger hub");
                 return;
             }
             if (pendingEvents.size() > 0) {
                 // The list is cleared only after it is handed to the hub. With no hub, events
                 // stay queued.
                 hub.sendEvents(pendingEvents);
                 pendingEvents.clear();
             }
         }

     }

    //
    //  logError - error logging wrapper
    //
    private static void logError(String message) {
           Log.e("AppAnalyticsClient", message);
    }

  //
  //  logDebug - debug logging wrapper
  //
  private static void logDebug(String message) {
        Log.v("AppAnalyticsClient", message);
  }

  //
  //  logWarning - warning logging wrapper
  //
  private static void logWarning(String message) {
        Log.w("AppAnalyticsClient", message);
  }

    //
    //  disconnect - Disconnects the analytics hub
    //
    public void disconnect() {
        AppAnalyticsHub hubToUnbind;
        WeakReference contextRefToUnbind;
        Context context;

         synchronized(pendingEvents) {
             boolean wasBound = bound;
             hubToUnbind = this.hub;
             // State is zeroed before unbinding, so callbacks arriving afterwards find no hub and
             // an empty queue.
             contextRefToUnbind = contextRef;

             // Even if there is a lingering reference to the binder
             // in callbacks, we have zeroed the member.
             this.hub = null;
             contextRef = null;
             connected = false;
             bound = false;
             pendingEvents.clear();

             // Nothing to do. A bind still waiting for its hub is undone too, so it never connects.
             if (hubToUnbind == null && !wasBound) return;
             if (contextRefToUnbind == null) return;

             context = (Context)contextRefToUnbind.get();
             if (context != null) {
                 context.unbindService( this );
             }
         }
    }

    //
    //  recordEvent - Records an event to server-side logging
    //
     public void recordEvent(AnalyticsEvent event) {

         // Don't do work if recording is not enabled
         String allowRecording = SessionStore.getInstance().getValue("app-analytics-enabled");
         // Only the exact string "true" enables recording. Null or any other value drops the
         // event.
         if ((allowRecording == null) || !allowRecording.equals("true"))  {
             logDebug("recordAppAnalyticsEvent, Analytics is turned off on this app version");
             return;
         }

         // Stash the event
         synchronized(pendingEvents) {
             pendingEvents.add(event);

             // Send to server, or setup first connection
             if (!connected) {
                 // While not connected, every recorded event issues another bind request.
                 bindToHub();
             } else {
                 if (hub != null) flushEvents();
             }
         }

    }

    //
    //  setAuthorised - Sets the authorised state
    //
     public void setAuthorised(Boolean authorised) {
        logDebug("setAppAnalyticsAuthorised, Authorised: " + authorised);
        SessionStore.getInstance().setActive(authorised);
    }

    //
    //  onServiceConnected - Called when we have connected to the logging hub
    //
     public void onServiceConnected(ComponentName className,
                                    IBinder service) {

         synchronized (pendingEvents) {
             logDebug("onServiceConnected");
             if (service == null) {
                 logWarning( "onServiceConnected, onServerConnected return null service");
                 return;
             }

             // The binder must be the hub's AnalyticsBinder; any other binder type throws
             // ClassCastException.
             hub = ((AppAnalyticsHub.AnalyticsBinder)service).getService();
             if (hub == null) {
                 logWarning("onServiceConnected, Could not get connection to logger service");
                 return;
             }

             // flushEvents runs after this block and takes the same lock itself.
             connected = true;
         }

         // Flush
         flushEvents();
    }

    //
    //  onServiceDisconnected - Called when we have disconnected from the logging hub
    //
     public void onServiceDisconnected(ComponentName className) {
         logDebug("onServiceDisconnected");

         synchronized(pendingEvents) {
             hub = null;
             // With the context gone, a later bindToHub returns early, so this object does not
             // reconnect.
             contextRef = null;
             connected = false;
         }

     }
}
