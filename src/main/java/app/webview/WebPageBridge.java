/*
 * Connects a JavaScript page in an Android WebView to native code by exposing an object named
 * NATIVE whose doCommand call blocks until a JSON array command has been run and answered.
 * Commands go through an EventDispatcher to CommandHandler, which parses them and runs them in
 * processCommand, and the reply is handed back through the shared ResponseHolder monitor. Slower
 * work, such as HTTP requests and RootHandler get/set commands, answers straight away with a
 * queued status. The real result arrives later as a BRIDGE.* JavaScript call built by callJs.
 * Large results are put in SessionStore and passed to the page as "@key" references rather than
 * inline. The WebView client keeps link navigation out of the WebView: it opens web, tel and
 * mailto links outside the app and gives file links to the PageCallback.
 */
package app.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.context.ActivityProvider;
import app.context.ConfigUtils;
import app.context.SessionStore;
import app.event.EventDispatcher;
import app.http.HttpRequestThread;
import app.request.RootHandler;

import activity.Utils;
import activity.FileUtils;

//--------------------------------------------------------------------------------------------------

public class WebPageBridge
{
    private static String TAG = "WebPageBridge";


    private EventDispatcher eventDispatcher;

    /**
     * Shared monitor between the JavaScript thread blocked in doCommand and the thread that runs
     * CommandHandler.handleCommand; one instance for the bridge's lifetime, so only one command
     * reply is in flight per bridge.
     */
    private ResponseHolder responseHolder = new ResponseHolder();


    private WebView webView;

    private PageCallback pageCallback;

    /**
     * Kept as the base that readWebPage resolves relative paths against, and returned to the page
     * by getPageUrl.
     */
    private String pageUrl;
    private String pageQuery;

    private String language;

    /**
     * Passed into every RootHandler get/set command so its later results come back through the
     * event dispatcher to the page.
     */
    RootHandler.ResponseCallback responseCallback;

    RootHandler rootHandler;

    /**
     * The "usersettings" preferences back the writePage, readPage and deletePage commands, so
     * those values outlive the session store.
     */
    private SharedPreferences prefs;

//--------------------------------------------------------------------------------------------------

    public interface PageCallback
    {
        /**
         * offsetY is null when the page sent an empty string for it, so an implementation must
         * accept null.
         */
        void showSpinner(boolean show, Float offsetY, boolean defaultBackground);

        void openFileUrl(String url);

        void pushPages(String[] tokens);

        void popPage();

        void popToHomePage();

        void popToRemotePage();

        void setPageBackground(String color);

        void setConnected(boolean connected);

        void showOkDialog(String title, String msg);

        void setHeaderStyle(boolean hideHeader, boolean showBackButton);

        void setUserAccepted(boolean accepted);

        void setKeepScreenOn(boolean stayAwake);
    }


//--------------------------------------------------------------------------------------------------

    public WebPageBridge(WebView webView, String url, String query, String language, PageCallback callback)
    {

        // Assigned first so callJs can reach the view; everything the page may call is built
        // before configureWebView loads the URL on the last line.
        this.webView = webView;

        eventDispatcher = new EventDispatcher(new CommandHandler());

        pageCallback = callback;

        pageUrl = url;

        pageQuery = query;

        this.language = language;


        responseCallback = new ResponseForwarder();

        rootHandler = new RootHandler();

        rootHandler.initialise();


        // Needs ActivityProvider to already hold an activity when the bridge is created.
        prefs = ActivityProvider.getInstance().getActivity().getSharedPreferences("usersettings", Context.MODE_PRIVATE);


        // Runs last because it starts loading the page, and the page may call NATIVE.doCommand
        // before the constructor would otherwise finish setting up the dispatcher, RootHandler and
        // preferences.
        webView = configureWebView(webView, url);
    }

//--------------------------------------------------------------------------------------------------

    class ResponseHolder
    {
        /**
         * Written only inside a synchronized block on this holder and read by doCommand right
         * after its wait returns.
         */
        String response = null;
    }

//--------------------------------------------------------------------------------------------------

