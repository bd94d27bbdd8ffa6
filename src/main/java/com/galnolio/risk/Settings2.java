package com.galnolio.risk;

public class Settings2 {
    public static Settings2 instance;

    /**
     * The strategy alert's title; when empty the engine's own title is shown.
     */
    public String alertTitle;

    public static synchronized Settings2 getInstance() {
        if (instance == null) {
            instance = new Settings2();
        }
        return instance;
    }
}
