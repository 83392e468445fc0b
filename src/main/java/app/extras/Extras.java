package app.extras;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra values handed to a creation, kept in insertion order.
 */
public abstract class Extras {
    public final Map<Object, Object> values = new LinkedHashMap<>();
}
