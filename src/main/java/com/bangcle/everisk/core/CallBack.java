/*
 * Receives online events: the Type and the event JSONObject built for it.
 */
package com.bangcle.everisk.core;

public interface CallBack {
    void onResult(Type type, Object para);
}
