/*
 * Turns a page URL into display and navigation options held in public fields. Boolean flags come
 * from query parameters equal to the exact text "true". Text options such as title, background,
 * lang, page and workflow are copied as given. The Intent constructor rebuilds the URL from the
 * url and query extras, while the string constructor splits a full URL into a base url and a
 * query. Both constructors fill the fields through parseUrl, and any field it does not reach stays
 * null or false.
 */
package activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PageOptions {
    private static String logTag = "PageOptions";

    private static void logWarning(String message) {
        Log.w(logTag, message);
    }

    private static void logVerbose(String message) {
        Log.v(logTag, message);
    }

    public String url, query, page, workflow, title, lang, background, config, pathSegment;
    public boolean fullScreen, immersive, finishOnPush, isHome, isRemote;

    /**
     * Sets the option fields as a side effect and returns the parsed Uri so a caller can read more
     * parts; an absent parameter leaves its string field null.
     */
    private Uri parseUrl(String inOriginalUrl) {
        Uri parsedUrl = Uri.parse(inOriginalUrl);
        if (parsedUrl == null) {
            logWarning("PageOptions, Bad Url: " + inOriginalUrl);
            return(null);
        }

        String fullScreenParam = parsedUrl.getQueryParameter("fullScreen");
        String hideNavBarParam = parsedUrl.getQueryParameter("hideNavBar");
        String isHomeParam = parsedUrl.getQueryParameter("isHome");
        String isRemoteParam = parsedUrl.getQueryParameter("isRemote");
        String finishOnPushParam = parsedUrl.getQueryParameter("finishOnPush");
        title = parsedUrl.getQueryParameter("title");
        background = parsedUrl.getQueryParameter("background");
        lang = parsedUrl.getQueryParameter("lang");

        pathSegment = parsedUrl.getLastPathSegment();
        if (pathSegment == null) {
            pathSegment = "";
        }
        page = parsedUrl.getQueryParameter("page");
        workflow = parsedUrl.getQueryParameter("workflow");

        // Matching is case-sensitive, so "TRUE" or "1" leave the flag false.
        isHome = (isHomeParam != null) && (isHomeParam.equals("true"));
        isRemote = (isRemoteParam != null) && (isRemoteParam.equals("true"));
        finishOnPush = (finishOnPushParam != null) && (finishOnPushParam.equals("true"));
        fullScreen = (fullScreenParam != null) && (fullScreenParam.equals("true"));
        // Full screen implies a hidden navigation bar
        //
        immersive = (hideNavBarParam != null) && (hideNavBarParam.equals("true"));
        if (immersive || fullScreen) {
            immersive = true;
        }

        return(parsedUrl);
    }


    public PageOptions(Intent srcIntent) {
        if (srcIntent == null) {
            logWarning("PageOptions, No intent passed");
            return;
        }
        url = srcIntent.getStringExtra("url");
        query = srcIntent.getStringExtra("query");
        config = srcIntent.getStringExtra("config");

        logVerbose("++ PageOptions, Url:    " + url);

        if (url == null) {
            return;
        }

        String urlAndQuery =  (query == null) ? url : (url + "?" + query);
        parseUrl(urlAndQuery);
    }


    /**
     * Here url excludes the query, which is stored separately in query, and config is taken from
     * the argument rather than an Intent.
     */
    public PageOptions(String inOriginalUrl, String inWorkflowConfig) {
        Uri parsedUrl = parseUrl(inOriginalUrl);
        if (parsedUrl == null) {
            return;
        }

        String servicePath = parsedUrl.getPath();
        String scheme = parsedUrl.getScheme();
        String host = parsedUrl.getHost();
        int port = parsedUrl.getPort();
        String requestUrl = scheme + "://";
        if (host != null && host.length() > 0) {
            requestUrl += host;
        }
        if (port != -1) {
            requestUrl += ":" + port;
        }
        requestUrl += servicePath;

        this.url = requestUrl;
        this.query = parsedUrl.getQuery();
        this.config = inWorkflowConfig;
    }

}
