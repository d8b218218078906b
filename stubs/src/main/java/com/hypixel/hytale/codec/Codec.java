// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.hypixel.hytale.codec.util.BsonJson;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/** Decodes a T from BSON (JSON goes through BSON) and encodes it back. Bad input throws CodecException. */
public interface Codec<T> {
    Codec<String> STRING = of("string", v -> {
        if (!v.isString()) throw new CodecException("expected a string, got " + v.getBsonType());
        return v.asString().getValue();
    }, BsonString::new);
    Codec<Boolean> BOOLEAN = of("boolean", v -> {
        if (!v.isBoolean()) throw new CodecException("expected a boolean, got " + v.getBsonType());
        return v.asBoolean().getValue();
    }, BsonBoolean::valueOf);
    Codec<Integer> INTEGER = of("integer", v -> Math.toIntExact(integral(v)), BsonInt32::new);
    Codec<Long> LONG = of("long", Codec::integral, BsonInt64::new);
    Codec<Double> DOUBLE = of("double", Codec::number, BsonDouble::new);
    Codec<Float> FLOAT = of("float", v -> (float) number(v), f -> new BsonDouble(Double.parseDouble(Float.toString(f))));
    Codec<int[]> INT_ARRAY = of("int array", v -> {
        if (!v.isArray()) throw new CodecException("expected an array, got " + v.getBsonType());
        BsonArray array = v.asArray();
        int[] out = new int[array.size()];
        for (int i = 0; i < out.length; i++) out[i] = Math.toIntExact(integral(array.get(i)));
        return out;
    }, a -> {
        BsonArray array = new BsonArray();
        for (int i : a) array.add(new BsonInt32(i));
        return array;
    });
    Codec<String[]> STRING_ARRAY = new com.hypixel.hytale.codec.codecs.array.ArrayCodec<>(STRING, String[]::new);

    @Nullable
    T decode(@Nonnull BsonValue value, @Nonnull ExtraInfo extraInfo);

    @Nonnull
    BsonValue encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo);

    @Nullable
    default T decodeJson(@Nonnull RawJsonReader reader, @Nonnull ExtraInfo extraInfo) {
        return decode(reader.readBsonValue(), extraInfo);
    }

    @Nonnull
    default JsonElement encodeJson(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
        return BsonJson.toJson(encode(value, extraInfo));
    }

    /** A codec from two plain functions; a null BSON value decodes to null. */
    @Nonnull
    static <T> Codec<T> of(@Nonnull String name, @Nonnull Function<BsonValue, T> decoder, @Nonnull Function<T, BsonValue> encoder) {
        return new Codec<>() {
            @Override
            public T decode(@Nonnull BsonValue value, @Nonnull ExtraInfo extraInfo) {
                if (value.isNull()) return null;
                try {
                    return decoder.apply(value);
                } catch (ArithmeticException e) {
                    throw new CodecException(extraInfo.getPath() + ": " + name + " out of range");
                } catch (CodecException e) {
                    throw new CodecException(extraInfo.getPath() + ": " + e.getMessage());
                }
            }

            @Override
            public BsonValue encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
                return encoder.apply(value);
            }

            @Override
            public String toString() {
                return "Codec." + name;
            }
        };
    }

    private static long integral(BsonValue v) {
        if (v.isInt32()) return v.asInt32().getValue();
        if (v.isInt64()) return v.asInt64().getValue();
        if (v.isDouble()) {
            double d = v.asDouble().getValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return (long) d;
            throw new CodecException("expected a whole number, got " + d);
        }
        throw new CodecException("expected a number, got " + v.getBsonType());
    }

    private static double number(BsonValue v) {
        if (v.isNumber()) return v.asNumber().doubleValue();
        throw new CodecException("expected a number, got " + v.getBsonType());
    }
}
