/*
 * Decides whether one IPv4 address on the local network is in use by probing it from its own
 * looper thread, then reports once through a listener. The constructor starts the worker. After
 * startDelay the worker sends up to maxBursts ping bursts on one timer, then makes up to
 * maxConnects reachability probes on a second timer. Any reply ends the check as in use, with a
 * looked-up host name; otherwise the verdict depends on whether any burst came back unreachable.
 * The result goes through a ResponseMessenger, which drops its listener after the first delivery
 * so any later result is only logged.
 */
package app.solrelia;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obrinor.fixgenius.wifitests.ping.SimplePing;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;

import activity.NetworkUtils;
import activity.RepeatingTimer;
import activity.Utils;
import app.messaging.MessengerBase;

public class AddressChecker {
    private final NetworkInterface netInterface;
    private final InetAddress address;
    private final int startDelay;
    private final int pingBurstSize;
    private final int pingBurstTimeout;
    private final int connectTimeout;
    private final int maxBursts;
    private final int pingInterval;
    private final int connectInterval;
    private final int maxConnects;
    private boolean stopOnUnreachable;

    /**
     * After construction these are changed only by the worker thread: burstCount counts bursts
     * sent, and unreachableCount counts bursts that returned the -3 code.
     */
    private int burstCount;
    private int unreachableCount;
    private AddressWorker worker = null;
    private ResponseMessenger messenger = null;

    /**
     * roundTripTimes holds one entry per burst or probe made, in order: a duration in
     * milliseconds, or -3 for a burst answered as unreachable.
     */
    interface ResultListener {
        void onAddressChecked(InetAddress address, boolean inUse,
                              String hostName, ArrayList roundTripTimes);
    }

    public class ResponseMessenger extends MessengerBase {
        ResultListener listener;

        public ResponseMessenger(ResultListener l) {
            this.listener = l;
        }

        private void deliverResult(boolean inUse, String hostName, ArrayList times) {
            if (listener ==  null) {
                MessengerBase.logWarning("doAddressCheckResponse, Reply sent already. Address: " + address);
                return;
            }
            // ensure the listener is never called twice
            ResultListener oldListener = listener;
            listener = null;

            // report the results ....
            oldListener.onAddressChecked(address, inUse, hostName, times);
        }

        @Override
        protected void processMessage(int msgId, Object msgArg) {
            switch (msgId) {
                // Unpacks the array built by sendResult, so the element order there and here must
                // match.
                case 1:
                    Object args[] = (Object [])msgArg;
                    Boolean inUse = (Boolean)args[0];
                    String hostName = (String)args[1];
                    ArrayList roundTripTimes = (ArrayList)args[2];
                    deliverResult(inUse, hostName, roundTripTimes);
                    break;
                default:
                    MessengerBase.logError("processMessage (ResponseMessenger), Bad Message Id: " + msgId);
                    break;
            }
        }

        public void sendResult(Boolean inUse, String hostName, ArrayList roundTripTimes) {
            // Packs the three values into one message with id 1, the only id processMessage
            // accepts.
            sendMessage(1, new Object[] {inUse, hostName, roundTripTimes});
        }
    }

    /**
     * maxPingTries is stored as maxBursts.
     */
    AddressChecker(
            ResultListener listener,
            NetworkInterface nic, InetAddress address, int startDelay,
            int pingBurstSize, int pingBurstTimeout, int pingInterval, int maxPingTries,
            int connectTimeout, int connectInterval, int maxConnects, boolean stopOnUnreachable
    ) {
        this.netInterface = nic;
        this.address = address;
        this.startDelay = startDelay;
        this.pingBurstSize = pingBurstSize;
        this.pingBurstTimeout = pingBurstTimeout;
        this.pingInterval = pingInterval;
        this.maxBursts = maxPingTries;
        this.connectTimeout = connectTimeout;
        this.connectInterval = connectInterval;
        this.maxConnects = maxConnects;
        this.stopOnUnreachable = stopOnUnreachable;
        this.burstCount = 0;
        this.unreachableCount = 0;
        // Created before the worker starts because run can send a result straight away, for
        // example when the ping cannot be opened.
        this.messenger = new ResponseMessenger(listener);
        // Assigned before start because run passes AddressChecker.this.worker to both timers as
        // their tick listener; assigned after, it could still be null there.
        this.worker = new AddressWorker();
        this.worker.start();
    }

