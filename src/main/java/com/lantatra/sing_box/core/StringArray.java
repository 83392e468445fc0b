package com.lantatra.sing_box.core;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;
import java.util.List;

/**
 * Hands a list of strings to libbox as its StringIterator, in list order.
 */
public final class StringArray implements StringIterator {
    private final Iterator<String> iterator;

    public StringArray(List<String> list) {
        this.iterator = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String next() {
        return iterator.next();
    }
}
