/*
 * Forwards HTTP requests for a remote client and can rewrite the responses on the way back. A
 * client writes to the hidden "http" node with method "config" to install rewrite rules, or with
 * any other method to send a request. The observer then takes the reply and may shrink large
 * images to JPEG. It runs regex replacements over matching uncompressed bodies and over listed
 * header fields, gzips the plain non-image content, and returns status, headers and a base64
 * payload. The rules live in instance fields that configure replaces wholesale and the observer
 * reads on every response.
 */
package app.request;

import android.graphics.Bitmap;
import android.util.Log;

import activity.DataUtils;
import activity.Utils;
import app.http.HttpRequestThread;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//
// A proxy request handler that can use HTTP to
// forward requests to the internet.
//
// It has a hidden "proxy" group holding one "http" node with the fields
// status, method, url, headers, payload, payload64 and timeout.
//
public class ProxyRequestHandler extends RequestHandler {

	/**
	 * Every field is declared, but only method, url, headers, payload, payload64 and timeout are
	 * read on a set. Status, headers, payload and an empty url are what come back.
	 */
	private SettingsField[] fieldDefs =
	new SettingsField[] {
		createField("status", "HTTP Response Status"),
		createField("method", "HTTP Method"),
		createField("url", "Url"),
		createField("headers", "HTTP Headers"),
		createField("payload", "Response Payload"),
		createField("payload64", "Binary Request Payload"),
		createField("timeout", "HTTP Timeout")
	};
	private SettingsListener httpAccessor = new HttpAccessor();

   /**
    * These stay null until configure succeeds. While they are null, body and header editing are
    * skipped.
    */
   private String[] contentTypes = null;
   private String[] headerFields = null;
   private Replacement[] headerReplacements = null;
   private Replacement[] payloadReplacements = null;

   /**
    * These defaults remain in force until a config holding an "imageReduce" section overrides
    * them. A later config without that section keeps the earlier values.
    */
   private boolean imageReduceEnabled = false;
   private int imageReduceThresholdBytes = 40000;
   private int imageReduceMaxEdgePixels = 1000;

	/**
	 * The tree is built during field initialisation, so it already exists before initialise runs.
	 */
	private SettingsTreeNode[] httpNodes =
	new SettingsTreeNode[] {
		createNode("http","HTTP Proxy", fieldDefs, SettingsTreeNode.AccessMode.READ_ONLY,httpAccessor)
	};

	private SettingsTreeNode[] proxyNodes =
	new SettingsTreeNode[] {
		createGroup("proxy","Network Proxy", httpNodes)
	};

	/**
	 * pattern is passed to String.replaceAll, so it is a regular expression, and replacement may
	 * refer to captured groups with $1 and the like.
	 */
	class Replacement {
		String pattern;
		String replacement;
		Replacement(String pattern, String replacement) {
			this.pattern = pattern;
			this.replacement = replacement;
		}
	}

	// Diagnostic logging
	private static String logTag = "RequestHandlerNetworkProxy";
	private static void logError(String msg) {
		Log.e(logTag, msg);
	}
	private static void logVerbose(String msg) {
		Log.v(logTag, msg);
	}
	private static void logWarning(String msg) {
		Log.w(logTag, msg);
	}

	@Override
	public SettingsTreeNode[] getNodes() {
		return this.proxyNodes;
	}

	@Override
	public void initialise () {
		// Marks the "proxy" group hidden. The node still accepts requests.
		this.proxyNodes[0].hidden = true;
	}

	//region Configuration

