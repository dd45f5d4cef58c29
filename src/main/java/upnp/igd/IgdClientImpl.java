package upnp.igd;

import android.util.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import activity.ParamMap;
import activity.Utils;

/**
 * Implementation of IgdClient that talks to an IGD found on the local network.
 */

public class IgdClientImpl extends IgdClient implements SsdpSearch.SsdpListener
{
    private static String tag = "IGDClientImpl";					//tag
    /**
     * Lookup table from each variable to its service URN and action name. A variable missing here
     * makes fetchVariable fail at once.
     */
    private final ActionSpec[] variableSpecs= new ActionSpec[] { //Supported UPNP actions that we'll chain together
            new ActionSpec(IgdVariable.totalBytesReceived, "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1", "GetTotalBytesReceived"),
            new ActionSpec(IgdVariable.totalBytesSent, "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1", "GetTotalBytesSent"),
            new ActionSpec(IgdVariable.commonLinkProperties, "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1", "GetCommonLinkProperties"),
            new ActionSpec(IgdVariable.wanStatusInfoPPP, "urn:schemas-upnp-org:service:WANPPPConnection:1", "GetStatusInfo"),
            new ActionSpec(IgdVariable.wanStatusInfoIP, "urn:schemas-upnp-org:service:WANIPConnection:1", "GetStatusInfo"),
            new ActionSpec(IgdVariable.externalIpAddressPPP, "urn:schemas-upnp-org:service:WANPPPConnection:1", "GetExternalIPAddress"),
            new ActionSpec(IgdVariable.externalIpAddressIP, "urn:schemas-upnp-org:service:WANIPConnection:1", "GetExternalIPAddress") };
    private URL igdUrl = null;								//Root document URL of this IGD
    private ParamMap deviceInfo = null;						//Tags for the IGD device (fetched from the root doc)
    private ParamMap[] services = null;						//Services and their corresponding control Urls
    /**
     * Keyed by IgdVariable. Each value is the ParamMap from the last successful action for that
     * variable.
     */
    private final HashMap variableValues = new HashMap(); 	//Fetched values, by variable
    /**
     * This list is non-empty while a search is running. Its lock also guards igdUrl, deviceInfo
     * and services.
     */
    private final ArrayList callbackQueue = new ArrayList();//Pending open callbacks






    //- Stores (or clears) the information received to date, and notifies every queued open callback
    //	with the result and the IGD host.
    //			igdUrl: (could be null if the attempt failed and we need to clear it) A Url pointing at this IGD.
    //			deviceInfo: a hash map of attributes describing the connected IGD
    //			services: a list of services by the IGD, and each service's standard attributes
    private void distributeOpenComplete(boolean ok, URL igdUrl, ParamMap deviceInfo, ParamMap[] services) {
        // Callbacks run while the lock is held, after the new state has been stored.
        synchronized (callbackQueue) {
            logVerbose("distributeOpenComplete, Queue size: " + callbackQueue.size());
            String err = null;
            this.igdUrl = igdUrl;
            this.deviceInfo = deviceInfo;
            this.services = services;
            // The host is passed in the error slot. Every failure call passes a null URL, so
            // failures get null.
            if (igdUrl != null) { err = igdUrl.getHost(); }
            for (OpenCallback callback : (ArrayList<OpenCallback>) callbackQueue) { //Can be zero length
                callback.onOpen(ok, err); }
            // Clearing the queue ends the pending search, so a later open() with no URL starts a
            // new one.
            callbackQueue.clear(); } }




    //- Called to start or resume the fetches.
    private void fetchVariablesFrom(final IgdVariable[] vars, final int index, final boolean allSucceeded, final CompletionCallback callback) {
        // An empty array completes at once with true.
        if (index >= vars.length) { //Fetch completed
            logVerbose("doFetchVariables, Finished - Success: " + allSucceeded);
            callback.onComplete(allSucceeded);
            return; }
        IgdVariable var = vars[index];
        logVerbose("doFetchVariables, Fetching: " + var);
        // Each fetch starts the next one from its callback, so requests go out one at a time in
        // array order.
        fetchVariable(var, new CompletionCallback() { //Fetch the value, and chain to the remaining items
            @Override
            public void onComplete(boolean ok) {
                boolean succeeded = allSucceeded && ok; //Continue with the rest even after a failure
                fetchVariablesFrom(vars, index + 1, succeeded, callback); } }); }



