// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;

/** Decode/encode context: keeps the path of keys being read, for error messages. */
public class ExtraInfo {
    private final Deque<String> keys = new ArrayDeque<>();

    public ExtraInfo() {
    }

    public void pushKey(@Nonnull String key) {
        keys.addLast(key);
    }

    public void popKey() {
        keys.pollLast();
    }

    @Nonnull
    public String getPath() {
        return keys.isEmpty() ? "<root>" : String.join(".", keys);
    }
}
