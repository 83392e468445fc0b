package com.lantatra.sing_box.core;

import java.util.regex.Pattern;

/**
 * The terminal escape sequences (colours and cursor codes) that log lines lose.
 */
public final class TerminalEscapes {
    public final Pattern pattern = Pattern.compile("\u001B\\[[;?0-9]*[A-Za-z]");
}
