/*
 * Publishes a read-only settings tree for an Internet gateway device and answers field reads on it
 * by querying an IgdClient. The tree has one "igd" root with four child nodes: gateway, device,
 * status and usage. Each node's accessor wraps the caller's callback in a RequestBuilder and
 * passes the request to the shared IgdSession. The session opens the client, reusing it or
 * recreating it, and replies asynchronously with sendValues, or with sendResult(requestId, false)
 * on failure. Status and usage reads first fetch a fixed set of variables from the client, and
 * only then read the values.
 */
package app.request;

import android.util.Log;

import app.builder.RequestBuilder;
import app.context.SessionStore;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import activity.Utils;
import upnp.igd.IgdClient;

import java.util.Arrays;
import java.util.List;

public class IgdRequestHandler extends RequestHandler
{
    /**
     * Shared by every accessor, and null from construction until initialise runs, so no accessor
     * may be invoked before initialise.
     */
    private IgdSession session;

    /**
     * Owns the single IgdClient and the time it was last opened. Every fetch method goes through
     * connect, so the client is reused or rebuilt there, and every reply is sent later from inside
     * the client's callbacks.
     */
    class IgdSession
    {
        IgdClient client;
        /**
         * Seconds from Utils.currentTimeSeconds at the most recent connect. Starting at 0 is
         * harmless, because the refresh branch also needs a non-null client, which the first call
         * does not have.
         */
        long      lastRefresh;

        IgdSession()
        {
            client      = null;
            lastRefresh = 0;
        }

        /**
         * Synchronized so concurrent calls check and replace the client one at a time. The client
         * is recycled once at least 15 seconds have passed since the previous connect. With
         * connects at 100, 110 and 130, the call at 110 reuses the client (10 < 15), and the call
         * at 130 closes it and builds a new one (20 >= 15).
         */
        synchronized  void  connect(final IgdClient.OpenCallback callback)
        {
            long now = Utils.currentTimeSeconds();

            // Has it been more than 15 seconds since we last open a client and refresh device details?
            if ( (((now - lastRefresh) >= 15) && ( client != null)) )
            {
                // Destroy the client. We'll create it (again) below.
                logDebug("connectToDevice, Refreshing current IGD client handle");

                client.close();
                // Clearing the reference is what makes the null check below build the replacement.
                client = null;
            }

            // If we do not have a client at this point (because none was created or because we destroyed it above) create one now.
            if (client == null)
            {
                logDebug("connectToDevice, Creating a new client handle");

                // The new client is configured from the session store's launch-mode value, which
                // is read again each time a client is built.
                client = IgdClient.create(SessionStore.getInstance().getValue("launch-mode"));
            }

            // Connect to the IGD.
            logDebug("connectToDevice, Opening IGD client");

            // Stamped on every connect, not only when a client is created. The 15 second window
            // therefore counts from the last open, and a client opened more often than every 15
            // seconds is never recreated.
            lastRefresh = now;

            // open runs on every request, even when the client was reused. The caller's callback
            // receives the success flag and the address unchanged.
            client.open(new IgdClient.OpenCallback()
            {
                @Override
                public void onOpen(boolean success, String address)
                {
                    callback.onOpen(success, address);
                }
            });
        }

        /**
         * Sends one value per requested field name, in the same order as requested. Fields the
         * client has no value for are sent as empty strings. A failed open sends
         * sendResult(requestId, false) instead of any values.
         */
        void fetchDeviceDetails(final RequestBuilder builder, final String requestId, final String[] fieldNames)
        {
            this.connect(new IgdClient.OpenCallback()
            {
                @Override
                public void onOpen(boolean success, String address)
                {
                    if (!success)
                    {
                        builder.sendResult(requestId, false);
                        return;
                    }

                    int fieldsLen = fieldNames.length;
                    SettingsFieldValue fieldValues[] = new SettingsFieldValue[fieldsLen];

                    for (int i = 0; i < fieldsLen; i++)
                    {
                        String fieldName = fieldNames[i];
                        String fieldValue = client.getDeviceValue(fieldName);
                        if (fieldValue == null)
                        {
                            fieldValue = "";
                        }

                        fieldValues[i] = new SettingsFieldValue(fieldName, fieldValue);
                    }

                    builder.sendValues(requestId, fieldValues);
                }
            });
        }

