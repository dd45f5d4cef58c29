/*
 * Holds one parsed search reply: sender host, ST type, LOCATION URL and raw response text.
 */
package upnp;

public class SearchResult {
	String host = null;
	String deviceType = null;
	String location = null;
	String response = null;

	SearchResult(String host, String type, String location, String response) {
		this.host = host;
		this.deviceType = type;
		this.location = location;
		this.response = response;
	}
}
