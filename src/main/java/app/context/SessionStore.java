/*
 * Declares an abstract string key/value store reached through one static instance; ConfigUtils and
 * CustomerConfig write config values into it, and subclasses supply the storage, active flag and
 * Bundle state handling.
 */
package app.context;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Abstract key/value session store with a single shared instance.
 */
public abstract class SessionStore {

    private static SessionStore instance = null;

    /**
     * Returns null until setInstance runs.
     */
    public static SessionStore getInstance() {
        return instance;
    }

    public static void setInstance(SessionStore sessionStore) {
        instance = sessionStore;
    }

    public abstract void removeValue(String key);

    public abstract String getSessionId();

    public abstract String getValue(String key);

    public abstract JSONObject getJson(String key);

    public abstract boolean isActive();

    public abstract void restoreState(Bundle savedInstanceState);

    public abstract void saveState(Bundle outState);

    public abstract void setActive(boolean state);

    /**
     * CustomerConfig passes null values here to clear keys.
     */
    public abstract void putValue(String key, String value);
}
