package activity;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.context.ActivityProvider;

import java.net.InetAddress;
import java.net.NetworkInterface;

public abstract class NetworkUtils {

	private static void logError(String text) {
		Log.e("UtilsNetwork", text);
	}

	
	private static void logVerbose(String text) {
		Log.v("UtilsNetwork", text);
	}


	  public static DhcpInfo getDhcpInfo() {
		  WifiManager manager = getWifiManager();
		  if (manager == null) {
			  logError("getDhcpInfo, Could not obtain WiFi Manager");
			  return null;
		  }

		  // Without connection info this returns null even when the manager exists.
		  if (manager.getConnectionInfo() == null) {
			  logError("getDhcpInfo, Could not obtain WiFi Info from Manager");
			  return null;
		  }

		  DhcpInfo info = manager.getDhcpInfo();
		  if (info == null) {
			  logError("getDhcpInfo, Could not obtain DHCP Info from Manager");
			  return null;
		  }
		  return info;
	  }

	
	/**
	 * Get IP address of the router on the local area network, or null if can't get it.
	 *
	 * @return	IP address
	 */
	public static String getGatewayAddress() {
		DhcpInfo info = getDhcpInfo();
		if (info == null) {
			logError("getGatewayAddress, Could not obtain DHCP Info from Manager");
			return null;
		}
		// DhcpInfo holds the gateway as a packed int.
		String format = Utils.formatIpAddress(info.gateway);
		return format;
	}

	
	/**
	 * Returns the textual IP address, or an empty string if it cannot be obtained.
	 *
	 * @param anAddress	the IP address
	 * @return	the IP address or an empty string
	 */
	public static String getHostIp(InetAddress anAddress) {
		String ipFormattedAddress = "";

		try {
			ipFormattedAddress = anAddress.getHostAddress();
		}
		catch (Exception e) {
			logError("getHostIp, Exception: " + e);
		}

		return ipFormattedAddress;
	}


	/**
	 * Returns the host name of the address, or an empty string if no name is known.
	 *
	 * @param anAddress	the IP address
	 * @return	the host name or an empty string
	 */
	public static String getHostName(InetAddress anAddress) {
		String resultHostName = "";

		try {
			String hostName = anAddress.getHostName();
			resultHostName = hostName;

			// getHostName falls back to the literal address when no name resolves, so a match
			// means no name. The lookup may block on reverse DNS.
			if (anAddress.getHostAddress().equals(hostName)) {
				resultHostName = "";
			}
		}
		catch (Exception e) {
			logError("getHostName, Exception: " + e);
		}

		return resultHostName;
	}


	public static InetAddress getInetAddress(byte[] input) {

		InetAddress inetAddress = null;
		
		try {
			// Accepts 4 or 16 bytes; any other length throws and yields null.
			inetAddress = InetAddress.getByAddress(input);
		} catch (Exception e) {
			logError("getInetAddress, Exception: " + e);
		}

		return inetAddress;
	}

	

	/**
	 * Get the NetworkInterface that has the given address bound to it
	 *
	 * @return	the NetworkInterface
	 */
	public static NetworkInterface getNetworkInterface(InetAddress interfaceAddress) {

		NetworkInterface networkInterface = null;
		
		try {
			networkInterface = NetworkInterface.getByInetAddress(interfaceAddress);
		}
		catch (Exception e) {
			logError("getNetworkInterface, Cannot get network interface");
		}

		return networkInterface;
	}


	/**
	 * Returns the IP Address of the WiFi connection.
	 */
	@SuppressWarnings("deprecation")
	public static byte[] getWiFiIpAddress() {

		WifiManager wifiManager = getWifiManager();
		if (wifiManager == null) {
			logError("getWiFiIpAddress, Could not obtain WiFi Manager");
			return null;
		}
		WifiInfo wifiInfo= wifiManager.getConnectionInfo();
		
		int rawData		= wifiInfo.getIpAddress();
	    
	    final int b[] = { 0, 0, 0, 0};
	    b[0] = (rawData) & 0xff;
	    b[1] = (rawData >> 8) & 0xff;
	    b[2] = (rawData >> 16) & 0xff;
	    b[3] = (rawData >> 24) & 0xff;
	    
	    
	    logVerbose("getWiFiIpAddress, IP: " + String.format("%d.%d.%d.%d", (b[0] & 0xff), (b[1] & 0xff), (b[2] & 0xff), (b[3] & 0xff)));
	    
	    final byte[] bytes = {(byte) b[0], (byte) b[1], (byte) b[2], (byte) b[3]};
	    
	    return bytes;
	}

	
	public static WifiManager getWifiManager() {
		Context aContext = ActivityProvider.getInstance().getContext();
		// The application context keeps the service from holding on to an activity.
		WifiManager manager = (WifiManager) aContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return manager;
	}
}
