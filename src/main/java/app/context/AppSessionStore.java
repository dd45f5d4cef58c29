/*
 * Holds session strings in an in-memory map and copies them to and from an activity Bundle as one
 * serialized HashMap under a single key. The session id is not kept in the map; it is derived from
 * SharedPreferences through SessionTracker on each call. Every map access goes through a
 * synchronized method, while the active flag stands apart: it is unsynchronized and is not saved.
 */
package app.context;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

import activity.SessionTracker;

/**
 * The app's session store: values held in memory for the life of the process, saved with an
 * activity's instance state and restored from it.
 */
public class AppSessionStore extends SessionStore {

    private static final String STATE_KEY = "session-store";

    /**
     * Guarded by this object's monitor. getJson reaches it only through the synchronized getValue.
     */
    private final HashMap<String, String> values = new HashMap<>();
    private final SharedPreferences prefs;
    /**
     * Starts false for each new store and is never written to the Bundle.
     */
    private boolean active = false;

    public AppSessionStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public synchronized void removeValue(String key) {
        values.remove(key);
    }

    @Override
    public String getSessionId() {
        return SessionTracker.getAppInstallId(prefs);
    }

    @Override
    public synchronized String getValue(String key) {
        return values.get(key);
    }

    /**
     * Returns null when the value is missing or is not a JSON object.
     */
    @Override
    public JSONObject getJson(String key) {
        String value = getValue(key);
        if (value == null) {
            return null;
        }

        try {
            return new JSONObject(value);
        } catch (Exception ex) {
            Log.w("AppSessionStore", "getJson, Not JSON: " + key);
            return null;
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean state) {
        active = state;
    }

    @Override
    public synchronized void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // A missing key yields null and leaves the current values alone. A saved map replaces the
        // current values entirely rather than being merged into them.
        HashMap<String, String> saved = (HashMap<String, String>) savedInstanceState.getSerializable(STATE_KEY);
        if (saved != null) {
            values.clear();
            values.putAll(saved);
        }
    }

    @Override
    public synchronized void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        // A copy is saved, so later puts and removes do not change the state already placed in the
        // Bundle.
        outState.putSerializable(STATE_KEY, new HashMap<>(values));
    }

    /**
     * A null value removes the key.
     */
    @Override
    public synchronized void putValue(String key, String value) {
        if (value == null) {
            values.remove(key);
            return;
        }

        values.put(key, value);
    }
}
