/*
 * Builds a new WifiScanner per call on the application context, so scans never share a listener.
 */
package wifi;

import app.context.ActivityProvider;

/**
 * Hands out a new WifiScanner for each scan, on the application context.
 */
public class WifiScannerProvider {
    public static WifiScanner getInstance() {
        return new WifiScanner(ActivityProvider.getInstance().getContext().getApplicationContext());
    }
}
