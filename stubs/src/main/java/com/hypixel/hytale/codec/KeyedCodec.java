// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec;

import javax.annotation.Nonnull;

/** A codec bound to the key that its value has in a document. */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(@Nonnull String key, @Nonnull Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public Codec<T> getChildCodec() {
        return codec;
    }
}