    class CommandHandler implements EventDispatcher.EventListener
    {
        /**
         * Runs one command and always stores a reply for doCommand, even when parsing or the
         * command fails. The first element of the array is the command name and the rest are
         * string arguments, e.g. ["showOkDialog","Hi","Text"] gives cmd "showOkDialog" and args
         * {"Hi","Text"}.
         */
        @Override
        public void handleCommand(String pageCmd)
        {
            // Drops the first six characters, so the dispatched string must carry a six-character
            // prefix in front of the JSON array; a shorter string throws here, outside the try
            // block.
            String jsonCmd = pageCmd.substring(6);

            Exception ex = null;

            String cmd = null;
            String[] cmdArgs = null;

            try
            {
                JSONArray jsonCmds = new JSONArray(jsonCmd);

                int cmdCount = jsonCmds.length();

                // An empty array is turned into an exception so it takes the same failure path as
                // malformed JSON.
                if (cmdCount == 0)
                {
                    logError("onWebPageCommand, No parameters received: " + jsonCmd);
                    throw new JSONException("No parameters received");
                }

                cmd = jsonCmds.getString(0);

                // Holds every element after the name; a one-element array gives a zero-length args
                // array, which the no-argument commands require.
                cmdArgs = new String[cmdCount-1];

                for (int i = 1, j = 0; i < cmdCount; i++, j++)
                    cmdArgs[j] = jsonCmds.getString(i);
            }
            catch (Exception except)
            {
                ex = except;
            }

            //----------------------------------------------------------------------------------

            if (ex != null)
            {
                // Clearing cmd makes the reply ["0","",""] and stops processCommand from running
                // with half-parsed arguments.
                cmd = null;

                logError("onWebPageCommand, Exception: " + ex);
            }

            // A malformed command, or one that fails, still answers, so doCommand is not left waiting
            String response = buildResponse(false, (cmd == null) ? "" : cmd, "");

            try
            {
                if (cmd != null)
                    response = processCommand(cmd, cmdArgs);
            }
            catch (Exception except)
            {
                logError("onWebPageCommand, Exception: " + except);
            }

            // Hand the result to the JavaScript thread waiting in doCommand
            synchronized (responseHolder)
            {
                responseHolder.response = response;
                responseHolder.notify();
            }
        }

        /**
         * Forwards a native page event to the page's BRIDGE.doPageEvent, quoting the event text
         * into the script as is.
         */
        @Override
        public void handlePageEvent(String pageEvent)
        {
            logVerbose("onPageEvent, Event: " + pageEvent);

            callJs("BRIDGE.doPageEvent('" + pageEvent + "')");
        }

        @Override
        public void handleGetCommandResponse(String cmdToken, boolean success, String result)
        {
            SessionStore.getInstance().putValue(cmdToken, result);

            String value = "@" + cmdToken;

            callJs("BRIDGE.onGetCommandResponse('" + cmdToken + "','" + (success ? "1" : "0") + "','" + value + "')");
        }

        /**
         * Same store-and-reference scheme as get responses, but the page is notified through
         * BRIDGE.onSetCommandResponse.
         */
        @Override
        public void handleSetCommandResponse(String cmdToken, boolean success, String result)
        {
            SessionStore.getInstance().putValue(cmdToken, result);

            String value = "@" + cmdToken;

            callJs("BRIDGE.onSetCommandResponse('" + cmdToken + "','" + (success ? "1" : "0") + "','" + value + "')");
        }
    }

//--------------------------------------------------------------------------------------------------

