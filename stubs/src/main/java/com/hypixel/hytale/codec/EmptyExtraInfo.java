// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec;

public class EmptyExtraInfo extends ExtraInfo {
    public static final EmptyExtraInfo EMPTY = new EmptyExtraInfo();

    private EmptyExtraInfo() {
    }

    // Shared instance: keeps no key path, so it is safe across threads.
    @Override
    public void pushKey(String key) {
    }

    @Override
    public void popKey() {
    }
}
