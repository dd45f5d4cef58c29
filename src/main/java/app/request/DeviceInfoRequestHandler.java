/*
 * Answers read-only requests for device, memory and storage facts from a tree of groups and leaf
 * nodes built once when the handler is constructed. Each leaf node is bound to an accessor whose
 * getLeafContents maps every requested field id to a string and sends all of them in one
 * returnGetResponse call, in request order, before it returns. Most values are read live at each
 * request from Build, system services or StatFs. The device id and the battery values depend on
 * state that initialise() sets up.
 */
package app.request;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import app.context.ActivityProvider;
import app.context.SessionStore;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;

import java.io.File;

/**
 * Class: DeviceInfoRequestHandler This handler handles requests about the device, like battery
 * information, operating system and hardware details, memory and storage.
 */

public class DeviceInfoRequestHandler extends RequestHandler {
	
	private static String TAG = "RequestHandlerScreenAndSound";
	
	/**
	 * The storage node exposes only the external fields. The internal ids are answered only if a
	 * request names them.
	 */
	private final SettingsListener storageAccessor = new StorageAccessor();
	/**
	 * These fields only describe the node. storageValue decides what each id returns, including
	 * ids not listed here.
	 */
	private SettingsField storageFields[] = {
			createField("storageexternalavailable", "Storage Available"),
			createField("storageexternaltotal", "Storage Total") };

	/**
	 * Field initialisers run before the constructor body, so this array is ready when rootNodes is
	 * built from it.
	 */
	private SettingsTreeNode storageNodes[] = {
			createNode("storage", "Storage", storageFields, SettingsTreeNode.AccessMode.READ_ONLY,	storageAccessor) };
	private String deviceImei;

	/**
	 * Created in initialise(). BatteryAccessor reads items from it, and close() closes it.
	 */
	private BatteryStatusMonitor batteryMonitor;
	private SettingsListener memoryAccessor;
    private SettingsListener deviceAccessor;
    private SettingsListener batteryAccessor;
    private SettingsField[] osFields;
    private SettingsField[] hardwareFields;
    private SettingsField[] batteryFields;
    private SettingsTreeNode[] rootNodes;

	public DeviceInfoRequestHandler() {
		memoryAccessor = new MemoryAccessor();
		SettingsField[] memoryFields = {
				createField("status", "Memory Status"),
				createField("available", "Available Memory"),
				createField("total", "Total Memory") };

		// The memory fields stay local; only the node built from them is reachable later, through
		// rootNodes.
		SettingsTreeNode[] memoryNodes = {
		createNode("ram", "RAM", memoryFields,SettingsTreeNode.AccessMode.READ_ONLY, memoryAccessor) } ;

		// One DeviceInfoAccessor backs both the os and hardware nodes, so deviceValue has to
		// recognise ids from both field lists.
		deviceAccessor = new DeviceInfoAccessor();
		batteryAccessor = new BatteryAccessor();

		osFields = new SettingsField[] {
				createField("osname", "OS Name"),
				createField("osver", "OS Version"),
				createField("osapi", "OS API Level"),
				createField("osfirmwareversion", "Firmware Version") };

		// deviceValue also answers device, product, board and hardware. They are not listed here
		// and are returned only when a request names them.
		hardwareFields = new SettingsField[] {
				createField("brand", "Brand"),
				createField("maker", "Manufacturer"),
				createField("model", "Model"),
				createField("serial", "Serial"),
				createField("deviceid", "Device ID"),
				createField("generatedid", "Generated ID"),
				createField("uitype", "UI Type"),
				createField("name", "Device Name"),
				createField("memory", "Physical Memory") };

		// Every id except lowpower is passed unchanged to batteryMonitor.getBatteryItem.
		batteryFields = new SettingsField[] {
				createField("present", "Battery Present"),
				createField("technology", "Technology"),
				createField("status", "Status"),
				createField("health", "Health"),
				createField("source", "Power Source"),
				createField("level", "Current Charge Level"),
				createField("scale", "Max Charge Level"),
				createField("voltage", "Voltage"),
				createField("temperature", "Temperature"),
				createField("lowpower", "Low Power Mode")
		};

		SettingsTreeNode[] deviceNodes = {
				createNode("os", "OS Details", osFields,SettingsTreeNode.AccessMode.READ_ONLY, deviceAccessor),
				createNode("hardware", "Hardware", hardwareFields,SettingsTreeNode.AccessMode.READ_ONLY, deviceAccessor),
				createNode("battery", "Battery", batteryFields,SettingsTreeNode.AccessMode.READ_ONLY, batteryAccessor) };

		// The tree is built once here; getNodes returns this same array every time.
		rootNodes = new SettingsTreeNode[] {
				createGroup("device", "Device Information", deviceNodes),
				createGroup("memory", "Memory Information", memoryNodes),
				createGroup("storage", "Storage Information", storageNodes) };

	}

	private static void logVerbose(String msg) {
		Log.v(TAG, msg);
	}

