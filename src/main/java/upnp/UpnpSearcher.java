/*
 * Runs SSDP discovery over WiFi. startSearch builds a searcher and asks NetworkMonitor for a WiFi
 * network; the callback stores that network and starts this thread. run binds a multicast socket
 * on port 1900 to the network, sends the first request on a SearchSender thread, starts the timer,
 * then loops on receive, turning each reply with ST and LOCATION headers into a SearchResult. Each
 * tick sends another request until sentCount reaches broadcasts. A later tick dedupes the replies,
 * stops the loop and closes the socket. The result is posted to the observer through
 * SearchResultHandler. foundDevices is shared by the receive loop and the tick callback under its
 * own lock.
 */
package upnp;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import activity.RepeatingTimer;
import activity.Utils;
import app.context.ActivityProvider;
import app.http.NetworkMonitor;
import app.messaging.MessengerBase;

/**
 * Sends UPNP search requests on the WiFi network and listens for the responses.
 *         <p>
 *         A list of devices, unique by location, is built up and delivered to the observer in a callback.
 *         <p>
 *         Work flow is as follows:
 *         <p/>
 *         <ul>
 *         <li>Looks up the WiFi network, then starts this thread</li>
 *         <li>Spawns background threads to send UPNP requests</li>
 *         <li>Receives and processes incoming messages on this thread</li>
 *         </ul>
 */
public class UpnpSearcher extends Thread implements Runnable, NetworkMonitor.TransportSearchCallback, RepeatingTimer.TickListener {
	private static String logTag = "UPNPSearcher";
	/**
	 * SSDP messages use CRLF line endings; processPacket splits replies on this separator.
	 */
	private static String lineSeparator = "\r\n";
	// UPnP search request
	private static final byte[] searchRequest = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nST: ssdp:all\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nCPFN.UPNP.ORG: Badabadabup\r\n\r\n").getBytes(StandardCharsets.UTF_8);
	/**
	 * Set true in the constructor and cleared by finishSearch. The receive loop checks it on each
	 * pass, and onTick checks it so that a finished search is not reported twice.
	 */
	private boolean running = false;
	private Network network;
	/**
	 * Its ticks drive both the resending of requests and the end of the search.
	 */
	private final RepeatingTimer timer;
	/**
	 * Total number of search requests to send, compared with sentCount on every tick.
	 */
	private int broadcasts = 0;
	/**
	 * Incremented by each SearchSender when its thread runs, not when it is started.
	 */
	private int sentCount = 0;
	/**
	 * This device's WiFi address, used to drop its own multicast request when it is echoed back;
	 * when it is null, no packet is filtered out.
	 */
	private String localIp = null;
	/**
	 * Reused for every receive, so processPacket decodes it into a String before the next receive
	 * overwrites it. Datagrams longer than 16384 bytes are truncated.
	 */
	private final byte[] receiveBuffer = new byte[16384];
	/**
	 * May hold several replies for the same location; dedupeByLocation removes them at the end.
	 */
	private ArrayList foundDevices = new ArrayList();
	/**
	 * Opened in joinMulticastGroup and shared by the receive loop and the sender threads;
	 * finishSearch closes it and sets it to null.
	 */
	private MulticastSocket socket = null;
	private static final InetAddress multicastAddress;
	static {
		// If the lookup fails, multicastAddress stays null and joinMulticastGroup refuses to start
		// the search.
		InetAddress multicastAddr = null;
		try {
			multicastAddr = InetAddress.getByName("239.255.255.250");
		} catch(UnknownHostException ex) {
			logErrorWithException("Failed to to create UPnP multicast address", ex);
		}
		multicastAddress = multicastAddr;
	}

	public interface SearchObserver {
		void  onSearchComplete(boolean isSuccess, SearchResult[] deviceList);
	}

	private final SearchResultHandler messenger;

	/**
	 * Looks up localIp on the caller's thread, before any network is chosen.
	 */
	private UpnpSearcher(SearchObserver observer, int broadcastCount, int timeout) {
		logVerbose("UPNPSearcher, Broadcasts: " + broadcastCount + ", Timeout: " + timeout);
		messenger = new SearchResultHandler(observer);
		broadcasts = broadcastCount;
		sentCount = 0;
		running = true;
		timer = new RepeatingTimer(this, 0, timeout);
		localIp = getLocalIpAddress();
		logVerbose("UPNPSearcher, Local IP Address: " + localIp);
	}

	private boolean joinMulticastGroup(Network network) {
		if(multicastAddress == null){
			logError("Failed to to create UPnP multicast address");
			return false;
		}
		try {
			socket = new MulticastSocket(1900);
			// Binding routes this socket's traffic over the WiFi network found by NetworkMonitor,
			// rather than over the default network.
			network.bindSocket(socket);
			socket.joinGroup(multicastAddress);
		} catch (IOException ex) {
			logWarningWithException("Failed to connect to UPnP multicast", ex);
			logWarningWithException("Failed to connect to UPnP multicast", ex);
			return false;
		}
		return true;
	}

