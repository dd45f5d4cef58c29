/*
 * Abstract scan entry point; create() returns a UpnpClientImpl, which reports back through
 * ScanObserver.
 */
package upnp;

import org.json.JSONObject;

public abstract class UpnpClient {

	public interface ScanObserver {
		void onScanComplete(String target, boolean success, JSONObject results);
	}

	public static UpnpClient create() {
		return new UpnpClientImpl();
	}

	public abstract void scan(ScanObserver observer, String target, int iterations, int intervalMs);
}
