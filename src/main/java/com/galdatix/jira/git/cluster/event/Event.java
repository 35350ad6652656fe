/*
 * Defines the message passed between cluster nodes: an event type plus a string-keyed parameter
 * map, converted to and from JSON with Jackson. Static factories build each kind of event. Most
 * put one repository id under "repoId", reindex events put a list of ids under "repoIds", and
 * configuration events carry no parameters. Null fields are left out of the JSON, and unknown
 * properties are ignored when reading it.
 */
package com.galdatix.jira.git.cluster.event;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@SuppressWarnings("unused")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

    public static final int MAX_EVENT_MESSAGE_LENGTH = 200;

    // a reindex event carries at most this many repository ids
    public static final int MAX_REPOID_PER_EVENT = 13;

    public enum Type{
        REINDEX_TRIGGERED,
        REPOSITORY_REMOVED,
        REPOSITORY_CREATED,
        REPOSITORY_UPDATED,
        RESET_REPOSITORY,
        CONFIGURATION_UPDATED
    }

    public static Event update(Integer repoId) {
        Event event = new Event(Type.REPOSITORY_UPDATED);
        event.putParam("repoId", repoId);
        return event;
    }

    public static Event create(Integer repoId){
        Event event = new Event(Type.REPOSITORY_CREATED);
        event.putParam("repoId", repoId);
        return event;
    }

    public static List<Event> reindex(Set<Integer> repoIds) {
        List<Event> result = new ArrayList<Event>();

        // Splits the ids into chunks of at most 13. For example, 30 ids give three events holding
        // 13, 13 and 4 ids, and an empty set gives an empty list.
        Iterable<List<Integer>> repoIdsList = Iterables.partition(repoIds, MAX_REPOID_PER_EVENT);
        for(List<Integer> rIds: repoIdsList) {
            Event event = new Event(Type.REINDEX_TRIGGERED);
            event.putParam("repoIds", rIds);
            result.add(event);
        }
        return result;
    }

    public static Event delete(Integer repoId){
        Event event = new Event(Type.REPOSITORY_REMOVED);
        event.putParam("repoId", repoId);
        return event;
    }

    public static Event reset(Integer repoId) {
        Event event = new Event(Type.RESET_REPOSITORY);
        event.putParam("repoId", repoId);
        return event;
    }

    public static Event configuration() {
        return new Event(Type.CONFIGURATION_UPDATED);
    }

    @JsonProperty
    private Type event;
    
    @JsonProperty
    private Map<String, Object> params;
    
    
    /**
     * No-argument constructor for Jackson deserialisation; it leaves params null until Jackson
     * fills it, so putParam cannot be used on a bare instance.
     */
    public Event(){}

    public Event(Type event){
        this.params = new HashMap<String, Object>();
        this.event = event;
    }

    public Type getEvent(){
        return event;
    }
    
    public void putParam(String key, Object value){
        params.put(key, value);
    }

    public Map<String,Object> getParams() {
        return params;
    }
}
