// Stand-in for the Flutter embedding's EventChannel (the host that loads the plug-in); see README.
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) { this.messenger = messenger; this.name = name; }

    /**
     * Flutter's channel wraps the handler to decode listen and cancel messages, and a null
     * messenger throws there; this stub passes the handler on undecoded, or drops it when the
     * messenger is null.
     */
    public void setStreamHandler(StreamHandler handler) { if (messenger != null) messenger.setStreamHandler(name, handler); }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);
        void onCancel();
    }

    public interface EventSink {
        void success(Object event);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void endOfStream();
    }
}
