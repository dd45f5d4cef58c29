package activity;

import android.content.Intent;

/**
 * Callback for PermissionUtils.startActivityForResult, called with the caller's own request code.
 */
public abstract class ActivityResultListener {

	/**
	 *
	 * @param requestId		Request ID specified in startActivityForResult method.
	 * @param resultCode	Result code returned from activity.
	 * @param data			Data block returned from activity.
	 */
	public abstract void onActivityResult(int requestId, int resultCode, Intent data);
	
}
