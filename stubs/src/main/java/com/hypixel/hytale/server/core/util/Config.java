// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.util;

import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/** A JSON file decoded by a codec into one live object; save() writes that object back. */
public class Config<T> {
    private final Path path;
    private final BuilderCodec<T> codec;
    private T value;

    /** Loads the file when it exists (a file that does not decode throws), else starts from the codec's default. */
    public Config(@Nonnull Path path, @Nonnull BuilderCodec<T> codec) {
        this.path = path;
        this.codec = codec;
        this.value = load();
    }

    private T load() {
        if (!Files.exists(path)) return codec.getDefaultValue();
        try (RawJsonReader reader = RawJsonReader.fromPath(path, RawJsonReader.READ_BUFFER.get())) {
            T decoded = codec.decodeJson(reader, new ExtraInfo());
            if (decoded == null) throw new CodecException(path + ": holds null");
            return decoded;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read config " + path, e);
        }
    }

    @Nonnull
    public T get() {
        return value;
    }

    @Nonnull
    public Path getPath() {
        return path;
    }

    public void save() {
        String json = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(codec.encodeJson(value, new ExtraInfo()));
        try {
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            Files.writeString(path, json + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save config " + path, e);
        }
    }
}
