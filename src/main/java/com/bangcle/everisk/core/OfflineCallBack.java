/*
 * Receives offline events: the OfflineType and the event JSONObject.
 */
package com.bangcle.everisk.core;

public interface OfflineCallBack {
    void onResult(OfflineType type, Object para);
}