    class PageViewClient extends WebViewClient
    {
        /**
         * Before any page script runs, sets the i18next language key in localStorage. A null
         * language leaves storage untouched, and an empty string removes the key.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            logVerbose("onPageStarted, Url: " + url + ", Language: " + language);

            if (language == null) return;


            String cmd = "window.localStorage.";

            if (language.equals(""))
                cmd += "removeItem('i18nextLng');";

            else
                cmd += "setItem('i18nextLng','" + language + "');";

            logVerbose("++ onPageStarted, Command: " + cmd);

            view.evaluateJavascript(cmd, null);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String error, String url)
        {
            logError("RemoteWebViewClient, onReceivedError: " + error);
        }

        /**
         * Returning true keeps the WebView from navigating, so apart from .svg URLs no link loads
         * inside it. Checks use the lower-cased URL, but the original case is what gets opened.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            String urlLower = url.toLowerCase();

            if (urlLower.endsWith(".svg"))
                return false;

            if (urlLower.startsWith("xhttp"))
            {
                url = url.substring(1);

                Utils.openUrl(url);

                return true;
            }

            if (urlLower.startsWith("http:") || urlLower.startsWith("https:") || urlLower.startsWith("tel:") || urlLower.startsWith("mailto:"))
            {
                Utils.openUrl(url);

                return true;
            }

            // File links go to the page callback, which decides how to show them. With no callback
            // they are just blocked, like any other scheme.
            if (urlLower.startsWith("file:") && (pageCallback != null))
            {
                pageCallback.openFileUrl(url);
            }

            return true;
        }
    }


//--------------------------------------------------------------------------------------------------

    class JsBridge
    {
        @JavascriptInterface
        public String onGetCommand(String cmd, String cmdId)
        {
            if ((cmd == null) || (cmd.length() == 0))
            {
                logError("onGetCommand, Empty Request Item");
                return "";
            }

            int ptr = cmd.indexOf("?");

            if (ptr == -1)
                ptr = cmd.indexOf("&");

            String cmdArgs = "";

            if (ptr != -1)
            {
                cmdArgs = cmd.substring(ptr + 1);

                cmd = cmd.substring(0, ptr);

                String[] args = cmdArgs.split(Pattern.quote("&"));
            }

            String[] cmds = cmd.split(Pattern.quote("."));

            Stack<String> stackedCmds = new Stack<String>();

            for (int i = cmds.length - 1; i >= 0; i--)
                stackedCmds.push(cmds[i]);

            return "";
        }

        /**
         * Called by page JavaScript on the WebView's bridge thread and returns the
         * ["success","type","payload"] reply string. The command is dispatched while the lock is
         * held, and wait() releases it. So a handler on another thread cannot enter its
         * synchronized block and notify until this thread is actually waiting.
         */
        @JavascriptInterface
        public String doCommand(String json)
        {
            if ((json == null) || (json.equals("")))
                return "";

            String result;

            synchronized (responseHolder)
            {
                try
                {
                    eventDispatcher.dispatchCommand(json);

                    // Blocks the calling JavaScript until handleCommand stores a reply and calls
                    // notify.
                    responseHolder.wait();

                    result = responseHolder.response;
                }
                catch (Exception ex)
                {
                    logError("WebViewBridgeHandler::doCmd, Exception: " + ex);

                    result = "";
                }
            }

            return result;
        }

        /**
         * Lets the page log under its own tag: id becomes the Android log tag, and the message and
         * tag are joined with "::".
         */
        @JavascriptInterface
        public String logit(String log, String id, String tag)
        {
            Log.d(id, log + "::" + tag);
            return "";
        }

        /**
         * ierror, iwarn and itrace map page log calls onto the bridge's error, warn and debug
         * levels with a marker prefix.
         */
        @JavascriptInterface
        public String ierror(String log)
        {
            logError("IERROR: " + log);
            return "";
        }

        @JavascriptInterface
        public String iwarn(String log)
        {
            logWarn("IWARN: " + log);
            return "";
        }

        @JavascriptInterface
        public String itrace(String log)
        {
            logDebug("ITRACE: " + log);
            return "";
        }
    }

//--------------------------------------------------------------------------------------------------

    class ResponseForwarder implements RootHandler.ResponseCallback
    {
        /**
         * Sends RootHandler results back through the event dispatcher so they reach
         * CommandHandler's handle*Response methods and, from there, the page.
         */
        @Override
        public void onGetResponse(String cmdToken, boolean success, String result)
        {
            eventDispatcher.dispatchGetCommandResponse(cmdToken, success, result);
        }

        @Override
        public void onSetResponse(String setCommandToken, boolean success, String result)
        {
            eventDispatcher.dispatchSetCommandResponse(setCommandToken, success, result);
        }
    }

//--------------------------------------------------------------------------------------------------

    class HttpResponder implements HttpRequestThread.ResponseCallback
    {
        /**
         * Chosen by the page in its getUrl/postUrl call. It names both the callback and the
         * SessionStore keys for that request's results.
         */
        private String requestId;