	private static void logWarning(String msg, Throwable e) {
		Log.w(TAG, msg, e);
	}
	
	/**
	 * Static, since it uses only Environment and StatFs and needs nothing from the enclosing
	 * handler.
	 */
	private static class StorageAccessor extends SettingsListener {

		/**
		 * Returns byte counts as decimal strings, or null for an id not listed here. Bytes are
		 * blocks times block size, as longs. Example: 1,000,000 available blocks of 4096 bytes
		 * give "4096000000".
		 */
		private String storageValue(String fieldId) {

            // Stays null when no branch matches. The branches are separate ifs, but each tests a
            // different id, so at most one can set the value.
            String value = null;
			if (fieldId.equals("storageinternalavailable")) {
				long availBytes = 0;
				// Internal sizes are always read from the data directory, with no mount check.
				File path = Environment.getDataDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSizeLong();
				// Both factors are long, so the product does not wrap as an int product would on
				// large volumes.
				availBytes = stat.getAvailableBlocksLong() * blockSize;
				value = Long.toString(availBytes);
			}

			if (fieldId.equals("storageinternaltotal")) {
				long totalBytes = 0;
				File path = Environment.getDataDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSizeLong();
				totalBytes = stat.getBlockCountLong() * blockSize;
				value = Long.toString(totalBytes);
			}

			if (fieldId.equals("storageexternalavailable")) {
				long availBytes = 0;
				// The mount state is checked separately for the available and total values, so two
				// ids in one request can see different states.
				if (isExternalStorageMounted()) {
					File path = Environment.getExternalStorageDirectory();
					StatFs stat = new StatFs(path.getPath());
					long blockSize = stat.getBlockSizeLong();
					availBytes = stat.getAvailableBlocksLong() * blockSize;
				}
				// When external storage is not mounted the value is "0", not null.
				value = Long.toString(availBytes);
			}

			if (fieldId.equals("storageexternaltotal")) {
				long totalBytes = 0;
				if (isExternalStorageMounted()) {
					File path = Environment.getExternalStorageDirectory();
					StatFs stat = new StatFs(path.getPath());
					long blockSize = stat.getBlockSizeLong();
					totalBytes = stat.getBlockCountLong() * blockSize;
				}
				value = Long.toString(totalBytes);
			}

			return value;
		}

		@Override
		public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node,
                                        String[] fieldIds) {

			// One entry per requested id, in the same order. An unknown id keeps its slot with a
			// null value instead of being dropped.
			SettingsFieldValue[] fields = new SettingsFieldValue[fieldIds.length];

			for (int i = 0; i < fieldIds.length; i++) {
				String fieldId = fieldIds[i];
				String value = storageValue(fieldId);
				fields[i] = new SettingsFieldValue(fieldId, value);
			}
			// Sent on the calling thread before getLeafContents returns.
			callback.returnGetResponse(requestId, fields);

		}

