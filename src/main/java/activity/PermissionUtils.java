/*
 * Runs runtime permission prompts one at a time and routes activity results back to their callers.
 * requestPermissions answers at once when nothing needs asking. Otherwise it appends the request
 * to a queue where only the head is shown to the user. onRequestPermissionsResult completes the
 * head, delivers its callback and starts the next, and app events mark the first prompt and the
 * emptied queue. Separately, startActivityForResult gives each launch a fresh global id mapped to
 * the caller's code and listener, which onActivityResult looks up and calls once.
 */
package activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import app.context.ActivityProvider;
import app.context.SessionStore;
import com.obrinor.fixgenius.services.ServiceMonitorAppEventClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public abstract class PermissionUtils {
	
	// == Static Constants
	private static String logTag = "UtilsActivity";

	
	// == Static Method Functions
	
	public interface PermissionCallback {
		/**
		 * Receives the original permissions array, a grant code for each entry in the same order,
		 * and passBack unchanged.
		 */
		void onPermissionsResult(String[] permissions, int[] grantResults, Object passBack);
	}

	// == Static Member Variables
	
	private static int lastRequestCode = 0;
	/**
	 * Pending permission requests in arrival order; the head is the one whose prompt is showing.
	 * Access is guarded by synchronizing on the queue itself.
	 */
	private static final Queue requestQueue = new LinkedList();
	
	/**
	 * Maps each global request id to its PendingResult, from launch until its result arrives. It
	 * is guarded by the class lock.
	 */
	private static HashMap pendingResults = new HashMap();
	/**
	 * Starts at 1 so that id 0, which onActivityResult rejects, is never issued.
	 */
	private static Integer nextRequestId = 1;


	public static void requestPermissions(Activity activity, Context context, String[] permissions, PermissionCallback callback, Object passBack) {
		PermissionRequest request = new PermissionRequest(activity, context, permissions, callback, passBack);

		// Stays 1 only while every checked permission is granted, e.g. two permissions with one
		// denied leave it 0.
		int permissionAlreadyGranted = 1;

		// -- Always call setGrantResult for every permission.
		
		for (String perm: permissions) {
			int granted = androidx.core.content.ContextCompat.checkSelfPermission(context, perm);
			request.setGrantResult(perm, granted);
			if (granted != PackageManager.PERMISSION_GRANTED) {
				permissionAlreadyGranted = 0;
			}
		}

		// All granted: the callback runs right away on this thread, and nothing is queued or
		// shown.
		if (permissionAlreadyGranted != 0) {
			request.deliverResult();
			return;
		}
		
		// -- Only ask about permissions that are not already granted
		
		String[] permissionsToRequest = request.getPermissionsToRequest();
		// Every ungranted permission is flagged to skip, so the callback gets the current results,
		// with those entries still denied, and no prompt is shown.
		if (permissionsToRequest.length == 0) {
			request.deliverResult();
			return;
		}
		
		synchronized (requestQueue) {
			// Codes rise by one for each queued request, so a result carrying another code can be
			// told apart from the head's.
			request.requestCode = ++lastRequestCode;
			requestQueue.add(request);
			// Size 1 means the queue was empty and this request is now the head. Otherwise it
			// waits until each earlier request's result has been handled.
			if (requestQueue.size() == 1) {

				ServiceMonitorAppEventClient.distributeAppEvent(
						ActivityProvider.getInstance().getContext(),
						new String[] { "--app-event-permissions-requested--" });

				logVerbose("requestPermission, No ongoing requests. Asking user...");
				doRequestPermission(request);
			} else {
				logVerbose("requestPermission, Queuing Request");
			}
		}
	}


	private static void doRequestPermission(PermissionRequest request) {
		logVerbose("==== doRequestPermission");

		// The list is worked out again at prompt time, so a skip flag set while the request waited
		// still applies. The names are also sent out as an app event before the system prompt.
		String[] permissionsToRequest = request.getPermissionsToRequest();
		ServiceMonitorAppEventClient.distributeAppEvent(request.context, permissionsToRequest);
		
		androidx.core.app.ActivityCompat.requestPermissions(request.activity, request.getPermissionsToRequest(), request.requestCode);
	}

	
	/**
	 * Returns true only for an id issued by startActivityForResult here whose listener was then
	 * called; unknown ids and 0 give false.
	 */
	public static synchronized boolean onActivityResult(int requestId, int resultCode, Intent data) {
		logVerbose("+++ onActivityResult, Id: " + requestId + ", Result: " + resultCode);
		
		if (requestId == 0) {
			return false;
		}

		// Each id is answered once, so its entry goes with its result.
		PendingResult pendingResult = (PendingResult) pendingResults.remove(requestId);
		
		if (pendingResult == null) {
			Log.e(logTag, "No startActivityForResultEntry handler found for aGlobalRequestId: " + requestId);
			Log.e(logTag, "ALWAYS USE UtilsActivity.startActivityForResult as opposed to Activity.startActivityForResult");
			return false;
		}
		
		// The listener receives the caller's own requestCode, not the global id that was passed to
		// the activity.
		pendingResult.handler.onActivityResult(pendingResult.requestCode, resultCode, data);
		
		return true;
	}
	
	private static void logError(String text) {
		Log.e(logTag, text);
	}

	
	private static void logVerbose(String text) {
		Log.v(logTag, text);
	}


	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		logVerbose("==== onRequestPermissionsResult");
		
		synchronized (requestQueue) {
			
			PermissionRequest request = (PermissionRequest) requestQueue.peek();
			if (request == null) {
				logError("onRequestPermissionsResult, No active permission request queued!!");
				return;
			}

			// A result for anything but the head is dropped and leaves the queue as it was.
			if (request.requestCode != requestCode) {
				logError("onRequestPermissionsResult, Unknown request Code: " + requestCode);
				return;
			}
			
			// Results are applied by name, and setGrantResult ignores names that are not in the
			// request.
			for (int i=0; i<permissions.length; i++) {
				request.setGrantResult(permissions[i], grantResults[i]);
			}

			request.deliverResult();

			// The head is removed only after its callback. A request made from inside the callback
			// therefore sees a non-empty queue and waits, and it is started just below as the next
			// head.
			requestQueue.remove();

			PermissionRequest nextRequest = (PermissionRequest) requestQueue.peek();
			if (nextRequest != null) {
				doRequestPermission(nextRequest);
			}
			else {
				ServiceMonitorAppEventClient.distributeAppEvent(
						ActivityProvider.getInstance().getContext(),
						new String[] { "--app-event-permissions-complete--" });
			}
		}
	}


	public static synchronized void startActivityForResult(Intent intent, int requestCode, ActivityResultListener handler) {
		
		Activity activity = ActivityProvider.getInstance().getActivity();
		
		PendingResult pendingResult = new PendingResult();
		pendingResult.requestCode = requestCode;
		pendingResult.handler = handler;
		
		// Stored before launching so that the result path can find the entry.
		pendingResults.put(nextRequestId, pendingResult);
		activity.startActivityForResult(intent, nextRequestId);
		nextRequestId++;
	}

	
	// == Static Members
	
	private static class PendingResult {
		int requestCode;
		ActivityResultListener handler;
	}

	
	/**
	 * Holds one call to requestPermissions. grantResults runs parallel to permissions and starts
	 * as all 0 until requestPermissions fills it.
	 */
	static class PermissionRequest {
		Activity activity;
		Context context;

		String[] permissions;
		int[] grantResults;
		int requestCode;
		PermissionCallback callback;
		Object callbackArg;
		private final Map indexByPermission;

		
		PermissionRequest(Activity activity, Context context, String permissions[], PermissionCallback callback, Object arg) {
			this.activity = activity;
			this.context = context;
			this.permissions = permissions;
			this.callback = callback;
			this.callbackArg = arg;
			this.grantResults = new int[permissions.length];
			
			// -- Map each permission to its index in the grant results array.
			
			indexByPermission = new HashMap();
			for (int i=0; i<permissions.length; i++) {
				indexByPermission.put(permissions[i], i);
			}
		}

		
		/**
		 * Returns the permissions that have not been granted and whose "skip_" flag
		 * in the session store is not set to true.
		 */
		String[] getPermissionsToRequest() {
			
			SessionStore sessionStore = SessionStore.getInstance();

			// -- Don't ask about permissions that are flagged to be skipped
			
			ArrayList permissionsNotYetAsked = new ArrayList();
			for (int i=0; i < permissions.length; i++) {
				String permission = permissions[i];
				
				// Entries already granted are left out, whether they were granted before the
				// request or when the user answered.
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					continue;
				}
				
				// parseBoolean is true only for "true", ignoring case, so a missing value or any
				// other text means the permission is asked for.
				String skipKey = "skip_" + permission;
				String skipKeyValue = sessionStore.getValue(skipKey);
				boolean skip = Boolean.parseBoolean(skipKeyValue); 
				if (skip) {
					continue;
				}
				permissionsNotYetAsked.add(permission);
			}
			
			String[] result = new String[permissionsNotYetAsked.size()];
			permissionsNotYetAsked.toArray(result);
			return result;
		}

		
		void deliverResult() {
			callback.onPermissionsResult(permissions, grantResults, callbackArg);
		}

		
		void setGrantResult(String permission, int result) {
			Integer index = (Integer) indexByPermission.get(permission);
			// Names that are not in this request are ignored, and the range check guards the array
			// write.
			if (index == null) {
				return;
			}
			if (index < 0 || index>=grantResults.length) {
				return;
			}
			grantResults[index] = result;
		}
	}

}
