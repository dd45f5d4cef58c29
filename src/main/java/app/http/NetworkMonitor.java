/*
 * Finds an Android Network for a transport type and reports it to a TransportSearchCallback,
 * keeping per-transport state in static maps. findNetworkForTransport answers at once with null
 * when no network of that transport exists. It answers with the cached Network when one is known,
 * or with null when a watcher already exists. Otherwise it queues the callback and registers a
 * TransportWatcher with ConnectivityManager. The watcher's onAvailable caches the network and
 * flushes the queued callbacks, while onLost drops the cache entry and leaves the watcher
 * registered.
 */
package app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import app.context.ActivityProvider;

public abstract class NetworkMonitor
{
	public interface TransportSearchCallback
	{
		void onNetworkTransportSearchResult(int transportType, Network network);
	}
	static class TransportWatcher extends ConnectivityManager.NetworkCallback
	{
		/**
		 * Boxed transport used as the key into all three static maps.
		 */
		Integer transport;
		TransportWatcher(Integer transport)
		{
			this.transport = transport;
		}
		public void requestNetwork()
		{
			// The request stays active while this callback is registered, so onAvailable and
			// onLost can fire repeatedly for the same watcher.
			ConnectivityManager connectivityManager = (ConnectivityManager)ActivityProvider.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			builder.addTransportType(transport);
			// Requiring NET_CAPABILITY_INTERNET skips networks of this transport that lack
			// internet access.
			builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			NetworkRequest nr = builder.build();
			connectivityManager.requestNetwork(nr, this);
		}
		@Override
		public void onAvailable(Network network)
		{
			logVerbose("NetworkWatcher::onAvailable, Network: " + network);
			synchronized (networkByTransport)
			{
				networkByTransport.put(transport, network);
			}
			// Signal any pending callbacks to complete
			synchronized (pendingCallbacksByTransport)
			{
				LinkedList pendingQueue = (LinkedList)pendingCallbacksByTransport.get(transport);
				if (pendingQueue != null)
				{
					// Removing the queue before running it answers each queued callback once;
					// later onAvailable calls find no queue and only refresh the cache.
					pendingCallbacksByTransport.remove(transport);
					ListIterator li = pendingQueue.listIterator();
					while (li.hasNext())
					{
						TransportSearchCallback cb = (TransportSearchCallback)li.next();
						// Callbacks run on ConnectivityManager's callback thread while the
						// pending-queue lock is held.
						cb.onNetworkTransportSearchResult(transport, network);
					}
				}
			}
		}
		@Override
		public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
		{
			logVerbose("NetworkWatcher::onCapabilitiesChanged, Network: " + network);
		}
		@Override
		public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties)
		{
			logVerbose("NetworkWatcher::onLinkPropertiesChanged, Network: " + network);
		}
		@Override
		public void onLosing(Network network, int maxMsToLive)
		{
			logVerbose("NetworkWatcher::onLosing");
		}
		@Override
		public void onLost(Network network)
		{
			logVerbose("NetworkWatcher::onLost");
			synchronized (networkByTransport)
			{
				// With the cache entry gone, later searches hit the watcher-exists branch and get
				// null until onAvailable fires again.
				networkByTransport.remove(transport);
			}
		}
	}
	/**
	 * Raw maps keyed by Integer transport: to the current Network, to its TransportWatcher, and to
	 * a LinkedList of waiting callbacks.
	 */
	static HashMap networkByTransport = new HashMap();
	static HashMap watcherByTransport = new HashMap();
	static HashMap pendingCallbacksByTransport = new HashMap();
	private static String TAG = "NetworkMonitor";
	public static void findNetworkForTransport(Integer transport, TransportSearchCallback callback)
	{
		// Checking current networks first means a transport with no network gets null without a
		// watcher being registered.
		if (!isNetworkPresent((ConnectivityManager)ActivityProvider.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE), transport))
		{
			logVerbose("findNetworkForTransport, No network present for Transport: " + transport);
			callback.onNetworkTransportSearchResult(transport, null);
			return;
		}
		// Check if the network previously existed.
		Network network = null;
		synchronized (networkByTransport)
		{
			network = (Network)networkByTransport.get(transport);
		}
		// A cached network is removed only by onLost.
		if (network != null)
			callback.onNetworkTransportSearchResult(transport, network);
		else
		{
			// Examine the watcher to see if a request has already been made.
			TransportWatcher watcher = (TransportWatcher)watcherByTransport.get(transport);
			if (watcher != null)
			{
				// A watcher has already been set for this transport but no network
				// is cached, so report that no network for this transport is currently available.
				logWarning("findNetworkForTransport, No network For Transport: " + transport);
				callback.onNetworkTransportSearchResult(transport, null);
			}
			else
			{
				// No watcher is in place. Cache the callback to respond back when the
				// network becomes available, and start watching for a network for this transport.
				synchronized(pendingCallbacksByTransport)
				{
					// The list is created on first use; put then stores it, and rewriting an
					// existing list is harmless.
					LinkedList callbacks = (LinkedList)pendingCallbacksByTransport.get(transport);
					if (callbacks == null)
						callbacks = new LinkedList();
					callbacks.add(callback);
					pendingCallbacksByTransport.put(transport, callbacks);
				}
				watcher = new TransportWatcher(transport);
				watcherByTransport.put(transport, watcher);
				watcher.requestNetwork();
			}
		}
	}
	static boolean isNetworkPresent(ConnectivityManager connectivityManager, int transport)
	{
		// Returns true for the first non-null network whose capabilities include the transport.
		Network[] networks = connectivityManager.getAllNetworks();
		if (networks == null || networks.length == 0)
			logWarning("isNetworkPresent, No networks available");
		else
		{
			for (Network n : networks)
			{
				if (n == null)
					logVerbose("isNetworkPresent, null network encountered");
				else
				{
					NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(n);
					if (caps != null && caps.hasTransport(transport))
						return true;
				}
			}
		}
		// Reached when the network array is null or empty or no network matches the transport.
		return false;
	}
	private static void logVerbose(String message)
	{
		Log.v(TAG, message);
	}
	private static void logWarning(String message)
	{
		Log.w(TAG, message);
	}
}
