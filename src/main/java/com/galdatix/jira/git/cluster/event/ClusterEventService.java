/*
 * Sends plugin events to other cluster nodes as JSON text on one fixed channel, and registers the
 * local consumer that receives them from other nodes. Sender and receiver share the channel
 * constant, and ClusterEventConsumer drops anything that arrives on another channel.
 * registerDispatchers has to run before unregisterDispatchers, because the consumer that
 * unregisterDispatchers removes is set only in registerDispatchers.
 */
package com.galdatix.jira.git.cluster.event;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class ClusterEventService implements EventService{
    private static final Logger log = Logger.getLogger(ClusterEventService.class);

    public static final String EVENT_CHANNEL = "Git Plugin";
    
    private final ClusterMessagingService messagingService;
    private ClusterMessageConsumer consumer;
    
    public ClusterEventService(ClusterMessagingService messagingService){
        this.messagingService = messagingService;
    }
    
    @Override
    public void fireEvent(List<Event> events){
        for(Event event:events)
            fireEvent(event);
    }
    
    @Override
    public void fireEvent(Event event){
        ObjectMapper mapper = new ObjectMapper();
        String message = null;
        try {
            message = mapper.writeValueAsString(event);
        } catch (IOException e) {
            // Throwables.propagate rethrows the IOException wrapped in an unchecked exception, so
            // sendRemote is never reached when serialisation fails.
            Throwables.propagate(e);
        }
        messagingService.sendRemote(EVENT_CHANNEL, message);
        log.debug("Fired event "+event.getEvent().name());
    }
    
    @Override
    public void unregisterDispatchers(){
        messagingService.unregisterListener(EVENT_CHANNEL, consumer);
        log.debug("Git Plugin listener unregistered");
    }
    
    @Override
    public void registerDispatchers(Dispatcher ... dispatchers){
        // Each call replaces the stored consumer, so only the most recently registered one can be
        // unregistered later.
        consumer = new ClusterEventConsumer(dispatchers);
        messagingService.registerListener(EVENT_CHANNEL, consumer);
        log.debug("Registered listener for "+EVENT_CHANNEL);
    }
}
