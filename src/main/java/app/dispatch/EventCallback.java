package app.dispatch;

import messages.MessageEvent;

/**
 * Receives the events of a message stream; each method answers whether it handled its input.
 */
public interface EventCallback {
    boolean onMessage(MessageEvent event);

    boolean onError(Exception e);
}
