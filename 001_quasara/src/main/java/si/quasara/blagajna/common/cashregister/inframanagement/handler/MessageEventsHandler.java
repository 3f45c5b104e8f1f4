/*
 * Converts a batch of message events into a Messages list and drops obsolete ones. It stores the
 * list as the current one and broadcasts it. Each call replaces the previous list.
 */
package si.quasara.blagajna.common.cashregister.inframanagement.handler;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.cloud.service.infra.ecr.v1.MessageEvent;

public class MessageEventsHandler {

    private static MessageEventsHandler instance;

    /**
     * Starts as an empty list, so getMessages returns a non-null value even before the first batch
     * arrives.
     */
    private Messages messages = new Messages();

    private MessageEventsHandler() {
    }

    public static MessageEventsHandler getInstance() {
        if (instance == null) {
            instance = new MessageEventsHandler();
        }
        return instance;
    }

    public void handleEvents(List<MessageEvent> messageEvents) {
        // The field is set first, and the broadcast then sends the same object that getMessages
        // returns.
        setMessages(toMessages(messageEvents));
        BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.INFRA_MESSAGES_RECEIVED, messages);
    }

    @NotNull
    private Messages toMessages(List<MessageEvent> messageEvents) {
        Messages messages = new Messages();
        messageEvents
                .stream()
                .filter(messageEvent -> !messageEvent.isObsolete())
                .map(this::toData)
                .forEach(messages::addMessage);
        return messages;
    }

    /**
     * Only name, description and creation time carry over into MessageData.
     */
    private MessageData toData(MessageEvent messageEvent) {
        return new MessageData(
                messageEvent.getName(),
                messageEvent.getDescription(),
                messageEvent.getCreatedAt()
        );
    }

    public void setMessages(Messages messages) {
        this.messages = messages;
    }

    public Messages getMessages() {
        return messages;
    }
}
