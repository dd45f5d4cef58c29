package app.request;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.obrinor.fixgenius.activities.ActivityCameraCapture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import activity.ActivityResultListener;
import activity.PermissionUtils;
import activity.PermissionUtils.PermissionCallback;
import app.context.ActivityProvider;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsListener.SettingsCallback;
import app.node.SettingsTreeNode;
import app.node.SettingsTreeNode.AccessMode;

/**
 * Exposes a hidden "camera" group with "shoot" (answered through the relay), "shoot-custom"
 * (captured locally after the camera permission) and the relay nodes.
 */
public class CameraRequestHandler extends RequestHandler
{
    private final CameraResponseHandler responseAccessor;
    private final SettingsListener permissionAccessor;

    /**
     * Null until initialise runs. A "shoot" request before then is dropped without any reply.
     */
    private RequestRelay relayHandler = null;


    private static final String[] permissions =
        new String[] { Manifest.permission.CAMERA };

    private final SettingsTreeNode[] cameraNodes;
    private final SettingsField[] fields;
    private SettingsTreeNode[] nodes;


    /**
     * The constructor builds the fields and leaf nodes. The group waits for initialise because it
     * needs the relay.
     */
    CameraRequestHandler()
    {
        responseAccessor = new CameraResponseHandler();
        permissionAccessor = new CameraPermissionAccessor();

        fields = new SettingsField[]
            {
                createField( "data", "Image Data" ),
                createField( "error", "Error" )
            };

        cameraNodes = new SettingsTreeNode[]
            {
                createNode( "shoot", "Photo Capture Workflow", fields, AccessMode.READ_ONLY, responseAccessor ),
                createNode( "shoot-custom", "Photo Capture", fields, AccessMode.READ_ONLY, permissionAccessor ),
            };
    }

    /**
     * Must run before getNodes, which returns null until then. Calling it again makes a new relay,
     * and requests waiting on the old one are never answered.
     */
    public void initialise()
    {
        relayHandler = new RequestRelay( responseAccessor );

        SettingsTreeNode cameraNode = createGroup(
                "camera", "Camera", relayHandler.appendRelayNode( cameraNodes ) );

        cameraNode.hidden = true;

        nodes = new SettingsTreeNode[] { cameraNode };
    }

    public SettingsTreeNode[] getNodes()
    {
        return nodes;
    }


    /*
     * CameraResponseHandler forwards photo capture requests through the relay and
     * returns the relayed photo data to the requestor.
     */
    private class CameraResponseHandler extends SettingsListener implements RequestRelay.ResponseListener
    {
        @Override
        public void getLeafContents(
                SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields )
        {
            RequestInfo requestInfo = new RequestInfo( observer, requestId, node.nodeId, fields );

            if ( relayHandler != null )
                relayHandler.queueRelayRequest( requestInfo );
        }

        // We received a response to our earlier relayed request containing the photo data.
        public void onRelayResponse( RequestInfo originator, JSONObject payload )
        {
            SettingsCallback observer = originator.observer;
            String originatingRequestId = originator.requestId;

            // Missing keys default to "". An empty data value answers false, and error is only
            // returned together with data.
            String data = payload.optString( "data", "" );
            String error = payload.optString( "error", "" );

            logVerbose( "onRelayResponse, Node: " + originator.nodeId + ", Request Id: " + originator.requestId + ", data: " + data + ", error: " + error );

            if ( data == null || data.equals( "" ))
            {
                logVerbose( "camera shoot workflow returned no photo data" );
                observer.returnGetStatus( originatingRequestId, false );
            }
            else
            {
                logVerbose( "camera shoot workflow returning photo data" );
                SettingsFieldValue[] fields = new SettingsFieldValue[]
                    {
                            new SettingsFieldValue( "data", data ),
                            new SettingsFieldValue( "error", error )
                    };
                observer.returnGetResponse( originatingRequestId, fields );
            }
        }
    }


    /*
     * CameraPermissionAccessor requests the camera permission and starts the photo
     * capture once it has been granted.
     */
    private class CameraPermissionAccessor extends SettingsListener implements PermissionCallback
    {
        /*
         * Called when data is requested for the shoot-custom node. The camera permission
         * is requested first; the request info is passed along so the result can be returned.
         */
        @Override
        public void getLeafContents(
                SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields )
        {
            RequestInfo requestInfo = new RequestInfo( observer, requestId, node.nodeId, fields );

            Context context = ActivityProvider.getInstance().getContext();

            // requestInfo travels as the extras object and comes back in onPermissionsResult,
            // which is how the reply finds its caller.
            PermissionUtils.requestPermissions(
                    ActivityProvider.getInstance().getActivity(),
                    context, permissions, this, requestInfo );
        }

