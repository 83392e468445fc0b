package messaging;

/**
 * Where handled message payloads go.
 */
public interface MessageSink {
    void deliver(Object payload);
}
