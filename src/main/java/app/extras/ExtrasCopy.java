package app.extras;

import kotlin.jvm.internal.Intrinsics;

public final class ExtrasCopy extends Extras {
    // The argument is ignored; the copy starts from the empty extras.
    public ExtrasCopy(int mask) {
        this(EmptyExtras.INSTANCE);
    }

    /**
     * Copies every entry of initialExtras in insertion order; a null source is rejected before
     * copying.
     */
    public ExtrasCopy(Extras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        this.values.putAll(initialExtras.values);
    }
}
