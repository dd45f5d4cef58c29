/*
 * Fetches each device description page in a list of search results one at a time over WiFi, and
 * merges the parsed devices into one JSON object keyed by the answering host. The constructor
 * sends the first GET. Each response callback processes the page if there is one, then calls
 * fetchNextPage, so pageIndex and results are only touched by this single request chain. Failed or
 * unparseable pages are logged and skipped. After the last page the observer gets success true
 * with whatever was collected.
 */
package upnp;

import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import activity.ParamMap;
import app.http.HttpRequestThread;
import upnp.igd.IgdRootParser;

/**
 * Fetches the UPNP device description pages one after another over WiFi and collects
 * the devices they describe into a Json object, keyed by the host that answered the search.
 */
public class PageFetcher {

	private FetchObserver observer = null;
	private SearchResult[] pages = null;
	/**
	 * Index of the next page to request; it is advanced before each send so that the response
	 * callback moves on to the following page.
	 */
	private int pageIndex = 0;
	private ArrayList collected = new ArrayList();
	/**
	 * Shape is host to an array of per-page device arrays, for example two pages from one host
	 * give {host: [[d1, d2], [d3]]}.
	 */
	private JSONObject results = new JSONObject();

	public interface FetchObserver {
		void onFetchComplete(boolean success, JSONObject results);
	}

	private static String logTag = "UPNPDevicesFetcher";

	/**
	 * Starts fetching at once. An empty array reports completion from inside the constructor, and
	 * a null array throws at pages.length.
	 */
	PageFetcher(SearchResult[] pages, FetchObserver observer) {
		this.pages = pages;
		this.observer = observer;
		pageIndex = 0;
		for(int theIndex = 0; theIndex < this.pages.length; theIndex++)
			logVerbose("UPNPPagesFetcher, Queuing Page: " + this.pages[theIndex].location);
		fetchNextPage();
	}

	private void notifyComplete(){
		if(observer == null){
			logWarning("onHTTPClientResponse, No client observer");
			return;
		}
		observer.onFetchComplete(true, results);
	}

	private static void logError(String message) {
		Log.e(logTag, message);
	}

	private void fetchNextPage() {
		logVerbose("fetchNextPage, Fetching Page: " + pageIndex + " / " + pages.length);
		if(pageIndex >= pages.length){
			logVerbose("fetchNextPage, All pages retrieved");
			notifyComplete();
			return;
		}
		SearchResult locationData = pages[pageIndex];
		String locationUrl = locationData.location;
		pageIndex += 1;
		HttpRequestThread.sendGet(HttpRequestThread.NetworkRoute.WiFi, locationUrl, null, 10L, (success, headers, payload, statusCode) -> onPageResponse(locationUrl, locationData, success, headers, payload, statusCode));
	}

	private void onPageResponse(String targetUrl, SearchResult locationData, Boolean success, JSONObject headers, byte[] payload, int statusCode) {
		logVerbose("onHTTPClientResponse, Page: " + targetUrl + ", Success:  " + success + ", Status Code: " + statusCode);
		// A failed request or a missing body only skips this page; the chain goes on in every
		// case.
		if(!success)
			logWarning("onHTTPClientResponse, Request failed: " + targetUrl);
		else if(payload == null)
			logWarning("onHTTPClientResponse, No payload received: " + targetUrl);
		else
			processPage(locationData, payload);
		fetchNextPage();
	}

	private JSONObject toDeviceJson(ParamMap device) {
		JSONObject json = null;
		try {
			json = new JSONObject();
			Set keys = device.keySet();
			for(Object name : keys) {
				String key = (String) name;
				String value = (String) device.get(key);
				// Null values are left out. A value that is not a String throws, and the whole
				// device is then dropped.
				if(value == null)
					continue;
				json.put(key, value);
			}
		}
		catch(Exception ex){
			logError("makeDeviceJsonObject, Exception: " + ex);
			json = null;
		}
		return json;
	}

	private void processPage(SearchResult locationData, byte[] payload) {
		logVerbose("processPage, Parsing: " + locationData.location);
		IgdRootParser.RootDescription attributeMaps = IgdRootParser.parse(payload);
		if(attributeMaps  == null){
			logWarning("processPage, Could not parse UPNP page: " + locationData.location);
			return;
		}
		try {
			JSONArray array = new JSONArray();
			ParamMap[] devices = attributeMaps.devices;
			for (int deviceIndex = 0; deviceIndex < devices.length; deviceIndex++) {
				ParamMap devicePropertyMap = devices[deviceIndex];
				// Writes the page URL into the parsed map itself, so every device JSON carries a
				// _locationUrl key.
				devicePropertyMap.put("_locationUrl", locationData.location);
				JSONObject deviceJson = toDeviceJson(devicePropertyMap);
				if(deviceJson != null)
					array.put(deviceJson);
			}
			// Appends to an existing host entry, so several locations answered by the same host
			// are kept side by side.
			JSONArray pageArray = results.optJSONArray(locationData.host);
			if(pageArray == null){
				pageArray = new JSONArray();
				results.put(locationData.host, pageArray);
			}
			pageArray.put(array);
		}catch(Exception ex) {
			logError("processPage, Exception: " + ex);
			return;
		}
	}

	private static void logVerbose(String message) {
		Log.v(logTag, message);
	}

	private static void logWarning(String message) {
		Log.w(logTag, message);
	}
}
