/*
 * Holds one shared TerminalEscapes instance, created once when this class loads.
 */
package com.lantatra.sing_box.core;

public abstract class CoreDefaults {
    public static final TerminalEscapes escapes = new TerminalEscapes();
}
