/*
 * Drives the whole app inside one Robolectric test and keeps its page stack, the only record of
 * which activities are open. launch clears the shared call log, fakes the device and starts the
 * first page. Every later wait goes through step, which moves the main looper forward by the real
 * time that has passed and then calls follow. follow turns what the app asked of the system since
 * the last step into lifecycle calls on that stack: activity and service starts, finishes, network
 * callbacks, dialogs and prompts. Page commands run on their own thread while the test thread
 * keeps stepping. Everything recorded lands in the static calls list, which waitFor and takeCalls
 * read back.
 */
package com.obrinor.fixgenius;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrinor.fixgenius.activities.ActivityWebPageLaunch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.context.SessionStore;
import stubs.PlayStoreReferrer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host, the device, the user and the page for a run of the app under
 * Robolectric: it launches ActivityWebPageLaunch on a device with Wi-Fi (HostNetwork), a camera
 * (HostCamera) and a phone's battery, memory, storage, SIM, apps and Settings (HostDevice),
 * creates the app's services, follows the activities the app starts and finishes, takes the
 * window focus from the page while a dialog or a permission prompt covers it, presses what the
 * user presses, and sends page commands to NATIVE.doCommand from a background thread while the
 * main looper runs in step with real time.
 */
public class PageHost {

    /**
     * Shared log of BRIDGE calls and host events, written from the WebView shadow, the page thread
     * and the host, so every access locks on the list itself. It is static so RecordingWebView can
     * reach it without a host instance.
     */
    private static final List<String> calls = new ArrayList<>();
    /**
     * The host of the running test, used by the static beforeBind hook; it stays null until launch
     * sets it.
     */
    private static PageHost current;
    private static final Pattern TOKEN = Pattern.compile("'@([^']+)'");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final List<Page> pages = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Real time and looper time are read together here; step compares how far each has moved since
     * to know how much looper time is owed.
     */
    private final long realStart = System.currentTimeMillis();
    private final long clockStart = SystemClock.uptimeMillis();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * The network the app sees as active; launch gives it Wi-Fi capabilities and follow hands it
     * to every new network callback.
     */
    private final Network network = connectivity.getActiveNetwork();
    /**
     * Callbacks already told onAvailable, so each one is told only once even though the shadow
     * keeps listing it on every step.
     */
    private final Set<ConnectivityManager.NetworkCallback> networkCallbacks = new HashSet<>();
    /**
     * Held by identity, so only the exact intent object seen by beforeBind is later dropped from
     * follow's list of started services.
     */
    private final Set<Intent> boundIntents = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** The page whose permission prompt is open, until the user answers it. */
    private Activity prompted;
    /**
     * The dialog seen on the last step; a dialog is logged only when it differs from this one, so
     * each showing is logged once.
     */
    private Dialog shownDialog;

    /**
     * One entry of the host's back stack, with the lifecycle state the host has driven it to;
     * open, close, start and destroy read these flags so a page is never paused, stopped or
     * restarted twice.
     */
    private static class Page {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /**
         * -1 for the launch page; only a page with a code of 0 or more passes its result to the
         * page below when it closes.
         */
        final int requestCode;
        /**
         * A new page is set up all the way to resumed, so it starts resumed and not stopped.
         */
        boolean resumed = true;
        boolean stopped = false;
        /**
         * The last focus sent by focus, so windowFocusChanged goes out only on a change.
         */
        boolean focused = false;

