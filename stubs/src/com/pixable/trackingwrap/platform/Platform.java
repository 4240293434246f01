/*
 * Stand-in for an analytics platform entry of the TrackingWrap wrapper (which service, its key).
 */
package com.pixable.trackingwrap.platform;

public class Platform {
    public enum Id {
        FLURRY
    }

    private final Id id;

    public Platform(Id id, Config config) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.name();
    }

    public static class Config {
        public Config(String key) {
        }
    }
}
