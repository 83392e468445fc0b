package posting;

import com.lantatra.sing_box.plugin.EventDispatcher;

import kotlin.jvm.functions.Function1;

/**
 * Runs block on the main thread with the dispatcher's sink as it is then; a stream that was
 * cancelled meanwhile has no sink, and the block is dropped.
 */
public final class PostedCallback implements Runnable {
    public final EventDispatcher dispatcher;
    public final int kind;
    public final Function1 block;

    public PostedCallback(EventDispatcher dispatcher, int kind, Function1 block) {
        this.dispatcher = dispatcher;
        this.kind = kind;
        this.block = block;
    }

    @Override
    public final void run() {
        Object sink = dispatcher.sink;
        if (sink != null) {
            block.invoke(sink);
        }
    }
}
