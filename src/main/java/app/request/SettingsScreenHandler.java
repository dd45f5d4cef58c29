/*
 * Exposes a read-only group of launchable Android settings screens as a settings tree, and starts
 * the matching screen when a client sets a field to its single launch choice. The field tables are
 * built during construction through the inherited create helpers, and each LaunchField carries
 * either an intent action or a package plus activity class. A set request reaches LaunchAccessor.
 * It looks up the field on the node, builds an Intent in launchComponent, and passes it to
 * launchIntent, which starts it only when the package manager resolves at least one activity. The
 * outcome goes back through the callback as ACTION_COMPLETE or ACTION_FAILED for that field.
 */
package app.request;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.List;

import app.context.ActivityProvider;
import app.node.FieldChoice;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.node.StatusUpdate;

public class SettingsScreenHandler extends RequestHandler
{
private static String TAG = "RequestHandlerSettingsScreens";
/**
 * Declared ahead of screensNodes because that array passes it to createNode, and instance
 * initialisers run top to bottom, so it must already be set by then.
 */
private LaunchAccessor launchAccessor=new LaunchAccessor();
/**
 * Every LaunchField shares this one choice, and setLeafContents accepts only the value
 * screen-start. It must be initialised before intentFields, because the LaunchField constructors
 * read it.
 */
private FieldChoice[] launchChoices = new FieldChoice[]
{
    createChoice("screen-start", "Launch"),
};

/**
 * Each id is the action with dots turned into slashes (for the component entry, the package
 * instead), so android.settings.WIFI_SETTINGS becomes android/settings/WIFI_SETTINGS. Ids must
 * stay unique within the node, because findLaunchField returns the first match.
 */
private SettingsField[] intentFields=new SettingsField[]
{
    createIntentField("android.settings.ADD_ACCOUNT_SETTINGS", "Add Account Settings"),
    createIntentField("android.settings.APN_SETTINGS", "APN Settings"),
    createIntentField("android.settings.PRIVACY_SETTINGS", "Backup and Reset Settings"),
    createIntentField("android.intent.action.POWER_USAGE_SUMMARY", "Battery Usage Settings"),
    createIntentField("android.settings.BATTERY_SAVER_SETTINGS", "Battery Saver Settings"),

    createIntentField("android.settings.BLUETOOTH_SETTINGS", "Bluetooth Settings"),
    createIntentField("android.settings.DEVICE_INFO_SETTINGS", "Device Info Settings"),
    createIntentField("android.settings.DATA_ROAMING_SETTINGS", "Data Roaming Settings"),

    createComponentField("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity",
                      "Data Usage Settings"),

    createIntentField("android.settings.DISPLAY_SETTINGS", "Display Settings"),

    createIntentField("android.settings.AIRPLANE_MODE_SETTINGS", "Flight Mode Settings"),
    createIntentField("android.settings.HOME_SETTINGS", "Home Screen Settings"),
    createIntentField("android.settings.MANAGE_APPLICATIONS_SETTINGS", "Installed Application Settings"),
    createIntentField("android.settings.INTERNAL_STORAGE_SETTINGS", "Internal Storage Settings"),
    createIntentField("android.settings.LOCALE_SETTINGS", "Language and Locale Settings"),
    createIntentField("android.settings.LOCATION_SOURCE_SETTINGS", "Location Settings"),
    createIntentField("android.settings.NETWORK_OPERATOR_SETTINGS", "Network Operator Settings"),

    createIntentField("android.settings.SECURITY_SETTINGS", "Security Settings"),
    createIntentField("android.settings.SOUND_SETTINGS", "Sound Settings"),
    createIntentField("android.settings.MEMORY_CARD_SETTINGS", "Storage Settings"),
    createIntentField("android.settings.SYNC_SETTINGS", "Sync Settings"),
    createIntentField("android.settings.DATE_SETTINGS", "Time and Date Settings"),
    createIntentField("android.settings.WIFI_SETTINGS", "WiFi Settings"),
    createIntentField("android.net.vpn.SETTINGS", "VPN Settings"),
};

/**
 * All launch fields sit on this one node, so every launch request is resolved by searching
 * intentFields.
 */
private SettingsTreeNode[] screensNodes = new SettingsTreeNode[]
{
    createNode("screens",       "Setting Screens", intentFields,
               SettingsTreeNode.AccessMode.READ_ONLY, launchAccessor),
};

private SettingsTreeNode[] rootNodes= new SettingsTreeNode[]
{
    createGroup("intents", "Launch Settings Screens", screensNodes),
};

/**
 * The whole tree is built by the field initialisers, so there is nothing to prepare here.
 */
public void initialise()
{
// Do nothing
}

public SettingsTreeNode[] getNodes()
{
    // Returns the field's array itself, so callers see the same instance on every call.
    return (rootNodes);
}

////////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////////

private static void logError(String message)
{
    Log.e(TAG, message);
}

////////////////////////////////////////////////////////////////////
// Launch Intents
////////////////////////////////////////////////////////////////////

private boolean launchIntent(Intent intent)
{
    // Returns true only when at least one activity resolved and startActivity returned without
    // throwing. If nothing resolves, the result is false and nothing is logged. Any exception from
    // the lookup or the start is logged and also gives false.
    boolean success= false;
    Context context=ActivityProvider.getInstance().getContext();
    Activity activity=ActivityProvider.getInstance().getActivity();

    try
    {
        // Only start the activity if something can handle the intent.

        PackageManager packageManager= context.getPackageManager();
        List<ResolveInfo> activities= packageManager.queryIntentActivities(intent,
                                                                           PackageManager.MATCH_DEFAULT_ONLY);

        // An empty list means startActivity would throw for want of a handler, so the start is
        // skipped and the result stays false.
        boolean resolved= (activities.size()> 0);

        if (resolved)
        {
            activity.startActivity(intent);
            success= true;
        }
    }
    catch (Exception except)
    {
        success= false;
        logError("launchIntent, Exception: "+except+", Intent: "+intent);
    }

    return (success);
}

/**
 * The first argument holds an intent action when className is null, and a package name otherwise,
 * because LaunchField passes its action field both ways. For example, the Data Usage entry becomes
 * an explicit intent for the com.android.settings package and its activity class, while the WiFi
 * entry becomes an implicit intent carrying the WiFi settings action.
 */
private boolean launchComponent(String packageName, String className)
{
    Intent intent;

    if (className==null)
        intent= new Intent(packageName);
    else
    {
        intent= new Intent();
        intent.setComponent(new ComponentName(packageName, className));
    }

    // For APN, we need to know the default subscription ID.

    if (packageName.equals("android.settings.APN_SETTINGS"))
    {
        // Starting value only; each branch below overwrites it.
        int subscriptionId= (-1);

        int androidVersion= Build.VERSION.SDK_INT;
        Context context= ActivityProvider.getInstance().getContext();
        // The manager is only consulted on the pre-Nougat branch; from Nougat on, the static
        // default data subscription id is used instead.
        SubscriptionManager subscriptionManager= SubscriptionManager.from(context);

        // Use default data SUB.

        if (androidVersion>=Build.VERSION_CODES.N)
            subscriptionId= SubscriptionManager.getDefaultDataSubscriptionId();
        else
        {
            // For pre-Nougat devices, just use the first subscription.

            List<SubscriptionInfo> subList= subscriptionManager.getActiveSubscriptionInfoList();

            // With a null or empty list of active subscriptions, the extra falls back to 1.
            if ((subList!=null) && (subList.size()>0))
                subscriptionId= subList.get(0).getSubscriptionId();
            else
                subscriptionId=1;
        }

        // Added only for the APN action, under the extra key sub_id.
        intent.putExtra("sub_id", subscriptionId);
    }

    // NEW_TASK together with CLEAR_TASK starts the settings screen as the root of a task whose
    // existing activities are cleared first. setFlags replaces any flags the intent already had.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

    return (launchIntent(intent));
}

/**
 * A settings field that also remembers how to launch its screen: action holds the intent action,
 * or the package name when component is set.
 */
private class LaunchField extends SettingsField
{
String action;
String component;

/**
 * Action form: component stays null, so launchComponent builds an implicit intent from the action.
 */
LaunchField(String fieldId, String action, String displayName)
{
    super(fieldId, displayName, SettingsField.FieldType.ACTION, launchChoices);

    this.action= action;
    this.component= null;
}

/**
 * Component form: action holds the package and component holds the activity class name, so
 * launchComponent builds an explicit intent.
 */
LaunchField(String fieldId, String action, String component, String displayName)
{
    super(fieldId, displayName, SettingsField.FieldType.ACTION, launchChoices);

    this.action=action;
    this.component=component;
}
}

private SettingsField createIntentField(String action, String displayName)
{
// Create a launch field for an intent action.
// The field id is the action with "/" instead of "." so that it can be used as a REST path.

String fieldId= action.replace(".", "/");
return (new LaunchField(fieldId, action, displayName));
}


/**
 * The id is derived from the package, not the class, so two components from one package would
 * share an id and findLaunchField would always return the first.
 */
private SettingsField createComponentField(String action, String component, String displayName)
{
// Same as previous function, but this uses a component rather than action.

String fieldId= action.replace(".", "/");
return (new LaunchField(fieldId, action, component, displayName));
}

private class LaunchAccessor extends SettingsListener
{

/**
 * Scans the node's fields in order and returns the first whose id matches. It returns null, after
 * logging, when the node has no fields or no field matches. Every field on the node must be a
 * LaunchField, because each one is cast before its id is read.
 */
private LaunchField findLaunchField(SettingsTreeNode node, String fieldId)
{
    SettingsField field = null;
    SettingsField[] fields= node.fields;

    if (fields==null)
        logError("getLaunchField, Node does not contain any fields: "+node.getNodeId());
    else
    {
        for (int i=0; i<fields.length; ++i)
        {
            LaunchField listField=(LaunchField)fields[i];

            if (listField.id.equals(fieldId))
            {
                field = listField;
                break;
            }
        }

        if (field==null)
            logError("getLaunchField, Cannot find field: "+fieldId);
    }

    return ((LaunchField)field);
}

/**
 * Accepts exactly one field value per request, and zero or several values fail at once with a
 * false status. The value must be screen-start. The launch result is sent as a leaf update under
 * the node's path rather than as a plain status, so the client sees ACTION_COMPLETE or
 * ACTION_FAILED against the field id, for example android/settings/WIFI_SETTINGS =
 * ACTION_COMPLETE.
 */
public void setLeafContents(String setId, SettingsCallback observer, String requestId,
                                 SettingsTreeNode node, SettingsFieldValue[] valueItems)
{
    if (valueItems.length!=1)
    {
        logError("setLeafContents, Expected only one field update, Got: "+valueItems.length);
        observer.returnSetStatus(requestId, false);
        return;
    }

    SettingsFieldValue item=valueItems[0];
    String fieldId= item.fieldId;
    String action= item.value;
    LaunchField launchField= findLaunchField(node, fieldId);

    if (launchField==null)
    {
        observer.returnSetStatus(requestId, false);
        return;
    }

    if (action.equals("screen-start"))
    {
        boolean success=launchComponent(launchField.action, launchField.component);

        String stem=node.getNodeIdPath();
        String resultValue= (!success)? "ACTION_FAILED" : "ACTION_COMPLETE";
        SettingsFieldValue[] status=new SettingsFieldValue[]
        {
            new SettingsFieldValue(fieldId, resultValue),
        };

        StatusUpdate statusUpdate=new StatusUpdate();
        statusUpdate.addLeafUpdate(stem, status);
        observer.returnSetResponse(requestId, statusUpdate);
    }
    else
    {
        // Any value other than screen-start, including a null one, ends here or throws before this
        // point, and nothing is launched.
        logError("<< setLeafContents, Node: "+node.nodeId+", Unknown Action: "+ action);
        observer.returnSetStatus(requestId, false);
    }
}

/**
 * Launch fields hold no state, so every requested id is answered with an empty string, including
 * ids that are not on the node.
 */
@Override
public void getLeafContents(SettingsCallback observer, String requestId,
                                SettingsTreeNode node, String[] fieldIds)
{
    SettingsFieldValue[] valueItems= new SettingsFieldValue[fieldIds.length];

    for (int index=0; index<fieldIds.length; ++index)
    {
        String fieldId= fieldIds[index];
        valueItems[index] = new SettingsFieldValue(fieldId, "");
    }

    observer.returnGetResponse(requestId, valueItems);
}

}


}