        HttpResponder(String requestId)
        {
            this.requestId = requestId;
        }

        @Override
        public void onResponse(Boolean success, JSONObject callHeaders, byte[] callResponse, int responseCode)
        {
            String resultStr = success ? "1" : "0";

            String headers = (callHeaders != null) ? callHeaders.toString() : "";

            String bodyStr = (callResponse != null) ? new String(callResponse, StandardCharsets.UTF_8) : "";

            SessionStore.getInstance().putValue(requestId + "-HDR", headers);
            SessionStore.getInstance().putValue(requestId + "-BDY", bodyStr);

            String script = "BRIDGE.onHTTPResponse('" + requestId + "','" + resultStr + "','@" + requestId + "-HDR','@" + requestId + "-BDY','" + responseCode + "');";

            callJs(script);
        }
    }

//--------------------------------------------------------------------------------------------------

    private void callJs(String script)
    {
        // Runs script in the page by loading it as a "javascript:" URL, so results cannot be
        // returned. A missing WebView only logs an error.
        if (webView == null)
            logError("callJsFunction, WebView NOT initialised");

        else
        {
            script = "javascript:" + script;

            webView.loadUrl(script);
        }
    }

//--------------------------------------------------------------------------------------------------

    private HttpRequestThread.NetworkRoute parseRoute(String networkRoute)
    {
        // Maps the page's route names to HttpRequestThread routes: "wifi" and "cell" pick a
        // network, while empty or unknown names use the default route, and unknown names also log
        // a warning.
        if (networkRoute.equals("wifi"))
            return HttpRequestThread.NetworkRoute.WiFi;

        if (networkRoute.equals("cell"))
            return HttpRequestThread.NetworkRoute.Cellular;

        if (networkRoute.equals(""))
            return HttpRequestThread.NetworkRoute.Default;

        logWarn("getHTTPRouting, Unknown Route: " + networkRoute);

        return HttpRequestThread.NetworkRoute.Default;
    }

//--------------------------------------------------------------------------------------------------

    private WebView configureWebView(WebView webView, String url)
    {
        //--------------------------------------------------------------------------------------
        // Settings...
        //--------------------------------------------------------------------------------------

        webView.clearCache(true);

        // A transparent view lets whatever is behind the WebView show through until the page
        // paints its own background.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVisibility(WebView.VISIBLE);

        WebSettings webViewSettings = webView.getSettings();

        // JavaScript and DOM storage are both needed, since the bridge calls BRIDGE.* functions
        // and onPageStarted writes localStorage.
        webViewSettings.setJavaScriptEnabled(true);

        webViewSettings.setAllowFileAccess(true);

        //--------------------------------------------------------------------------------------
        // Client...
        //--------------------------------------------------------------------------------------

        webView.setWebViewClient(new PageViewClient());

        //--------------------------------------------------------------------------------------
        // Bridge...
        //--------------------------------------------------------------------------------------

        JsBridge webViewJsBridge = new JsBridge();

        // The page sees the bridge as window.NATIVE. It is registered before loadUrl below, so the
        // first page load already has it.
        webView.addJavascriptInterface(webViewJsBridge, "NATIVE");

        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        //--------------------------------------------------------------------------------------

        webViewSettings.setDomStorageEnabled(true);

        // Loading starts only after the client, bridge and settings are in place.
        webView.loadUrl(url);

        return webView;
    }

//--------------------------------------------------------------------------------------------------

    private String buildResponse(boolean success, String type, String response)
    {
        // Every reply is a three-element JSON array of strings: success flag, command name and
        // payload. For example, (true,"getValue","42") gives ["1","getValue","42"], and a null
        // payload becomes "".
        if (response == null)
            response = "";

        JSONArray responseArray = new JSONArray();

        responseArray.put(success ? "1" : "0");

        responseArray.put(type);

        responseArray.put(response);

        return responseArray.toString();
    }

