/*
 * Passes every URL to ShadowWebView as before, and also logs each javascript:BRIDGE. URL without
 * its scheme; e.g. javascript:BRIDGE.doPageEvent('back') is logged as BRIDGE.doPageEvent('back').
 */
package com.obrinor.fixgenius;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no JavaScript: this shadow keeps every BRIDGE.* call that the app
 * loads into a WebView, so the page's part can be played and read back.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Other URLs, page loads included, are not logged.
        if (url.startsWith("javascript:BRIDGE.")) {
            PageHost.record(url.substring("javascript:".length()));
        }
    }
}
