package app.context;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import activity.FileUtils;
import activity.Utils;

/**
 * Configuration utils
 */
public abstract class ConfigUtils {

    private static final Boolean DEBUG_ENABLED = false;

    private static String baseUrl = System.getProperty("fixgenius.baseUrl", "https://broadband.example");
    private static String servicesFilePath = "webfiles/mobile/com.example.app.android.json";
    private static String sessionId = null;
    private static String connectionType = null;

    private static String logTag = "Utils";

    /**
     * Disable Test Environment
     *
     * @param applicationContext application context
     */
    public static void disableTestEnvironment(Context applicationContext) {

        logDebug("disableTestEnv");

        // Persists the flag that isTestEnvEnabled reads.
        Utils.putBooleanPref(applicationContext.getSharedPreferences("usersettings", Context.MODE_PRIVATE), "test-env-enabled", false);

        // Order matters: test keys are set to null first, then the default values are put back. A
        // key that exists only in the test config stays null.
        CustomerConfig.clearTestConfig();
        CustomerConfig.applyDefaultConfig();
    }

    /**
     * Enable Test Environment
     *
     * @param applicationContext application context
     */
    public static void enableTestEnvironment(Context applicationContext) {

        logDebug("enableTestEnv");

        Utils.putBooleanPref(applicationContext.getSharedPreferences("usersettings", Context.MODE_PRIVATE), "test-env-enabled", true);
        // Test values are layered over the current store and nothing is cleared first.
        CustomerConfig.applyTestConfig();
    }

    /**
     * Log error
     *
     * @param errorMessage error message
     */
    private static void logError(String errorMessage) {

        Log.e(logTag, errorMessage);
    }

    /**
     * Get customer config file
     *
     * @param applicationContext application context
     * @return "null" if not found otherwise config object
     */
    public static JSONObject getCustomerConfig(Context applicationContext) {

        // Read the customer config file
        String filePath = getConfigPath(applicationContext, "workflow/customer/config.json");
        // Returns null both when the file cannot be read and when it is not valid JSON.
        return readConfigFile(filePath);
    }

    /**
     * Get test config file
     *
     * @param applicationContext application context
     * @return "null" if not found otherwise config object
     */
    public static JSONObject getTestConfig(Context applicationContext) {

        // Read the test config file
        String filePath = getConfigPath(applicationContext, "workflow/customer/config-test.json");
        return readConfigFile(filePath);
    }

    /**
     * Get default config file
     *
     * @param applicationContext application context
     * @return "null" if not found otherwise config object
     */
    public static JSONObject getDefaultConfig(Context applicationContext) {

        // Read the default config file
        String filePath = getConfigPath(applicationContext, "workflow/default/config.json");
        return readConfigFile(filePath);
    }

    /**
     * Get default DNS server
     *
     * @return DNS server address
     */
    public static String getDnsServerAddress() {

        // Default to Google DNS
        return "8.8.8.8";
    }

    /**
     * Default base URL
     *
     * @return base URL
     */
    public static String getBaseUrl() {

        return baseUrl;
    }

    /**
     * Return echo URL
     *
     * @return echo URL
     */
    public static String getEchoUrl() {

        return getServerUrl() + "/api/v1/echo";
    }

    /**
     * Get server URL
     *
     * @return server URL
     */
    public static String getServerUrl() {

        return baseUrl;
    }

    /**
     * Get application ID
     *
     * @return application ID
     */
    public static String getAppId() {

        return "YOUR_APP_ID";
    }

    /**
     * Get flow name
     *
     * @return flow name
     */
    public static String getFlowName() {

        return "device-care-simplified";
    }

    /**
     * Get access check URL
     *
     * @return Access check URL
     */
    public static String getAccessCheckUrl() {

        return getServerUrl() + "/.well-known/sr-net-access-check.json";
    }

    /**
     * Get splash URL
     *
     * @return "splash" URL
     */
    public static String getSplashUrl(Context applicationContext) {

        return getFileUrl(applicationContext, "splash.html?hideNavBar=true&finishOnPush=true");
    }


    /**
     * Get services JSON config path.
     *
     * @return services config file path.
     */
    public static String getServicesFilePath() {
        return servicesFilePath;
    }

