// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.codec;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.protocol.ColorLight;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Codecs of protocol types that asset JSON holds. */
public final class ProtocolCodecs {
    /** {"Radius": r, "Red": r, "Green": g, "Blue": b}, each 0..255. */
    public static final BuilderCodec<ColorLight> COLOR_LIGHT;

    static {
        BuilderCodec.Builder<ColorLight> b = BuilderCodec.builder(ColorLight.class, ColorLight::new);
        channel(b, "Radius", (c, v) -> c.radius = v, c -> c.radius);
        channel(b, "Red", (c, v) -> c.red = v, c -> c.red);
        channel(b, "Green", (c, v) -> c.green = v, c -> c.green);
        channel(b, "Blue", (c, v) -> c.blue = v, c -> c.blue);
        COLOR_LIGHT = b.build();
    }

    private ProtocolCodecs() {
    }

    private static void channel(BuilderCodec.Builder<ColorLight> b, String key, BiConsumer<ColorLight, Byte> set, Function<ColorLight, Byte> get) {
        b.append(new KeyedCodec<>(key, Codec.INTEGER), (c, v) -> set.accept(c, (byte) (int) v), c -> get.apply(c) & 0xFF)
                .addValidator(Validators.min(0)).addValidator(Validators.max(255)).add();
    }
}
