package app.extras;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;

public final class ExtrasCopy extends Extras {
    // The argument is ignored; the copy starts from the empty extras.
    public ExtrasCopy(int i) {
        this(EmptyExtras.INSTANCE);
    }

    /**
     * Copies every entry of initialExtras in insertion order; a null source is rejected before
     * copying.
     */
    public ExtrasCopy(Extras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        ((LinkedHashMap) this.values).putAll((LinkedHashMap) initialExtras.values);
    }
}