    /**
     * An empty or missing header string gives an empty object, so a request goes out with no extra
     * headers. Unparseable text gives null, which getUrl and postUrl take as a reason not to send.
     */
    private JSONObject parseHeaders(String headerStr)
    {
        JSONObject headers;

        if ((headerStr == null) || (headerStr.equals("")))
            headers = new JSONObject();
        else
        {
            headers = null;

            try
            {
                headers = new JSONObject(headerStr);
            } catch (Exception ex)
            {
                logError("parseHTTPHeaders - Bad Headers: " + headerStr);
            }
        }

        return headers;
    }

//--------------------------------------------------------------------------------------------------

    private String processCommand(String cmdType, String[] cmdArgs)
    {
        // Runs a command only when both its name and its exact argument count match. A wrong count
        // falls through to the unknown-command reply ["0",name,""]. Exceptions thrown here, such
        // as a bad float, are caught in handleCommand, which then replies with a failure.
        if (cmdType.equals("showSpinner") && (cmdArgs.length == 3))
        {
            String showStr = cmdArgs[0];
            String offsetYStr = cmdArgs[1];
            String defaultBackgroundStr = cmdArgs[2];

            boolean show = showStr.equals("1");
            boolean defaultBackground = defaultBackgroundStr.equals("1");

            // An empty offset means no offset and is passed on as null, e.g. args {"1","","0"}
            // show the spinner with offsetY null and without the default background.
            Float offsetY = offsetYStr.equals("") ? null : Float.parseFloat(offsetYStr);

            pageCallback.showSpinner(show, offsetY, defaultBackground);

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("showOkDialog") && (cmdArgs.length == 2))
        {
            String title = cmdArgs[0];
            String msg = cmdArgs[1];

            // Title and message arrive percent-encoded, e.g. "Hello%20there" is shown as "Hello
            // there".
            title = Uri.decode(title);
            msg = Uri.decode(msg);

            pageCallback.showOkDialog(title, msg);

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("pushPages") && (cmdArgs.length == 1))
        {
            String cmds = cmdArgs[0];

            String[] splitCmds;

            try
            {
                // The single argument is itself a JSON array of page tokens. If it cannot be
                // parsed, the reply is a failure and no pages are pushed.
                JSONArray jsonArray = new JSONArray(cmds);

                int count = jsonArray.length();

                splitCmds = new String[count];

                for (int i = 0; i < count; i++)
                    splitCmds[i] = jsonArray.getString(i);
            }
            catch (Throwable ex)
            {
                logException("processCommand, pushPages: invalid pages", ex);

                return buildResponse(false, cmdType, "");
            }

            pageCallback.pushPages(splitCmds);

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("popPage") && (cmdArgs.length == 0))
        {
            logVerbose("++ processCommand, popPage");

            pageCallback.popPage();

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("popToHomePage") && (cmdArgs.length == 0))
        {
            pageCallback.popToHomePage();

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("popToRemotePage") && (cmdArgs.length == 0))
        {
            pageCallback.popToRemotePage();

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("setPageBackground") && (cmdArgs.length == 1))
        {
            String bkColour = cmdArgs[0];

            pageCallback.setPageBackground(bkColour);

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("getPageUrl") && (cmdArgs.length == 0))
        {
            String url = (pageUrl != null) ? pageUrl : "";

            return buildResponse(true, cmdType, url);
        }

        if (cmdType.equals("getPageQuery") && (cmdArgs.length == 0))
        {
            String resources = "";

            // A stored query is returned with a leading "?", e.g. "a=1" becomes "?a=1", and a
            // missing query becomes "".
            if (pageQuery != null)
                resources = "?" + pageQuery;

            return buildResponse(true, cmdType, resources);
        }

        if (cmdType.equals("getRequestHostUrl") && (cmdArgs.length == 0))
        {
            String hostUrl = ConfigUtils.getBaseUrl();

            return buildResponse(true, cmdType, hostUrl);
        }

        if (cmdType.equals("setValue") && (cmdArgs.length == 2))
        {
            String key = cmdArgs[0];
            String value = cmdArgs[1];

            SessionStore.getInstance().putValue(key, value);

            return buildResponse(true, cmdType, "1");
        }

        if (cmdType.equals("getValue") && (cmdArgs.length == 1))
        {
            String key = cmdArgs[0];

            String value = SessionStore.getInstance().getValue(key);

            // A missing key reads as "", so the page cannot tell it apart from a stored empty
            // string.
            if (value == null)
                value = "";

            return buildResponse(true, cmdType, value);
        }

        if (cmdType.equals("deleteValue") && (cmdArgs.length == 1))
        {
            String key = cmdArgs[0];

            SessionStore.getInstance().removeValue(key);

            logVerbose("processCommand, deleteValue - Key: " + key);

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("getParam") && (cmdArgs.length == 1))
        {
            String indexStr = cmdArgs[0];
            // The index goes through Utils.parseIntOrDefault, so the text does not need to be a
            // valid number for the lookup to happen.
            int index = Utils.parseIntOrDefault(indexStr);

            String param = Utils.getNativeParameter(index);

            return buildResponse(true, cmdType, param);
        }

        if (cmdType.equals("signValue") && (cmdArgs.length == 1))
        {
            String key = cmdArgs[0];

            // The value hashed is the key, a colon and native parameter 0, e.g. key "abc" hashes
            // "abc:" followed by that parameter.
            String keyValue = key + ":" + Utils.getNativeParameter(0);

            String signedValue = Utils.secureHash(keyValue);

            return buildResponse(true, cmdType, signedValue);
        }

        if (cmdType.equals("writePage") && (cmdArgs.length == 2))
        {
            String key = cmdArgs[0];
            String value = cmdArgs[1];

            // Goes to SharedPreferences rather than SessionStore, so the value persists across
            // sessions.
            Utils.putStringPref(prefs, key, value);

            return buildResponse(true, cmdType, "1");
        }

        if (cmdType.equals("readPage") && (cmdArgs.length == 1))
        {
            String key = cmdArgs[0];

            String value = Utils.getStringPref(prefs, key);

            return buildResponse(true, cmdType, value);
        }

        if (cmdType.equals("deletePage") && (cmdArgs.length == 1))
        {
            String key = cmdArgs[0];

            Utils.deletePref(prefs, key);

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("readWebFile") && (cmdArgs.length == 1))
        {
            String pagePath = cmdArgs[0];

            byte[] fileBytes = readWebPage(pagePath);

            // A path outside the webview folder or a failed read still gives a success reply, with
            // empty content.
            String file = (fileBytes != null) ? new String(fileBytes, StandardCharsets.UTF_8) : "";

            return buildResponse(true, cmdType, file);
        }

        if (cmdType.equals("getUrl") && (cmdArgs.length == 5))
        {
            String requestId = cmdArgs[0];
            String networkRoute = cmdArgs[1];
            String url = cmdArgs[2];
            String headersStr = cmdArgs[3];
            String timeoutStr = cmdArgs[4];

            // The timeout text goes through Utils.parseIntOrDefault before it is passed on as a
            // long.
            long timeout = Utils.parseIntOrDefault(timeoutStr);

            JSONObject headers = parseHeaders(headersStr);

            String result = "1";

            // The payload tells the page whether the request was started ("1") or refused because
            // of bad headers ("0"). The response itself arrives later via HttpResponder.
            if (headers == null)
                result = "0";
            else
            {
                HttpResponder responder = new HttpResponder(requestId);

                HttpRequestThread.NetworkRoute route = parseRoute(networkRoute);

                HttpRequestThread.sendGet(route, url, headers, timeout, responder);
            }

            return buildResponse(true, cmdType, result);
        }

        if (cmdType.equals("postUrl") && (cmdArgs.length == 5))
        {
            String requestId = cmdArgs[0];
            String networkRoute = cmdArgs[1];
            String url = cmdArgs[2];
            String headersStr = cmdArgs[3];
            String postData = cmdArgs[4];

            String result = "1";

            JSONObject headers = parseHeaders(headersStr);

            if (headers == null)
                result = "0";
            else
            {
                HttpResponder responder = new HttpResponder(requestId);

                HttpRequestThread.NetworkRoute route = parseRoute(networkRoute);

                HttpRequestThread.sendPostWithDefaultTimeout(route, url, headers, Utils.getUtf8Bytes(postData), responder);
            }

            return buildResponse(true, cmdType, result);
        }

        if (cmdType.equals("setHeaderStyle") && (cmdArgs.length == 2))
        {
            String headerStyle = cmdArgs[0];
            String showBackStr = cmdArgs[1];

            // Uses contains, so any value with a "1" in it, e.g. "01", counts as true.
            boolean isHeaderVisible = headerStyle.contains("1");
            boolean showBack = showBackStr.contains("1");

            pageCallback.setHeaderStyle(isHeaderVisible, showBack);

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("sendSetCommand") && (cmdArgs.length == 3))
        {
            String setCmdId = cmdArgs[0];
            String cmdPath = cmdArgs[1];
            String cmdVal = cmdArgs[2];

            // An empty request ID returns an empty string instead of a JSON array.
            if ((setCmdId == null) || (setCmdId.length() == 0))
            {
                logError("sendSetCommand, Empty Request ID");

                return "";
            }

            // The controller ID passed to RootHandler depends on whether the app is in the
            // foreground at the time of the call.
            String remoteControllerId = ActivityProvider.getInstance().isInForeground() ? "GENIUS" : "OWNER";

            String queued = rootHandler.processSetCommand(remoteControllerId, responseCallback, setCmdId, cmdPath, cmdVal);

            return buildResponse(true, cmdType, queued);
        }

        if (cmdType.equals("sendGetCommand") && (cmdArgs.length == 2))
        {
            String getCmdId = cmdArgs[0];
            String requestUrl = cmdArgs[1];

            Stack<String> queryPath = new Stack<String>();

            ArrayList<String> queryArgs = new ArrayList<String>();

            // Fills queryPath and queryArgs from the URL. If parsing fails, the reply is an empty
            // string and nothing is queued.
            boolean ok = Utils.parseRequestUrl(requestUrl, queryPath, queryArgs);

            if (!ok)
            {
                logError("sendGetCommand, Bad Request Url: " + requestUrl);

                return "";
            }

            String[] inArgs = queryArgs.toArray(new String[queryArgs.size()]);

            // The returned status goes back to the page at once, and the actual result later
            // reaches BRIDGE.onGetCommandResponse through responseCallback.
            String queued = rootHandler.processGetCommand(responseCallback, getCmdId, queryPath, inArgs);

            return buildResponse(true, cmdType, queued);
        }

        if (cmdType.equals("convertToUTCTime") && (cmdArgs.length == 3))
        {
            String date = cmdArgs[0];
            String time = cmdArgs[1];
            String options = cmdArgs[2];

            long utcSeconds = Utils.parseUtcTimeSeconds(date, time, options);

            return buildResponse(true, cmdType, Long.toString(utcSeconds));
        }

        if (cmdType.equals("remoteConnected") && (cmdArgs.length == 0))
        {
            onRemoteConnected();

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("disconnectRemote") && (cmdArgs.length == 0))
        {
            disconnectRemote();

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("closeSubChannel") && (cmdArgs.length == 1))
        {
            String value = cmdArgs[0];

            disconnectSubChannel(value);

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("onUserAcceptClick") && (cmdArgs.length == 1))
        {
            String userAcceptedStr = cmdArgs[0];

            Boolean userAccepted = userAcceptedStr.equals("1");

            pageCallback.setUserAccepted(userAccepted);

            return buildResponse(true, cmdType, "");
        }

        if (cmdType.equals("setKeepScreenOn") && (cmdArgs.length == 1))
        {
            String screenOnStr = cmdArgs[0];

            // Unlike the other flags, this one expects the text "true" in any case, so "1" turns
            // the setting off.
            boolean screenOn = "true".equalsIgnoreCase(screenOnStr);

            pageCallback.setKeepScreenOn(screenOn);

            return buildResponse(true, cmdType, "");
        }

        // Accepted with a success reply so shared page code keeps working, but it does nothing on
        // this platform.
        if (cmdType.equals("setConfirmCloseDialog") && (cmdArgs.length == 1))
        {
            logWarn("Command not available on Android: " + cmdType);

            return buildResponse(true, cmdType, "");
        }

        logWarn("*** processCommand, Unknown Command: " + cmdType + ", Args: " + cmdArgs.length);

        return buildResponse(false, cmdType, "");
    }

//--------------------------------------------------------------------------------------------------