        Page(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Adds under the list's lock, since callers include the WebView shadow, which may run off the
     * test thread.
     */
    static void record(String call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** Launches the app as the launcher or a deep link would, with the store's install referrer. */
    public static PageHost launch(String deepLink, String referrerUrl, long installBeginSeconds) throws Exception {
        // The log is static, so without this clear calls from an earlier test would reach waitFor
        // and takeCalls.
        synchronized (calls) {
            calls.clear();
        }
        PageHost host = new PageHost();
        // The device is on Wi-Fi, with internet access, and has a camera and a phone's parts
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(host.connectivity).setNetworkCapabilities(host.network, wifi);
        // The network, camera and device parts are all in place before startApp, so the launch
        // page already sees them.
        HostNetwork.connect(HostNetwork.BSSID);
        HostCamera.install();
        HostDevice.install();
        // The install referrer the store would report; launch() with no arguments passes null and
        // 0.
        PlayStoreReferrer.install(host.app, referrerUrl, installBeginSeconds);
        // Set before startApp, because pages set up during startup may bind services, and
        // beforeBind needs the host then.
        current = host;
        host.startApp(deepLink);
        return host;
    }

    /** Starts the app as the launcher or a deep link would. */
    private void startApp(String deepLink) {
        // A deep link becomes an ACTION_VIEW intent on its URI, null becomes the launcher's MAIN
        // intent; both are aimed explicitly at ActivityWebPageLaunch.
        Intent launch = (deepLink != null)
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(app, ActivityWebPageLaunch.class);
        // -1 marks a page opened without a request code, so closing it sends no result.
        open(ActivityWebPageLaunch.class, launch, -1);
        // Gives the launch page 200 ms of looper time to run what it posted before control
        // returns.
        runFor(200);
    }

    /** The user leaves the app and starts it again, with the data it has stored. */
    public void relaunch(String deepLink) {
        while (!pages.isEmpty()) destroy(pages.remove(pages.size() - 1));
        // A prompt left over from a destroyed page would keep the new top page unfocused, because
        // follow focuses it only while prompted is null.
        prompted = null;
        startApp(deepLink);
    }

    /** The system back button. */
    public void back() {
        // The top activity handles back directly; whatever it finishes or starts is picked up on
        // the next step.
        top().onBackPressed();
    }

    /** The action bar's up button. */
    public void up() {
        // Sends android.R.id.home through the shadow's menu path, which is the item the action
        // bar's up arrow selects.
        shadowOf(top()).clickMenuItem(android.R.id.home);
    }

    /** A click on the view with this id name on the page on top. */
    public void click(String idName) {
        // A name unknown to the resources, or a view that is not on the top page, leaves view
        // null, reported below.
        View view = top().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (view == null) throw new IllegalArgumentException("No view " + idName + " on " + top().getClass().getSimpleName());
        view.performClick();
    }

    /** A button of the dialog on top: ok is its positive button, else its negative one. */
    public void dialog(boolean ok) {
        // Only the newest dialog is checked; an older dialog still showing beneath it can't be
        // pressed through this method.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("No dialog");
        // Assumes an AlertDialog; any other Dialog type fails here with a ClassCastException.
        View button = ((AlertDialog) dialog).getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
        // A button the dialog doesn't offer comes back null or not visible.
        if (button == null || button.getVisibility() != View.VISIBLE) throw new IllegalStateException("The dialog has no such button");
        button.performClick();
    }

    /** The user answers the open permission prompt, for all it asks, as the system hands it back. */
    public void answerPrompt(boolean grant) {
        // Lets follow handle the request first, since follow is what sets prompted.
        runFor(100);
        if (prompted == null) throw new IllegalStateException("No permission prompt");
        Activity page = prompted;
        // Cleared before the result goes back, so the next follow can return the focus to the
        // page.
        prompted = null;
        // Every permission of the last request gets the same answer; e.g. a request for CAMERA
        // answered with grant false gets results {PERMISSION_DENIED}.
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A grant also goes into the app's permission state, so the app's later permission checks
        // agree with the answer.
        if (grant) shadowOf(app).grantPermissions(asked);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The answer goes back as the result of the intent the permission request started,
        // carrying the same names and results extras the system fills in.
        shadowOf(page).receiveResult(page.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK, answer);
        // Lets the page react to the answer before the test goes on.
        runFor(100);
    }

    /**
     * A launcher start with no deep link, no referrer URL and an install time of 0.
     */
    public static PageHost launch() throws Exception {
        return launch(null, null, 0);
    }

    /** Creates a service of the app when the app first binds it, and hands its binder over. */
    static void beforeBind(Intent intent) {
        // Robolectric lists a bound service among the started ones: the host knows better
        if (current != null) current.boundIntents.add(intent);
        // Every bind is noted for follow. Then nothing more happens when no host runs, for another
        // package's service, or for a service already created. The first bind of one of the app's
        // services creates it and registers its onBind binder, so bindService connects to that
        // instance.
        if (current == null || !current.isOurs(intent) || current.services.containsKey(intent.getComponent().getClassName())) return;
        ServiceController<? extends Service> controller = current.service(serviceClass(intent));
        shadowOf(current.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), controller.get().onBind(intent));
    }

    /**
     * isOurs has already checked that the component is set. A class name not on the classpath
     * turns into an IllegalStateException.
     */
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * One controller per service class name, created on first need and then reused, so a bind, a
     * startService and getService all reach the same instance.
     */
    private ServiceController<? extends Service> service(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            // create runs only onCreate; onBind and startCommand are sent by the callers when
            // needed.
            controller = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create();
            services.put(serviceClass.getName(), controller);
        }
        return controller;
    }

