// Stand-in for com.atlassian.util.profiling.Metrics: metric builder that ActiveObjects calls; it measures nothing.
package com.atlassian.util.profiling;

public final class Metrics {
    private static final Ticker NO_OP = () -> { };

    private Metrics() {
    }

    public static Builder metric(String name) {
        return new Builder();
    }

    public static final class Builder {
        Builder() {
        }

        public Builder tag(String key, String value) {
            return this;
        }

        public Builder withAnalytics() {
            return this;
        }

        public Builder invokerPluginKey(String pluginKey) {
            return this;
        }

        public Ticker startTimer() {
            // The ticker handed back here does nothing when closed, unlike the profiling
            // library's, which reports the elapsed time as a metric.
            return NO_OP;
        }
    }
}