    private static void logError(String logMessage) { Log.e("IpAddressChecker", logMessage); }
    private static void logVerbose(String logMessage) { Log.v("IpAddressChecker", logMessage); }

    /**
     * Runs the whole check on its own thread with a Looper and gets both timers' ticks through
     * onTick by id: 1001 for ping bursts, 1002 for connect probes.
     */
    class AddressWorker extends Thread implements Runnable, RepeatingTimer.TickListener, Handler.Callback {
        private Looper looper;
        private Handler handler;
        private RepeatingTimer pingTimer = null;
        private RepeatingTimer connectTimer = null;
        private SimplePing pinger;
        private int attempts = 0;
        private ArrayList roundTripTimes = new ArrayList();

        @Override
        public boolean handleMessage(Message msg) {
            logVerbose("AddressWorker::handleMessage");
            return true;
        }

        private void stopPinger() {
            if (pinger != null) {
                pinger.close();
                pinger = null;
            }
            if (pingTimer != null) {
                pingTimer.stop();
                pingTimer = null;
            }
        }

        private void stopConnectTimer() {
            if (connectTimer != null) {
                connectTimer.stop();
                connectTimer = null;
            }
        }

        /**
         * quitSafely lets messages that are already due be handled, then Looper.loop in run
         * returns and the thread ends; nulling the field makes a repeat call do nothing.
         */
        private void quitLooper() {
            if (looper != null) {
                looper.quitSafely();
                looper = null;
            }
        }

        /**
         * Called before each result sent from a timer tick, so no timer fires again and the thread
         * winds down.
         */
        private void stopAll() {
            stopPinger();
            stopConnectTimer();
            quitLooper();
        }

        private boolean isReachable(NetworkInterface nic, InetAddress pingAddress, int timeout) {
            boolean inUse = false;
            try {
                // A TTL of 1 limits the probe to one hop; any exception counts as not reachable.
                inUse = address.isReachable(nic, 1, timeout);
            } catch (Exception ex) {
                logError("isAddressReachable, Exception: " + ex + ", Address: " + pingAddress);
            }

            return inUse;
        }

        private void onConnectAttempt() {
            connectTimer.stop();
            attempts++;

            // Only true when maxConnects is 0: attempts becomes 1, which is greater than 0, so no
            // probe is made. Otherwise the tries end in the branch below, when attempts equals
            // maxConnects.
            if (attempts > maxConnects) {
                boolean inUse = unreachableCount == 0;
                // ie. only consider the address in use if there were no unreachables
                if (inUse) {
                    boolean noUnreachables = (unreachableCount == 0);
                    logVerbose("doConnectAttempts, Stopping (no connects)" +
                            " - Address: " + address + ", In Use: " + inUse +
                            (noUnreachables ? " (no unreachables)" : ""));
                }
                stopAll();
                messenger.sendResult(inUse, "", roundTripTimes);
                return;
            }

            // Each probe appends its elapsed time, whether or not the address answered.
            long roundTripStart = Utils.currentTimeMillis();
            boolean available = isReachable(netInterface, address, connectTimeout);
            long roundTripEnd = Utils.currentTimeMillis();
            long roundTripTimeMs = roundTripEnd - roundTripStart; // durations are stored as ms
            roundTripTimes.add(roundTripTimeMs);
            if (available) {
                // we saw it, we're done
                stopAll();
                String hostName = NetworkUtils.getHostName(address);
                messenger.sendResult(true, hostName, roundTripTimes);
                return;
            }

            // still not reachable, try again? if so, we had better delay on the connect timer ....
            if (attempts < maxConnects) {
                connectTimer.start();
            } else {
                // address not reachable; report it in use only if there were no unreachables
                boolean inUse = unreachableCount == 0;
                if (inUse) {
                    boolean noUnreachables = (unreachableCount == 0);
                    logVerbose("doConnectAttempts, Stopping" +
                            " - Address: " + address + ", In Use: " + inUse +
                            (noUnreachables ? " (no unreachables)" : ""));
                }
                stopAll();
                messenger.sendResult(inUse, "", roundTripTimes);
            }
        }

