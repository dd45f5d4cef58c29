/*
 * Builds a settings tree of the user-installed apps on the device, with one read-only node per app
 * under a single "userapps" group. Reads of those nodes are answered with the app's package name.
 * The app list is read once, in initialise, from the PackageManager, and getNodes returns null
 * until then. Every app node shares one field definition and one accessor, which checks the node
 * type and the field count before replying.
 */
package app.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import app.context.ActivityProvider;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;

import java.util.ArrayList;

/**
 * Handler for apps installed on the Android device.
 */
public class InstalledAppsRequestHandler extends RequestHandler
{
    private static String TAG = "RequestHandlerInstalledApps";

    private static void logError(String msg)
    {
        Log.e(TAG, msg);
    }

    /**
     * Node ids are the package name with dots turned into slashes, so com.example.notes becomes
     * com/example/notes. The unchanged package name is kept on the node for replies.
     */
    private AppNode createAppNode(String packageName, String label)
    {
        String nodeId = packageName.replace(".", "/");
        return new AppNode(nodeId, packageName, label);
    }

    /**
     * Skips system apps and updates to system apps, and uses an empty string for a missing label.
     * An exception stops the scan and is logged, and the apps gathered before it, possibly none,
     * are still returned.
     */
    private AppNode [] readUserApplications()
    {
        Context             context    = ActivityProvider.getInstance().getContext();
        ArrayList<AppNode>  appsList   = new ArrayList<AppNode>();

        try
        {
            PackageManager pm = context.getPackageManager();
            for (ApplicationInfo appInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA))
            {
                // Skip system apps and updated system apps.
                if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
                    ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
                {
                    continue;
                }

                String packageName = appInfo.packageName;
                CharSequence title = pm.getApplicationLabel(appInfo);
                appsList.add(createAppNode(packageName, title != null ? title.toString() : ""));
           }
        }
        catch (Exception e)
        {
            logError("readUserApplications, Exception: " + e);
        }

        return appsList.toArray(new AppNode[appsList.size()]);
    }

    /**
     * A single field definition, shared by every app node.
     */
    private SettingsField nodeFields[] = new SettingsField[]
    {
        createField("package", "Package Id")
    };

    private SettingsTreeNode nodes[];

    /**
     * Created with the handler, before initialise builds the AppNodes that reference it.
     */
    private AppAccessor appAccessor = new AppAccessor();

    public InstalledAppsRequestHandler()
    {
        // When we initialise we'll generate the list of apps to show.
    }

    @Override
    public  SettingsTreeNode []getNodes()
    {
        return nodes;
    }

    /**
     * Each call re-reads the installed apps and replaces the node array.
     */
    @Override
    public  void    initialise()
    {
        // Read the list of apps installed on the device.
        AppNode appNodes[] = readUserApplications();

        // Create the group node.
        nodes = new SettingsTreeNode[] { createGroup("userapps","Installed Applications", appNodes) };
    }

    private class  AppAccessor extends SettingsListener
    {
        AppAccessor()
        {
        }

        /**
         * Replies only when the node is an AppNode and exactly one field is requested; otherwise
         * it logs and returns without calling the callback. The reply carries the package name
         * under whatever field name was requested.
         */
        @Override
        public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fieldNames)
        {
            // Just returning back the application Package Id.
            if (!(node instanceof AppNode))
            {
                logError("getLeafContents, Node is not a App Node: " + node.nodeId);
                return;
            }

            if (fieldNames.length != 1)
            {
                logError("getLeafContents, Expected just 1 field. Got: " + fieldNames.length);
                return;
            }

            AppNode appNode = (AppNode)node;

            String  fieldName = fieldNames[0];
            String  fieldValue = appNode.packageName;

            callback.returnGetResponse(requestId, new SettingsFieldValue[] { new SettingsFieldValue(fieldName, fieldValue) } );
        }
    }

    /**
     * An inner class rather than a static one, so its constructor can pass the handler's
     * nodeFields and appAccessor to the base node.
     */
    private class AppNode extends SettingsTreeNode
    {
        String packageName;

        AppNode (String nodeId, String packageName, String label)
        {
            super(nodeId, label, nodeFields, SettingsTreeNode.AccessMode.READ_ONLY, appAccessor);
            this.packageName = packageName;
        }
    }
}