    //- Called to obtain the devices and services listed in the root document
    private void fetchIgdRootPage(String address) {
        logVerbose("fetchIGDRootPage");
        // An unparsable address fails the open without sending a request. The parsed URL is the
        // one stored as igdUrl.
        final URL url = Utils.makeUrl(address);
        if (url == null) { distributeOpenComplete(false, null, null, null); return; }

        IgdRootFetcher.fetch(address, new IgdRootFetcher.RootCallback() {
            @Override
            public void onRootResult(boolean ok, ParamMap[] deviceAttributes, ParamMap[] serviceAttributes) {
                logVerbose("fetchIGDRootPage::onIGDRootResponse, Success: " + ok);
                if (!ok) { distributeOpenComplete(false, null, null, null); return; }
                // Null and empty lists are both failures. An open needs at least one device and
                // one service.
                if (deviceAttributes == null || serviceAttributes == null) {
                    logWarning("fetchIGDRootPage::onIGDRootResponse, No device details or services list returned");
                    distributeOpenComplete(false, null, null, null); }
                else if (deviceAttributes.length == 0 || serviceAttributes.length == 0) {
                    logWarning("fetchIGDRootPage::onIGDRootResponse, Zero device details / services returned");
                    distributeOpenComplete(false, null, null, null); }
                else { //This is the success case
                    // The first entry is the outermost <device> in document order, so its
                    // attributes become deviceInfo. Services from all devices are kept.
                    distributeOpenComplete(ok, url, deviceAttributes[0], serviceAttributes); } } }); }






    //- Finds the action spec for a variable, or null if it is not supported.
    private IgdClientImpl.ActionSpec findVariableSpec(IgdVariable iv) {
        for (ActionSpec spec : variableSpecs) { if (spec.variable == iv) { return spec; } }
        return null; }


    //- Find a supplied service by name. Return null if not found, or if there is no service attached.
    private ParamMap findService(String name) {
        if (services == null) { return null; }
        ParamMap result = null;
        // The first service whose serviceType matches exactly wins. Services of embedded devices
        // are included.
        for (ParamMap attrs : services) {
            String val = (String)attrs.get("serviceType");
            if (val != null && val.equals(name)) {
                logVerbose("getService, Found Service: " + name);
                result = attrs;
                break; } }
        return result; }

    //- Logging
    private static void logDebug(String msg) { Log.d(tag, msg); }
    private static void logVerbose(String msg) { Log.v(tag, msg); }
    private static void logWarning(String msg) { Log.w(tag, msg); }

    //- This method is called by the open() method. It starts a search for the IGD on the local
    //	network.
    private void startIgdSearch() {
        logVerbose("startIGDSearch");
        SsdpSearch.startSearch(this); }


    //If the search failed, then distribute an error to the observer queue, else fetch the root document.
    @Override
    public void onSearchComplete(boolean ok, String url, String name) {
        logDebug(String.format("startIGDSearch::onIgdSearchComplete, Success: %b, Address: %s, Root: %s", ok, url, name));
        if (!ok) { distributeOpenComplete(false, null, null, null); }
        else { fetchIgdRootPage(url); } }


    //- Clears all stored state and any pending open callbacks.
    @Override
    public void close() {
        logVerbose("close");
        // Pending open callbacks are dropped without being called.
        synchronized (callbackQueue) {
            igdUrl = null;
            deviceInfo = null;
            services = null;
            variableValues.clear();
            callbackQueue.clear(); } }




    //- If already open, the callback gets the IGD host at once. Otherwise the callback is queued, and the
    // first queued request starts the search for the router.
    @Override
    public void open(OpenCallback callback) {
        synchronized (callbackQueue) {
            // An already open client answers synchronously, before open() returns.
            if (igdUrl != null) { //Success
                logVerbose("open, Already open: " + igdUrl.toString());
                callback.onOpen(true, igdUrl.getHost());
                return; }
            callbackQueue.add(callback);
            logVerbose("open, Queue size now: " + callbackQueue.size());
            // Only the first queued caller starts a search. Later callers wait for the same
            // result.
            if (callbackQueue.size() == 1) {
                logVerbose("open, First open request - contacting router");
                startIgdSearch(); } } }


    //- Fetches the supplied variables one after another. The callback gets true only if every fetch
    // succeeded.
    @Override
    public void fetchVariables(IgdVariable[] vars, CompletionCallback callback) {
        logVerbose("fetchVariables, Variables: " + vars.length);
        fetchVariablesFrom(vars, 0, true, callback); }


