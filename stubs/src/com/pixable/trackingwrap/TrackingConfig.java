/*
 * Stand-in for the configuration of the TrackingWrap analytics wrapper: its platforms and traces.
 */
package com.pixable.trackingwrap;

import com.pixable.trackingwrap.platform.Platform;
import com.pixable.trackingwrap.trace.TraceId;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class TrackingConfig {
    private final List<Platform> platforms;
    private final Set<TraceId> traces;

    private TrackingConfig(List<Platform> platforms, Set<TraceId> traces) {
        this.platforms = platforms;
        this.traces = traces;
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    public Set<TraceId> getTraces() {
        return traces;
    }

    public static class Builder {
        private final List<Platform> platforms = new ArrayList<Platform>();
        private final Set<TraceId> traces = EnumSet.noneOf(TraceId.class);

        public Builder addPlatform(Platform platform) {
            platforms.add(platform);
            return this;
        }

        public Builder addTrace(TraceId traceId) {
            traces.add(traceId);
            return this;
        }

        public TrackingConfig build() {
            return new TrackingConfig(new ArrayList<Platform>(platforms), EnumSet.copyOf(traces));
        }
    }
}