    /**
     * Creates the service if the app hasn't, so a test can reach it whether or not the app started
     * it.
     */
    public <T extends Service> T getService(Class<T> serviceClass) {
        return serviceClass.cast(service(serviceClass).get());
    }

    /**
     * Throws IndexOutOfBoundsException when no page is open, e.g. after the last page finished.
     */
    public Activity top() {
        return pages.get(pages.size() - 1).controller.get();
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (Page page : pages) list.add(page.controller.get());
        return list;
    }

    /** The WebView of the page on top. */
    public WebView webView() {
        // Searches from the top down, so a page without a WebView on top still yields the web page
        // beneath it.
        for (int i = pages.size() - 1; i >= 0; i--) {
            WebView view = pages.get(i).controller.get().findViewById(R.id.webpageview);
            if (view != null) return view;
        }
        throw new IllegalStateException("No page with a WebView");
    }

    /** Sends one command, a JSON array, to the page on top as its JavaScript would, and answers. */
    public String command(String json) throws Exception {
        // The object the app registered under the name NATIVE; doCommand is found by reflection
        // because its class isn't known here.
        Object bridge = shadowOf(webView()).getJavascriptInterface("NATIVE");
        Method doCommand = bridge.getClass().getMethod("doCommand", String.class);
        // Lets the reflective call go through even when the bridge's class isn't public.
        doCommand.setAccessible(true);
        // Runs off the test thread, because doCommand may wait for work posted to the main looper,
        // and that looper only moves while this thread keeps stepping.
        FutureTask<String> task = new FutureTask<>(() -> (String) doCommand.invoke(bridge, json));
        new Thread(task, "page").start();
        // Steps until the answer is in or 30 s of real time have passed. get then waits only 1 ms,
        // so a command still running ends in a TimeoutException and one that threw ends in an
        // ExecutionException.
        long end = System.currentTimeMillis() + 30000;
        while (!task.isDone() && System.currentTimeMillis() < end) step();
        return task.get(1, TimeUnit.MILLISECONDS);
    }

    /** Sends a command given as its parts; answers the value part of the answer. */
    public String send(String... parts) throws Exception {
        // The parts become the command array, and the answer is a JSON array whose third element
        // is the value. E.g. send("getValue", "remote-connected") sends
        // ["getValue","remote-connected"], and an answer of ["1","pushPages",""] gives "".
        return new org.json.JSONArray(command(new org.json.JSONArray(parts).toString())).getString(2);
    }

