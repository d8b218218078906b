// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Codec of an object made by a supplier and filled field by field (the parent codec's fields first).
 * Keys that no field names are ignored; a field absent from the input keeps the object's own default.
 */
public class BuilderCodec<T> implements Codec<T> {
    private final Class<T> type;
    @Nullable
    private final Supplier<T> supplier;
    @Nullable
    private final BuilderCodec<? super T> parent;
    private final List<Field<T, ?>> fields;
    @Nullable
    private final String documentation;

    protected BuilderCodec(@Nonnull Builder<T> builder) {
        this.type = builder.type;
        this.supplier = builder.supplier;
        this.parent = builder.parent;
        this.fields = List.copyOf(builder.fields);
        this.documentation = builder.documentation;
    }

    @Nonnull
    public static <T> Builder<T> builder(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier) {
        return new Builder<>(type, supplier, null);
    }

    @Nonnull
    public static <T> Builder<T> builder(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier, @Nonnull BuilderCodec<? super T> parent) {
        return new Builder<>(type, supplier, parent);
    }

    /** For abstract classes: holds fields for subclasses' codecs, cannot make an object itself. */
    @Nonnull
    public static <T> Builder<T> abstractBuilder(@Nonnull Class<T> type) {
        return new Builder<>(type, null, null);
    }

    @Nonnull
    public static <T> Builder<T> abstractBuilder(@Nonnull Class<T> type, @Nonnull BuilderCodec<? super T> parent) {
        return new Builder<>(type, null, parent);
    }

    @Nullable
    public String getDocumentation() {
        return documentation;
    }

    /** A new object with the defaults that its class gives it. */
    public T getDefaultValue() {
        if (supplier == null) throw new CodecException("cannot make an instance of abstract " + type.getName());
        return supplier.get();
    }

    @Override
    public T decode(@Nonnull BsonValue value, @Nonnull ExtraInfo extraInfo) {
        if (value.isNull()) return null;
        if (!value.isDocument()) {
            throw new CodecException(extraInfo.getPath() + ": expected an object for " + type.getSimpleName() + ", got " + value.getBsonType());
        }
        T instance = getDefaultValue();
        decodeInto(value.asDocument(), instance, extraInfo);
        return instance;
    }

    /** Sets on the given object every field that the document holds. */
    public void decodeInto(@Nonnull BsonDocument document, @Nonnull T instance, @Nonnull ExtraInfo extraInfo) {
        if (parent != null) parent.decodeInto(document, instance, extraInfo);
        for (Field<T, ?> field : fields) {
            BsonValue raw = document.get(field.key.getKey());
            if (raw != null) field.decodeInto(raw, instance, extraInfo);
        }
    }

    @Override
    public BsonDocument encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
        BsonDocument document = new BsonDocument();
        encodeInto(value, document, extraInfo);
        return document;
    }

    public void encodeInto(@Nonnull T value, @Nonnull BsonDocument document, @Nonnull ExtraInfo extraInfo) {
        if (parent != null) parent.encodeInto(value, document, extraInfo);
        for (Field<T, ?> field : fields) field.encodeInto(value, document, extraInfo);
    }

    @Override
    public String toString() {
        return "BuilderCodec<" + type.getSimpleName() + ">";
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter, List<Validator<? super F>> validators) {
        void decodeInto(BsonValue raw, T instance, ExtraInfo extraInfo) {
            extraInfo.pushKey(key.getKey());
            try {
                F value = key.getChildCodec().decode(raw, extraInfo);
                for (Validator<? super F> validator : validators) {
                    String error = validator.check(value);
                    if (error != null) throw new CodecException(extraInfo.getPath() + ": " + error);
                }
                try {
                    setter.accept(instance, value);
                } catch (RuntimeException e) {
                    throw new CodecException(extraInfo.getPath() + ": cannot set " + value + " (" + e + ")", e);
                }
            } finally {
                extraInfo.popKey();
            }
        }

        void encodeInto(T instance, BsonDocument document, ExtraInfo extraInfo) {
            F value = getter.apply(instance);
            if (value != null) document.put(key.getKey(), key.getChildCodec().encode(value, extraInfo));
        }
    }

    public static class Builder<T> {
        private final Class<T> type;
        @Nullable
        private final Supplier<T> supplier;
        @Nullable
        private final BuilderCodec<? super T> parent;
        private final List<Field<T, ?>> fields = new ArrayList<>();
        @Nullable
        private String documentation;

        protected Builder(@Nonnull Class<T> type, @Nullable Supplier<T> supplier, @Nullable BuilderCodec<? super T> parent) {
            this.type = type;
            this.supplier = supplier;
            this.parent = parent;
        }

        @Nonnull
        public <F> FieldBuilder<T, F> append(@Nonnull KeyedCodec<F> key, @Nonnull BiConsumer<T, F> setter, @Nonnull Function<T, F> getter) {
            return new FieldBuilder<>(this, key, setter, getter);
        }

        @Nonnull
        public <F> Builder<T> addField(@Nonnull KeyedCodec<F> key, @Nonnull BiConsumer<T, F> setter, @Nonnull Function<T, F> getter) {
            return append(key, setter, getter).add();
        }

        @Nonnull
        public Builder<T> documentation(@Nonnull String documentation) {
            this.documentation = documentation;
            return this;
        }

        @Nonnull
        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this);
        }
    }

    /** One field being declared: validators and documentation, then add() puts it on the builder. */
    public static class FieldBuilder<T, F> {
        private final Builder<T> builder;
        private final KeyedCodec<F> key;
        private final BiConsumer<T, F> setter;
        private final Function<T, F> getter;
        private final List<Validator<? super F>> validators = new ArrayList<>();
        @Nullable
        private String documentation;

        FieldBuilder(Builder<T> builder, KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            this.builder = builder;
            this.key = key;
            this.setter = setter;
            this.getter = getter;
        }

        @Nonnull
        public FieldBuilder<T, F> addValidator(@Nonnull Validator<? super F> validator) {
            validators.add(validator);
            return this;
        }

        @Nonnull
        public FieldBuilder<T, F> documentation(@Nonnull String documentation) {
            this.documentation = documentation;
            return this;
        }

        @Nonnull
        public Builder<T> add() {
            for (Field<T, ?> field : builder.fields) {
                if (field.key().getKey().equals(key.getKey())) throw new IllegalStateException("duplicate key " + key.getKey() + " in " + builder.type.getName());
            }
            builder.fields.add(new Field<>(key, setter, getter, List.copyOf(validators)));
            return builder;
        }
    }
}
