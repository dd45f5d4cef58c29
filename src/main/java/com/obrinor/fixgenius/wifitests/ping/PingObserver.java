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
     * @param nativeHandle of ping
     * @param ttl          of the request
     * @param address      of the target
     */
    void onPingSend(int nativeHandle, int ttl, String address);

    /**
     * Called when the target responded.
     *
     * @param reason  of the response
     * @param type    of reply
     * @param address of host responding
     * @param time    taken
     */
    void onPingResponse(int reason, IcmpType type, String address, int time);

}