        private void sendPing() {
            pingTimer.stop();
            burstCount++;
            // Only true when maxBursts is 0, since the normal hand-over below happens when
            // burstCount reaches maxBursts.
            if (burstCount > maxBursts) {
                stopPinger();
                // now we wait for the connector to try to connect
                connectTimer.schedule(0);
                return;
            }

            long roundTripStart = Utils.currentTimeMillis();
            // A positive result counts as a reply and -3 as unreachable; any other value is
            // treated as no reply and stores the elapsed time.
            int result =  pinger.send(pingBurstSize, pingBurstTimeout);
            long roundTripEnd = Utils.currentTimeMillis();
            long roundTripTimeMs = roundTripEnd - roundTripStart; // durations are stored as ms

            if (result > 0) {
                roundTripTimes.add(roundTripTimeMs);
                logVerbose("sendPing, Address replied: " + address);
                // we saw it, tell them we're done and shutdown
                stopAll();
                String hostName = NetworkUtils.getHostName(address);
                messenger.sendResult(true, hostName, roundTripTimes);
                return;
            }

            if (result == -3) {
                // its unreachable, the result code is stored instead of a duration
                unreachableCount++;
                roundTripTimes.add((long) result);
                // Without this flag, a -3 burst is counted and pinging goes on, but the later
                // verdict can no longer be in use.
                if (stopOnUnreachable) {
                    // we can stop immediately on the first unreachable if that's what we were told ....
                    stopAll();
                    messenger.sendResult(false, "", roundTripTimes);
                    return;
                }
            } else {
                roundTripTimes.add(roundTripTimeMs);
            }

            // no response .....
            if (burstCount < maxBursts) {
                // we still have some pings left to try
                pingTimer.start();
            } else {
                // no response from pings, the next stage is to connects
                stopPinger();
                // With maxBursts 3, bursts 1 and 2 re-arm the ping timer and burst 3 reaches here;
                // schedule(0) asks for the first probe with no delay.
                connectTimer.schedule(0);
            }
        }

        @Override
        public void onTick(int timerId) {
            // These ids are the ones given to the two timers in run.
            switch (timerId) {
                case 1001:
                    sendPing();
                    break;
                case 1002:
                    onConnectAttempt();
                    break;
                default:
                    logError("onATimerTick, Unknown Timer: " + timerId +
                            ", Thread Id: " + Utils.getThreadId());
                    break;
            }
        }

        @Override
        public void run() {
            Looper.prepare();
            looper = Looper.myLooper();
            handler = new Handler(looper, this);
            roundTripTimes.clear();
            // roundTripTimes is cleared and the pinger opened on this thread, so all probing state
            // belongs to it.
            pinger = new SimplePing(address);

            // On failure the result is false with a null host name, and the thread returns before
            // Looper.loop is entered.
            if (!pinger.open()) {
                logError("Worker::run - Could not initialise ping");
                stopPinger();
                // we are dead - nothing else to do here
                messenger.sendResult(false, null, roundTripTimes);
                return;
            }

            // Both timers are created only after the pinger opens, and only the ping timer is
            // armed, to fire after startDelay.
            pingTimer = new RepeatingTimer(AddressChecker.this.worker, 1001, pingInterval);
            connectTimer = new RepeatingTimer(AddressChecker.this.worker, 1002, connectInterval);
            pingTimer.schedule(startDelay);
            // Blocks here, handling timer ticks, until quitLooper is called.
            Looper.loop();
        }
    }
}
