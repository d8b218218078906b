// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.WorldConfigProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All worlds of the server, by name, kept in folders under <path>/worlds/<name> (each with its config.json);
 * the default world is named "default".
 */
public class Universe {
    public static final String DEFAULT_WORLD_NAME = "default";
    @Nullable
    private static volatile Universe instance;

    private final Path path;
    private final WorldConfigProvider worldConfigProvider = new WorldConfigProvider();
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Makes the universe in that folder; Universe.get() returns it from then on. */
    public Universe(@Nonnull Path path) {
        this.path = path;
        try {
            Files.createDirectories(path.resolve("worlds"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance = this;
    }

    @Nullable
    public static Universe get() {
        return instance;
    }

    @Nonnull
    public Path getPath() {
        return this.path;
    }

    @Nonnull
    public WorldConfigProvider getWorldConfigProvider() {
        return this.worldConfigProvider;
    }

    /** The loaded worlds by name (a snapshot). */
    @Nonnull
    public Map<String, World> getWorlds() {
        synchronized (this.worlds) {
            return Map.copyOf(this.worlds);
        }
    }

    @Nullable
    public World getWorld(@Nonnull String name) {
        return this.worlds.get(name);
    }

    @Nullable
    public World getDefaultWorld() {
        return this.worlds.get(DEFAULT_WORLD_NAME);
    }

    @Nonnull
    private Path worldPath(@Nonnull String name) {
        return this.path.resolve("worlds").resolve(name);
    }

    /** Whether a world that is not loaded has a saved config to load it from. */
    public boolean isWorldLoadable(@Nonnull String name) {
        return !this.worlds.containsKey(name) && Files.exists(this.worldPath(name).resolve(WorldConfigProvider.FILE_NAME));
    }

    @Nonnull
    public CompletableFuture<World> loadWorld(@Nonnull String name) {
        World loaded = this.worlds.get(name);
        if (loaded != null) return CompletableFuture.completedFuture(loaded);
        if (!this.isWorldLoadable(name)) return CompletableFuture.failedFuture(new IllegalArgumentException("World " + name + " has no saved config"));
        Path savePath = this.worldPath(name);
        return this.worldConfigProvider.load(savePath, name).thenApply(config -> this.addWorld(new World(name, savePath, config)));
    }

    /** Makes a new world in that folder with that config, saving the config first; fails if the name is taken. */
    @Nonnull
    public CompletableFuture<World> makeWorld(@Nonnull String name, @Nonnull Path savePath, @Nonnull WorldConfig config) {
        if (this.worlds.containsKey(name)) return CompletableFuture.failedFuture(new IllegalArgumentException("World " + name + " already exists"));
        return this.worldConfigProvider.save(savePath, config, null).thenApply(v -> this.addWorld(new World(name, savePath, config)));
    }

    /** Loads the default world, or makes it (with a new config) on the first start. */
    @Nonnull
    public CompletableFuture<World> loadDefaultWorld() {
        return this.isWorldLoadable(DEFAULT_WORLD_NAME) || this.worlds.containsKey(DEFAULT_WORLD_NAME)
                ? this.loadWorld(DEFAULT_WORLD_NAME)
                : this.makeWorld(DEFAULT_WORLD_NAME, this.worldPath(DEFAULT_WORLD_NAME), new WorldConfig());
    }

    @Nonnull
    private World addWorld(@Nonnull World world) {
        synchronized (this.worlds) {
            World previous = this.worlds.putIfAbsent(world.getName(), world);
            if (previous != null) {
                world.stop();
                return previous;
            }
        }
        return world;
    }

    /** Stops and forgets a world; the players in it leave its store and keep their entity in their PlayerRef. */
    public boolean removeWorld(@Nonnull String name) {
        World world = this.worlds.remove(name);
        if (world == null) return false;
        for (PlayerRef player : world.getPlayerRefs()) {
            if (player.getReference() != null && player.getReference().isValid()) player.removeFromStore();
        }
        world.stop();
        return true;
    }

    /** Ticks every loaded world once. */
    public void tick(float dt) {
        for (World world : this.getWorlds().values()) world.tick(dt);
    }

    /**
     * Connects a player whose entity is the holder (the host puts its player components in it): fires
     * PlayerConnectEvent, then adds it to the default world at its spawn point. The world must be ticking.
     */
    @Nonnull
    public CompletableFuture<PlayerRef> connectPlayer(@Nonnull UUID uuid, @Nonnull String username, @Nonnull Holder<EntityStore> holder) {
        World world = this.getDefaultWorld();
        if (world == null) return CompletableFuture.failedFuture(new IllegalStateException("The default world is not loaded"));
        PlayerRef playerRef = new PlayerRef(uuid, username, holder);
        HytaleServer.get().getEventBus().dispatch(new PlayerConnectEvent(playerRef, world));
        return world.addPlayer(playerRef, null, Boolean.TRUE, Boolean.FALSE);
    }
}