    //- Translates the variable to a service and action, and requests it from the IGD. If a valid service
    // could not be found for a supplied variable, the callback gets false. If values are returned, they
    // are stored for the variable.
    public void fetchVariable(final IgdVariable var, final CompletionCallback callback) {
        ActionSpec spec = findVariableSpec(var); //Lookup the action parameters needed to fetch this value
        if (spec == null) { //Variable type not supported
            logVerbose("fetchVariable, Unknown Variable: " + var);
            callback.onComplete(false);
            return; }
        final String action = spec.actionName;
        final String service = spec.serviceType;
        // Before a successful open, services is null, so every fetch fails here.
        ParamMap serviceAttrs = findService(service);
        if (serviceAttrs == null) { //Service not supported
            logVerbose("fetchVariable, Device does not have service: " + service);
            callback.onComplete(false);
            return; }
        String controlUrl = (String)serviceAttrs.get("controlURL");
        if (controlUrl == null) { //No control Url for service
            logVerbose("fetchVariable, No control field for service: " + service);
            callback.onComplete(false);
            return; }
        // Built from the root document URL and the service's controlURL.
        URL url = Utils.makeRelativeUrl(igdUrl, controlUrl);
        if (url == null) { //No URL for control request
            logVerbose("fetchVariable, Could not create request Url. IGD: " + igdUrl + ", Control: " + controlUrl);
            callback.onComplete(false);
            return; }
        String address = url.toString();
        logVerbose("fetchVariable, Var : " + var + ", Action: " + action + ", Service: " + service + ", Url: " + address);
        SoapActionFetcher.execute(address, service, action, new SoapActionFetcher.ActionCallback() {
            @Override
            public void onActionResult(boolean ok, ParamMap attrs) {
                logVerbose("fetchVariable, Var: " + var + ", Success: " + ok);
                // A result replaces the earlier values for this variable. A failure keeps the old
                // ones.
                if (attrs != null) {
                    logVerbose("fetchVariable, Saving values for: " + var);
                    variableValues.put(var, attrs); }
                else {
                    logVerbose("fetchVariable, No values returned for: " + var); }
                // ok is true exactly when attrs is non-null, as SoapActionFetcher delivers either
                // (true, map) or (false, null).
                callback.onComplete(ok); } }); }




    //- Returns the stored received byte counter, or zero if it is not available.
    @Override
    public long getTotalBytesReceived() {
        logVerbose("getTotalBytesReceived");
        // Reads only stored values. fetchVariables must run first to refresh them.
        ParamMap vals = (ParamMap)variableValues.get(IgdVariable.totalBytesReceived);
        long val = 0L;
        String name = "NewTotalBytesReceived";
        if (vals == null) { logVerbose("getTotalBytesReceived, No values stored"); return val; }
        String strVal = (String)vals.get(name);
        if (strVal == null || strVal.length() == 0) { logVerbose("getTotalBytesReceived, Router has no value for: " + name); return val; }
        val = Utils.parseLongOrDefault(strVal);
        // A negative result is reported as zero, the same as a missing value.
        if (val >= 0) { logVerbose("getTotalBytesReceived, Bytes: " + val); return val; }
        logVerbose("getTotalBytesReceived, Router provided bad number: " + strVal);
        return 0L; }


    //- Returns the stored sent byte counter, or zero if it is not available.
    @Override
    public long getTotalBytesSent() {
        logVerbose("getTotalBytesSent");
        ParamMap vals = (ParamMap)variableValues.get(IgdVariable.totalBytesSent);
        long val = 0L;
        String name = "NewTotalBytesSent";
        if (vals == null) { logVerbose("getTotalBytesSent, No values stored"); return val; }
        String strVal = (String)vals.get(name);
        if (strVal == null || strVal.length() == 0) { logVerbose("getTotalBytesSent, Router has no value for: " + name); return val; }
        val = Utils.parseLongOrDefault(strVal);
        if (val >= 0) { logVerbose("getTotalBytesSent, Bytes: " + val); return val; }
        logVerbose("getTotalBytesSent, Router provided bad number: " + strVal);
        return 0L; }



    //- Called to fetch a supplied value from the values stored for a variable.
    @Override
    public String getFieldValue(IgdClient.IgdVariable var, String key) { //Only the latest values fetched for the variable are kept
        // Returns null both when the variable was never fetched and when the key is absent.
        ParamMap item = (ParamMap)variableValues.get(var);
        if (item == null) { logVerbose("getFieldValue, No values for: " + var); return null; }
        return (String)item.get(key); }


    //- Returns a device detail, null if there are no device details, or empty if the key is missing.
    @Override
    public String getDeviceValue(String key) {
        // null means no device details are stored. "" means the key is not among the root device's
        // attributes.
        if (deviceInfo == null) { return null; }
        String val = (String)deviceInfo.get(key);
        return (val == null) ? "" : val; }

    //- Contains the name of the UPNP action that fetches the value, and the service that contains that action.
    static class ActionSpec {
        IgdVariable variable;
        String serviceType;
        String actionName;
        ActionSpec(IgdVariable variable, String serviceType, String actionName) {
            this.variable = variable;
            this.serviceType = serviceType;
            this.actionName = actionName; }
    }
}
