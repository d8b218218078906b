// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

import javax.annotation.Nonnull;

/** A plug-in's handle on a polymorphic codec: registers subtypes on it. */
public class CodecMapRegistry<T> {
    private final CodecMapCodec<T> codec;

    public CodecMapRegistry(@Nonnull CodecMapCodec<T> codec) {
        this.codec = codec;
    }

    @Nonnull
    public <C extends T> CodecMapRegistry<T> register(@Nonnull String id, @Nonnull Class<C> type, @Nonnull Codec<C> subtypeCodec) {
        codec.register(id, type, subtypeCodec);
        return this;
    }
}
