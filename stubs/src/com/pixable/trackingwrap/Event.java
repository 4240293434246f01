/*
 * Stand-in for the event class of the TrackingWrap analytics wrapper: a name and its properties.
 */
package com.pixable.trackingwrap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Event {
    private final String name;
    private final Map<String, String> properties;

    private Event(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = Collections.unmodifiableMap(properties);
    }

    @Override
    public String toString() {
        return name + " " + properties;
    }

    public static class Builder {
        private String name;
        private final Map<String, String> properties = new LinkedHashMap<String, String>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder property(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public Event build() {
            if (name == null) {
                throw new IllegalStateException("An event needs a name");
            }
            return new Event(name, new LinkedHashMap<String, String>(properties));
        }
    }
}
