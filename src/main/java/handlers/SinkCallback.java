package handlers;

import com.lantatra.sing_box.plugin.EventDispatcher;

import io.flutter.plugin.common.EventChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One call on a stream's sink: kind 2 ends the stream of the EventDispatcher in value and drops
 * its sink, kind 3 sends value as an event, kind 4 reports value as the error message.
 */
public final class SinkCallback implements Function1 {
    public final int kind;
    public final Object value;

    public SinkCallback(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj) {
        EventChannel.EventSink sink = (EventChannel.EventSink) obj;
        switch (kind) {
            case 2:
                sink.endOfStream();
                ((EventDispatcher) value).sink = null;
                break;
            case 3:
                sink.success(value);
                break;
            default:
                sink.error("TEST_FAILED", (String) value, null);
                break;
        }
        return Unit.INSTANCE;
    }
}
