/*
 * Builds analytics events as JSON objects. The no-argument constructor stamps a new event with the
 * current time, install, session and customer ids, and a paired flag read from the session store.
 * The static factories then add category, type, subtype and data fields. Launch events embed a
 * second JSON object, built from app, OS, device and locale details, as a string. The string
 * constructor rebuilds a stored event from its JSON text. Failures while filling fields are
 * logged, and the partly filled event is still returned.
 */
package app.analytics;

import android.os.Build;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import activity.SessionTracker;
import activity.Utils;
import app.context.SessionStore;

public class AnalyticsEvent extends JSONObject {

    //
    //  createAppLaunchEvent- Creates an app launch event.  The event data
    //  holds JSON encoded app version, OS version, device make-model and locale
    //
    public static AnalyticsEvent createAppLaunchEvent(boolean firstLaunch, boolean linkLaunch, long tsMillis) {
        // The constructor already sets both timestamp fields to the current time; a positive
        // tsMillis overwrites them through addTimestamp, while zero or a negative value keeps the
        // construction time.
        AnalyticsEvent event = new AnalyticsEvent();
        try {
            // The subtype repeats the launch mode that is also written inside the event data.
            String subType = linkLaunch ? "link" : "manual";

            // Over-ride the timestamp if one supplied
            if (tsMillis > 0) event.addTimestamp(tsMillis);

            // Generate the application launch data
            String eventData = buildAppLaunchData( firstLaunch, linkLaunch );

            event.put("eventCategory", "action");
            event.put("eventType", "app-launch");
            event.put("eventSubType", subType);
            // eventData holds the launch details as JSON text, so this field is a string rather
            // than a nested object.
            event.put("eventData", eventData);
        } catch (Exception e) {
            logError("createAppLaunchEvent, Exception: " + e);
        }

        return event;
    }

    //
    //  createScreenEvent - Creates an event to handle a happened screen change
    //
   public static AnalyticsEvent createScreenEvent(String screen) {
       logDebug("createScreenEvent, Screen: " + screen);

       // The constructor catches its own exceptions, so this reference is set before any put can
       // fail, and a failing put leaves a partly filled event.
       AnalyticsEvent event = null;

        try {
            event = new AnalyticsEvent();
            event.put("eventCategory", "action");
            event.put("eventType", "screen");
            event.put( "eventSubType", screen);
            event.put("eventData", "");
        } catch (Exception e) {
            logError("createScreenEvent, Exception: " + e);
        }

       return event;
   }

    //
    //  logError - error logging wrapper
    //
    private static void logError(String message) {
        Log.e("AppAnalyticsEvent", message);
    }

    //
    //  buildAppLaunchData - Generate JSON data for an app launch
    //
    private static String buildAppLaunchData(boolean firstLaunch, boolean linkLaunch) {
        JSONObject data = new JSONObject();
        // Flags are written as "YES" or "NO" strings, in the same form as the constructor's
        // appPaired field.
        String appFirstLaunch = firstLaunch ? "YES" : "NO";
        String appLaunchMode = linkLaunch ? "link" : "manual";

        try {
            Locale locale = Locale.getDefault();

            data.put("appId", "com.example.assistant");
            data.put( "appVersion", Integer.toString(2801) );  //TODO: Support Revision Numbers
            data.put("osName", "android");
            // The OS version is the numeric SDK level as text; for example, level 33 becomes "33".
            data.put("osVersion", Integer.toString(Build.VERSION.SDK_INT));
            data.put("deviceBrand", Build.BRAND);
            data.put("deviceMaker", Build.MANUFACTURER);
            data.put("deviceModel", Build.MODEL);

            data.put("appFirstLaunch", appFirstLaunch);
            data.put("appLaunchMode", appLaunchMode);

            data.put("localeLanguage", locale.getLanguage());
            data.put("localeCountry", locale.getCountry());
        } catch (Exception e) {
            logError("getAppLaunchData, Exception: " + e);
        }

        // Returns the JSON text even if a put failed, holding whatever fields were added before
        // the failure.
        return data.toString();
    }

            //
            //  logDebug - debug logging wrapper
            //
     private static void logDebug(String message) {
        Log.v("AppAnalyticsEvent", message);
     }

    //
    //  addTimestamp - Explicitly adds a timestamp to this event
    //
    public void addTimestamp(long tsMillis) {
        String ts, tsEpoc;

        // Exceptions are ignored, so if date formatting fails, both timestamp fields keep their
        // previous values.
        try {
            ts = Utils.formatIsoDate(tsMillis);
            tsEpoc = Long.toString(tsMillis);
            put("appTimestamp", ts);
            put("appTimestampEpoc", tsEpoc);
        } catch (Exception e) {}
    }

    //
    //  Constructor - Main, sets common fields
    //
    public AnalyticsEvent () {
        String appTimestamp, appCustomerId, appInstallId, appSessionId;
        String appTimestampEpoc, appPaired;

        try {
            long tsMillis = Utils.currentTimeMillis();
            // Both timestamp fields come from one clock reading, so the ISO text and the epoch
            // milliseconds agree.
            appTimestampEpoc = Long.toString(tsMillis);
            appTimestamp = Utils.formatIsoDate(tsMillis);
            appInstallId = SessionStore.getInstance().getSessionId();
            appSessionId = SessionTracker.getSessionIdString();
            appCustomerId = SessionStore.getInstance().getValue("customerId");
            // A missing customer id is stored as an empty string, so the field is present even
            // without a customer.
            appCustomerId = (appCustomerId != null) ? appCustomerId : "";
            // appPaired is "YES" only when the stored remote-connected value equals "YES"; null or
            // any other value gives "NO".
            appPaired = !"YES".equals(SessionStore.getInstance().getValue("remote-connected")) ? "NO" : "YES";

            put("appTimestamp", appTimestamp);
            put("appTimestampEpoc", appTimestampEpoc);
            put( "appCustomerId", appCustomerId);
            put("appInstallId", appInstallId);
            put("appSessionId", appSessionId);
            put("appPaired", appPaired);
        } catch (Exception e) {
            logError("AppAnalyticsEvent, Exception: " + e);
        }
    }

    //
    //  Constructor for case where we supply the JSON encoded version
    //
    public AnalyticsEvent (String json) throws JSONException { super(json); }
}
