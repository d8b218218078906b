// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Polymorphic codec: each subtype is registered under a type id; a document names its subtype under the
 * type key ("Type"), and encoding writes that id back first.
 */
public class CodecMapCodec<T> implements Codec<T> {
    private final String typeKey;
    private final Map<String, Codec<? extends T>> codecs = new ConcurrentHashMap<>();
    private final Map<Class<?>, String> ids = new ConcurrentHashMap<>();

    public CodecMapCodec() {
        this("Type");
    }

    public CodecMapCodec(@Nonnull String typeKey) {
        this.typeKey = typeKey;
    }

    /** Registers (or replaces) the subtype under this id; returns this codec. */
    @Nonnull
    public <C extends T> CodecMapCodec<T> register(@Nonnull String id, @Nonnull Class<C> type, @Nonnull Codec<C> codec) {
        codecs.put(id, codec);
        ids.put(type, id);
        return this;
    }

    @Nullable
    public Codec<? extends T> getCodecFor(@Nonnull String id) {
        return codecs.get(id);
    }

    /** The id of the class, or of its nearest registered superclass; null if none is registered. */
    @Nullable
    public String getIdFor(@Nonnull Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            String id = ids.get(c);
            if (id != null) return id;
        }
        return null;
    }

    @Override
    public T decode(@Nonnull BsonValue value, @Nonnull ExtraInfo extraInfo) {
        if (value.isNull()) return null;
        if (!value.isDocument()) throw new CodecException(extraInfo.getPath() + ": expected an object, got " + value.getBsonType());
        BsonValue id = value.asDocument().get(typeKey);
        if (id == null || !id.isString()) throw new CodecException(extraInfo.getPath() + ": missing string \"" + typeKey + "\"");
        Codec<? extends T> codec = codecs.get(id.asString().getValue());
        if (codec == null) {
            throw new CodecException(extraInfo.getPath() + ": unknown " + typeKey + " \"" + id.asString().getValue() + "\", known: " + codecs.keySet());
        }
        return codec.decode(value, extraInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public BsonValue encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
        String id = getIdFor(value.getClass());
        if (id == null) throw new CodecException(extraInfo.getPath() + ": no type id registered for " + value.getClass().getName());
        BsonValue body = ((Codec<T>) codecs.get(id)).encode(value, extraInfo);
        if (!body.isDocument()) throw new CodecException(extraInfo.getPath() + ": " + id + " does not encode to an object");
        BsonDocument out = new BsonDocument(typeKey, new BsonString(id));
        for (Map.Entry<String, BsonValue> e : body.asDocument().entrySet()) {
            if (!e.getKey().equals(typeKey)) out.put(e.getKey(), e.getValue());
        }
        return out;
    }
}