    private byte[] readWebPage(String pagePath)
    {
        // Returns the file's bytes, or null when the path cannot be resolved, points outside the
        // webview folder or cannot be read.
        byte[] fileData;

        logVerbose("readWebPage, Path: " + pagePath + ", Current: " + pageUrl);

        try
        {
            URL url;

            // A leading "/" is taken from the webview folder, e.g. "/x/a.json" becomes that folder
            // plus "/x/a.json".
            if (pagePath.startsWith("/"))
            {
                String path = "file://" + ConfigUtils.getWebviewDir(ActivityProvider.getInstance().getContext()) + pagePath;

                logVerbose("readWebPage, Abs Page Url: " + path);

                url = new URL(path);
            }
            else
            {
                // Other paths resolve against the current page URL, e.g. "../b.json" from
                // ".../pages/a/index.html" gives ".../pages/b.json".
                URL base = new URL(pageUrl);

                url = new URL(base, pagePath);
            }

            logVerbose("readWebPage, Page Url: " + url);

            // Only URLs that can be converted to a file are accepted; any other scheme throws and
            // is caught below as a null result.
            File urlFile = new File(url.toURI());

            logVerbose("readWebPage, Page Path: " + urlFile);

            // Both sides are made canonical, so ".." segments and links are resolved before the
            // containment check.
            File webviewDir = new File(ConfigUtils.getWebviewDir(ActivityProvider.getInstance().getContext())).getCanonicalFile();

            File pageFile = urlFile.getCanonicalFile();

            if (!isInsideDir(webviewDir, pageFile))
            {
                logError("readWebPage, Path outside webview folder: " + pagePath);

                fileData = null;
            }
            else
                fileData = FileUtils.readFileBytes(pageFile.getAbsolutePath());
        } catch (Exception ignored)
        {
            logError("readWebPage, Exception: " + ignored);

            fileData = null;
        }

        logVerbose("readWebPage, Path: " + pagePath + ", Contents: " + fileData);

        return fileData;
    }

