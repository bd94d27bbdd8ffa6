/*
 * Names match Type's, so one protol_type reaches subscribers of both enums.
 */
package com.bangcle.everisk.core;

/**
 * Event types delivered in offline mode.
 */
public enum OfflineType {
    UDID, ROOT, EMULATOR, STRATEGY
}
