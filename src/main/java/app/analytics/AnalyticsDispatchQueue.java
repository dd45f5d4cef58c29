package app.analytics;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import activity.RepeatingTimer;
import activity.ServerTimeFetcher;
import activity.Utils;
import app.context.SessionStore;
import app.http.HttpRequestThread;
import app.http.HttpRequestThread.NetworkRoute;

/**
 * Events are appended to pending.txt under storageDir. When sending, they are moved into
 * inflight.txt, which is deleted only after a 200. Sending needs a server time, fetched on the
 * default route first and on the cellular route if the fetch timer fires.
 */
public class AnalyticsDispatchQueue implements ServerTimeFetcher.TimeCallback,
                                               HttpRequestThread.ResponseCallback,
                                               RepeatingTimer.TickListener {

	private File		 storageDir = null;
    private String sendUrl = null;
    private Object lock = new Object();
    private int pendingCount = 0;
    private int errorCount = 0;
    /**
     * Offset in ms from the local clock to the server clock. Null means no time yet, so
     * trySendPending fetches before sending.
     */
    private Long serverTimeBase = null;
    private NetworkRoute route = null;

    private ServerTimeFetcher defaultTimeFetcher = null;
    private ServerTimeFetcher cellularTimeFetcher = null;
    private boolean defaultRouteFetching = false;
    private boolean cellularRouteFetching = false;

    private boolean inFlight = false;

    /**
     * Ids 1, 2 and 3 must match the branches in onTick.
     */
    private RepeatingTimer settleTimer = new RepeatingTimer(this, 1, 20000L);
    private RepeatingTimer retryTimer = new RepeatingTimer(this, 2, 30000L);
    private RepeatingTimer fetchTimer = new RepeatingTimer(this, 3, 3000L);

    //
	//  Constructor
	//
	public AnalyticsDispatchQueue(File storageDir) {

        this.storageDir = storageDir;
        this.pendingCount = 0;
        this.inFlight = false;

        // Get the time fetchers going
        defaultTimeFetcher = new ServerTimeFetcher(NetworkRoute.Default, this);
        cellularTimeFetcher = new ServerTimeFetcher(NetworkRoute.Cellular, this);

        // Get the target URL.
        sendUrl = SessionStore.getInstance().getValue("app-analytics-send-url");
        if (sendUrl == null)
            logWarning("AppAnalyticsDispatchQueue, No logging endpoint specified");

     }

    //
    //  appendEvents - Appends the supplied events to the persistent list.
    //  Returns false if any of them could not be written.
    //
    private boolean appendEvents(ArrayList events, String filePath) {
        // File names are relative to storageDir.
        File storeFile = new File(storageDir, filePath);
        PrintWriter pw = null;

        // Append to file
        try {

            // Buffered reader and file access
            FileWriter fos = new FileWriter(storeFile, true);
            BufferedWriter bw = new BufferedWriter(fos);
            pw = new PrintWriter(bw);

            for (int i = 0; i < events.size(); i++) {
                // Each element must be a JSONObject. Any other type throws, and the exception is
                // logged, leaving later events unwritten; the earlier ones are still written.
                JSONObject event = (JSONObject)events.get(i);
                String eventJson = event.toString();

                // One JSON event per line. readEvents parses the file line by line.
                pw.println(eventJson);
            }
            pw.close();
            // PrintWriter keeps write errors to itself until asked.
            return !pw.checkError();

        } catch (Exception e) {
            logError("appendSavedEvents, Exception: " + e);
            if (pw != null) pw.close();
        }
        return false;

    }

    //
    //  flushPendingEvents - Sends the current set of pending events to the server.
    //                      We have a pre-determined set of events in the persistent store
    //
    private void flushPendingEvents() {
        logDebug("doSendPendingEvents");

        synchronized(lock) {

            // copy the pending events to the in-flight queue
            boolean copied = appendEvents(readEvents("pending.txt"), "inflight.txt");

            // Zero the pending queue
            File pendingFile = new File(storageDir, "pending.txt");
            // Pending lines are merged into in-flight before this delete. In-flight lines kept
            // from an earlier failed send therefore go out again with the new ones. A failed copy
            // keeps the pending file, to be copied again with the next send.
            if (copied) pendingFile.delete();
            pendingCount = 0;

            // Read in this list, and send.
            ArrayList events = readEvents("inflight.txt");
            long nowTime = Utils.currentTimeMillis();
            // Adds the server offset to get the server clock in ms. The headers take seconds.
            long serverTime = nowTime + serverTimeBase;

            JSONObject headers = Utils.makeSignedHeaders(serverTime/1000);
            byte body[] =  serializeEvents(events);

            // The reply comes back through onResponse, which clears inFlight.
            HttpRequestThread.sendPost(route, sendUrl, headers, body, 5L, this);
        }

    }

    //
    //  logError - error logging wrapper
    //
    private static void logError(String message) {
        Log.e("AppAnalyticsDispatchQueue", message);
    }

    //
    //  fetchServerTime - Fetches the server time.  We try this in the default route, and
    //                  if it does not answer in time the cellular route.
    //
    private void fetchServerTime() {
        logDebug("fetchServerTime");

        // Set both fetching
        serverTimeBase = null;
        // Both flags start true, so a failure from the default route is not treated as total
        // failure. The cellular flag stays set until the fetch timer has started that route and it
        // reports.
        defaultRouteFetching = true;
        cellularRouteFetching = true;

        // First try default
        defaultTimeFetcher.fetchServerTime();

        // Start the fetch timer - if no one has returned within a reasonable time, then start another one
        fetchTimer.start();
    }

    //
    //  readEvents
    //
    private ArrayList readEvents(String filePath) {

        File storeFile = new File(storageDir, filePath);
        FileInputStream fis = null;
        ArrayList result = new ArrayList();

        // Open the file
        try {
            // A missing file just means nothing was saved, and an empty list is returned.
            fis = new FileInputStream (storeFile);
        } catch (Exception e) {
            logDebug("getSavedEvents, No saved events");
        }
        if (fis == null) return result;

        // Read all the events, bail on exception
        try {

            // Use buffered reader to read the file
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                // Each line is parsed as one event. A malformed line is logged and skipped, so
                // the events after it are still read.
                try {
                    AnalyticsEvent event = new AnalyticsEvent(line);
                    result.add(event);
                } catch (JSONException e) {
                    logError("getSavedEvents, Skipped line: " + e);
                }
            }
            br.close();

        } catch (Exception e) {
            logError("getSavedEvents, Exception: " + e);
            try { fis.close(); } catch (Exception ignored) { }
        }

        // Done
        return result;
    }

    //
    //  serializeEvents - Returns a UTF8 JSON string representing the events
    //
    private byte[] serializeEvents(ArrayList events) {
       StringBuilder sb = new StringBuilder();

       for (int i = 0; i < events.size(); i++) {
           JSONObject event = (JSONObject)events.get(i);
           String eventJson = event.toString();

           sb.append(eventJson);
           sb.append("\n");
       }

       // Newline-delimited JSON objects, not a JSON array, encoded as UTF-8.
       return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

   //
   //  trySendPending - Sends all pending events down the transport layer,
   //                      fetching the server time first if we have none.
   //                      Does nothing if already transmitting.
   //
     private void trySendPending() {
         // Prevents overlapping sends. inFlight is cleared in onResponse, or once every time fetch
         // route has failed.
         if (inFlight) {
             logWarning("sendPendingEvents, Events already in-flight");
             return;
         }

         inFlight = true;

        if (serverTimeBase == null) {
            fetchServerTime();
        } else
            flushPendingEvents();
    }

    //
    //  logDebug - debug logging wrapper
    //
     private static void logDebug(String message) {
            Log.v("AppAnalyticsDispatchQueue", message);
    }

    //
    //  logWarning - warning logging wrapper
    //
    private static void logWarning(String message) {
        Log.w("AppAnalyticsDispatchQueue", message);
    }

    //
    //  onTimeReceived - Called when we have attempted to get some server time.
    //
    @Override
    public void onTimeReceived(NetworkRoute route, long seconds) {
        logDebug("onServerTimeReceived, Routing: " + route + ", Time Now: " + seconds);
        synchronized (lock) {

            // Keep records as to the current attempt
            if (route == NetworkRoute.Default) {
                logDebug("onServerTimeReceived, Default route reporting");
                defaultRouteFetching = false;
            }
            if (route == NetworkRoute.Cellular) {
                logDebug("onServerTimeReceived, Cellular route reporting");
                cellularRouteFetching = false;
            }

            // Term if we already received a time
            if (serverTimeBase != null) {
                logDebug("onServerTimeReceived, Time already received");
                fetchTimer.stop();
                return;
            }

            // Check if we were successful - if so then try to send the pending package
            if (seconds > 0) {
                // Server seconds times 1000 minus local ms. For example, server 100 s and local
                // 99500 ms give a base of 500.
                serverTimeBase = seconds*1000 - Utils.currentTimeMillis(); // ms
                this.route = route;

                // Stop the fetching timer, send pending
                fetchTimer.stop();
                flushPendingEvents();
                return;
            }

            // Check if there is another route still fetching - in this case we have not
            // actually failed yet
            if (defaultRouteFetching || cellularRouteFetching) {
                logDebug("onServerTimeReceived, One time fetch still running");
                return;
            }


            // All routes have failed. Back off, but maintain our pending queue
            logWarning("onServerTimeReceived, Could not retrieve server time");

            // Clear any flag and update error counts
            inFlight = false;

            // Retry later. Limit retry to three max times
            serverTimeBase = null;
            errorCount++;

            // From the third failure on, no retry timer is started. queueEvents also stops
            // scheduling sends once errorCount reaches 3, and only a 200 resets it.
            if (errorCount < 3) retryTimer.start();
        }
    }

    //
    //  onTick - Timers come in with ticks here
    //
    @Override
    public void onTick(int timerId) {

        // Settle timer - Just means we have had our chance to stack up some events
        if (timerId == 1) {
            logDebug("onATimerTick, Settle Timer - Id: " + timerId);
            synchronized (lock) {
                settleTimer.stop();
                trySendPending();
            }
            return;
        }

        // Timer to retry coming out of error
        if (timerId == 2) {
            logDebug("onATimerTick, Retry Timer - Id: " + timerId);
            synchronized (lock) {
                retryTimer.stop();
                trySendPending();
            }
            return;
        }

        // Timer indicating that the default route could not return the time. Try the cellular
        if (timerId == 3) {
            logDebug("onATimerTick, Retry Timer - Id: " + timerId);
            synchronized (lock) {
                fetchTimer.stop();
                // The default fetch may still answer. Whichever route succeeds first sets the
                // base, and the later one is ignored.
                cellularTimeFetcher.fetchServerTime();
            }
            return;
        }

        // This is an error
        logError("onATimerTick, Unknown Timer ID: " + timerId);
    }

     @Override
     public void onResponse(Boolean success, JSONObject headers, byte [] content, int status) {

         synchronized (lock) {

             // We are not in-flight anymore
             inFlight = false;

             // Not so much an error so this becomes permanent
             if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                 logWarning("onHTTPClientResponse, Server does not support remote-logging, Status: "+ status);

                 // Force an error to stop futher attempts
                 errorCount = 3;
                 return;
             }

             // Let the logging system know that we won't be able to log
             if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
                 logWarning("onHTTPClientResponse, Server does not like request, Status: "+ status);

                 // Force an error to stop futher attempts
                 errorCount = 3;
                 return;
             }

             // Error, maybe try later
             if (status != HttpURLConnection.HTTP_OK) {
                 logDebug("onHTTPClientResponse, Could not send events to remote logger, Status: "+ status);

                 // Retry later. Limit retry to three max times
                 errorCount++;
                 // The server time is fetched again before the next attempt.
                 serverTimeBase = null;
                 if (errorCount < 3) retryTimer.start();
                 return;
             }

             // Results not used for now - Success
             logDebug("onHTTPClientResponse, Events successfully sent to remote logger");
             // inflight.txt is deleted only here. After a failure its lines are kept and resent
             // with the next batch.
             errorCount = 0;
             File inflightFile = new File(storageDir, "inflight.txt");
             inflightFile.delete();

             // See if anything got added to the pending queue.  If so we must
             // base our next attempt after a settle time
             if (pendingCount > 0) {
                 logDebug("onHTTPClientResponse, Pending events were received while in flight- queuing");

                 // Try a settle
                 settleTimer.start();
             }
         }

     }

    //
    //  queueEvents - Called to enqueue events to the persistent store and
    //  (re)start the settle timer that sends them.
    //
   public void queueEvents(ArrayList events) {
        logDebug("queueEvents, Count: " + events.size());


       // We require a transmit URL at the moment
       if (sendUrl == null) {
           logDebug("queueEvents, No transmit URL configured");
           return;
       }

       synchronized (lock) {
           // Not logged in yet. The policy here is to not save the events
           if (!SessionStore.getInstance().isActive()) {
               logDebug("queueEvents, Logging not yet authorised - Not saving event");
               return;
           }

           // Save to the file immediately
           pendingCount += events.size();
           appendEvents(events, "pending.txt");


           // Don't send if we have exceeded the error send count
           if (errorCount >= 3) {
               logDebug("queueEvents, Too many transmit errors - not sending: " + errorCount);
               return;
           }

           // Dont send if we currently have one in flight
           if (inFlight) {
               logDebug("queueEvents, Events already in flight - waiting");
               return;
           }

           // Don't do anything if we are in retry mode.
           if (retryTimer.isRunning()) {
               logDebug("queueEvents, We are in retry mode - waiting");
               return;
           }

           // Start up the settle timer - this will make sure we dispatch logs one
           // settle period after the last one
           logDebug("queueEvents, (re)-starting settle timer");
           settleTimer.start();
       }
    }
}
