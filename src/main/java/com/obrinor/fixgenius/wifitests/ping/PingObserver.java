package com.obrinor.fixgenius.wifitests.ping;

import traceroute.IcmpType;

/**
 * Callbacks from Ping. Ping holds its observer weakly, so callers must keep their own reference or
 * events are silently dropped. onPingSend and onPingResponse originate in native code.
 */
public interface PingObserver {
    /**
     * Called when the host was successfully resolved.
     * This is called from a background thread.
     *
     * @param address of the host resolved
     */
    void onPingReady(String address);

    /**
     * Called when an error occurred.
     *
     * @param reason of the error
     */
    void onPingFailed(String reason);

    /**
     * Called when a request was sent.
     *
     * @param ttl   of the request
     * @param size  of the request in bytes
     * @param error of the send, empty if it succeeded
     */
    void onPingSend(int ttl, int size, String error);

    /**
     * Called when the target responded.
     *
     * @param size    of the response in bytes
     * @param type    of reply
     * @param address of host responding
     * @param ttl     of the request answered
     */
    void onPingResponse(int size, IcmpType type, String address, int ttl);

}