	private boolean configure(String replacementsText) {

	   // Expects JSON with "replacements" and "headerReplacements" sections, each holding a string
	   // array and a "replaceText" map, plus an optional "imageReduce" section. Returns false on
	   // any missing part.
	   logVerbose(">> ProxyConfigurator::doConfigureProxy, Payload: " + replacementsText);

	   // Clears the rules first, so a config that fails part way leaves editing disabled rather
	   // than running with stale rules.
	   this.contentTypes = null;
	   this.headerFields = null;
	   this.headerReplacements = null;
	   this.payloadReplacements = null;

	   if (replacementsText == null) {
		  return false;
	   }

	   JSONObject replacements = null;
	   try {
		  replacements = new JSONObject(replacementsText);
	   }
	   catch (Exception ex) {
		  logWarning("ProxyConfigurator, Could not parse replacements: " + replacementsText);
	   }
	   if (replacements == null) {
		  return false;
	   }

	   // Image settings are applied before the checks below, so they take effect even if this
	   // config is later rejected.
	   JSONObject imageReduce = replacements.optJSONObject("imageReduce");
	   if (imageReduce != null) {
		  this.imageReduceEnabled = imageReduce.optBoolean("imageReduceEnabled", false);
		  this.imageReduceThresholdBytes = imageReduce.optInt("imageReduceThresholdBytes", 40000);
		  this.imageReduceMaxEdgePixels = imageReduce.optInt("imageReduceMaxEdgePixels", 1000);
	   }
	   logVerbose("doConfigureProxy, " +
		  "Enabled: " + this.imageReduceEnabled +
		  ", Threshold: " + this.imageReduceThresholdBytes +
		  ", Edge: " + this.imageReduceMaxEdgePixels
	   );

	   JSONObject payloadReplacements = replacements.optJSONObject("replacements");
	   JSONObject headerReplacements = replacements.optJSONObject("headerReplacements");

	   if (payloadReplacements == null) {
		  logWarning("ProxyConfigurator, Config has no payload replacements section: " + replacementsText);
		  return false;
	   }
	   if (headerReplacements == null) {
		  logWarning("ProxyConfigurator, Config has no headers replacements section: " + replacementsText);
		  return false;
	   }

	   // Each string array must be present, even if empty.
	   this.contentTypes = getStringArray(payloadReplacements, "contentTypes");
	   this.headerFields = getStringArray(headerReplacements, "headerFields");
	   if (this.contentTypes == null) {
		  logWarning("ProxyConfigurator, Payload replacements config has no contentTypes: " + replacementsText);
		  return false;
	   }
	   if (this.headerFields == null) {
		  logWarning("ProxyConfigurator, Header replacements config has no headerFields: " + replacementsText);
		  return false;
	   }

	   Replacement[] messages = this.getReplacementPairs(payloadReplacements);
	   Replacement[] headers = this.getReplacementPairs(headerReplacements);

	   if (messages == null) {
		  logWarning("doConfigureProxy, No payload replacement pairs found in: " + replacementsText);
		  return false;
	   }

	   if (headers == null) {
		  logWarning("doConfigureProxy, No headers replacement pairs found in: " + replacementsText);
		  return false;
	   }

	   // Longest patterns first
	   Arrays.sort(headers, new ReplacementComparator());
	   Arrays.sort(messages, new ReplacementComparator());
	   this.headerReplacements = headers;
	   this.payloadReplacements = messages;

	   return true;
	}

	//
	// Substitutes replacements in the received byte message
	// The replacement list is applied in order
	//
	private byte[] editResponseBody(byte[] original, Replacement[] replacements) {

	   // null means "no edit", and the caller then keeps the original bytes. That includes the
	   // case of having no rules at all.
	   if (original == null) {
		  return null;
	   }

	   if (replacements == null || replacements.length == 0) {
		  return null;
	   }

	   // The body is decoded as UTF-8. Each rule then runs on the output of the one before, so a
	   // later pattern can match text an earlier one inserted.
	   String text = new String(original, StandardCharsets.UTF_8);

	   for (Replacement replacement: replacements) {

		  String search = replacement.pattern;
		  String with = replacement.replacement;

		  logVerbose("editResponseBody, Replacing: " + search + ", With: " + with);

		  // The search term can be a regular expression
		  text = text.replaceAll(search,with);
	   }

	   return text.getBytes();
	}

	//
	// Substitutes replacements for the listed fields in received headers
	// Modifies headers to change the replacement. Does this even if there is no change
	// for simplicity
	//
	private void editResponseHeaders(String[] fields, JSONObject headers, Replacement[] replacements) {

	   // Any missing input means the headers are left untouched.
	   if (fields == null || headers == null || replacements == null) {
		  return;
	   }

	   logVerbose("editResponseHeaders, Original: " + headers.toString());

	   boolean changed = false;

	   // Only the listed fields are edited. getStringArray lowercases these names, so they match
	   // only header keys that are stored in lower case.
	   for (String name: fields) {
		  String value = headers.optString(name);
		  if (value == null || value.equals("")) {
			 continue;
		  }
		  String replaced = value;
		  for (Replacement rule: replacements) {
			 String search = rule.pattern;
			 String with = rule.replacement;
			 replaced = replaced.replaceAll(search, with);
		  }
		  // changed controls only the "After" log line. The header is written back either way.
		  if (!replaced.equals(value)) {
			 logVerbose("editResponseHeaders, Key: " + name + ", Original: " + value + ", Changed : " + replaced);
			 changed = true;
		  }
		  try {
			 headers.put(name,replaced);
		  }
		  catch (Exception ex) {
			 logVerbose("editResponseHeaders, Exception: " + ex);
		  }
	   }

	   if (changed) {
		  logVerbose("editResponseHeaders, After:  " + headers.toString());
	   }

	}