        /**
         * Loads the five status variables, then resolves each requested field through
         * getDeviceStatusValue, which chooses among them. A field that is unknown or has no value
         * comes back as an empty string.
         */
        void fetchDeviceStatus(final RequestBuilder builder, final String requestId, final String[] fieldNames)
        {
            logDebug("fetchDeviceStatus");

            this.connect(new IgdClient.OpenCallback()
            {
                @Override
                public void onOpen(boolean success, String address)
                {
                    logDebug("fetchDeviceStatus - IGD Open, Success: " + success + ", Host: " + address);

                    // Was the IDG opened successful?
                    if (!success)
                    {
                        // Inform the user and exit.
                        builder.sendResult(requestId, false);
                        return;
                    }

                    // Now wait for the variables to load.
                    IgdClient.IgdVariable []variables =
                    {
                        IgdClient.IgdVariable.commonLinkProperties,
                        IgdClient.IgdVariable.wanStatusInfoPPP,
                        IgdClient.IgdVariable.wanStatusInfoIP,
                        IgdClient.IgdVariable.externalIpAddressPPP,
                        IgdClient.IgdVariable.externalIpAddressIP,
                    };

                    // Values are read only inside onComplete, after the fetch finishes. The
                    // success flag is logged, and the values are built either way.
                    client.fetchVariables(variables, new IgdClient.CompletionCallback() {
                        @Override
                        public void onComplete(boolean success)
                        {
                            logDebug("fetchDeviceStatus, Fetch Complete: " + success);

                            // Now the variables have been loaded.
                            // TODO: What to do if an error occurred?
                            int fieldsLen = fieldNames.length;
                            SettingsFieldValue fieldValues[] = new SettingsFieldValue[fieldsLen];

                            for (int i = 0; i < fieldsLen; i++)
                            {
                                String fieldName  = fieldNames[i];
                                String fieldValue = getDeviceStatusValue(fieldName);

                                fieldValues[i] = new SettingsFieldValue(fieldName, fieldValue);
                            }

                            builder.sendValues(requestId, fieldValues);
                        }
                    });
                }
            });
        }

        /**
         * fieldNames is not consulted here. A successful fetch always returns both counters,
         * received then sent, under the ids used in usageFields. A failed open or a failed fetch
         * sends sendResult(requestId, false).
         */
        void fetchDeviceUsage(final RequestBuilder builder, final String requestId, final String[] fieldNames)
        {
            logDebug("fetchDeviceUsage");

            this.connect(new IgdClient.OpenCallback()
            {
                @Override
                public void onOpen(boolean success, String address)
                {
                    logDebug("fetchDeviceUsage - IGD Open, Success: " + success + ", Host: " + address);

                    // Was the IGD opened successfully?
                    if (!success)
                    {
                        // Inform the user and exit.
                        builder.sendResult(requestId, false);
                        return;
                    }

                    // Now wait for the variables to load.
                    IgdClient.IgdVariable []variables =
                    {
                        IgdClient.IgdVariable.totalBytesReceived,
                        IgdClient.IgdVariable.totalBytesSent
                    };

                    client.fetchVariables(variables, new IgdClient.CompletionCallback() {
                        @Override
                        public void onComplete(boolean success)
                        {
                            logDebug("fetchDeviceUsage, Fetch Complete: " + success);

                            // Were we unable to fetch the variable values?
                            if (!success)
                            {
                                builder.sendResult(requestId, false);
                                return;
                            }

                            // Both counters are read from the client after the fetch and sent as
                            // decimal strings, so 1048576 is sent as "1048576".
                            long bytesReceived     = client.getTotalBytesReceived();
                            long bytesSent         = client.getTotalBytesSent();

                            String bytesReceivedStr = String.valueOf(bytesReceived);
                            String bytesSentStr     = String.valueOf(bytesSent);

                            SettingsFieldValue[] fieldValues =
                            {
                                new SettingsFieldValue("bytesReceivedCounter", bytesReceivedStr),
                                new SettingsFieldValue("bytesSentCounter",     bytesSentStr)
                            };

                            builder.sendValues(requestId, fieldValues);
                        }
                    });
                }
            });
        }

