// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.bson.BsonValue;

/** Reads one JSON document (strict JSON, through Gson); a parse error throws IOException. */
public final class RawJsonReader implements AutoCloseable {
    public static final ThreadLocal<char[]> READ_BUFFER = ThreadLocal.withInitial(() -> new char[32768]);
    private static final Gson GSON = new Gson();

    private final JsonElement root;

    private RawJsonReader(@Nonnull JsonElement root) {
        this.root = root;
    }

    @Nonnull
    public static RawJsonReader fromPath(@Nonnull Path path, @Nonnull char[] buffer) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            int n;
            while ((n = reader.read(buffer)) > 0) text.append(buffer, 0, n);
        }
        return fromString(text.toString(), path.toString());
    }

    @Nonnull
    public static RawJsonReader fromString(@Nonnull String json, @Nonnull String source) throws IOException {
        return new RawJsonReader(parse(new StringReader(json), source));
    }

    private static JsonElement parse(Reader in, String source) throws IOException {
        try {
            JsonReader reader = new JsonReader(in);
            reader.setStrictness(Strictness.STRICT);
            JsonElement element = GSON.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("trailing data after the JSON value");
            return element;
        } catch (IOException | RuntimeException e) {
            throw new IOException("Invalid JSON in " + source + ": " + e.getMessage(), e);
        }
    }

    @Nonnull
    public JsonElement getJson() {
        return root;
    }

    @Nonnull
    public BsonValue readBsonValue() {
        return BsonJson.toBson(root);
    }

    @Override
    public void close() {
    }
}
