package upnp.igd;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

import activity.ParamMap;

public class IgdRootParser
{
    private static String tag = "IGDRootParser";				//Logging tag
    /**
     * Names of the open elements. The top entry is the current element.
     */
    private Stack tagStack = null;								//Parser state
    private ArrayList devices = null;							//Array of Device Attribute Hashmaps
    private ArrayList services = null;							//Array of Service Attribute Hashmaps
    /**
     * -1 means no current device. Other values are indexes into devices.
     */
    private int deviceIndex = -1;								//Index of the current device in the []list
    private Stack parentDevices = new Stack();					//Indexes of the enclosing devices
    private int serviceIndex = -1;								//Index of the current service in the []list
    private String text = "";									//Text of the current element




    //- Called to parse the root device XML document. If successful, we return the device list and
    //	the services list in a RootDescription object, else null.
    public static RootDescription parse(byte[] xml) {
        IgdRootParser parser = new IgdRootParser();
        // Each parse uses a fresh parser, so no state carries over between documents.
        if (!parser.parseXml(xml)) { return null; }
        RootDescription result = new RootDescription();
        // Lists are in start-tag order, so devices[0] is the outermost <device>. Empty lists give
        // zero-length arrays, not null.
        result.devices = (ParamMap[])parser.devices.toArray(new ParamMap[parser.devices.size()]);
        result.services = (ParamMap[])parser.services.toArray(new ParamMap[parser.services.size()]);
        return result; }


    private static void logVerbose(String msg) { Log.v(tag, msg); }
    private static void logWarning(String msg) { Log.w(tag, msg); }
    void handleText(XmlPullParser parser, String val) { text = val; }




    //- End tag event. Pops the tag off the stack, so the parent is then the top item. Elements
    //	inside a <service> or <device> are stored in the current service or device map.
    void handleEndTag(XmlPullParser parser, String tag) {
        // The text is taken and cleared first, so an ignored tag cannot pass its text on to the
        // next element.
        String val = text;
        text = "";
        if (tagStack.size() == 0) { logWarning("parseEndElement, Element Ending: " + tag + ", but no items on Stack"); return; }
        // A name popped by a mismatched end tag is not pushed back.
        String nm = (String)tagStack.pop(); if (!nm.equals(tag)) { logWarning("parseEndElement, Ending Element " + tag + ", does not match Stack: " + nm); return; }
        // The document element has no parent, so it is not stored.
        if (tagStack.size() == 0) { logVerbose("parseEndElement, No container on Stack for Ending Ending: " + tag); return; }
        String parentTag = (String)tagStack.peek();
        // The enclosing device becomes current again. The </device> element itself is not stored.
        if (tag.equals("device")) { deviceIndex = (Integer)parentDevices.pop(); return; } //Finished a Device
        // After </service>, no service is current until the next <service> starts.
        if (tag.equals("service")) { serviceIndex = -1; return; } //Finished a Service
        // Only direct children are stored, such as <serviceType> and <controlURL> inside
        // <service>. Deeper elements are not stored here.
        if (parentTag.equals("service") && serviceIndex >= 0) { //This a Service Element
            ParamMap srvc = (ParamMap)services.get(serviceIndex);
            srvc.put(tag, val);
            return; }
        // Direct children of <device> go to the current device. A child container such as
        // <serviceList> is stored with the text that came before its end tag.
        if (parentTag.equals("device") && deviceIndex >= 0) { //This is a Device element
            ParamMap dev = (ParamMap)devices.get(deviceIndex);
            dev.put(tag, val); } }




    //Start tag event. Pushes the tag onto the stack. A <device> or <service> tag starts a new
    //attribute map in the device or service list, and becomes the current one.
    void handleStartTag(XmlPullParser parser, String tag) {
        // Every start tag is pushed, device and service included, so each end tag can be checked
        // against it.
        tagStack.push(tag);
        if (tag.equals("device")) {
            ParamMap val = new ParamMap();
            devices.add(val);
            // The new map becomes current at once, so a nested device receives elements until its
            // end tag.
            parentDevices.push(deviceIndex);
            deviceIndex = devices.size() - 1;
            return; }
        if (tag.equals("service")) {
            ParamMap val = new ParamMap();
            services.add(val);
            serviceIndex = services.size() - 1; } }




    //Parses a supplied IGD root description XML document with namespace processing turned off.
    //Returns false if the document could not be parsed.
    boolean parseXml(byte[] xml) {
        tagStack = new Stack();
        devices = new ArrayList();	//Device details
        services = new ArrayList(); //All services
        boolean success = false;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(xml);
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, tag names are compared as written, prefix included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            while (true) { //Loop through the document
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) { break; }
                else if (parser.getEventType() == XmlPullParser.START_TAG) {
                    handleStartTag(parser, parser.getName()); }
                else if (parser.getEventType() == XmlPullParser.END_TAG) { handleEndTag(parser, parser.getName()); }
                else if (parser.getEventType() == XmlPullParser.TEXT) { handleText(parser, parser.getText()); } }
            success = true; }
        catch (Exception ex) { logWarning("parseRootResponse, Exception: " + ex); }
        // Any exception leaves success false, and parse then discards the partly filled lists.
        return success; }



    static public class RootDescription {
        public ParamMap[] devices; //Array of root device attributes
        public ParamMap[] services; } //Array of root device services and their attributes
}
