/*
 * Static helpers shared across the activity package. They cover URL and query parsing, number and
 * time parsing that uses -1 for failure, Base64 and SHA-256, SharedPreferences wrappers that skip
 * a null preferences object, window colouring, random ids and signed request headers. Many helpers
 * catch their own exceptions and return null, -1 or their input, so callers check return values.
 * makeSignedHeaders combines several of them: it reads app details from SessionStore, adds native
 * parameter 0, hashes the result and writes the header set.
 */
package activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import app.context.ActivityProvider;
import app.context.SessionStore;

import com.obrinor.fixgenius.anative.ANative;

import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class Utils {
    private static String logTag = "Utils";
    /**
     * Only the 20 letters A to T, so randomId(6) has 20^6 = 64,000,000 possible values.
     */
    private static String randomChars = "ABCDEFGHIJKLMNOPQRST";

    private static void logError(String message) {
        Log.e(logTag, message);
    }

    private static void logWarning(String message) {
        Log.w(logTag, message);
    }

    private static void logVerbose(String message) {
        Log.v(logTag, message);
    }

    /**
     * Example: "a.b.c?x=1&y=2" pushes c, b, then a, so pops return a, b, c, and "x=1" and "y=2"
     * are added to inQueries. With no "?", the first "&" starts the query part instead. The method
     * returns false only for a null or empty input.
     */
    public static boolean parseRequestUrl(String inGetUrl, Stack outStack, ArrayList<String> inQueries) {
        if (inGetUrl == null || inGetUrl.length() == 0) {
            logError("parseGetUrl, Empty Request Item");
            return (false);
        }

        // We split the request item into the service path and any query url parameters.
        // The path is split into periods, that we push onto a stack so it pops off in order.
        // Query parameters are added to a list.
        //
        String path = inGetUrl;
        int index = inGetUrl.indexOf("?");
        if (index == -1) {
            index = inGetUrl.indexOf("&");
        }
        if (index != -1) {
            path = inGetUrl.substring(0, index);
            String afterQuestionMark = inGetUrl.substring(index + 1);
            String[] tokens = afterQuestionMark.split(Pattern.quote("&"));
            for (String q : tokens) {
                inQueries.add(q);
            }
        }
        String[] tokens = path.split(Pattern.quote("."));
        for (int i = tokens.length - 1; i >= 0; i--) {
            outStack.push(tokens[i]);
        }

        return (true);
    }
    /**
     * Returns -1 for null or unparsable text, so an input of "-1" cannot be told apart from
     * failure; parseLongOrDefault below follows the same rule.
     */
    public static int parseIntOrDefault(String intString) {
        if (intString == null) {
            return (-1);
        }
        int id = -1;
        try {
            id = Integer.parseInt(intString);
        } catch (Exception ex) {
        }
        return (id);
    }
    public static long parseLongOrDefault(String longString) {
        if (longString == null) {
            return (-1);
        }
        long id = -1;
        try {
            id = Long.parseLong(longString);
        } catch (Exception ex) {
        }
        return (id);
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the 32-byte digest as
     * 44 Base64 characters with no line breaks. A null input throws inside the try, so it also
     * yields null.
     */
    public static  String secureHash(String input) {

        String hashValue = null;
        byte[] hashBytes = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes());
            hashBytes = digest.digest();
            hashValue = Base64.encodeToString(hashBytes, Base64.NO_WRAP);

        } catch (Exception ex) {
            logError("secureHash, Could not hash string");
        }

        return (hashValue);
    }

    /**
     * Does nothing when the activity has no support action bar.
     */
    public static void setActionBarColor(androidx.appcompat.app.AppCompatActivity activity, int color) {
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Translucent status must be cleared and the system bar background flag set for
     * setStatusBarColor to take effect.
     */
    public static void setStatusBarColor(Activity fromActivity, int color ) {
        Window window = fromActivity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Returns null if encoding throws.
     */
    public static String encodeBase64(byte[] data) {
        String encoded = null;
        try {
            encoded = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception ex) {
        }
        return (encoded);
    }
    /**
     * Null input or malformed Base64 throws inside the try and gives null.
     */
    public static byte[] decodeBase64(String base64) {
        byte[] decoded = null;
        try {
            decoded = Base64.decode(base64.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception ex) {
        }
        return (decoded);
    }

    public static Map getQueryParams(String inUrl) {
        Map queryMap = new HashMap();
        if (inUrl == null) {
            logVerbose("getQueryParams, Null query");
            return(queryMap);
        }
        String query = inUrl;
        int equalsIndex = query.indexOf("?");
        if (equalsIndex >= 0) {
            query = query.substring(equalsIndex + 1);
        }
        String[] tokens = query.split(Pattern.quote("&"));
        for (String q : tokens) {
            String value = "";
            String name = q;
            equalsIndex = q.indexOf("=");
            if (equalsIndex >= 0) {
                name = q.substring(0, equalsIndex);
                value = q.substring(equalsIndex + 1);
            }
            queryMap.put(name, value);
        }
        return (queryMap);
    }

    /**
     * chars must not be empty, because nextInt(0) throws.
     */
    private static String randomString(String chars, int size) {
        Random rng = new Random();
        char[] id = new char[size];
        for (int i=0; i < size; i++) {
            id[i] = chars.charAt(rng.nextInt(chars.length()));
        }
        String value = new String(id);
        return (value);
    }

    /**
     * Returns the Linux thread id from android.os.Process, not Thread.getId.
     */
    public static int getThreadId() {
        int androidTid = android.os.Process.myTid();
        logVerbose("getThreadId, Id: " + androidTid);
        return (androidTid);
    }

    public static long currentTimeMillis() {
        long timeNow = (new Date()).getTime();
        return (timeNow);
    }

    /**
     * Integer division truncates, so 1999 ms gives 1 second.
     */
    public static long currentTimeSeconds() {
        long timeNow = (new Date()).getTime();
        return (timeNow / 1000);
    }


    /**
     * Parses timeNow with the SimpleDateFormat pattern in the named zone and returns epoch
     * seconds, or -1 on failure. TimeZone.getTimeZone falls back to GMT for an unknown identifier
     * instead of failing.
     */
    public static long parseUtcTimeSeconds(String timeNow, String format, String utcIdentifier) {
        try {
            TimeZone utcTime = TimeZone.getTimeZone(utcIdentifier);
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            sdf.setTimeZone(utcTime);
            Date now = sdf.parse(timeNow);
            logVerbose("getUTCTimeInSeconds,  Date: " + now);
            long nowSeconds = now.getTime() / 1000;
            logVerbose("getUTCTimeInSeconds, Time: " + nowSeconds);
            return (nowSeconds);

        } catch (Exception ex) {
            logError("getUTCTimeInSeconds, Exception: " + ex + ", Could not convert Time: " + timeNow + ", Zone: " + utcIdentifier);
        }

        return (-1);
    }


    public static void deletePref(SharedPreferences prefs, String key) {
        logVerbose("--- deleteObject, ObjectId: " + key);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    public static void putStringPref(SharedPreferences prefs, String key, String inString) {

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, inString);
            editor.apply();
        }
    }

    public static String getStringPref(SharedPreferences prefs, String key) {
        String value = (prefs != null) ? prefs.getString(key, null) : null;
        return (value);
    }

    public static void putBooleanPref(SharedPreferences prefs, String key, Boolean value) {

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    // Warning: Dual use of return value of null
    //
    public static Boolean getBooleanPref(SharedPreferences prefs, String key) {
        // Null is returned only when prefs is null; a missing key yields false, so a stored false
        // and an absent key look the same.
        Boolean value = (prefs != null) ? prefs.getBoolean(key, false) : null;
        return (value);
    }

    /**
     * Falls back to defaultValue both when the key is absent and when prefs is null.
     */
    public static Boolean getBooleanPrefOrDefault(SharedPreferences prefs, String key, boolean defaultValue) {
        Boolean value = (prefs != null) ? prefs.getBoolean(key, defaultValue) : null;
        return (value == null ? defaultValue: value);
    }




    /**
     * Reads two hex digits per byte, high nibble first, so "0aff" gives 0x0a and 0xff. An odd
     * length makes charAt throw on the last digit. Non-hex characters give digit -1 and a wrong
     * byte rather than an error.
     */
    public static byte[] hexToBytes(String inHex) {
        int len = inHex.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i+=2){
            bytes[i / 2] = (byte) ((Character.digit(inHex.charAt(i), 16) << 4) + Character.digit(inHex.charAt(i+1), 16));
        }
        return (bytes);
    }

    public static int getColor(Context context, int colorResId) {
        return (context.getColor(colorResId));
    }


    /**
     * Negative requests return an empty string without calling ANative; otherwise a new ANative is
     * created for each call and its result is returned unchanged.
     */
    public static String getNativeParameter(int inRequest) {
        if (inRequest < 0) {
            return("");
        }
        ANative nc = new ANative();
        String value = nc.getParameter(inRequest);
        return (value);
    }

    public static byte[] getUtf8Bytes(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception ex) {
            logError("getBytes, Exception: " + ex);
            bytes = null;
        }
        return (bytes);
    }

    /**
     * Example: "a/b" with "x=1" gives "a/b?x=1", and "a/b?y=2" with "x=1" gives "a/b?y=2&x=1"; a
     * null argument returns inUrl unchanged.
     */
    public static String appendUrlParam(String inUrl, String inParam) {
        logVerbose("appendUrlParam, Url: " + inUrl + ", Param: " + inParam);
        if (inUrl == null || inParam == null) {
            logError("parseGetUrl, Null Url or Param");
            return(inUrl);
        }
        String separator = (inUrl.indexOf("?") != -1) ? "&" : "?";
        String newUrl = inUrl + separator + inParam;
        logVerbose("appendUrlParam, New Url: " + newUrl);

        return(newUrl);
    }

    public static void openUrl(String url) {
        launchViewer(url, Intent.ACTION_VIEW);
    }
    public static void launchViewer(String resource, String action) {

        try {
            Uri address = Uri.parse(resource);
            if (address == null) {
                return;
            }

            Intent intent = new Intent(action, address);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the provider's context is
            // not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Context context = ActivityProvider.getInstance().getContext();
            context.startActivity(intent);

        } catch (Exception ex) {
            logError("launchViewer, Exception: " + ex + ", Url: " + resource);
        }
    }

    public static  String randomId(int size)
    {
        return(randomString(randomChars, size));
    }
    /**
     * A null address gives an empty string. Formatter reads the lowest byte first, so 0x0100007F
     * prints as 127.0.0.1.
     */
    public static String formatIpAddress(Integer ipAddress) {
        if (ipAddress == null) {
            return "";
        }
        return (Formatter.formatIpAddress(ipAddress));
    }

    /**
     * Always formats in UTC with millisecond precision and a literal Z, whatever the device time
     * zone.
     */
    public static String formatIsoDate(long dateMilliseconds) {
        TimeZone utcTime = TimeZone.getTimeZone("UTC");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(utcTime);
        Date date = new Date(dateMilliseconds);
        String formattedDate = format.format(date);

        return (formattedDate);
    }

    /**
     * The signature is the Base64 SHA-256 of "timestamp:appId:" followed by native parameter 0;
     * for timestamp 42 and appId "x" the hashed text starts "42:x:". A missing SessionStore value
     * appears as the text "null". A JSON error returns null instead of a partial header set.
     */
    public static JSONObject makeSignedHeaders(long timeStamp) {

        JSONObject headers = new JSONObject();
        try {
            String appId = SessionStore.getInstance().getValue("appId");
            String appVersion = SessionStore.getInstance().getValue("appVersion");
            String osName = SessionStore.getInstance().getValue("osName");
            String osVersion = SessionStore.getInstance().getValue("osVersion");

            String authMethod = "1";
            String authId = appId + "." + osName;

            String timeStampString = Long.toString(timeStamp);
            String hashString = timeStampString + ":" + appId;
            String evaluatedKey = Utils.getNativeParameter(0);
            hashString += ":" + evaluatedKey;
            String authSignature = Utils.secureHash(hashString);

            headers.put("x-sr-auth-timestamp", timeStampString);
            headers.put("x-sr-auth-signature", authSignature);
            headers.put("x-sr-auth-source", osName);
            headers.put("x-sr-auth-id", authId);
            headers.put("x-sr-auth-method", authMethod);
            headers.put("x-sr-app-id", appId);
            headers.put("x-sr-app-version", appVersion);
            headers.put("x-sr-os-name", osName);
            headers.put("x-sr-os-version", osVersion);

            return (headers);

        } catch (Exception ex) {
            logWarning("makeSignedHeader, Exception: " + ex);
        }
        return (null);
    }
    /**
     * Returns null for a malformed URL or unknown protocol, after logging the error.
     */
    public static URL makeUrl(String inUrlSource) {
        try {
            URL url = new URL(inUrlSource);
            return (url);

        } catch (Exception ex) {
            logError("makeUrl, Exception: " + ex);
        }
        return (null);
    }
    public static URL makeRelativeUrl(URL inBaseUrl, String inUrlSource) {
        try {
            URL url = new URL(inBaseUrl, inUrlSource);
            return (url);

        } catch (Exception ex) {
            logError("makeUrl, Exception: " + ex);
        }
        return (null);
    }

    // Color in 0xRRGGBB format
    //
    public static Integer parseColor(String colorString) {
        if (colorString == null) {
            return(null);
        }
        try {
            String hexString = colorString;
            // Accepts "0xRRGGBB", "RRGGBB" or "#RRGGBB". For example, "0xFF8800" becomes "#FF8800"
            // and Color.parseColor returns 0xFFFF8800 with full alpha added; unparsable input
            // returns null.
            if (hexString.startsWith("0x") || hexString.startsWith("0X")) {
                hexString = hexString.substring(2);
            }
            Integer col = Color.parseColor(hexString.startsWith("#") ? hexString : ("#" + hexString));

            return(col);

        } catch (Exception e) {
        }
        return(null);
    }
}
