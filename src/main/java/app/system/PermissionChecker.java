/*
 * Answers whether a process holds a permission, counting it granted only when both the ordinary
 * permission check and the matching app op allow it. checkPackagePermission fills in the calling
 * process's own pid, uid and package name and defers to checkUidPermission. That method tests the
 * permission, maps it to an app op, resolves a package when none is given, and notes the op
 * against that package.
 */
package app.system;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.AppOpsManagerCompat;

public abstract class PermissionChecker {

	/**
	 * Convenience Method
	 * <ul>
	 * <li>Checks if this package has been granted the
	 * given <code>permission</code></li>
	 * <li>Uses the process PID and UID to perform the check</li>
	 * </ul>
	 * 
	 * @param context
	 * @param permission is the permission to check (eg, android.permission.READ_CONTACTS)
	 * @return the result of {@link #checkUidPermission} for this process and package.
	 */
	public static int checkPackagePermission(Context context, String permission) {
		// Passing this package's own name means the package lookup from the uid is never needed on
		// this path.
		return checkUidPermission(
				context,
				permission,
				android.os.Process.myPid(), android.os.Process.myUid(),
				context.getPackageName());
	}

	/**
	 * Achieves the same as {@link Context#checkPermission} but additionally requires
	 * that the app op belonging to the given {@code permission} is allowed.
	 * 
	 * <p>
	 * If {@code checkPermission()} returns {@link PackageManager#PERMISSION_DENIED}, this method returns
	 * {@link PackageManager#PERMISSION_DENIED}. If the permission has no app op, {@link PackageManager#PERMISSION_GRANTED} is returned.
	 * If no package name can be found for the uid, {@link PackageManager#PERMISSION_DENIED} is returned.
	 * If the app op is not {@link AppOpsManager#MODE_ALLOWED}, -2 is returned. Otherwise {@link PackageManager#PERMISSION_GRANTED} is returned.
	 * </p>
	 * 
	 * @param context
	 * @param permission
	 * @param pid
	 * @param uid
	 * @param packageName may be null
	 * @return
	 */
	public static int checkUidPermission(Context context, String permission, int pid, int uid, String packageName) {
		// The plain permission check runs first, so a denied permission returns PERMISSION_DENIED
		// before any app op or package lookup happens.
		if(context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED)
			return PackageManager.PERMISSION_DENIED;
		// The op name is looked up only after the permission check passed, and it is the op that
		// noteProxyOpNoThrow records below.
		String op = AppOpsManagerCompat.permissionToOp(permission);
		// A permission with no app op is granted on the checkPermission result alone.
		if(op == null)
			return PackageManager.PERMISSION_GRANTED;
		// A caller-supplied package name is used as given, without checking that it belongs to
		// uid.
		if(packageName == null){
			// fall back to the first package of the uid
			String[] packages = context.getPackageManager().getPackagesForUid(uid);
			// A null or empty package list denies. For a uid shared by several packages, the app
			// op is noted against the first one listed.
			if(packages != null && packages.length > 0)
				packageName = packages[0];
			else
				return PackageManager.PERMISSION_DENIED;
		}
		// -2 differs from PERMISSION_DENIED (-1), so callers can tell an app op refusal from a
		// missing permission.
		if(AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName) != AppOpsManager.MODE_ALLOWED)
			return androidx.core.content.PermissionChecker.PERMISSION_DENIED_APP_OP;
		// Reached only when checkPermission did not deny, an app op exists, a package was found
		// and the op was noted as allowed.
		return PackageManager.PERMISSION_GRANTED;
	}

}
