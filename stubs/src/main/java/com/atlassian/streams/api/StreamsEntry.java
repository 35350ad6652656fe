// Stand-in for com.atlassian.streams.api.StreamsEntry: one entry of an activity feed, rendered by its Renderer.
package com.atlassian.streams.api;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.common.ImmutableNonEmptyList;
import com.atlassian.streams.api.common.Option;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class StreamsEntry {
    private final Parameters params;
    private final I18nResolver i18nResolver;

    /**
     * This constructor accepts any field left unset, which then reads as null. The library's
     * Parameters instead carries type parameters, so its constructor compiles only once required
     * fields such as id and posted date have been set.
     */
    public StreamsEntry(Parameters params, I18nResolver i18nResolver) {
        this.params = params;
        this.i18nResolver = i18nResolver;
    }

    public static Parameters params() {
        return new Parameters();
    }

    public URI getId() {
        return params.id;
    }

    public DateTime getPostedDate() {
        return params.postedDate;
    }

    public ImmutableNonEmptyList<UserProfile> getAuthors() {
        return params.authors;
    }

    public URI getAlternateLink() {
        return params.alternateLinkUri;
    }

    public Renderer getRenderer() {
        return params.renderer;
    }

    public List<ActivityObject> getActivityObjects() {
        return Collections.unmodifiableList(params.activityObjects);
    }

    public String getApplicationType() {
        return params.applicationType;
    }

    public ActivityVerb getVerb() {
        return params.verb;
    }

    public List<Link> getLinks() {
        return Collections.unmodifiableList(params.links);
    }

    public I18nResolver getI18nResolver() {
        return i18nResolver;
    }

    public Html renderTitleAsHtml() {
        return params.renderer.renderTitleAsHtml(this);
    }

    public Option<Html> renderSummaryAsHtml() {
        return params.renderer.renderSummaryAsHtml(this);
    }

    public Option<Html> renderContentAsHtml() {
        return params.renderer.renderContentAsHtml(this);
    }

    /** Turns an entry into HTML. */
    public interface Renderer {
        Html renderTitleAsHtml(StreamsEntry entry);

        Option<Html> renderSummaryAsHtml(StreamsEntry entry);

        Option<Html> renderContentAsHtml(StreamsEntry entry);
    }

    /** A link of an entry: where, its relation and an optional title. */
    public static final class Link {
        private final URI href;
        private final String rel;
        private final Option<String> title;

        Link(URI href, String rel, Option<String> title) {
            this.href = href;
            this.rel = rel;
            this.title = title;
        }

        public URI getHref() {
            return href;
        }

        public String getRel() {
            return rel;
        }

        public Option<String> getTitle() {
            return title;
        }
    }

    /** The entry's fields, set one by one. */
    public static final class Parameters {
        private URI id;
        private DateTime postedDate;
        private ImmutableNonEmptyList<UserProfile> authors;
        private URI alternateLinkUri;
        private Renderer renderer;
        private final List<ActivityObject> activityObjects = new ArrayList<>();
        private String applicationType;
        private ActivityVerb verb;
        private final List<Link> links = new ArrayList<>();

        Parameters() {
        }

        public Parameters id(URI id) {
            this.id = id;
            return this;
        }

        public Parameters postedDate(DateTime postedDate) {
            this.postedDate = postedDate;
            return this;
        }

        public Parameters authors(ImmutableNonEmptyList<UserProfile> authors) {
            this.authors = authors;
            return this;
        }

        public Parameters alternateLinkUri(URI alternateLinkUri) {
            this.alternateLinkUri = alternateLinkUri;
            return this;
        }

        public Parameters renderer(Renderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Parameters addActivityObject(ActivityObject activityObject) {
            this.activityObjects.add(activityObject);
            return this;
        }

        public Parameters applicationType(String applicationType) {
            this.applicationType = applicationType;
            return this;
        }

        public Parameters verb(ActivityVerb verb) {
            this.verb = verb;
            return this;
        }

        public Parameters addLink(URI href, String rel, Option<String> title) {
            this.links.add(new Link(href, rel, title));
            return this;
        }
    }

    /** The object an activity is about. */
    public static class ActivityObject {
        private final ActivityObjectParameters params;

        public ActivityObject(ActivityObjectParameters params) {
            this.params = params;
        }

        public static ActivityObjectParameters params() {
            return new ActivityObjectParameters();
        }

        public String getId() {
            return params.id;
        }

        public URI getAlternateLinkUri() {
            return params.alternateLinkUri;
        }

        public ActivityObjectType getActivityObjectType() {
            return params.activityObjectType;
        }
    }

    /** An activity object's fields, set one by one. */
    public static final class ActivityObjectParameters {
        private String id;
        private URI alternateLinkUri;
        private ActivityObjectType activityObjectType;

        ActivityObjectParameters() {
        }

        public ActivityObjectParameters id(String id) {
            this.id = id;
            return this;
        }

        public ActivityObjectParameters alternateLinkUri(URI alternateLinkUri) {
            this.alternateLinkUri = alternateLinkUri;
            return this;
        }

        public ActivityObjectParameters activityObjectType(ActivityObjectType activityObjectType) {
            this.activityObjectType = activityObjectType;
            return this;
        }
    }
}
