/*
 * Keeps one settings callback and forwards answers to it unchanged: the values methods call
 * returnGetResponse and the result methods call returnGetStatus with the same name and arguments.
 * The callback is its only state. It can be set by the second constructor, setObserver or
 * setCallback, which all do the same thing, and the last call wins.
 */
package app.builder;

import app.node.SettingsFieldValue;
import app.node.SettingsListener;

/**
 * Holds the settings callback of one request and hands it the answer: field values, or a plain
 * result. The handlers name the two kinds of answer in several ways; each name reaches the same
 * callback method.
 */
public class RequestBuilder {

    /**
     * Null until set, so any answer method called before then throws NullPointerException.
     */
    private SettingsListener.SettingsCallback callback = null;

    public RequestBuilder() {
    }

    public RequestBuilder(SettingsListener.SettingsCallback callback) {
        this.callback = callback;
    }

    public void setObserver(SettingsListener.SettingsCallback callback) {
        this.callback = callback;
    }

    public void setCallback(SettingsListener.SettingsCallback callback) {
        this.callback = callback;
    }

    // Value answers
    public void succeed(String name, SettingsFieldValue[] values) {
        callback.returnGetResponse(name, values);
    }

    public void sendValues(String name, SettingsFieldValue[] values) {
        callback.returnGetResponse(name, values);
    }

    public void respond(String name, SettingsFieldValue[] values) {
        callback.returnGetResponse(name, values);
    }

    public void postValues(String name, SettingsFieldValue[] values) {
        callback.returnGetResponse(name, values);
    }

    public void completeRequestWithValues(String name, SettingsFieldValue[] values) {
        callback.returnGetResponse(name, values);
    }

    // Result answers
    public void fail(String name, boolean result) {
        // The flag is passed on as given, so the result sent is whatever the caller supplies, not
        // always false.
        callback.returnGetStatus(name, result);
    }

    public void sendResult(String name, boolean result) {
        callback.returnGetStatus(name, result);
    }

    public void completeRequest(String name, boolean result) {
        callback.returnGetStatus(name, result);
    }
}
