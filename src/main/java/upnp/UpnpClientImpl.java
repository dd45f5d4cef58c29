package upnp;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class UpnpClientImpl extends UpnpClient implements UpnpSearcher.SearchObserver, PageFetcher.FetchObserver {
	private static String logTag = "UPNPClientImpl";
	private final ArrayList pendingRequests = new ArrayList<>();
	private PageFetcher fetcher = null;

	class ScanRequest {
		ScanObserver observer;
		String target;
		ScanRequest(ScanObserver observer, String target) {
			this.observer = observer;
			this.target = target;
		}
	}

	/**
	 * Every queued request gets the same result. The queue is cleared before the observers are
	 * called, so a scan started from a callback starts a new search. Observers are called while
	 * the lock is held.
	 */
	private void notifyScanComplete(boolean success, JSONObject results) {
		synchronized (pendingRequests) {
			logVerbose("distributeScanComplete, Queue size: " + pendingRequests.size());
			ArrayList requests = new ArrayList(pendingRequests);
			pendingRequests.clear();
			Iterator iterator = requests.iterator();
			while(iterator.hasNext()){
				ScanRequest request = (ScanRequest) iterator.next();
				request.observer.onScanComplete(request.target, success, results);
			}
		}
	}

	// Search interface callback
	@Override
	public void onSearchComplete(boolean isSuccess, SearchResult[] deviceList){
		logDebug("onUpnpSearchComplete, Success: " + isSuccess);
		if (!isSuccess) {
			notifyScanComplete(false, null);
			return;
		}
		if((deviceList == null) || (deviceList.length == 0)){
			logWarning("onUpnpSearchComplete::onUpnpRootResponse, No device list returned");
			// Finding no devices still counts as success, with an empty results object.
			notifyScanComplete(true, new JSONObject());
			return;
		}
		fetchRootPages(deviceList);
	}

	// Fetch interface callback
	@Override
	public void onFetchComplete(boolean isSuccess, JSONObject results) {
		logVerbose("onUPNPFetcherResponse, Success: " + isSuccess);
		if (!isSuccess) {
			notifyScanComplete(false, null);
			return;
		}
		notifyScanComplete(isSuccess, results);
	}

	private void fetchRootPages(SearchResult[] deviceList) {
		logDebug("fetchRootPages, Devices: " + deviceList.length);
		// PageFetcher starts work on construction. The field only keeps a reference to it.
		fetcher = new PageFetcher(deviceList, this);
	}

	private static void logDebug(String message) {
		Log.d(logTag, message);
	}

	private void startUpnpSearch(int iterations, int intervalMs) {
		logVerbose("startUPNPSearch");
		UpnpSearcher.startSearch(this, iterations, intervalMs);
	}

	private static void logVerbose(String message) {
		Log.v(logTag, message);
	}

	private static void logWarning(String message) {
		Log.w(logTag, message);
	}

	/**
	 * Queues a scan request and starts a UPNP search on the network if no other request is pending.
	 * @param observer is the object to receive the results or failure notification.
	 * @param target is handed back to the observer with the results.
	 * @param iterations is the number of times to send a UPNP search request on the network.
	 * @param intervalMs is the timeout handed to the searcher's timer.
	 */
	@Override
	public void scan(ScanObserver observer, String target, int iterations, int intervalMs) {
		synchronized (pendingRequests) {
			// Enqueue the request; only the first pending request starts a search
			ScanRequest request = new ScanRequest(observer, target);
			pendingRequests.add(request);
			logVerbose("startUPNPScan, Queue size now: " + pendingRequests.size());
			// Only the request that makes the queue non-empty starts a search. Later requests wait
			// for that search's result, and their own iterations and intervalMs are ignored.
			if(pendingRequests.size() == 1) {
				logVerbose("startUPNPScan, First open request - initiating scan");
				startUpnpSearch(iterations, intervalMs);
			}
		}
	}
}