        /**
         * Called with the result of the camera permission request. If the user has granted
         * use of the camera, the camera capture is started.
         */
        public void onPermissionsResult(
                String[] permissions, int[] grantResults, Object extras )
        {
            logVerbose( "onPermissionResult" );

            // Without extras there is no caller to answer, so no reply is sent.
            if ( extras == null )
            {
                logWarning( "onPermissionResult, Request Info is NULL" );
                return;
            }

            // Retrieve request information passed in at time of request
            RequestInfo requestInfo = (RequestInfo) extras;

            // Get the originating callback that we need to return the response
            SettingsCallback observer = requestInfo.observer;

            // Get the request id that we need to return the response
            String requestId = requestInfo.requestId;

            if ( grantResults == null || grantResults.length == 0 )
            {
                logWarning( "onPermissionResult, No Permission Grant Info returned" );
                observer.returnGetStatus( requestId, false );
                return;
            }

            // Only the first result is checked, because permissions holds only CAMERA.
            if ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
                // Permission granted - this triggers a separate activity to start
                logVerbose( "onPermissionResult, User granted camera permission" );
                startCameraCapture( requestInfo );
            }
            else
            {
                logWarning( "onPermissionResult, User denied permission" );
                observer.returnGetStatus( requestId, false );
                // Permission denied - cannot do anything without permissions
            }
        }

    }; // CameraPermissionAccessor


    /**
     * The startCameraCapture method starts the camera capture activity. The
     * CameraCaptureListener is notified with the result when the activity finishes.
     */
    private void startCameraCapture( RequestInfo requestInfo )
    {
        // Set up an intent to start the camera capture activity
        Intent cameraCapture = new Intent( ActivityProvider.getInstance().getContext(), ActivityCameraCapture.class );
        // Request code 1. The result goes to the listener, which carries the RequestInfo.
        PermissionUtils.startActivityForResult( cameraCapture, 1, new CameraCaptureListener( requestInfo ) );
    }

    /**
     * A static class, so it holds no reference to the handler, only the request it must answer.
     */
    private static class CameraCaptureListener extends ActivityResultListener
    {
        RequestInfo requestInfo;

        CameraCaptureListener( RequestInfo requestInfo )
        {
            this.requestInfo = requestInfo;
        }

        @Override
        public void onActivityResult( int request, int result, Intent imageReturnedIntent )
        {
            logVerbose( "onActivityResult, Request: " + request + ", Result: " + result );

            // Get the originating callback that we need to return the response
            SettingsCallback observer = requestInfo.observer;

            // Get the request id that we need to return the response
            String requestId = requestInfo.requestId;

            // Return immediately if no photo was captured.
            if ( result != Activity.RESULT_OK )
            {
                logVerbose( "onActivityResult, No photo captured" );
                observer.returnGetStatus( requestId, false );
                return;
            }

            logVerbose( "onActivityResult, Got Image" );

            // Get the captured image as a bitmap
            Bitmap capturedImage = null;
            // Stays 0 when the URI is missing or the orientation cannot be read.
            int rotation = 0;
            String filePath = null;

            // Throwable also covers errors thrown while decoding a large image. capturedImage then
            // stays null and the caller gets false.
            try
            {
                Uri capturedImageURI = imageReturnedIntent.getData();
                if ( capturedImageURI == null )
                {
                    // No image bitmap returned - Provider did not supply it
                    logError( "onActivityResult, No image bitmap returned" );
                }
                else
                {
                    // The URI path is read as a file path, and the same file is deleted after
                    // replying.
                    filePath = capturedImageURI.getPath();
                    rotation = readExifRotation( filePath );
                    capturedImage = BitmapFactory.decodeFile( filePath );
                }
            }
            catch ( Throwable e )
            {
                logError( "onActivityResult, Failed to load capture image", e );
            }

            // If no image we cannot process it so return failure (see above error)
            if ( capturedImage == null )
            {
                observer.returnGetStatus( requestId, false );
                return;
            }

            // Scale and rotate if necessary. The return is a byte array containing the
            // compressed image. If the compression failed this will be null.
            byte[] imageData = processImage( capturedImage, rotation );

            // If compression fails, the reply still succeeds with empty data and an empty error.
            String base64Data = "";
            if ( imageData != null )
                base64Data = Base64.encodeToString( imageData, Base64.NO_WRAP );

            // Send the response back to the requestor
            SettingsFieldValue[] fields = new SettingsFieldValue[]
                {
                    new SettingsFieldValue( "data", base64Data ),
                    new SettingsFieldValue( "error", "" )
                };

            observer.returnGetResponse( requestId, fields );

            // filePath is set here, because a decoded image implies it was read. On the earlier
            // failure returns, the file is left in place.
            File f = new File( filePath );

            if( !f.delete())
            {
                logWarning( "Temporary image could not be deleted" );
            }

        } // onActivityResult

        /**
         * The processImage method is called to prepare the returned camera image to be sent to the
         * Portal. It is scaled and rotated if necessary so that the data size is smaller.
         */
        public byte[] processImage( Bitmap image, int rotation )
        {
            // 1000 is the target shortest edge, so smaller images are enlarged as well.
            image = scaleAndRotate( image, 1000, rotation );
            return compressToJpeg( image );
        }

        /**
         * Convert the bitmap image data to JPEG format.
         */
        private byte[] compressToJpeg( Bitmap image )
        {
            byte[] imageData = null;
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG quality 50 on the 0 to 100 scale.
                image.compress( Bitmap.CompressFormat.JPEG, 50, bos );
                imageData = bos.toByteArray();
                bos.close();
            }
            catch ( Exception e )
            {
                // Could not process image
                logError( "getBitmapData, Exception - Could not convert image: " + e );
            }
            return imageData;
        }

        /**
         * Return amount to rotate the image so that it is the correct way up. The photoImagePath
         * should be the full path of the photo image stored in filesystem.
         */
        private int readExifRotation( String photoImagePath )
        {
            try
            {
                int o = new ExifInterface( photoImagePath ).getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
                // EXIF orientation values: 6 = 90, 3 = 180, 8 = 270 degrees
                if ( o == ExifInterface.ORIENTATION_ROTATE_90 )
                    return 90;
                if ( o == ExifInterface.ORIENTATION_ROTATE_180 )
                    return 180;
                if ( o == ExifInterface.ORIENTATION_ROTATE_270 )
                    return 270;
            }
            catch ( IOException e )
            {
                logError( "unable to rotate image", e );
            }
            // Orientations other than 6, 3 and 8, and read failures, mean no rotation.
            return 0;
        }

        /**
         * Returns a scaled and rotated version of the bitmap.
         *
         * @param b                 The bitmap to scale and rotate
         * @param preferredSize     The preferred size (length of the shortest edge)
         * @param rotDegrees        The angle to rotate by (degrees, clockwise)
         * @return A scaled and rotated (and possibly new) Bitmap
         */
        private Bitmap scaleAndRotate( Bitmap b, int preferredSize, int rotDegrees )
        {
            // Sizes come from the unrotated image, and 90 or 270 swaps the output edges. For
            // example, 3000x4000 has aspect 0.75 and gives 1000x1333, then 1333x1000 after a 90
            // degree turn.
            int width = b.getWidth();
            int height = b.getHeight();

            float aspectRatio = ( float ) width / ( float ) height;

            int newWidth;
            int newHeight;
            if ( aspectRatio > 1.0F )
            {
                newHeight = preferredSize;
                newWidth = ( int ) ( preferredSize * aspectRatio );
            }
            else
            {
                newWidth = preferredSize;
                newHeight = ( int ) ( preferredSize / aspectRatio );
            }

            Matrix m = new Matrix();
            // Scale is applied before rotation. createBitmap with filtering places the rotated
            // result.
            m.postScale( ( float ) newWidth / width, ( float ) newHeight / height );
            m.postRotate( rotDegrees );

            return Bitmap.createBitmap( b, 0, 0, width, height, m, true );
        }
    };

    private static void logVerbose( String msg ) { Log.v( "RequestHandlerCamera...", msg ); }
    private static void logWarning( String msg ) { Log.w( "RequestHandlerCamera...", msg ); }
    private static void logError( String msg ) { Log.e( "RequestHandlerCamera...", msg ); }
    private static void logError( String msg, Throwable t ) { Log.e( "RequestHandlerCamera...", msg, t ); }
}
