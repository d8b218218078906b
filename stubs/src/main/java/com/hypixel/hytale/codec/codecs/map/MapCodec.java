// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec.codecs.map;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;

import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

/** A JSON object / BSON document with string keys and values of one codec, into the map that the supplier makes. */
public class MapCodec<V, M extends Map<String, V>> implements Codec<M> {
    private final Codec<V> valueCodec;
    private final Supplier<M> mapFactory;

    public MapCodec(@Nonnull Codec<V> valueCodec, @Nonnull Supplier<M> mapFactory) {
        this.valueCodec = valueCodec;
        this.mapFactory = mapFactory;
    }

    @Override
    public M decode(@Nonnull BsonValue value, @Nonnull ExtraInfo extraInfo) {
        if (value.isNull()) return null;
        if (!value.isDocument()) throw new CodecException(extraInfo.getPath() + ": expected an object, got " + value.getBsonType());
        M out = mapFactory.get();
        for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) {
            extraInfo.pushKey(e.getKey());
            try {
                out.put(e.getKey(), valueCodec.decode(e.getValue(), extraInfo));
            } finally {
                extraInfo.popKey();
            }
        }
        return out;
    }

    @Override
    public BsonValue encode(@Nonnull M value, @Nonnull ExtraInfo extraInfo) {
        BsonDocument doc = new BsonDocument();
        for (Map.Entry<String, V> e : value.entrySet()) {
            doc.put(e.getKey(), e.getValue() == null ? BsonNull.VALUE : valueCodec.encode(e.getValue(), extraInfo));
        }
        return doc;
    }
}
