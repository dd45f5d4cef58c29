package upnp.igd;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import activity.ParamMap;
import activity.Utils;
import app.http.HttpRequestThread;

/**
 * Part of the IGD client implementation. Dispatches a SOAP XML request to a control Url.
 * Used by the [IgdClientImpl] class.
 */

public class SoapActionFetcher implements HttpRequestThread.ResponseCallback
{
    private static String tag = "IGDActionVariableFetcher";	//TAG
    private String url;										//Control Url
    private String serviceType;								//Service URN
    private String actionName;								//Action (of the service) being requested
    private HttpRequestThread httpClient = null;
    private ActionCallback callback;						//Call back




    //- Holds the control Url, service and action to request. [callback] receives the decoded
    //  response. The request is sent over WiFi only.
    private SoapActionFetcher(String url, String service, String action, ActionCallback callback) {
        this.url = url;
        this.serviceType = service;
        this.actionName = action;
        this.callback = callback; }

    /**
     * Builds the two headers a SOAP control request needs and posts the envelope over WiFi only.
     * For service "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1" and action
     * "GetTotalBytesReceived", the SOAPAction value is that URN, then "#", then the action name,
     * all inside double quotes.
     */
    private void sendRequest() {
        JSONObject headers = new JSONObject();
        try {
            headers.put("Content-Type", "text/xml");
            headers.put("SOAPAction", "\"" + serviceType + "#" + actionName + "\""); }
        catch (Exception ex) { logError("doFetchAction, Exception: " + ex); }
        // A failure while building the headers is only logged. The request is still sent with
        // whatever headers were added.
        byte[] body = buildEnvelope(serviceType, actionName);
        HttpRequestThread.sendPost(HttpRequestThread.NetworkRoute.WiFi, url, headers, body, 10L, this); }


    //- Called when the response comes back. We parse the response and deliver a ParamMap object to the
    //  callback, or null if it could not be parsed or the request failed.
    @Override
    public void onResponse(Boolean ok, JSONObject headers, byte[] body, int code) {
        logVerbose("onHTTPClientResponse, Service: " + serviceType + ", Action: " + actionName + ", Success:  " + ok);
        logVerbose("onHTTPClientResponse, Response: " + body);
        // A failed request never reaches the parser. The callback gets false and no values.
        if (!ok) {
            logVerbose("onHTTPClientResponse, Request unsuccessful");
            callback.onActionResult(false, null);
            return; }

        ActionXmlParser parser = new ActionXmlParser();
        // A null body makes the stream constructor throw inside parse, so it is reported as a
        // parse failure.
        ParamMap results = parser.parse(body);
        if (results == null) {
            logVerbose("onHTTPClientResponse, Could not parse action response");
            callback.onActionResult(false, null);
            return; }
        logVerbose("onHTTPClientResponse, Response parsed");
        // Values are delivered only together with true. Every failure path passes null.
        callback.onActionResult(true, results); }



    //- Action has an associated service and control URL. The request body is an XML document wrapped
    //  in a SOAP 	envelope. We serialise a trivial action into a SOAP envelope, so we can fetch the
    //  control Url with it.
	/*	<?xml version=”1.0”?>
		<s:Envelope
		xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"
		s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
		<s:Body>
		<u:actionName xmlns:u="urn:schemas-upnp-org:service:serviceType:v">
		<argumentName>in arg value</argumentName>
		other in args and their values go here, if any
		</u:actionName>
		</s:Body>
		</s:Envelope>	*/
    private byte[] buildEnvelope(String serviceName, String actionName) {
        // The action element is left empty, so only actions without input arguments can be sent.
        // The service URN becomes the u: namespace.
        String xml = "";
        xml += "<?xml version=\"1.0\"?>\r\n";
        xml += "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">";
        xml += "<s:Body>";
        xml += "<u:" + actionName + " xmlns:u=\"" + serviceName + "\">";
        xml += "</u:" + actionName + ">";
        xml += "</s:Body>";
        xml += "</s:Envelope>";
        return Utils.getUtf8Bytes(xml); }

    //- Logging
    private static void logError(String msg) { Log.e(tag, msg); }
    private static void logVerbose(String msg) { Log.v(tag, msg); }
    private static void logWarning(String msg) { Log.w(tag, msg); }

    //- Called to fetch an IGD action, and to deliver a ParamMap object on completion, or null if it could
    //  not be executed.
    public static void execute(String url, String service, String action, ActionCallback callback) {
        // Each request gets a new fetcher, so concurrent actions never share url, action or
        // callback state.
        SoapActionFetcher fetcher = new SoapActionFetcher(url, service, action, callback);
        fetcher.sendRequest(); }

    interface ActionCallback { void onActionResult(boolean ok, ParamMap attributes); }




    //- A response named <s:Body>:
    // <u:GetTotalBytesReceivedResponse xmlns:u="urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1">
    // <NewTotalBytesReceived>2147483647</NewTotalBytesReceived>
    // </u:GetTotalBytesReceivedResponse>
    class ActionXmlParser
    {
        /**
         * The map is never reset, so each parser instance serves one response.
         */
        private ParamMap result = new ParamMap();
        private String text = null;



        //- Parses the XML response. On success, returns a map of element names to their text. On failure,
        //  returns null indicating the response could not be parsed.
        ParamMap parse(byte[] xml) {
            boolean success = false;
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(xml);
                XmlPullParser parser = Xml.newPullParser();
                // Namespace processing is off, so names keep their prefix. The wrapper is stored
                // as "u:GetTotalBytesReceivedResponse", while unprefixed children such as
                // "NewTotalBytesReceived" keep their bare names.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stream, null);
                while (true) {
                    int eventType = parser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) { break; }
                    else if (parser.getEventType() == XmlPullParser.START_TAG) { handleStartTag(parser, parser.getName()); }
                    else if (parser.getEventType() == XmlPullParser.END_TAG) { handleEndTag(parser, parser.getName()); }
                    else if (parser.getEventType() == XmlPullParser.TEXT) { handleText(parser, parser.getText()); } }
                success = true; }
            catch (Exception ex) { logWarning("ActionXmlParser::parse, Exception: " + ex); }
            // Any exception, including one from malformed XML, discards the partly filled map.
            return success ? result : null; }







        //- Handling a text.
        void handleText(XmlPullParser parser, String val) {
            // Only the last text event before an end tag is kept.
            text = val; }

        //- Handling an end tag.
        void handleEndTag(XmlPullParser parser, String tag) {
            String val = text;
            // Every element is stored, including s:Envelope and s:Body. A container gets whatever
            // text follows its last child. A repeated name keeps the last value.
            result.put(tag, val);
            text = ""; }

        //- Handling a start tag.
        void handleStartTag(XmlPullParser parser, String tag) {
            // Clearing here stops a parent's leading text from being stored under a child that has
            // no text of its own.
            text = ""; }
    }
}