    /**
     * Get the web directory path
     *
     * @param applicationContext application context
     * @return web directory path
     */
    public static String getWebviewDir(Context applicationContext) {

        applicationContext.getResources().getAssets();

        // The directory comes from getDir, which creates it if needed.
        return applicationContext.getDir("assets", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "webview";
    }

    /**
     * Get the web file path
     *
     * @param applicationContext application context
     * @return web file path
     */
    public static String getConfigPath(Context applicationContext, String filePath) {

        applicationContext.getResources().getAssets();

        // Builds the same base directory as getWebviewDir. The two must stay in step, or config
        // files and web files resolve to different places.
        String baseDirectory = applicationContext
                .getDir("assets", Context.MODE_PRIVATE)
                .getAbsolutePath() +
                File.separator +
                "webview";

        // Example: "workflow/default/config.json" becomes "<private assets
        // dir>/webview/workflow/default/config.json".
        return baseDirectory + File.separator + filePath;
    }

    /**
     * Get the web file URL
     *
     * @param applicationContext application context
     * @param filePath           file path
     * @return file URL
     */
    public static String getFileUrl(Context applicationContext, String filePath) {

        return "file://" + getWebviewDir(applicationContext) + File.separator + filePath;
    }

    /**
     * Return useraccept URL
     *
     * @return useraccept URL
     */
    public static String getUserAcceptUrl(Context applicationContext) {

        return getFileUrl(applicationContext, "useraccept.html?hideNavBar=true&finishOnPush=true");
    }

    /**
     * Apply launch config
     *
     * @param testConfig launch configuration, only logged
     */
    public static void applyLaunchConfig(String testConfig) {

        // testConfig is only logged and does not change what gets stored.
        logVerbose("initialise, Launch Config: " + testConfig);

        // Needs SessionStore.setInstance to have been called, or this throws NullPointerException.
        // "services-file" is always written. Session ID and connection type are written only when
        // non-null, and otherwise any earlier value is left in place.
        SessionStore.getInstance().putValue("services-file", getServicesFilePath());

        // Set session ID if present
        if (sessionId != null) {

            // Set session ID
            SessionStore.getInstance().putValue("mSessionId", sessionId);
        }

        // Set connection type if present
        if (connectionType != null) {

            // Set connection type
            SessionStore.getInstance().putValue("mConnectionType", connectionType);
        }
    }

    /**
     * Is test environment enabled
     *
     * @return true if test environment is enabled, false otherwise
     */
    public static boolean isTestEnvEnabled(Context applicationContext) {

        // Defaults to false when the preference has never been written.
        boolean enabled = Utils.getBooleanPrefOrDefault(applicationContext.getSharedPreferences("usersettings", Context.MODE_PRIVATE), "test-env-enabled", false);
        logDebug("isTestEnvEnabled, " + enabled);
        return enabled;
    }

    /**
     * Log debug message
     *
     * @param debugMessage debug message
     */
    private static void logDebug(String debugMessage) {

        Log.d(logTag, debugMessage);
    }

    /**
     * Read the configuration file
     *
     * @param filePath config file path
     * @return "null" if the file is missing or cannot be parsed, otherwise config object
     */
    private static JSONObject readConfigFile(String filePath) {

        logVerbose("readConfigFile, File: " + filePath);

        // A null result means the file could not be read.
        byte[] configData = FileUtils.readFileBytes(filePath);

        // Did we manage to read the file?
        if (configData == null) {

            logDebug("readConfigFile, Unable to read config file: " + filePath);
            return null;
        }

        JSONObject configObject = null;

        try {

            String configString = new String(configData, StandardCharsets.UTF_8);
            // The bytes are decoded as UTF-8. Any exception while building the object is logged
            // and leads to a null return, the same as a missing file.
            configObject = new JSONObject(configString);

        } catch (Exception ex) {

            logError("readConfigFile, Exception: " + ex);
        }

        // Return the result
        return configObject;
    }

    /**
     * Log verbose message
     *
     * @param verboseMessage verbose message
     */
    private static void logVerbose(String verboseMessage) {

        Log.v(logTag, verboseMessage);
    }
}
