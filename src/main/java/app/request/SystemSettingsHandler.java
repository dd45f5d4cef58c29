/*
 * Maps screen and sound settings onto a read-write settings tree served by two accessors. Screen
 * fields are translated by getSystemKey into Settings.System keys and read or written as integers.
 * Brightness is scaled between the client's 0 to 100 and the stored 0 to 255, and the screen-off
 * time between seconds and milliseconds. Sound fields are mapped by getSoundStream to AudioManager
 * stream types, with volumes scaled between a 0 to 100 percentage and each stream's own maximum.
 * Both accessors fetch the context from ActivityProvider on every call and answer through the
 * SettingsCallback, with values for a get or a single status for a set.
 */
package app.request;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;

import app.context.ActivityProvider;
import app.node.FieldChoice;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;

////////////////////////////////////////////////////////////////////
// Code to handle the read/write settings for individual components
// of the sound/display settings.  There are two sets of routines;
//
// - screen settings are read and written via android.provider.Settings
// - media volumes are read and written via AudioManager
//
////////////////////////////////////////////////////////////////////

public class SystemSettingsHandler extends RequestHandler
{
private static String TAG = "RequestHandlerScreen...";


/**
 * All nodes are built by field initialisers, so nothing is prepared here.
 */
public void initialise()
{
// Do nothing.
}

public SettingsTreeNode[] getNodes()
{
    // rootNodes is declared further down, but it is already set here because every field
    // initialiser runs during construction, before any method can be called.
    return (rootNodes);
}

////////////////////////////////////////////////////////////////////
// Helpers
////////////////////////////////////////////////////////////////////

private static void logError(String message)
{
    Log.e(TAG, message);
}

private static void logVerbose(String message)
{
    Log.v(TAG, message);
}

////////////////////////////////////////////////////////////////////
// Screen Handling
////////////////////////////////////////////////////////////////////


private SettingsListener screenAccessor = new ScreenSettingsAccessor();
/**
 * Shared by both choice fields. setScreenValue parses the value as an integer and writes it
 * unchanged for these keys, so clients send the numeric index, 0 or 1.
 */
private FieldChoice[] choices = new FieldChoice[]
{
    createIndexedChoice(0, "Manual"),
    createIndexedChoice(1, "Automatic"),
};
/**
 * Brightness level is exposed as 0 to 100, while the stored setting is rescaled in getScreenValue
 * and setScreenValue.
 */
private SettingsField[] screenFields = new SettingsField[]
{
    createFieldWithChoices("brightnessmode", "Brightness Mode", SettingsField.FieldType.CHOICE, choices),
    createRangeField("brightnesslevel", "Brightness Level", 0, 100)
};
/**
 * Clients see seconds; the stored value is in milliseconds.
 */
private SettingsField[] screenOffFields = new SettingsField[]
{
    createField("screenofftime", "Screen Off Time (seconds)")
};
private SettingsField[] autoRotateFields = new SettingsField[]
{
    createFieldWithChoices("autorotate", "Auto Rotate", SettingsField.FieldType.CHOICE, choices),
};
/**
 * All three screen nodes share one accessor, which tells fields apart by field id, not by node.
 */
private SettingsTreeNode[] screenNodes = new SettingsTreeNode[]
{
    createNode("brightness",    "Brightness",   screenFields,   SettingsTreeNode.AccessMode.READ_WRITE, screenAccessor),
    createNode("sleep",         "Sleep",        screenOffFields, SettingsTreeNode.AccessMode.READ_WRITE, screenAccessor),
    createNode("autorotate",    "Auto Rotate",  autoRotateFields, SettingsTreeNode.AccessMode.READ_WRITE, screenAccessor),
};


////////////////////////////////////////////////////////////////////
// Screen Settings Accessor
////////////////////////////////////////////////////////////////////

private class ScreenSettingsAccessor extends SettingsListener
{

/**
 * Writes each value in order and stops at the first unknown id or failed write with a false
 * status, so values already written stay written. Each early return skips the final call, so the
 * client always gets exactly one status. An exception inside the loop, such as a null field id, is
 * logged and reported as false. Only when every item succeeds does the status report true.
 */
@Override
public void setLeafContents(String setId, SettingsCallback observer, String requestId,
                                 SettingsTreeNode node, SettingsFieldValue[] valueItems)
{
    boolean success=false;
    Context context= ActivityProvider.getInstance().getContext();
    ContentResolver contentResolver= context.getContentResolver();

    try
    {
        for (SettingsFieldValue item: valueItems)
        {
            String systemKey= getSystemKey(item.fieldId);

            if (systemKey==null)
            {
                logError("setLeafContents, Bad System Key Item: "+item.fieldId);
                observer.returnSetStatus(requestId, false);
                return;
            }
            else if (!setScreenValue(contentResolver, systemKey, item.value))
            {
                logError("setLeafContents, Could not set screen item: "+item.fieldId+", To Value: "+item.value);
                observer.returnSetStatus(requestId, false);
                return;
            }
        }

        success=true;
    }
    catch (Exception except)
    {
        logError("setLeafContents, Exception: "+except+", Could not set contents of node: "+node.getNodeId());
    }

    observer.returnSetStatus(requestId, success);
}

/**
 * An unknown field id is answered with a null value and a read failure with an empty string. The
 * response therefore always has one entry per requested id, in the same order.
 */
@Override
public void getLeafContents(SettingsCallback observer, String requestId,
                                SettingsTreeNode node, String[] fieldIds)
{
    Context context= ActivityProvider.getInstance().getContext();
    ContentResolver contentResolver= context.getContentResolver();
    SettingsFieldValue[] valueItems= new SettingsFieldValue[fieldIds.length];

    for (int index=0; index<fieldIds.length; ++index)
    {
        String fieldId= fieldIds[index];
        String systemKey= getSystemKey(fieldId);
        String value=null;

        if (systemKey!=null)
        {
            value=getScreenValue(contentResolver, systemKey);
        }

        valueItems[index]= new SettingsFieldValue(fieldId, value);
    }

    observer.returnGetResponse(requestId, valueItems);
}

/**
 * Reads the stored integer and converts it to the client's units. Keys are compared by reference,
 * which matches only because every key comes from the literals in getSystemKey. For example, a
 * stored brightness of 128 becomes ceil(12800 / 255.0) = 51, and a screen-off timeout of 30000
 * becomes 30.
 */
private String getScreenValue(ContentResolver contentResolver, String key)
{
    String value="";

    try
    {
        int intValue=Settings.System.getInt(contentResolver, key);
        logVerbose("getScreenValue, Key: "+key+", Raw Value: "+intValue);

        if (key=="screen_off_timeout")
            intValue/=1000;

        if (key=="screen_brightness")
        {
            intValue= (int)(Math.ceil((intValue*100)/255.0));

            // Clamps any stored value above 255; 255 itself maps to exactly 100.
            if (intValue>100)
                intValue=100;
        }

        value= Integer.toString(intValue);
    }
    catch (Exception except)
    {
        // On failure the value stays the empty string, and the caller returns it as it is.
        logError("GetBrightnessItem, Key: "+key+", Exception: "+except);
    }

    logVerbose("getScreenValue, Key: "+key+", Standardised Value: "+value);

    return (value);
}

/**
 * Reverses getScreenValue: seconds become milliseconds, and a 0 to 100 brightness becomes 0 to 255
 * by integer division, so 51 is written as 130 and 100 as 255. A non-numeric value throws inside
 * parseInt and gives false. Otherwise the result is whatever putInt reports.
 */
private boolean setScreenValue(ContentResolver contentResolver, String key, String value)
{
    boolean success=false;

    try
    {
        int intValue= Integer.parseInt(value);

        if (key=="screen_off_timeout")
            intValue*=1000;

        if (key=="screen_brightness")
        {
            intValue= (intValue*255)/100;

            // Only inputs above 100 reach this clamp: 120, for example, gives 306 and is cut to
            // 255. Negative inputs are passed on unchanged.
            if (intValue>255)
                intValue=255;
        }

        success= Settings.System.putInt(contentResolver, key, intValue);
    }
    catch (Exception e)
    {
        logError("setScreenValue, Exception: "+e+", Field: "+key+", Value: "+value);
    }

    return (success);
}

/**
 * Returns the Settings.System key for a field id, or null after logging for any other id; both
 * accessor methods treat null as an unknown field.
 */
private String getSystemKey(String fieldId)
{
    String systemKey=null;

    if (fieldId.equals("brightnessmode"))
        systemKey="screen_brightness_mode";
    else if (fieldId.equals("brightnesslevel"))
        systemKey="screen_brightness";
    else if (fieldId.equals("screenofftime"))
        systemKey="screen_off_timeout";
    else if (fieldId.equals("autorotate"))
        systemKey="accelerometer_rotation";
    else
        logError("getSystemKey, Unknown Field ID: "+fieldId);

    return (systemKey);
}

}



////////////////////////////////////////////////////////////////////
// Sound Settings
////////////////////////////////////////////////////////////////////

private SettingsListener soundAccessor = new SoundSettingsAccessor();
/**
 * Each sound node holds one RANGE field whose id equals its node id and is one of the names that
 * getSoundStream accepts.
 */
private SettingsField[] ringFields = new SettingsField[]
{
    createFieldWithType("ring",      "Ring Level",      SettingsField.FieldType.RANGE)
};

private SettingsField[] musicFields = new SettingsField[]
{
    createFieldWithType("music",     "Music Level",     SettingsField.FieldType.RANGE)
};
private SettingsField[] alertFields = new SettingsField[]
{
    createFieldWithType("alert",     "Alert Level",     SettingsField.FieldType.RANGE)
};

private SettingsField[] voiceFields = new SettingsField[]
{
    createFieldWithType("voice",     "Voice Level",     SettingsField.FieldType.RANGE)
};
private SettingsField[] systemFields = new SettingsField[]
{
    createFieldWithType("system",    "System Level",    SettingsField.FieldType.RANGE)
};
private SettingsField[] alarmFields = new SettingsField[]
{
    createFieldWithType("alarm",     "Alarm Level",     SettingsField.FieldType.RANGE)
};

/**
 * All six nodes share soundAccessor, which chooses the audio stream from the field id, not from
 * the node.
 */
private SettingsTreeNode[] soundNodes = new SettingsTreeNode[]
{
    createNode("ring",    "Ring Volume",       ringFields,     SettingsTreeNode.AccessMode.READ_WRITE, soundAccessor),
    createNode("music",   "Music Volume",      musicFields,    SettingsTreeNode.AccessMode.READ_WRITE, soundAccessor),
    createNode("alert",   "Alert Volume",      alertFields,    SettingsTreeNode.AccessMode.READ_WRITE, soundAccessor),
    createNode("voice",   "Voice Volume",      voiceFields,    SettingsTreeNode.AccessMode.READ_WRITE, soundAccessor),
    createNode("system",  "System Volume",     systemFields,   SettingsTreeNode.AccessMode.READ_WRITE, soundAccessor),
    createNode("alarm",   "Alarm Volume",      alarmFields,    SettingsTreeNode.AccessMode.READ_WRITE, soundAccessor)
};

/**
 * Must come after screenNodes and soundNodes, because it reads both while the object is being
 * constructed.
 */
private SettingsTreeNode[] rootNodes = new SettingsTreeNode[]
{
    createGroup("screen", "Screen Settings", screenNodes),
    createGroup("sound",  "Sound Settings",  soundNodes)
};


////////////////////////////////////////////////////////////////////
// Sound Handler
////////////////////////////////////////////////////////////////////

private class SoundSettingsAccessor extends SettingsListener
{

/**
 * Converts each 0 to 100 percentage into the stream's own scale and sets it with no flags. For
 * example, 50 on a stream whose maximum is 15 gives 750 / 100 = 7. Processing stops at the first
 * bad item with a false status, leaving earlier streams already changed, and only a full pass
 * reports true.
 */
public void setLeafContents(String setId, SettingsCallback observer, String requestId,
                                 SettingsTreeNode node, SettingsFieldValue[] valueItems)
{
    boolean success=false;
    Context context= ActivityProvider.getInstance().getContext();
    AudioManager audioManager= (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

    try
    {
        for (SettingsFieldValue item: valueItems)
        {
            int streamType= getSoundStream(item.fieldId);
            // Parsed before the stream check, so a non-numeric value throws and is reported
            // through the catch as false, even for a valid stream.
            int volume= Integer.parseInt(item.value);

            if (streamType==-1)
            {
                logError("setFieldValue, Bad Sound Item: "+item.fieldId);
                observer.returnSetStatus(requestId, false);
                return;
            }
            else if (volume==-1)
            {
                logError("setFieldValue, Bad Volume: "+item.value);
                observer.returnSetStatus(requestId, false);
                return;
            }
            else
            {
                int maxVolume= audioManager.getStreamMaxVolume(streamType);
                int streamVolume=(volume*maxVolume)/100;

                // Only percentages above 100 can exceed the maximum and get clamped to it;
                // negative values are passed on unchanged.
                if (streamVolume>maxVolume)
                    streamVolume= maxVolume;

                audioManager.setStreamVolume(streamType, streamVolume, 0);
            }
        }

        success=true;
    }
    catch (Exception except)
    {
        logError("setLeafContents, Exception: "+except+", Could not set contents of node: "+node.getNodeId());
    }

    observer.returnSetStatus(requestId, success);
}

/**
 * Reports each stream as a percentage rounded up, with a 0 to 100 range attached. An unknown field
 * id aborts the whole read with a false status, so no partial values are returned. For example,
 * volume 7 with a maximum of 15 gives ceil(700 / 15.0) = 47.
 */
@Override
public void getLeafContents(SettingsCallback observer, String requestId,
                                SettingsTreeNode node, String[] fieldIds)
{
    Context context= ActivityProvider.getInstance().getContext();
    AudioManager audioManager= (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    SettingsFieldValue[] valueItems= new SettingsFieldValue[fieldIds.length];

    for (int index=0; index<fieldIds.length; ++index)
    {
        String fieldId=fieldIds[index];
        int streamType= getSoundStream(fieldId);
    
        if (streamType==-1)
        {
            logError("getFieldValue, Bad Sound Item: "+fieldId);
            observer.returnGetStatus(requestId, false);
            return;
        }

        int volume= audioManager.getStreamVolume(streamType);
        int maxVolume= audioManager.getStreamMaxVolume(streamType);
        int pcentVolume = (int)(Math.ceil((volume*100.0)/maxVolume));
        String sVolume=Integer.toString(pcentVolume);

        valueItems[index]= new SettingsFieldValue(fieldId, sVolume, 0, 100);
    }

    observer.returnGetResponse(requestId, valueItems);
}

/**
 * Returns -1 for any name outside the six known ones, and both accessor methods treat -1 as a bad
 * field.
 */
private int getSoundStream(String item)
{
    int streamType= -1;

    if (item.equals("ring"))
        streamType= AudioManager.STREAM_RING;
    else if (item.equals("music"))
        streamType= AudioManager.STREAM_MUSIC;
    else if (item.equals("alert"))
        streamType= AudioManager.STREAM_NOTIFICATION;
    else if (item.equals("voice"))
        streamType= AudioManager.STREAM_VOICE_CALL;
    else if (item.equals("system"))
        streamType= AudioManager.STREAM_SYSTEM;
    else if (item.equals("alarm"))
        streamType= AudioManager.STREAM_ALARM;
    else
        logError("getSoundStream, Bad stream name: "+item);

    return (streamType);
}

}


}
