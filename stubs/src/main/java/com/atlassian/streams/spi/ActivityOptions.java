// Stand-in for com.atlassian.streams.spi.ActivityOptions: makes activity options labelled from i18n keys.
package com.atlassian.streams.spi;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.common.Pair;
import com.google.common.base.Function;

public final class ActivityOptions {
    private ActivityOptions() {
    }

    /** The label of (type, verb) is the text of key "<prefix>.<type key>.<verb key>". */
    public static Function<Pair<ActivityObjectType, ActivityVerb>, StreamsFilterOptionProvider.ActivityOption> toActivityOption(
            final I18nResolver i18nResolver, final String i18nKeyPrefix) {
        return new Function<Pair<ActivityObjectType, ActivityVerb>, StreamsFilterOptionProvider.ActivityOption>() {
            @Override
            public StreamsFilterOptionProvider.ActivityOption apply(Pair<ActivityObjectType, ActivityVerb> activity) {
                ActivityObjectType type = activity.first();
                ActivityVerb verb = activity.second();
                String label = i18nResolver.getText(i18nKeyPrefix + "." + type.key() + "." + verb.key());
                return new StreamsFilterOptionProvider.ActivityOption(label, type, verb);
            }
        };
    }
}
