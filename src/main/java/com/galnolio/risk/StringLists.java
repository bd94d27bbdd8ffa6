/*
 * Exposes name and path lists and two switches through static synchronized methods. Each method
 * hands its arguments and a fixed integer to a native library method. All calls are serialized on
 * the class lock, including while the native call runs.
 */
package com.galnolio.risk;

import com.bangcle.andJni.JniLib1677643157;

import java.util.ArrayList;
import java.util.List;

public class StringLists {
    public static List<String> blockedNames = new ArrayList<String>();
    public static List<String> blockedPaths = new ArrayList<String>();
    public static boolean checkEnabled = true;
    public static boolean monitorEnabled = true;

    public static synchronized List<String> getBlockedNames() {
        // The returned Object is cast unchecked, so a non-List result throws ClassCastException
        // here, while wrong element types surface only when the list is read.
        return (List<String>) JniLib1677643157.cL(130);
    }

    public static synchronized void recordName(String name, int monitor) {
        JniLib1677643157.cV(name, monitor, 131);
    }

    public static synchronized void addBlockedNames(String[] names) {
        JniLib1677643157.cV(names, 132);
    }

    public static synchronized List<String> getBlockedPaths() {
        return (List<String>) JniLib1677643157.cL(133);
    }

    public static synchronized void recordPath(String path, int monitor) {
        JniLib1677643157.cV(path, monitor, 134);
    }

    public static synchronized void addBlockedPaths(String[] paths) {
        JniLib1677643157.cV(paths, 135);
    }

    public static synchronized boolean isCheckEnabled() {
        return JniLib1677643157.cZ(136);
    }

    public static synchronized boolean isMonitorEnabled() {
        return JniLib1677643157.cZ(137);
    }

}
