// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec.codecs.array;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;

import java.util.function.IntFunction;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonNull;
import org.bson.BsonValue;

/** A JSON/BSON array of values of one codec. */
public class ArrayCodec<T> implements Codec<T[]> {
    private final Codec<T> elementCodec;
    private final IntFunction<T[]> arrayFactory;

    public ArrayCodec(@Nonnull Codec<T> elementCodec, @Nonnull IntFunction<T[]> arrayFactory) {
        this.elementCodec = elementCodec;
        this.arrayFactory = arrayFactory;
    }

    @Override
    public T[] decode(@Nonnull BsonValue value, @Nonnull ExtraInfo extraInfo) {
        if (value.isNull()) return null;
        if (!value.isArray()) throw new CodecException(extraInfo.getPath() + ": expected an array, got " + value.getBsonType());
        BsonArray array = value.asArray();
        T[] out = arrayFactory.apply(array.size());
        for (int i = 0; i < out.length; i++) {
            extraInfo.pushKey("[" + i + "]");
            try {
                out[i] = elementCodec.decode(array.get(i), extraInfo);
            } finally {
                extraInfo.popKey();
            }
        }
        return out;
    }

    @Override
    public BsonValue encode(@Nonnull T[] value, @Nonnull ExtraInfo extraInfo) {
        BsonArray array = new BsonArray();
        for (T element : value) array.add(element == null ? BsonNull.VALUE : elementCodec.encode(element, extraInfo));
        return array;
    }
}
