/*
 * Holds the single alert title that setDialogTitle writes and the strategy alert reads.
 * getInstance is synchronized so the lazy singleton is created only once.
 */
package com.galnolio.risk;

public class AlertSettings {
    public static AlertSettings instance;

    /**
     * The strategy alert's title; when empty the engine's own title is shown.
     */
    public String alertTitle;

    public static synchronized AlertSettings getInstance() {
        if (instance == null) {
            instance = new AlertSettings();
        }
        return instance;
    }
}
