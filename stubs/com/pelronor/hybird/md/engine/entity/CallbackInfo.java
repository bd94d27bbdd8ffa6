/*
 * Stand-in for the hybrid host's callback record (not part of this project).
 */
package com.pelronor.hybird.md.engine.entity;

public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;
}