        /**
         * Needs no variable fetch: the address passed to onOpen is returned directly as the single
         * "address" field, which matches gatewayFields.
         */
        void fetchDeviceAddress(final RequestBuilder builder, final String requestId)
        {
            this.connect(new IgdClient.OpenCallback()
            {
                @Override
                public void onOpen(boolean success, String address)
                {
                    // Was the connection to the IGD successful?
                    if (!success)
                    {
                        // No. Inform the user and exit.
                        builder.sendResult(requestId, false);
                        return;
                    }

                    // Yes. Return the IGD Address to the user.
                    SettingsFieldValue[] fieldValues =
                    {
                        new SettingsFieldValue("address", address)
                    };

                    builder.sendValues(requestId, fieldValues);
                }
            });
        }

        /**
         * Maps a status field id to the variables that can carry it and returns the first non-null
         * value, trying PPP variables before IP ones. For NewUptime, a value in wanStatusInfoPPP
         * wins, and wanStatusInfoIP is consulted only if the PPP lookup returns null. The case
         * labels must match the ids in statusFields.
         */
        String getDeviceStatusValue(String field)
        {
            // Get the variables that have values for the field.
            List<IgdClient.IgdVariable> variables;

            // NOTE: The variables are listed in the order we expect to get values for them.
            switch (field)
            {
                case "NewConnectionStatus":
                case "NewLastConnectionError":
                case "NewUptime":
                    variables = Arrays.asList(IgdClient.IgdVariable.wanStatusInfoPPP, IgdClient.IgdVariable.wanStatusInfoIP);
                    break;

                case "NewPhysicalLinkStatus":
                case "NewWANAccessType":
                case "NewLayer1UpstreamMaxBitRate":
                case "NewLayer1DownstreamMaxBitRate":
                    variables = Arrays.asList(IgdClient.IgdVariable.commonLinkProperties);
                    break;

                // A default placed in the middle of the switch still runs only when no case
                // matches, so NewExternalIPAddress below reaches its own case.
                default:
                    logError("getDeviceStatusValue, Unknown Status Field: " + field);
                    return "";

                case "NewExternalIPAddress":
                    variables = Arrays.asList(IgdClient.IgdVariable.externalIpAddressPPP, IgdClient.IgdVariable.externalIpAddressIP);
                    break;
            }

            // Loop through the variables to find the first variable with a value.
            for (IgdClient.IgdVariable variable : variables)
            {
                String status = client.getFieldValue(variable, field);
                if (status != null)
                {
                    return status;
                }
            }

            // No luck.
            logDebug("getDeviceStatusValue, No value for Status Field: " + field);
            // Reached when every candidate variable returned null. Returning an empty string keeps
            // one entry per requested field.
            return "";
        }
    }

    private static void logError(String msg)
    {
        Log.e("RequestHandlerIGD", msg);
    }

    /**
     * Debug output goes to the verbose level through Log.v, under the same tag as logError.
     */
    static void logDebug(String msg)
    {
        Log.v("RequestHandlerIGD", msg);
    }

    // Fields from the IGD Gateway Node.
    private SettingsField gatewayFields[] =
    {
        new SettingsField("address",       "Gateway Address"),
    };

    // Fields from the IGD Device Details Node.
    private SettingsField deviceFields[] =
    {
        new SettingsField("friendlyName",      "Name"),
        new SettingsField("manufacturer",      "Manufacturer"),
        new SettingsField("manufacturerURL",   "Manufacturer's URL"),
        new SettingsField("modelDescription",  "Model Description"),
        new SettingsField("modelNumber",       "Model Number"),
        new SettingsField("modelName",         "Model Name"),
        new SettingsField("serialNumber",      "Serial Number")
    };

    // Fields for IGD Status Node.
    private SettingsField statusFields[] =
    {
        new SettingsField("NewConnectionStatus",          "Connection Status"),
        new SettingsField("NewLastConnectionError",       "Last Connection Error"),
        new SettingsField("NewUptime",                    "Up Time"),
        new SettingsField("NewPhysicalLinkStatus",        "Physical Link Status"),
        new SettingsField("NewWANAccessType",             "WAN Access Type"),
        new SettingsField("NewLayer1UpstreamMaxBitRate",  "Max Bit Rate (Upstream)"),
        new SettingsField("NewLayer1DownstreamMaxBitRate","Max Bit Rate (Downstream)"),
        new SettingsField("NewExternalIPAddress",         "External IP Address"),
    };