    /** Runs the main looper in step with real time for the given milliseconds. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Steps at least once, so runFor(0) still runs whatever is already due.
        do step(); while (System.currentTimeMillis() < end);
    }

    /** Runs until a BRIDGE call or host event containing the text arrives, or the time is up. */
    public String waitFor(String text, long millis) {
        // The first matching call comes back with its tokens resolved but stays in the log, since
        // only takeCalls clears it; a later waitFor for the same text finds the same call again.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            synchronized (calls) {
                // Scanned under the lock, because the page thread or the shadow may add calls at
                // the same time.
                for (String call : calls) if (call.contains(text)) return resolve(call);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The BRIDGE calls and host events since the last take, with @token values read back. */
    public List<String> takeCalls() {
        List<String> taken = new ArrayList<>();
        synchronized (calls) {
            // Copying and clearing under one lock means no call that arrives in between is lost.
            for (String call : calls) taken.add(resolve(call));
            calls.clear();
        }
        return taken;
    }

    private static String resolve(String call) {
        // Each '@key' becomes the quoted value stored under key in SessionStore, and a key with no
        // value stays '@key'; e.g. with x stored as 5, f('@x') reads back as f('5').
        Matcher matcher = TOKEN.matcher(call);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value = SessionStore.getInstance().getValue(matcher.group(1));
            // quoteReplacement keeps a $ or backslash in the value from being read as a group
            // reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement("'" + (value != null ? value : "@" + matcher.group(1)) + "'"));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private void step() {
        // How far looper time lags real time since the host was built. E.g. 250 ms real and 200 ms
        // looper gives 50, and the looper is moved 50 ms, so posted delays fire at real pace; with
        // no lag, only what is already due runs.
        long behind = (System.currentTimeMillis() - realStart) - (SystemClock.uptimeMillis() - clockStart);
        if (behind > 0) mainLooper.idleFor(Duration.ofMillis(behind));
        else mainLooper.idle();
        // Runs after the looper so it sees what the tasks just run have asked for.
        follow();
        try {
            // The short sleep leaves the page thread time to work between steps.
            Thread.sleep(2);
        } catch (InterruptedException ex) {
            // Keeps the interrupt flag set for the caller rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** Does the host's part: starts what the app started, and closes what it finished. */
    private void follow() {
        // Robolectric hands the started activities back newest first
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) started.add(0, next);
        // Started in the order the app asked, so the last activity requested ends up on top.
        for (ShadowActivity.IntentForResult activity : started) start(activity.intent, activity.requestCode);
        // Every entry was taken above; clearing makes sure none is started again on a later step.
        shadowOf(app).clearNextStartedActivities();
        Intent intent;
        // Each start of an app service creates it if needed and sends one onStartCommand with
        // flags 0 and start id 1. An intent that came through bindService is removed from
        // boundIntents instead of being started, and other packages' services are ignored.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isOurs(intent) && !boundIntents.remove(intent)) {
                record("startService " + intent.getComponent().getShortClassName());
                service(serviceClass(intent)).startCommand(0, 1);
            }
        }
        // Walks from the top down, so removing index i doesn't shift the pages still to be
        // checked.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i).controller.get().isFinishing()) close(i);
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // add is true only the first time a callback is seen, so each new callback gets
            // onAvailable once, with the Wi-Fi network.
            if (networkCallbacks.add(callback)) callback.onAvailable(network);
        }
        // A dialog or a permission prompt takes the window focus from the page it covers
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        // A dialog is logged once, when it first shows, as dialog 'message', with an empty message
        // when it has none; tests wait on that text.
        if (dialogShown && dialog != shownDialog) {
            TextView message = dialog.findViewById(android.R.id.message);
            record("dialog '" + (message != null ? message.getText() : "") + "'");
        }
        shownDialog = dialogShown ? dialog : null;
        // Only a resumed top page is touched. It loses focus while a dialog shows or a prompt is
        // open, and gets it back on the first step after both are gone.
        if (!pages.isEmpty() && pages.get(pages.size() - 1).resumed) {
            focus(pages.get(pages.size() - 1), !dialogShown && prompted == null);
        }
    }

    /**
     * Sends windowFocusChanged only when the state changes, and remembers the new state in the
     * page.
     */
    private static void focus(Page page, boolean focused) {
        if (page.focused == focused) return;
        page.focused = focused;
        page.controller.windowFocusChanged(focused);
    }

