/*
 * Runs the trace route and subnet scan nodes end to end through the page bridge. Small static
 * helpers build set commands and pick fields out of the bridge's answer calls. A trace is a set of
 * the host followed by a get, whose fields carry the error, the address and the hops. A scan
 * answers in its set response, with a JSON map of the hosts found by address.
 */
package com.obrinor.fixgenius;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Trace route and subnet scan, through the native ICMP library, on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class IcmpTest {

    /** The JSON an answer call carries, e.g. BRIDGE.onGetCommandResponse('g1','1','[...]'). */
    static String payload(String call) {
        // Skips the id: the first "','" ends it, so status is the index of the flag; in
        // "...('g1','1','[x]')" it points at 1, and the payload runs from the next "','" to the
        // last "')", giving [x].
        int status = call.indexOf("','") + 3;
        return call.substring(call.indexOf("','", status) + 3, call.lastIndexOf("')"));
    }

    /** The value of a field in a get answer. */
    static String field(String call, String id) throws Exception {
        // Only the first element of the payload array is read; a missing field gives null, as does
        // a field present without fieldvalue.
        JSONArray fields = new JSONArray(payload(call)).getJSONObject(0).getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("fieldid").equals(id)) return fields.getJSONObject(i).optString("fieldvalue", null);
        }
        return null;
    }

    static String set(String id, String node, String... fieldsAndValues) throws Exception {
        JSONArray fields = new JSONArray();
        // Arguments alternate field and value; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            fields.put(new JSONObject().put("field", fieldsAndValues[i]).put("value", fieldsAndValues[i + 1]));
        }
        // The fourth element is the update object as a JSON string, not a nested object.
        return new JSONArray().put("sendSetCommand").put(id).put(node)
                .put(new JSONObject().put("action", "update").put("fields", fields).toString()).toString();
    }

    private static String trace(String host) throws Exception {
        PageHost page = PageHost.launch();
        page.command(set("s1", "root.networkroute.trace", "host", host));
        // The trace is read only after the set was accepted with '1'; the get's 15000 ms wait
        // leaves time for the probes.
        assertTrue(page.waitFor("onSetCommandResponse('s1'", 5000).contains("'s1','1'"));
        page.command("[\"sendGetCommand\",\"g1\",\"root.networkroute.trace\"]");
        return page.waitFor("onGetCommandResponse('g1'", 15000);
    }

    @Test
    public void traceRouteToTheLoopback() throws Exception {
        String answer = trace("127.0.0.1");
        assertEquals("", field(answer, "error"));
        assertEquals("127.0.0.1", field(answer, "address"));
        JSONArray hops = new JSONArray(field(answer, "hops"));
        // The loopback is reached in one hop, with three timing intervals recorded for it.
        assertEquals(1, hops.length());
        assertEquals("127.0.0.1", hops.getJSONObject(0).getString("ip"));
        assertEquals(3, hops.getJSONObject(0).getJSONArray("intervals").length());
    }

    @Test
    public void traceRouteErrors() throws Exception {
        // The native ping takes IPv4 only: the failure is answered in "error"
        assertEquals("Not an IPv4 address", field(trace("::1"), "error"));
        // A set without a host is refused
        PageHost page = PageHost.launch();
        page.command(set("s2", "root.networkroute.trace", "address", "127.0.0.1"));
        assertTrue(page.waitFor("onSetCommandResponse('s2'", 5000).contains("'s2','0'"));
    }

    /**
     * Only 127.0.0.1: the scan looks up the name of each address found, and only this one is named
     * on this machine (/etc/hosts); a lookup of any other would go to the name server.
     */
    private static final String[] SCAN = {
            "ip-subnet-num-workers", "2", "ip-subnet-worker-delay", "10",
            "ip-subnet-first-address", "1", "ip-subnet-last-address", "1",
            "ip-subnet-burst-size", "1", "ip-subnet-burst-timeout", "500", "ip-subnet-burst-interval", "100",
            "ip-subnet-max-bursts", "1", "ip-subnet-connect-timeout", "200", "ip-subnet-connect-interval", "100",
            "ip-subnet-max-connects", "1", "ip-subnet-skip-on-error", "0", "ip-subnet-log-level", "0"};

    /** The hosts a scan answer carries, by address. */
    static JSONObject hostsFound(String answer) throws Exception {
        // Here the payload is an object, not the array that field reads: the first changed node's
        // first field value holds the hosts as a JSON string.
        JSONObject update = new JSONObject(payload(answer)).getJSONArray("changedNodes").getJSONObject(0);
        return new JSONObject(update.getJSONArray("fields").getJSONObject(0).getString("value"));
    }

    @Test
    public void subnetScanAnswersTheHostsFoundInTheRangeToEveryCaller() throws Exception {
        PageHost host = PageHost.launch();
        // Two identical scans are sent back to back; the second answer gets only 1000 ms and must
        // equal the first, so both callers receive one result.
        host.command(set("s1", "root.devicescan.ip-subnet", SCAN));
        host.command(set("s2", "root.devicescan.ip-subnet", SCAN));
        JSONObject hosts = hostsFound(host.waitFor("onSetCommandResponse('s1'", 10000));
        assertEquals(1, hosts.length());
        // Each address maps to an array of arrays of host objects, and the loopback's name is
        // localhost.
        assertEquals("localhost", hosts.getJSONArray("127.0.0.1").getJSONArray(0).getJSONObject(0).getString("hostName"));
        assertEquals(hosts.toString(), hostsFound(host.waitFor("onSetCommandResponse('s2'", 1000)).toString());
    }

    /** On the loopback's /8 the index 257 is 127.0.1.1: it carries into the third octet. */
    @Test
    public void subnetScanIndexesCountFromTheSubnetsFirstAddress() throws Exception {
        PageHost host = PageHost.launch();
        String[] scan = SCAN.clone();
        // Indexes 5 and 7 hold the first and last address values in SCAN; 257 = 256 + 1, so both
        // pick the same single address.
        scan[5] = "257";
        scan[7] = "257";
        host.command(set("s1", "root.devicescan.ip-subnet", scan));
        JSONObject hosts = hostsFound(host.waitFor("onSetCommandResponse('s1'", 10000));
        assertEquals("[\"127.0.1.1\"]", hosts.names().toString());
    }

    @Test
    public void subnetScanWithABadParameterIsAnsweredFalse() throws Exception {
        PageHost host = PageHost.launch();
        String[] scan = SCAN.clone();
        // Index 15 is the value of ip-subnet-max-bursts; a non-number fails the whole set with
        // '0'.
        scan[15] = "many";
        host.command(set("s1", "root.devicescan.ip-subnet", scan));
        assertTrue(host.waitFor("onSetCommandResponse('s1'", 5000).contains("'s1','0'"));
    }
}