    // Fields for IGD Usage Node.
    private SettingsField usageFields[] =
    {
        new SettingsField("bytesReceivedCounter", "Total Bytes Received"),
        new SettingsField("bytesSentCounter",     "Total Bytes Sent"),
    };

    // Accessors.
    final private SettingsListener gatewayAccessor  = new GatewayAccessor();
    /**
     * The accessors are inner-class instances so they can reach session. They are created with the
     * handler, before the constructor body builds the nodes that hold them.
     */
    final private SettingsListener deviceAccessor   = new DeviceDetailsAccessor();
    final private SettingsListener statusAccessor   = new StatusAccessor();
    final private SettingsListener usageAccessor    = new UsageAccessor();

    // The actual Nodes.
    private SettingsTreeNode serviceNodes[];
    /**
     * This is what getNodes hands out: a single "igd" group node whose children are the four
     * service nodes.
     */
    private SettingsTreeNode rootNodes  [];

    /**
     * Field initialisers have already run when this body executes, so the field arrays and
     * accessors passed to each node are non-null here. The session is left null until initialise
     * creates it.
     */
    public IgdRequestHandler()
    {
        // Create the top level nodes.
        serviceNodes = new SettingsTreeNode[]
        {
            new SettingsTreeNode("gateway", "Gateway",        gatewayFields, SettingsTreeNode.AccessMode.READ_ONLY, gatewayAccessor),
            new SettingsTreeNode("device",  "Device Details", deviceFields,  SettingsTreeNode.AccessMode.READ_ONLY, deviceAccessor),
            new SettingsTreeNode("status",  "Status",         statusFields,  SettingsTreeNode.AccessMode.READ_ONLY, statusAccessor),
            new SettingsTreeNode("usage",   "Usage",          usageFields,   SettingsTreeNode.AccessMode.READ_ONLY, usageAccessor),
        };

        rootNodes = new SettingsTreeNode[]
        {
            new SettingsTreeNode("igd", "Internet Router", serviceNodes),
        };

        session = null;
    }

    @Override
    public  SettingsTreeNode []getNodes()
    {
        return rootNodes;
    }

    @Override
    public  void    initialise()
    {
        // Creates the session that every accessor uses. It starts with no client, so the first
        // request creates one.
        session = new IgdSession();
    }

    /**
     * Ignores both the node and the requested field names, because the gateway node has only the
     * address field.
     */
    private class GatewayAccessor extends SettingsListener
    {
        @Override
        public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fieldNames)
        {
            logDebug("IGDGatewayAccessor::getLeafContents");

            // A fresh RequestBuilder wraps each caller's callback, so the reply for this request
            // goes to the callback that asked for it.
            RequestBuilder builder = new RequestBuilder(callback);
            session.fetchDeviceAddress(builder, requestId);
        }
    }

    private class DeviceDetailsAccessor extends SettingsListener
    {
        DeviceDetailsAccessor()
        {
        }

        @Override
        public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fieldNames)
        {
            logDebug("IGDDeviceDetailsAccessor::getLeafContents");

            RequestBuilder builder = new RequestBuilder(callback);
            // Field names pass through unchanged, so the reply follows the order the caller asked
            // for.
            session.fetchDeviceDetails(builder, requestId, fieldNames);
        }
    }

    private class StatusAccessor extends SettingsListener
    {
        @Override
        public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fieldNames)
        {
            logDebug("IGDStatusAccessor::getLeafContents");

            RequestBuilder builder = new RequestBuilder(callback);
            session.fetchDeviceStatus(builder, requestId, fieldNames);
        }
    }

    private class UsageAccessor extends SettingsListener
    {
        @Override
        public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fieldNames)
        {
            logDebug("IGDUsageAccessor::getLeafContents");

            RequestBuilder builder = new RequestBuilder(callback);
            // fieldNames is passed on, but fetchDeviceUsage answers with both counters regardless
            // of what was asked.
            session.fetchDeviceUsage(builder, requestId, fieldNames);
        }
    }
}
