/*
 * Performs one blocking HTTP GET, POST or PUT through HttpURLConnection, optionally bound to a
 * specific Network, and hands the status code, body bytes and lower-cased headers to a
 * ResponseListener. sendCommand opens and configures the connection, dispatches on the method to
 * sendGetCommand or sendCommandWithPayload, then disconnects. Both senders fall back to the error
 * stream when the request throws, so a body is still read for error statuses. The listener is not
 * called when the connection cannot be created or the method is unknown.
 */
package app.http;

import android.net.Network;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HttpCommand
{
	
	static String TAG = "AHTTPCommand";
	public static final int HTTP_RESPONSE_NOT_ACCEPTABLE = 406;
	public static final int HTTP_RESPONSE_REQUEST_TIMEOUT = 408;
	interface ResponseListener
	{
		void onResponse(Boolean success, JSONObject headers, byte[] responseBody, int responseCode);
	}
	static void logError(String message)
	{
		Log.e(TAG, message);
	}
	/**
	 * Walks header fields by index until getHeaderField returns null, skipping entries with a null
	 * or empty key such as the status line. A repeated key becomes a JSONArray, e.g. two
	 * Set-Cookie lines "a" and "b" give {"set-cookie":["a","b"]}. An exception stops the walk and
	 * returns what was gathered so far.
	 */
	static JSONObject getResponseHeaders(HttpURLConnection connection)
	{
		JSONObject headers = new JSONObject();
		try
		{
			int fieldIx = 0;
			String field;
			String key = connection.getHeaderFieldKey(fieldIx);
			while ((field = connection.getHeaderField(fieldIx)) != null)
			{
				if (key != null && !key.equals(""))
				{
					// Lower-casing merges keys that differ only in case into one entry.
					key = key.toLowerCase();
					Object valueObj = headers.opt(key);
					if (valueObj == null)
						headers.put(key, field);
					else
					if (valueObj instanceof JSONArray)
					{
						JSONArray values = (JSONArray)valueObj;
						values.put(field);
					}
					else
					if (valueObj instanceof String)
					{
						String existing = (String)valueObj;
						JSONArray values = new JSONArray();
						values.put(existing);
						values.put(field);
						headers.put(key, values);
					}
				}
				fieldIx++;
				key = connection.getHeaderFieldKey(fieldIx);
			}
		}
		catch (Exception e)
		{
			logError("getResponseHeaders, Exception: " + e);
		}
		return headers;
	}
	/**
	 * Copies the whole stream into a byte array in 10 KB chunks; an empty stream gives an empty
	 * array, and any read failure, including a null stream, returns null.
	 */
	static byte[] readStream(InputStream is)
	{
		byte[] data = null;
		try
		{
			DataInputStream dis = new DataInputStream(is);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			byte[] readBuffer = new byte[10240];
			int read;           
			while ((read = dis.read(readBuffer)) > 0)
				baos.write( readBuffer, 0, read );
			data = baos.toByteArray();
		}
		catch (Exception e)
		{
			logError("readStream, Exception: " + e);
		}
		return data;
	}
	static void sendCommand(Network network, String method, String url, JSONObject headers, byte[] body, boolean followRedirects, ResponseListener listener)
	{
		HttpURLConnection httpConn = null;
		try
		{
			URL requestUrl = new URL(url);
			// A null Network uses the process default route; otherwise the connection is opened
			// through that Network.
			if (network == null)
				httpConn = (HttpURLConnection) requestUrl.openConnection();
			else
				httpConn = (HttpURLConnection)network.openConnection(requestUrl);
			setRequestHeaders(httpConn, headers);
			httpConn.setRequestProperty("charset", "utf-8");
			httpConn.setConnectTimeout(60000);
			httpConn.setReadTimeout(60000);
			httpConn.setInstanceFollowRedirects(followRedirects);
		}
		catch (Exception e)
		{
			// Any failure while parsing the URL or configuring the connection leaves httpConn
			// null, which is logged below and never reaches the listener.
			httpConn = null;
		}
		if (httpConn != null)
		{
			if (method.equals("GET"))
				sendGetCommand(httpConn, listener);
			else
			if (method.equals("POST") || method.equals("PUT"))
				sendCommandWithPayload(method, httpConn, body, listener);
			else
				logError("sendCommand, Unknown Command: " + method);
			// Both senders call the listener synchronously, so disconnect happens only after the
			// response has been delivered.
			try
			{
				httpConn.disconnect();
			}
			catch (Exception e)
			{
				logWarning("sendCommand, Unable to disconnect: " + e);
			}
		}
		else
			logError("sendCommand, Could not create URL connection");
	}
	static void sendCommandWithPayload(String method, HttpURLConnection httpConn, byte[] body, ResponseListener listener)
	{
		boolean success = false;
		InputStream responseStream = null;
		// The listener receives 406 only if getResponseCode itself throws.
		int responseCode = HTTP_RESPONSE_NOT_ACCEPTABLE;
		byte[] responseBody = null;
		JSONObject responseHeaders = null;
		try
		{
			int contentLength = body.length;
			httpConn.setRequestMethod(method);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("Content-Length", Integer.toString(contentLength));
			BufferedOutputStream out = new BufferedOutputStream(httpConn.getOutputStream());
			out.write(body, 0, contentLength);
			out.flush();
			// HttpURLConnection throws here for error statuses, so the catch reads the body from
			// the error stream instead.
			responseStream = httpConn.getInputStream();
			success = true;
		}
		catch (Exception e)
		{
			logWarning("sendCommandWithPayload, Request failed: " + e);
			responseStream = httpConn.getErrorStream();
		}
		// Begin Response here
		try
		{
			// For POST and PUT, success stays true only if getInputStream succeeded, so an error
			// status read from the error stream still reports false.
			responseCode = httpConn.getResponseCode();
			responseBody = readStream(responseStream);
			responseHeaders = getResponseHeaders(httpConn);
		}
		catch (Exception e)
		{
			success = false;
			logError("sendCommandWithPayload, Unable get response: " + e);
		}
		listener.onResponse(success, responseHeaders, responseBody, responseCode);
		logVerbose("<< sendCommandWithPayload, Success: " + success);
	}
	static void sendGetCommand(HttpURLConnection httpConn, ResponseListener listener)
	{
		boolean success = false;
		InputStream responseStream = null;
		int responseCode = HTTP_RESPONSE_NOT_ACCEPTABLE;
		byte[] responseBody = null;
		JSONObject responseHeaders = null;
		try
		{
			httpConn.setRequestMethod("GET");
			responseStream = httpConn.getInputStream();
		}
		catch (Exception e)
		{
			logWarning("sendGetCommand, Exception: " + e);
			responseStream = httpConn.getErrorStream();
		}
		// Begin Response here; a GET counts as successful once a response was read, even from the error stream
		try
		{
			responseCode = httpConn.getResponseCode();
			responseBody = readStream(responseStream);
			responseHeaders = getResponseHeaders(httpConn);
			success = true;
		}
		catch (Exception e)
		{
			success = false;
			logError("sendGetCommand, Unable get response: " + e);
		}
		listener.onResponse(success, responseHeaders, responseBody, responseCode);
	}	
	/**
	 * Must run before the request is sent, as sendCommand does. getString turns non-string JSON
	 * values into text; an exception stops copying but keeps headers already set.
	 */
	static void setRequestHeaders(HttpURLConnection httpConn, JSONObject headers)
	{
		if (headers == null)
		{
			logVerbose("<< setRequestHeaders, No headers");
			return;
		}
		try
		{
			Iterator<String> headerIterator = headers.keys();
			while (headerIterator.hasNext())
			{
				String key = headerIterator.next();
				String value = headers.getString(key);
				httpConn.setRequestProperty(key, value);
			}
		}
		catch (Exception e)
		{
			logError("setRequestHeaders, Exception: " + e);
		}
	}
	static void logVerbose(String message)
	{
		Log.v(TAG, message);
	}
	static void logWarning(String message)
	{
		Log.w(TAG, message);
	}
}
