/*
 * Publishes a hidden "app" settings group with one read-only "capabilities" node holding two
 * fields, and answers reads of that node straight away with fixed strings. A read passes the
 * requested field ids to the inner accessor, which looks up each id and returns one value per id
 * through the caller's callback in the same call.
 */
package app.request;

import android.util.Log;

import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.node.SettingsTreeNode.AccessMode;

public class AppRequestHandler extends RequestHandler
{
    private static String logTag = "RequestHandlerApp...";
    private static void logVerbose( String msg ) { Log.v( logTag, msg ); }

    @Override
    public void initialise()
    {
        // Field initializers have already built appNodes by the time any method runs, so index 0
        // is the "app" group here.
        appNodes[0].hidden = true;
    }

    @Override
    public SettingsTreeNode[] getNodes()
    {
        return appNodes;
    }

    private SettingsListener accessor = new CapabilitiesAccessor();
    private SettingsField[] capabilityFields =
        {
            createField( "capabilityAppVersion", "App Version" ),
            createField( "capabilitySwapVersion", "Swap Version" )
        };

    /**
     * Instance initializers run in textual order, so accessor and capabilityFields must stay above
     * this line; if they were moved below, the node would be built with null.
     */
    private SettingsTreeNode[] capabilityNodes =
        {
            createNode( "capabilities", "Versions", capabilityFields, AccessMode.READ_ONLY, accessor )
        };
    private SettingsTreeNode[] appNodes =
        {
            createGroup( "app", "App Capabilities", capabilityNodes )
        };

    /**
     * The CapabilitiesAccessor answers requests for the app capability fields: the app
     * version and the swap version. Unknown fields get an empty value.
     */
    private class CapabilitiesAccessor extends SettingsListener
    {
        @Override
        public void getLeafContents(
                SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields )
        {
            logVerbose( ">> getLeafContents, Node: " + node.nodeId );

            // The response keeps the request's order and length, so an empty fields array gives an
            // empty response rather than an error.
            SettingsFieldValue[] capabilities = new SettingsFieldValue[ fields.length ];

            for ( int i = 0; i < fields.length; ++i )
            {
                String field = fields[i];

                // Output the fields we are sending
                logVerbose( "getLeafContents, Field: " + field );

                // Unknown ids are not rejected; they are answered with an empty value.
                String value = getCapabilityValue( field );
                capabilities[i] = new SettingsFieldValue( field, value );
            }

            observer.returnGetResponse( requestId, capabilities );

            logVerbose( "<< getLeafContents" );
        }

        private String getCapabilityValue( String field )
        {
            String value = "";

            // Worked cases: "capabilityAppVersion" gives "2801", "capabilitySwapVersion" gives
            // "1", and any other id keeps the initial "".
            if ( field.equals( "capabilityAppVersion" ) )
                value = String.valueOf( 2801 );
            else if ( field.equals( "capabilitySwapVersion" ) )
                value = "1";

            return value;
        }

    }; // CapabilitiesAccessor
}