    /**
     * True only for an explicit intent whose component is in the app's own package; implicit
     * intents are never ours.
     */
    private boolean isOurs(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    /**
     * Plays the system's answer to one started activity. A permission request opens a prompt over
     * the top page, another package's activity is only logged, and an app activity is opened after
     * any CLEAR_TOP handling.
     */
    private void start(Intent intent, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // No activity opens for the prompt; follow keeps the covered page unfocused until
            // answerPrompt clears prompted.
            prompted = top();
            record("prompt " + Arrays.toString(shadowOf(prompted).getLastRequestedPermission().requestedPermissions));
            return;
        }
        if (!isOurs(intent)) {
            // Nothing opens for another package; the log line lets tests see that the intent was
            // sent.
            record("started " + intent);
            return;
        }
        Class<? extends Activity> target;
        try {
            target = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        // With CLEAR_TOP, the newest page of the target class is found and every page above it
        // destroyed. With SINGLE_TOP too, that page takes the intent and comes back to the front;
        // otherwise it is destroyed and a new one opened. Without a match, a new page simply
        // opens.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = pages.size() - 1; i >= 0; i--) {
                if (pages.get(i).controller.get().getClass() != target) continue;
                while (pages.size() > i + 1) destroy(pages.remove(pages.size() - 1));
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    Page page = pages.get(i);
                    // The intent goes in first, then only a stopped page is restarted, then the
                    // page is resumed and focused.
                    page.controller.newIntent(intent);
                    if (page.stopped) page.controller.restart();
                    page.controller.resume();
                    page.resumed = true;
                    focus(page, true);
                    page.stopped = false;
                    return;
                }
                // Without SINGLE_TOP the found page goes too, and only the first match from the
                // top is handled.
                destroy(pages.remove(i));
                break;
            }
        }
        open(target, intent, requestCode);
    }

    /**
     * The old top loses focus and pauses first. The new page runs through setup to resumed and
     * takes the focus. Only then is the old top stopped, unless it is already finishing and left
     * for follow to close.
     */
    private void open(Class<? extends Activity> target, Intent intent, int requestCode) {
        if (!pages.isEmpty()) {
            Page below = pages.get(pages.size() - 1);
            focus(below, false);
            below.controller.pause();
            below.resumed = false;
        }
        Page page = new Page(Robolectric.buildActivity(target, intent), intent, requestCode);
        pages.add(page);
        page.controller.setup();
        focus(page, true);
        HostCamera.showPreview(page.controller.get());
        if (pages.size() > 1) {
            Page below = pages.get(pages.size() - 2);
            if (!below.controller.get().isFinishing()) {
                below.controller.stop();
                below.stopped = true;
            }
        }
    }

    /** Closes a finished page; the page below it gets its result and comes back on top. */
    private void close(int index) {
        Page page = pages.remove(index);
        // After the removal, a page that was on top has an index equal to the new size; e.g.
        // closing index 2 of three pages gives wasTop true.
        boolean wasTop = (index == pages.size());
        Activity activity = page.controller.get();
        if (page.resumed) {
            focus(page, false);
            page.controller.pause();
            page.resumed = false;
        }
        // Only closing the top page brings the page below back, and only when that page isn't
        // finishing too; a finishing page below is closed by follow's loop instead.
        if (wasTop && !pages.isEmpty()) {
            Activity below = pages.get(pages.size() - 1).controller.get();
            if (!below.isFinishing()) {
                ActivityController<? extends Activity> belowController = pages.get(pages.size() - 1).controller;
                // A stopped page is restarted before it receives the result and resumes.
                if (pages.get(pages.size() - 1).stopped) belowController.restart();
                pages.get(pages.size() - 1).stopped = false;
                // The launch page and other pages opened with -1 send no result; others pass the
                // result code and data the closing activity set.
                if (page.requestCode >= 0) {
                    shadowOf(below).receiveResult(page.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                belowController.resume();
                pages.get(pages.size() - 1).resumed = true;
                focus(pages.get(pages.size() - 1), true);
            }
        }
        // Destroyed only after the page below is back in front.
        destroy(page);
    }

    /**
     * Takes a page from any state to destroyed, skipping the pause or stop it has already had.
     */
    private static void destroy(Page page) {
        if (page.resumed) {
            focus(page, false);
            page.controller.pause();
        }
        if (!page.stopped) page.controller.stop();
        page.controller.destroy();
    }
}
