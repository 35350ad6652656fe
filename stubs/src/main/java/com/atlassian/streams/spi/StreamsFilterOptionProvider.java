// Stand-in for com.atlassian.streams.spi.StreamsFilterOptionProvider: the filters and activity kinds a provider offers.
package com.atlassian.streams.spi;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;

public interface StreamsFilterOptionProvider {
    Iterable<StreamsFilterOption> getFilterOptions();

    Iterable<ActivityOption> getActivities();

    /** One kind of activity (object type and verb) with its label; its key is "type:verb". */
    class ActivityOption {
        private final String displayName;
        private final ActivityObjectType type;
        private final ActivityVerb verb;

        public ActivityOption(String displayName, ActivityObjectType type, ActivityVerb verb) {
            this.displayName = displayName;
            this.type = type;
            this.verb = verb;
        }

        public String getDisplayName() {
            return displayName;
        }

        public ActivityObjectType getType() {
            return type;
        }

        public ActivityVerb getVerb() {
            return verb;
        }

        public String getKey() {
            return type.key() + ":" + verb.key();
        }
    }
}
