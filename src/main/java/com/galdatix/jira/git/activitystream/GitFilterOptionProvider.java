/*
 * Advertises Git commit activity to the activity stream filter. It offers no extra filter options
 * and exactly one activity: a commit object paired with the post verb. The label for that activity
 * comes from an ActivityOptions function, bound at construction to the injected I18nResolver and a
 * fixed key prefix.
 */
package com.galdatix.jira.git.activitystream;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.ActivityVerbs;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.ActivityOptions;
import com.atlassian.streams.spi.StreamsFilterOption;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class GitFilterOptionProvider implements StreamsFilterOptionProvider
{
  /**
   * Holds a single (object type, verb) pair, so each pair added here adds one more selectable
   * activity.
   */
  private final static Iterable<Pair<ActivityObjectType, ActivityVerb>> ACTIVITIES = ImmutableList.of(
          Pair.pair(GitActivityObjectTypes.commit(), ActivityVerbs.post()));


  private final Function<Pair<ActivityObjectType, ActivityVerb>, ActivityOption> toActivityOption;

  public GitFilterOptionProvider(I18nResolver i18nResolver)
  {
    // A null resolver fails here with a NullPointerException rather than later, when activities
    // are listed.
    this.toActivityOption = ActivityOptions.toActivityOption(Preconditions.checkNotNull(i18nResolver, "i18nResolver"), "bbb.gp.activity.stream.filter");
  }

  @Override
  public Iterable<StreamsFilterOption> getFilterOptions()
  {
    return ImmutableList.of();
  }

  @Override
  public Iterable<ActivityOption> getActivities()
  {
    return Iterables.transform(ACTIVITIES, toActivityOption);
  }
}
