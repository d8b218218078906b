// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world;

import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.BsonJson;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Reads and writes a world's config.json in its folder. */
public class WorldConfigProvider {
    public static final String FILE_NAME = "config.json";

    /** The saved config, or a new one when the folder holds none; a file that does not decode fails the future. */
    @Nonnull
    public CompletableFuture<WorldConfig> load(@Nonnull Path savePath, @Nonnull String name) {
        Path file = savePath.resolve(FILE_NAME);
        if (!Files.exists(file)) return CompletableFuture.completedFuture(new WorldConfig());
        try (RawJsonReader reader = RawJsonReader.fromPath(file, RawJsonReader.READ_BUFFER.get())) {
            WorldConfig config = WorldConfig.CODEC.decode(reader.readBsonValue(), new ExtraInfo());
            return CompletableFuture.completedFuture(config != null ? config : new WorldConfig());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Nonnull
    public CompletableFuture<Void> save(@Nonnull Path savePath, @Nonnull WorldConfig config, @Nullable World world) {
        try {
            Files.createDirectories(savePath);
            String json = new GsonBuilder().setPrettyPrinting().create().toJson(BsonJson.toJson(WorldConfig.CODEC.encode(config, new ExtraInfo())));
            Files.writeString(savePath.resolve(FILE_NAME), json, StandardCharsets.UTF_8);
            return CompletableFuture.completedFuture(null);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
