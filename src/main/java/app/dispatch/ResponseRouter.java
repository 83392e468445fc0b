package app.dispatch;

import messages.MessageEvent;
import messaging.MessageSink;

/**
 * {@link EventCallback} that forwards events of type 3, 4 or 5 to the target sink
 * and reports them as handled. Errors are never handled.
 */
public final class ResponseRouter implements EventCallback {

    public final MessageSink target;

    /**
     * The target is not checked for null, so a null target fails on the first delivered event.
     */
    public ResponseRouter(MessageSink target) {
        this.target = target;
    }

    @Override
    public boolean onMessage(MessageEvent event) {
        // Only types 3, 4 and 5 are delivered; any other type returns false and reaches no sink.
        switch (event.type) {
            case 3:
            case 4:
            case 5:
                target.deliver(event.payload);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onError(Exception e) {
        return false;
    }
}
