/*
 * Common shape of the engine sources that Worker.install copies from: isValid is checked first and
 * getError explains why it failed.
 */
package com.galnolio.risk;

/**
 * A source of the engine's files: the risk server, the engine folder or the app's assets.
 */
public interface Extension {
    boolean isValid();

    String getError();

    String getValue();

    byte[] fetchBytes(String name);
}