	//
	// The replacement config maps a string to its replacement string.
	// Convert it to a list of Replacement objects
	//
	private Replacement[] getReplacementPairs(JSONObject config) {

		// Get the map of strings to replacement strings
		JSONObject replacementTable = config.optJSONObject("replaceText");
		// Turns a map such as {"foo":"bar"} into one Replacement that swaps "foo" for "bar".
		if (replacementTable == null) {
			logWarning("getReplacementPairsList, No text replacements");
			return null;
		}

		Iterator<?> keys = replacementTable.keys();

		// Convert to a list of substitutions
		Replacement[] table = new Replacement[replacementTable.length()];
		int index = 0;
		while (keys.hasNext()) {
			String textKey = (String)keys.next();
			String textVal = replacementTable.optString(textKey);

			logVerbose("getReplacementPairsList, Text: " + textKey + ", Replacement: " + textVal);

			if (textVal == null) {
				logWarning("getReplacementPairsList, No replacement for: " + textKey);
				textVal = textKey;
			}

			table[index++] = new Replacement(textKey,textVal);
		}

		return table;
	}

	//
	// Converts the named value in the JSONObject into a java array of strings
	//
	private String[] getStringArray(JSONObject config, String key) {

	   // A missing key gives null, which configure treats as invalid. An empty JSON array gives an
	   // empty result, which configure accepts.
	   JSONArray fields = config.optJSONArray(key);
	   if (fields == null) {
		  return null;
	   }

	   List<String> stringList = new ArrayList<String>();
	   int count = fields.length();

	   for (int i = 0; i < count; i++) {
		  String item = fields.optString(i);
		  if (item == null) {
			 continue;
		  }
		  // For example, " Text/HTML " is stored as "text/html". Blank entries are dropped.
		  item = item.trim().toLowerCase();
		  if (!item.equals("")) {
			 logVerbose("getStringArray, Type: " + item);
			 stringList.add(item);
		  }
	   }
	   return stringList.toArray(new String[stringList.size()]);
	}

	// Determines whether one of the target content types is contained
	// in the actual content type of the response.
	private boolean hasContentType(String actual, String[] targets) {
	   logVerbose("hasContentType, Response Content Type: " + actual);

	   if (actual == null) {
		  logVerbose("hasContentType, No Content Type of response");
		  return false;
	   }

	   if (targets == null) {
		  logVerbose("hasContentType, No list of target content types");
		  return false;
	   }
	   // This is a substring test after lowercasing. For example, "text/html; charset=utf-8"
	   // matches the target "text/html".
	   actual = actual.trim().toLowerCase();

	   for (int i = 0; i < targets.length; i++) {
		  String target = targets[i];
		  if (target == null) {
			 logVerbose("hasContentType, Target content type has empty item: " + i);
			 continue;
		  }
		  if (actual.contains(target)) {
			 logVerbose("hasContentType, Content Type: " + actual + ", Contains: " + target);
			 return true;
		  }
	   }
	   return false;
	}

