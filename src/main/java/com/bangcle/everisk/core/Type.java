/*
 * Order matters: a registerService code selects the type at that position, so 0 is UDID, 7 is ROOT
 * and 20 is STRATEGY.
 */
package com.bangcle.everisk.core;

/**
 * Online event types, in the order of MDThreatPerception.registerService's codes 0 to 20. An
 * event's "protol_type" is the name in lower case.
 */
public enum Type {
    UDID, DEVINFO, APKINFO, START, CRASH, EMULATOR, LOCATION, ROOT, HOST_FRAUD, DEVICES_REUSE,
    INJECT, DEBUG, GAME_PLUGIN, ENV_CHECK, MOC_DEV, MULTI_OPEN, HTTPS, HTTPPROXY, VPNPROXY, MODIFY,
    STRATEGY
}
