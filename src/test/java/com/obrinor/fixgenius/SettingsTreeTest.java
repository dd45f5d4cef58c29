/*
 * Exercises the settings tree by sending get and set commands through a PageHost and reading the
 * JavaScript callbacks posted back. Each test launches a fresh host and sends a command with a
 * token. The answer helper then waits for the matching response call and reduces it to
 * "status|value", where status 1 is success and 0 is failure. The value is a JSON array of nodes,
 * and the field helper looks up a node's fields by fieldid. Tests cover filtered and unfiltered
 * leaf reads, group and family reads, a set followed by a read, and refused paths.
 */
package com.obrinor.fixgenius;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTreeTest {

    /** The value the page receives with a get or set response: "success|value". */
    private static String answer(PageHost host, String kind, String token) {
        // Waits up to 5 s for BRIDGE.onGetCommandResponse or onSetCommandResponse with this token;
        // the quote after the token keeps "g1" from matching a call for "g10".
        String call = host.waitFor("BRIDGE.on" + kind + "CommandResponse('" + token + "'", 5000);
        assertNotNull("no answer for " + token, call);
        // Takes the text between the first "(" and the last ")", so parentheses inside the JSON
        // value don't cut it short.
        String args = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
        // A limit of 3 splits off only the token and status, so a "','" inside the value stays
        // whole. For 'g1','1','[..]' the parts are 'g1, 1 and [..]', and the trailing quote is
        // dropped below.
        String[] parts = args.split("','", 3);
        return parts[1] + "|" + parts[2].substring(0, parts[2].length() - 1);
    }

    /**
     * Linear search over the node's fields; returns null when no fieldid matches, so a caller's
     * getString then fails the test with a NullPointerException.
     */
    private static JSONObject field(JSONObject node, String id) throws Exception {
        JSONArray fields = node.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("fieldid").equals(id)) return fields.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void leafGetWithAndWithoutFields() throws Exception {
        PageHost host = PageHost.launch();
        // The get returns "ASYNC" at once, and its result arrives later through
        // onGetCommandResponse.
        assertEquals("ASYNC", host.send("sendGetCommand", "g1", "root.app.capabilities"));
        String all = answer(host, "Get", "g1");
        assertTrue(all.startsWith("1|"));
        // substring(2) drops the "1|" prefix, leaving the JSON array of nodes.
        JSONObject node = new JSONArray(all.substring(2)).getJSONObject(0);
        assertEquals("root.app.capabilities", node.getString("nodeidpath"));
        assertEquals("2801", field(node, "capabilityAppVersion").getString("fieldvalue"));
        assertEquals("1", field(node, "capabilitySwapVersion").getString("fieldvalue"));

        // The names after "?" are joined by "&" and limit the reply to those two fields.
        host.send("sendGetCommand", "g2", "root.pair.connect?osName&appSessionId");
        JSONObject pair = new JSONArray(answer(host, "Get", "g2").substring(2)).getJSONObject(0);
        assertEquals(2, pair.getJSONArray("fields").length());
        assertEquals("android", field(pair, "osName").getString("fieldvalue"));
        assertTrue(field(pair, "appSessionId").getString("fieldvalue").startsWith("A-"));
    }

    @Test
    public void groupAndFamilyGets() throws Exception {
        PageHost host = PageHost.launch();
        // A group node answers with its children rather than with fields.
        host.send("sendGetCommand", "g1", "root.pair");
        JSONObject group = new JSONArray(answer(host, "Get", "g1").substring(2)).getJSONObject(0);
        assertEquals("group", group.getString("nodetype"));
        assertEquals("connect", group.getJSONArray("children").getJSONObject(0).getString("nodeid"));

        // The ".+" suffix asks for the family under root.pair; it yields one node with five
        // fields.
        host.send("sendGetCommand", "g2", "root.pair.+");
        JSONArray family = new JSONArray(answer(host, "Get", "g2").substring(2));
        assertEquals(1, family.length());
        assertEquals(5, family.getJSONObject(0).getJSONArray("fields").length());

        // A family under an unknown path is answered with status 0 and an empty value.
        host.send("sendGetCommand", "g3", "root.nothing.+");
        assertEquals("0|", answer(host, "Get", "g3"));
    }

    @Test
    public void aSetUpdatesTheLeaf() throws Exception {
        PageHost host = PageHost.launch();
        host.send("sendSetCommand", "s1", "root.screen.brightness",
                "{\"action\":\"update\",\"fields\":[{\"field\":\"brightnesslevel\",\"value\":\"40\"}]}");
        assertTrue(answer(host, "Set", "s1").startsWith("1|"));

        host.send("sendGetCommand", "g1", "root.screen.brightness?brightnesslevel");
        JSONObject node = new JSONArray(answer(host, "Get", "g1").substring(2)).getJSONObject(0);
        assertEquals("40", field(node, "brightnesslevel").getString("fieldvalue"));
    }

    @Test
    public void unknownPathsAreRefused() throws Exception {
        PageHost host = PageHost.launch();
        // An unknown get still returns "" and posts a 0 answer, while an unknown set returns "404"
        // directly.
        assertEquals("", host.send("sendGetCommand", "g1", "root.nothing.here"));
        assertEquals("0|", answer(host, "Get", "g1"));
        assertEquals("404", host.send("sendSetCommand", "s1", "root.nothing.here", "{}"));
        // command takes the raw JSON array; a set whose request id is empty returns "".
        assertEquals("", host.command("[\"sendSetCommand\",\"\",\"root.app.capabilities\",\"{}\"]"));
    }
}