		/**
		 * @return boolean
		 */
			public boolean isExternalStorageMounted() {
			String state = android.os.Environment.getExternalStorageState();
			// Only MEDIA_MOUNTED counts. A read-only mount reports as unmounted, so its sizes read
			// as zero.
			if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
				return true;
			} else {
				return false;
			}
		}
	};

	private class MemoryAccessor extends SettingsListener {
		/**
		 * Returns null for ids other than status, available and total; the "status" id here is
		 * separate from the battery "status", which another accessor serves.
		 */
		private String memoryValue(ActivityManager.MemoryInfo info, String fieldId) {

            if (fieldId.equals("status")) {
				// lowMemory is the system's own low-memory flag, so "Memory Low" follows its
				// judgement, not a threshold set here.
				return info.lowMemory ? "Memory Low" : "OK";
			} else if (fieldId.equals("available")) {
				// Raw byte counts. For example, availMem 1073741824 gives "1073741824".
				return Long.toString(info.availMem);
			} else if (fieldId.equals("total")) {
				return Long.toString(info.totalMem);
			}

			return null;
		}

		@Override
		public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node,
                                        String[] fieldIds) {
			// One MemoryInfo snapshot serves every field in the request, so available and total
			// come from the same moment.
			Context context = ActivityProvider.getInstance().getContext();

			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// getMemoryInfo fills memInfo in place.
			activityManager.getMemoryInfo(memInfo);

			SettingsFieldValue[] fields = new SettingsFieldValue[fieldIds.length];

			for (int i = 0; i < fieldIds.length; i++) {
				String fieldId = fieldIds[i];
				String value = memoryValue(memInfo, fieldId);
				fields[i] = new SettingsFieldValue(fieldId, value);
			}

			callback.returnGetResponse(requestId, fields);
		}
	};

	private class DeviceInfoAccessor extends SettingsListener {
		private String deviceValue(String fieldId) {

			if (fieldId.equals("brand")) {
				// Build values are static platform fields and need no context.
				return Build.BRAND;
			} else if (fieldId.equals("maker")) {
				return Build.MANUFACTURER;
			} else if (fieldId.equals("model")) {
				return Build.MODEL;
			} else if (fieldId.equals("serial")) {
				return Build.SERIAL;
			} else if (fieldId.equals("deviceid")) {
				// Read once in initialise(), so this is null until that has run.
				return deviceImei;
			} else if (fieldId.equals("generatedid")) {
				// Fetched from the session store on each request, unlike deviceid.
				return SessionStore.getInstance().getSessionId();
			} else if (fieldId.equals("device")) {
				return Build.DEVICE;
			} else if (fieldId.equals("product")) {
				return Build.PRODUCT;
			} else if (fieldId.equals("board")) {
				return Build.BOARD;
			} else if (fieldId.equals("hardware")) {
				return Build.HARDWARE;
			} else if (fieldId.equals("uitype")) {
				// uitype is always answered with an empty string.
				return "";
			} else if (fieldId.equals("name")) {
				return deviceName();
			} else if (fieldId.equals("memory")) {
				return physicalMemory();
			} else if (fieldId.equals("osname")) {
				return "Android";
			} else if (fieldId.equals("osver")) {
				return Build.VERSION.RELEASE;
			} else if (fieldId.equals("osapi")) {
				return Integer.toString(Build.VERSION.SDK_INT);
			} else if (fieldId.equals("osfirmwareversion")) {
				return Build.DISPLAY;
			}
			// Unknown ids map to an empty string, unlike the memory and storage accessors, which
			// return null.
			return "";
		}

        // Device name from the system settings; only read on API 25 and later.
		private String deviceName() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
				return "";
			Context context = ActivityProvider.getInstance().getContext();
			// The setting is looked up by the key "device_name". A missing entry gives null, which
			// is turned into "" below.
			String deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
			if (deviceName == null)
				return "";
			return deviceName;
		}

        private String physicalMemory() {
            Context context = ActivityProvider.getInstance().getContext();
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // With no activity service the memory field is "" instead of a number.
            if (activityManager == null)
                return "";
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // The same figure as the memory node's total field, but taken from a separate
            // snapshot.
            return Long.toString(mi.totalMem);
        }

		@Override
		public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fieldIds) {
			// Each id is resolved on its own, so a single request can mix os and hardware ids.
			SettingsFieldValue[] fields = new SettingsFieldValue[fieldIds.length];
			for (int i = 0; i < fieldIds.length; i++) {
				String fieldId = fieldIds[i];
				String value = deviceValue(fieldId);
				fields[i] = new SettingsFieldValue(fieldId, value);
			}
			callback.returnGetResponse(requestId, fields);
		}
	};

	private class BatteryAccessor extends SettingsListener implements Runnable {

		@Override
		public void run() {
			// Only logs the change. getLeafContents reads the monitor fresh at every request, so
			// there is nothing to refresh here.
			logVerbose("Battery status changed: " + batteryMonitor.getBatteryItem("status"));
		}

        /**
         * Returns "" when the power service is missing or the check throws, so the request still
         * completes.
         */
        private String powerSaveMode() {
            try {
                Context context = ActivityProvider.getInstance().getContext();
                PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (powerManager == null)
                    return "";
                // isPowerSaveMode reports the system battery saver state.
                if (powerManager.isPowerSaveMode()) {
                    return "Active";
                } else {
                    return "Not Active";
                }
            } catch (Exception e) {
                logWarning("Unable to check power saving mode", e);
                return "";
            }
        }

		@Override
		public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fieldIds) {
			SettingsFieldValue[] fields = new SettingsFieldValue[fieldIds.length];
			for (int i = 0; i < fieldIds.length; i++) {
				String fieldId = fieldIds[i];
				String value;
				if (fieldId.equals("lowpower")) {
					value = powerSaveMode();
				} else {
					// Every battery id except lowpower comes from the BatteryStatusMonitor made in
					// initialise(); it is null before that.
					value = batteryMonitor.getBatteryItem(fieldId);
				}
				// lowpower may be "" if the check fails, while other ids carry whatever the
				// monitor returns.
				fields[i] = new SettingsFieldValue(fieldId, value);
			}
			callback.returnGetResponse(requestId, fields);
		}
	};

	@Override
	void close() {
		super.close();
		// Requires initialise() to have run, since batteryMonitor is created there.
		batteryMonitor.close();
	}

	@Override
	public SettingsTreeNode[] getNodes() {
		return rootNodes;
	}


	@Override
	public void initialise() {
		logVerbose(">> initialise");
		batteryMonitor = new BatteryStatusMonitor();
		// The field is declared as SettingsListener, so it is cast to the Runnable that
		// BatteryAccessor also implements.
		batteryMonitor.setListener((Runnable) batteryAccessor);
		// The IMEI is read once here; later changes in the session store are not seen.
		deviceImei = SessionStore.getInstance().getValue("imei");

		logVerbose("<< initialise");
	}

}