	private void finishSearch(boolean isSuccess, SearchResult[] deviceList) {
		// running is cleared before the socket is closed. The receive call that the close
		// interrupts then throws, the loop exits, and nothing is logged. Stopping the timer
		// prevents further ticks.
		running = false;
		timer.stop();
		if(socket != null){
			socket.close();
			socket = null;
		}
		// The result is posted through the messenger rather than handed directly to the observer
		// from this thread.
		messenger.sendSearchResult(isSuccess, deviceList);
	}

	private static void logError(String message) {
		Log.e(logTag, message);
	}

	private static void logErrorWithException(String message, Throwable ex) {
		Log.e(logTag, message, ex);
	}

	private String getLocalIpAddress(){
		String message;
		WifiManager manager = getWifiManager();
		if(manager == null)
			message = "getLocalIpAddress, Could not obtain WiFi Manager";
		else {
			WifiInfo wifiInfo = manager.getConnectionInfo();
			if(wifiInfo == null)
				message = "getLocalIpAddress, Could not obtain WiFi Info from Manager";
			else
				return Utils.formatIpAddress(wifiInfo.getIpAddress());
		}
		logError(message);
		return null;
	}

	/**
	 * Keeps the first reply for each location and drops replies without one. For example,
	 * locations A, B, A give two entries, with the first A kept. The output order follows the
	 * HashMap, not arrival order.
	 */
	private SearchResult[] dedupeByLocation(ArrayList deviceList){
		Map map = new HashMap();
		Iterator iterator = deviceList.iterator();
		while(iterator.hasNext()){
			SearchResult device = (SearchResult) iterator.next();
			if(device.location == null)
				continue;
			if(map.containsKey(device.location))
				continue;
			map.put(device.location, device);
		}
		SearchResult[] list = new SearchResult[map.size()];
		Collection values = map.values();
		iterator = values.iterator();
		int index = 0;
		while(iterator.hasNext())
			list[index++] = (SearchResult) iterator.next();
		return list;
	}

