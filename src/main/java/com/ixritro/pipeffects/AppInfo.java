/*
 * Holds one app entry's name, url and icon, all set in the constructor and only read afterwards
 * through getters.
 */
package com.ixritro.pipeffects;

public final class AppInfo {
    private String name;

    private String url;

    private String icon;

    public final String getName() {
        return name;
    }

    public final String getUrl() {
        return url;
    }

    public final String getIcon() {
        return icon;
    }

    public AppInfo(String name, String url, String icon) {
        this.name = name;
        this.url = url;
        this.icon = icon;
    }
}
