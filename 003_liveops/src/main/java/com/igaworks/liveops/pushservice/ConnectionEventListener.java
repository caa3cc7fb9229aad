/*
 * Callback that reports whether a connection attempt succeeded.
 */
package com.igaworks.liveops.pushservice;

public interface ConnectionEventListener {
    void onConnectionResponse(boolean success);
}