	private WifiManager getWifiManager(){
		return (WifiManager) ActivityProvider.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private static void logDebug(String message) {
		Log.d(logTag, message);
	}

	/**
	 * Builds a map of lower-cased header names to trimmed values from the given lines.
	 * The first line is the HTTP message type and is skipped.
	 */
	private Map parseHeaderMap(String[] lines) {
		HashMap headerMap = new HashMap();
		// Starts at 1 because the first line is the status or request line.
		for(int lineIndex = 1; lineIndex < lines.length; lineIndex++) {
			String searchResult = lines[lineIndex].trim();
			String[] words = searchResult.split(":", 2);
			if(words.length < 2)
				logVerbose("makeHeaderMap, Not a valid header line: " + searchResult + ", Words: " + words.length);
			else {
				// Names are lower-cased so that the lookups of st and location match any case; a
				// repeated header overwrites the earlier one.
				String name = words[0].trim().toLowerCase();
				String value = words[1].trim();
				headerMap.put(name, value);
			}
		}
		return headerMap;
	}

	private void processPacket(DatagramPacket packet){
		InetAddress remoteInet = packet.getAddress();
		if(remoteInet == null) {
			logVerbose("process, UPNP search response does not have an inet address");
			return;
		}
		String remoteHost = remoteInet.getHostAddress();
		if(remoteHost == null) {
			logVerbose("process, UPNP search response does not have a host address");
			return;
		}
		// Skips this device's own search request, which the multicast group delivers back to it.
		if((localIp != null) && localIp.equals(remoteHost)) {
			logVerbose("process, UPNP message came from this device - Ignoring");
			return;
		}
		byte[] data = packet.getData();
		if(data == null) {
			logVerbose("process, UPNP search response does not contain data");
			return;
		}
		// Only the received length is decoded, not the whole reused buffer.
		String content = new String(data, packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
		String[] lines = content.split(lineSeparator);
		if(lines.length == 0) {
			logVerbose("process, UPNP search response is empty");
			return;
		}
		String messageType = lines[0].trim().toLowerCase();
		// A first line that is not HTTP is only logged. The packet is still kept if it has ST and
		// LOCATION headers.
		if(!messageType.startsWith("http"))
			logVerbose( "process, Not an HTTP message Type: " + messageType);
		Map headerMap = parseHeaderMap(lines);
		String deviceType = (String) headerMap.get("st");
		if (deviceType == null) {
			logVerbose("process, UPNP search response does not contain a device type: " + content);
			return;
		}
		String locationUrl = (String) headerMap.get("location");
		if(locationUrl == null) {
			logVerbose("process, UPNP search response does not contain a location: " + content);
			return;
		}
		logDebug("process, Source: " + remoteHost + ", Type: " + deviceType + ", Location: " + locationUrl);
		SearchResult result = new SearchResult(remoteHost, deviceType, locationUrl, content);
		// Locked because onTick copies and dedupes this list from the tick callback.
		synchronized (foundDevices) {
			foundDevices.add(result);
		}
	}

	/**
	 * Nothing is sent here; the thread starts only once NetworkMonitor calls
	 * onNetworkTransportSearchResult.
	 */
	public static void startSearch(SearchObserver resultHandler, int broadcastCount, int timeout) {
		UpnpSearcher searcher = new UpnpSearcher(resultHandler, broadcastCount, timeout);
		// Look up the WiFi network; the search starts from the callback
		NetworkMonitor.findNetworkForTransport(NetworkCapabilities.TRANSPORT_WIFI, searcher);
	}

	private static void logVerbose(String message) {
		Log.v(logTag, message);
	}

	private static void logWarning(String message) {
		Log.w(logTag, message);
	}

	private static void logWarningWithException(String message, Throwable ex) {
		Log.w(logTag, message, ex);
	}

	// RepeatingTimer tick callback
	@Override
	public void onTick(int timerId) {
		logVerbose("onATimerTick, Completed: " + sentCount);
		// While requests remain, each tick starts one sender and returns. With broadcasts 3, run
		// sends the first request, two ticks send the rest, and the first tick after the senders
		// have counted themselves ends the search.
		if(sentCount < broadcasts) {
			new SearchSender().start();
			return;
		}
		// Guards against finishing again after finishSearch has already run, for example after a
		// network or socket failure.
		if(!running)
			return;
		// The lock is held across the dedupe and finishSearch, so no reply is added while the list
		// is being copied.
		synchronized (foundDevices) {
			logVerbose("onATimerTick, Found Devices: " + foundDevices.size());
			SearchResult[] deviceList = dedupeByLocation(foundDevices);
			logVerbose("onATimerTick, Unique List: " + deviceList.length);
			finishSearch(true, deviceList);
		}
	}

	// WIFI network monitor callback
	@Override
	public void onNetworkTransportSearchResult(int transport, Network network){
		logVerbose("onNetworkTransportSearchResult, Transport: " + transport + ", Found Network: " + network);
		// Without a WiFi network the failure is reported and the thread is never started.
		if(network == null) {
			finishSearch(false, null);
			return;
		}
		this.network = network;
		// Starts this Thread, so run executes on its own thread.
		start();
	}

	// Started from onNetworkTransportSearchResult
	@Override
	public void run() {
		if (!joinMulticastGroup(network)) {
			finishSearch(false, null);
			return;
		}
		// The first request goes out before the timer starts; the ticks send the remaining ones.
		new SearchSender().start();
		timer.start();
		while(running) {
			try {
				// A new packet is made on each pass, so its length is reset to the full buffer
				// before every receive.
				DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
				socket.receive(packet);
				processPacket(packet);
			} catch(IOException ex) {
				// When finishSearch closes the socket, the blocked receive throws; running is
				// already false, so the exception is not logged.
				if(running)
					logWarningWithException("UPNP search receive error", ex);
			}
		}
	}

	private class SearchSender extends Thread implements Runnable {

		// Sends one search request to the multicast group on its own thread
		@Override
		public void run() {
			// Counted before sending, so a request that fails to send still counts toward
			// broadcasts.
			sentCount += 1;
			try {
				DatagramPacket packet = new DatagramPacket(searchRequest, searchRequest.length, multicastAddress, 1900);
				socket.send(packet);
			} catch (IOException ex) {
				logWarningWithException("Failed to send UPNP search request", ex);
			}
		}
	}

	private static class SearchResultHandler extends MessengerBase {
		/**
		 * A weak reference, so a pending search does not keep its observer alive; if the observer
		 * has been collected, the result is dropped.
		 */
		private final WeakReference observer;
		SearchResultHandler(SearchObserver observer) {
			this.observer = new WeakReference<SearchObserver>(observer);
		}

		void sendSearchResult(boolean result, SearchResult[] devices) {
			Object[] parms = new Object[2];
			parms[0] = result;
			parms[1] = devices;
			// Message id 1 carries the success flag and the device array, packed in that order.
			sendMessage(1, parms);
		}

		@Override
		protected void processMessage(int what, Object msgObj) {
			SearchObserver searchObserver = (SearchObserver) observer.get();
			if(searchObserver == null) {
				logWarning("processMessage (MessengerUPNPSearcher), No observer reference");
				return;
			}
			// Only id 1 is handled; any other id is logged and ignored.
			if(what != 1) {
				logError("processMessage (MessengerHTTP), Bad Message Id: " + what);
				return;
			}
			Object[] parms = (Object[]) msgObj;
			Boolean isSuccess = (Boolean) parms[0];
			SearchResult[] deviceList = (SearchResult[]) parms[1];
			searchObserver.onSearchComplete(isSuccess, deviceList);
		}
	}
}