	/**
	 * Returns reduced JPEG bytes, or null when the caller should keep the original. With the
	 * default threshold of 40000, a 30000-byte image returns null without being touched.
	 */
	private byte[] reduceImage(String contentEncoding, byte[] image) {

		byte[] content;
		String reason;

		if (image == null) {
			content = null;
			reason = "reduceImage, No image data";
		}
		else if (image.length < this.imageReduceThresholdBytes) {
			content = null;
			reason = "reduceImage, Image size less than threshold: " + image.length;
		}
		else {
			// Gzip data is decompressed first, so the image decoder receives raw image bytes.
			// Other encodings are passed through as they are.
			if (contentEncoding != null && contentEncoding.equals("gzip")) {
				logVerbose("reduceImage, Attempting to uncompress image. Encoding: " +
						contentEncoding);
				image = DataUtils.decompress(image);
			}
			if (image == null) {
				content = null;
				reason = "reduceImage, Could not uncompress image";
			}
			else {
				// The image is re-encoded as JPEG with its longest edge limited by
				// imageReduceMaxEdgePixels. A null result means no reduction happened.
				content = DataUtils.reduceImage(image, Bitmap.CompressFormat.JPEG,
						this.imageReduceMaxEdgePixels);
				if (content != null) {
					return content;
				}
				reason = "reduceImage, Did not reduce image size";
			}
		}
		logVerbose(reason);
		return null;
	}

	private class HttpAccessor extends SettingsListener {

		/**
		 * Builds the request and hands it to HttpRequestThread. The response arrives later through
		 * HttpResponseObserver.
		 */
		private void sendRequest(final String requestId,
								 final SettingsListener.SettingsCallback callback,
								 final String method,
								 final String url, String headers, byte[] content, int timeout) {

			logVerbose("=== sendHTTPRequest, Headers: " + headers);

			JSONObject requestHeaders;
			// Headers that are not valid JSON are logged and sent as null instead of aborting the
			// request.
			try {
				requestHeaders = new JSONObject(headers);
			} catch (Exception ex) {
				logError("sendHTTPRequest, Exception: " + ex);
				requestHeaders = null;
			}

			HttpResponseObserver observer = new HttpResponseObserver(requestId,url,callback);

			logVerbose("sendHTTPRequest, Request ID: " + requestId + ", Url: " + url);

			HttpRequestThread.sendRequest(HttpRequestThread.NetworkRoute.WiFi,
					method, url, requestHeaders, content, timeout, false, observer);
		}

		class HttpResponseObserver implements HttpRequestThread.ResponseCallback {

			String requestId;
			String url;
			SettingsListener.SettingsCallback callback;

			HttpResponseObserver(String requestId, String url, SettingsListener.SettingsCallback callback) {
				this.requestId = requestId;
				this.url = url;
				this.callback = callback;
			}

			@Override
			public void onResponse(Boolean success, JSONObject headers, byte[] data, int statusCode) {

				// Order matters: the image is shrunk first, then the body is edited only while
				// still uncompressed, then the listed headers are edited, and finally plain
				// non-image content is gzipped.
				logVerbose("=== onHTTPClientResponse, Request: " + this.requestId +
						", Url: " + this.url + ", Success: " + success);

				logVerbose("=== onHTTPClientResponse, Headers: " + headers);

				try {
					// Work on a copy of the response headers
					JSONObject responseHeaders = headers == null ? new JSONObject() : new JSONObject(headers.toString());

					byte[] content = data;

					String encodingHeader = responseHeaders.optString("content-encoding", "");
					String contentHeader = responseHeaders.optString("content-type", "");

					String encoding = encodingHeader.toLowerCase();
					String contentType = contentHeader.toLowerCase();

					logVerbose("onHTTPClientResponse, Encoding:     " + encoding);
					logVerbose("onHTTPClientResponse, Content Type: " + contentType);

					// Image reduction runs only when enabled and the content type starts with
					// "image".
					if (ProxyRequestHandler.this.imageReduceEnabled && contentType.startsWith("image")) {
						logVerbose("onHTTPClientResponse, Image Type: " + contentType + ", Size: " + data.length);
						byte[] imageContent = reduceImage(encoding, data);
						if (imageContent != null) {
							logVerbose("onHTTPClientResponse, Image Reduced - Was: " +
									data.length + ", Now: " + imageContent.length);
							content = imageContent;
							// Response is now an uncompressed jpeg; update the headers
							responseHeaders.put("content-type", "image/jpeg");
							responseHeaders.remove("content-encoding");
							encoding = "";
						}
					}

					byte[] editedMessages = null;

					// Edit the body if the response has a content type that is target
					if (encoding.equals("") &&
							hasContentType(contentType, ProxyRequestHandler.this.contentTypes)) {
						editedMessages = editResponseBody(content, ProxyRequestHandler.this.payloadReplacements);
					}
					if (editedMessages != null) {
						logVerbose("=== onHTTPClientResponse, Response Edited, Url: " + this.url);
						content = editedMessages;
					}

					editResponseHeaders(ProxyRequestHandler.this.headerFields, responseHeaders,
							ProxyRequestHandler.this.headerReplacements);

					// gzip compress the content if it not already compressed and not image
					if (encoding.equals("") &&
							!contentType.startsWith("image")) {
						byte[] gzipContent = DataUtils.compress(content, 200);
						if (gzipContent != null) {
							responseHeaders.put("content-encoding", "gzip");
							content = gzipContent;
						}
					}
					// Hand on the edited content and headers
					data = content;
					headers = responseHeaders;
				}
				catch (Exception ex) {
					logWarning("onHTTPClientResponse, Exception: " + ex);
				}

				// A failed request reports only a failed status. Headers and body are not
				// returned.
				if (!success) {
					this.callback.returnGetStatus(this.requestId,false);
					return;
				}

				// Work out the values that have to be returned
				String status = Integer.toString(statusCode);
				String headersString = headers==null ? "{}" : headers.toString();
				// The body is base64-encoded, so binary and gzipped content survive transport as a
				// string field.
				String payload = Utils.encodeBase64(data);

				final SettingsFieldValue[] values = new SettingsFieldValue[] {
					new SettingsFieldValue("url",""),
					new SettingsFieldValue("status",status),
					new SettingsFieldValue("headers",headersString),
					new SettingsFieldValue("payload",payload)
				};

				// Deliver the values
				this.callback.returnGetResponse(this.requestId,values);
			}

