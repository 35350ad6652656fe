/*
 * Receives cluster messages, ignores any that are not on the plugin's event channel, decodes the
 * JSON text into an Event and passes it to the first dispatcher whose event type matches. Every
 * error is logged and none is rethrown, so one bad message never breaks the messaging service's
 * delivery loop.
 */
package com.galdatix.jira.git.cluster.event;

import com.atlassian.jira.cluster.ClusterMessageConsumer;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ClusterEventConsumer implements ClusterMessageConsumer {

    private final static Logger log = Logger.getLogger(ClusterEventConsumer.class);
    
    private final Dispatcher[] dispatchers;
    
    public ClusterEventConsumer(Dispatcher ... dispatchers){
        this.dispatchers = dispatchers;
    }

    @SuppressWarnings("serial")
    @Override
    public void receive(String channel, String message, String senderId) {
        if(!ClusterEventService.EVENT_CHANNEL.equals(channel))
            return;
        try{
            ObjectMapper mapper = new ObjectMapper();

            Event event = mapper.readValue(message, new TypeReference<Event>(){});
            log.debug("Received event "+event.getEvent().name()+" from "+senderId);
            for(Dispatcher dispatcher:dispatchers){
                // Only the first matching dispatcher runs; an event whose type has no dispatcher
                // is dropped without any log entry beyond the debug line above.
                if(dispatcher.getEventType().equals(event.getEvent())){
                    dispatcher.handleEvent(event);
                    break;
                }
            }
        }catch(Throwable th){
            log.error("Can't receive event",th);
        }
        
    }
}