    /**
     * The separator is appended before the prefix test so a sibling with a longer name does not
     * match, e.g. base "/d/web" accepts "/d/web/a" but not "/d/webx/a". The base folder on its own
     * is not inside.
     */
    private static boolean isInsideDir(File baseDir, File file)
    {
        String basePath = baseDir.getPath();

        if (!basePath.endsWith(File.separator))
            basePath += File.separator;

        return file.getPath().startsWith(basePath);
    }

//--------------------------------------------------------------------------------------------------

    public void disconnectSubChannel(String subChannelId)
    {
        logVerbose("initiateRemoteDisconnect");

        rootHandler.closeSubChannel(subChannelId);
    }

//--------------------------------------------------------------------------------------------------

    public void onRemoteConnected()
    {
        pageCallback.setConnected(true);
    }

    public void disconnectRemote()
    {
        // Marks the page as disconnected through the callback before asking RootHandler to close
        // the connection.
        pageCallback.setConnected(false);

        rootHandler.closeConnection();
    }

//--------------------------------------------------------------------------------------------------

    public void onPageEvent(String event)
    {
        logVerbose("=== onPageEvent, Event: " + event);

        // The event takes the dispatcher route and reaches the page through
        // CommandHandler.handlePageEvent as BRIDGE.doPageEvent.
        eventDispatcher.dispatchPageEvent(event);
    }

//--------------------------------------------------------------------------------------------------

    public void resetPage()
    {
        // Blanks the page before closing RootHandler, so the old page is unloaded when the handler
        // shuts down.
        webView.loadUrl("about:blank");

        rootHandler.close();
    }

//--------------------------------------------------------------------------------------------------

    private static void logVerbose(String msg)
    {
        // All log helpers share the one TAG, so bridge output can be filtered together.
        Log.v(TAG, msg);
    }

    private static void logDebug(String msg)
    {
        Log.d(TAG, msg);
    }

    private static void logWarn(String msg)
    {
        Log.w(TAG, msg);
    }

    private static void logError(String msg)
    {
        Log.e(TAG, msg);
    }

    private static void logException(String msg, Throwable ex)
    {
        Log.e(TAG, msg, ex);
    }

//--------------------------------------------------------------------------------------------------
}

//==================================================================================================
