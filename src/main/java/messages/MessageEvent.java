package messages;

/**
 * A message of a given type with its payload.
 */
public final class MessageEvent {
    public final int type;
    public final Object payload;

    public MessageEvent(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
}