			@Override
			protected void finalize() throws Throwable {
				super.finalize();

			}
		}
		@Override
		public void getLeafContents(SettingsCallback callback, String requestId,SettingsTreeNode node, String[] names) {
			logVerbose(">> getLeafContents, Node: " + node.nodeId);
			callback.returnGetStatus(requestId,true);
			logVerbose("<< getLeafContents");
		}
		@Override
		public void setLeafContents(String setId, SettingsCallback callback, String requestId, SettingsTreeNode node, SettingsFieldValue[] settingValues) {

			String method = null;
			String url = null;
			String headers = null;
			String payload = null;
			String payloadBase64 = null;
			int timeout = -1;

			for (SettingsFieldValue fieldValue: settingValues) {
				String name = fieldValue.fieldId;
				String value = fieldValue.value;

				switch (name) {
					case "method":
						method = value;
					break;
					case "url":
						url = value;
					break;
					case "headers":
						headers = value;
					break;
					case "payload":
						payload = value;
					break;
					case "payload64":
						payloadBase64 = value;
					break;
					case "timeout":
						// timeout stays -1 when the field is absent.
						timeout = Utils.parseIntOrDefault(value);
					break;
					default:
						logWarning("setLeafContents, Unexpected field received: " + name);
				}
			}

			// A payload is required for every method, including requests that have no body.
			if (method == null || payload == null) {
				logWarning("setLeafContents, No method / payload sent with HTTP request");
				callback.returnSetStatus(requestId,false);
				return;
			}

			// For "config", the payload text holds the rewrite configuration JSON, and url and
			// headers are not needed.
			if (method.equals("config")) {
				// this method configures the proxy instead of sending a request
				boolean result = configure(payload);
				callback.returnSetStatus(requestId,result);
				return;
			}
			if (url == null || headers == null) {
				logWarning("setLeafContents, Incomplete HTTP send request");
				callback.returnSetStatus(requestId,false);
				return;
			}

			// payload64 takes priority over payload when both are present, which allows binary
			// request bodies.
			byte[] content = payloadBase64 == null ? Utils.getUtf8Bytes(payload) :
					Utils.decodeBase64(payloadBase64);
			sendRequest(requestId,callback,method,url,headers, content,timeout);
		}
	}

	//endregion

	// Orders replacements so that the longest patterns come first
	class ReplacementComparator implements Comparator {

		/**
		 * Reverses the usual order by comparing part2 with part1. For example, comparing patterns
		 * of length 2 and 3 returns 1, so the longer one sorts first.
		 */
		public int compareByPatternLength(Replacement part1, Replacement part2) {
			if (part1 == null || part2 == null) {
				return 0;
			}
			return Integer.compare(part2.pattern.length(), part1.pattern.length());
		}

		@Override
		public int compare(Object part1, Object part2) {
			return compareByPatternLength((Replacement)part1, (Replacement)part2);
		}
	}
}
