package app.context;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides access to customer configuration.
 */
public abstract class CustomerConfig {

    /**
     * Must be set through setContext before any apply or clear call. These pass it to ConfigUtils,
     * which dereferences it when building the file path.
     */
    private static Context context;

    /**
     * Apply customer config values if a customer config was found.
     */
    public static void applyCustomerConfig() {

        logDebug("applyCustomerConfig");

        JSONObject config = ConfigUtils.getCustomerConfig(context);
        if (config != null) {

            // Also needs a SessionStore instance, since saveConfig calls putValue on it.
            saveConfig(config, SessionStore.getInstance());
        }
    }

    /**
     * Apply default config values if a default config was found.
     */
    public static void applyDefaultConfig() {

        logDebug("applyDefaultConfig");

        JSONObject config = ConfigUtils.getDefaultConfig(context);
        if (config != null) {

            saveConfig(config, SessionStore.getInstance());
        }
    }

    /**
     * Apply customer config test values.
     */
    public static void applyTestConfig() {

        logDebug("apply test config");

        JSONObject config = ConfigUtils.getTestConfig(context);
        // No null check here, because saveConfig logs and returns when the test config is missing.
        saveConfig(config, SessionStore.getInstance());
    }

    /**
     * Clear the keys of the given config from the session store.
     *
     * @param config       config whose keys are cleared
     * @param sessionStore session store to clear the values in
     */
    private static void clearConfig(JSONObject config, SessionStore sessionStore) {

        // No config?!
        if (config == null) {

            logVerbose("clearConfig, No customer config");
            return;
        }

        // "values" and "value-structures" are both optional. When one is missing, the other is
        // still processed.
        JSONObject valuesConfig = config.optJSONObject("values");

        if (valuesConfig == null) {

            logVerbose("clearConfig, No 'values' record in customer config");
        } else {

            // Set all values to null
            for (Iterator<String> valueKey = valuesConfig.keys(); valueKey.hasNext(); ) {

                // Clears by putting null rather than calling removeValue. What a null value means
                // is up to the SessionStore implementation.
                sessionStore.putValue(valueKey.next(), null);
            }
        }

        JSONObject structuresConfig = config.optJSONObject("value-structures");

        if (structuresConfig == null) {

            logVerbose("clearConfig, No 'value-structures' record in customer config");
        } else {

            // Set all value structures to null
            for (Iterator<String> valueKey = structuresConfig.keys(); valueKey.hasNext(); ) {

                sessionStore.putValue(valueKey.next(), null);
            }
        }
    }

    /**
     * Clear the default session store 'customer config' test values
     */
    public static void clearTestConfig() {

        logDebug("clear test config");

        JSONObject config = ConfigUtils.getTestConfig(context);
        clearConfig(config, SessionStore.getInstance());
    }


    public static void setContext(Context applicationContext) {

        context = applicationContext;
    }

    private static void logDebug(String debugMessage) {

        Log.d("CustomerConfig", debugMessage);
    }

    /**
     * Save the values of the given config in the session store.
     *
     * @param config       config to save
     * @param sessionStore session store to save the values in
     */
    private static void saveConfig(JSONObject config, SessionStore sessionStore) {

        // No config?!
        if (config == null) {

            logVerbose("saveConfig, No customer config");
            return;
        }

        JSONObject valuesConfig = config.optJSONObject("values");

        if (valuesConfig == null) {

            logVerbose("saveConfig, No 'values' record in customer config");
        } else {

            // Save the customer config values
            for (Iterator<String> valueKey = valuesConfig.keys(); valueKey.hasNext(); ) {

                String configKey = valueKey.next();

                try {


                    // If getString throws for a key, that key is logged and skipped, and the
                    // remaining keys are still saved.
                    String configValue = valuesConfig.getString(configKey);
                    logVerbose("saveConfig, Value Key: " + configKey + ", Value: " + configValue);
                    sessionStore.putValue(configKey, configValue);

                } catch (Exception ex) {

                    logWarning("saveConfig, Could not get string value for: " + configKey);
                }
            }
        }

        JSONObject structuresConfig = config.optJSONObject("value-structures");

        if (structuresConfig == null) {

            logVerbose("saveConfig, No 'value-structures' record in customer config");
        } else {

            // Save the customer config value structures
            for (Iterator<String> valueKey = structuresConfig.keys(); valueKey.hasNext(); ) {

                String configKey = valueKey.next();

                try {

                    JSONObject configValue = structuresConfig.optJSONObject(configKey);
                    // At most one of these is non-null. If the entry is neither an object nor an
                    // array, for example a string or a number, null is stored and any earlier
                    // value for the key is overwritten.
                    JSONArray configArray = structuresConfig.optJSONArray(configKey);
                    String jsonValue = null;

                    if (configValue != null) {

                        jsonValue = configValue.toString();
                    }

                    if (configArray != null) {

                        jsonValue = configArray.toString();
                    }

                    logVerbose("saveConfig, Structure Key: " + configKey + ", JSON: " + jsonValue);

                    sessionStore.putValue(configKey, jsonValue);

                } catch (Exception ex) {

                    logWarning("saveConfig, Could not get string value for: " + configKey);
                }
            }
        }
    }

    private static void logVerbose(String verboseMessage) {

        Log.v("CustomerConfig", verboseMessage);
    }

    private static void logWarning(String warningMessage) {

        Log.w("CustomerConfig", warningMessage);
    }
}
