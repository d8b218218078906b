// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/** Base of a plug-in: its data directory, configs and registries. The server calls setup() then start(). */
public abstract class JavaPlugin {
    private final PluginManifest manifest;
    private final Path dataDirectory;
    private final ComponentRegistryProxy<EntityStore> entityStoreRegistry = new ComponentRegistryProxy<>(EntityStore.REGISTRY);
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(@Nonnull JavaPluginInit init) {
        this.manifest = init.getManifest();
        this.dataDirectory = init.getDataDirectory();
    }

    protected void setup() {
    }

    protected void start() {
    }

    @Nonnull
    public PluginManifest getManifest() {
        return manifest;
    }

    @Nonnull
    public String getName() {
        return manifest.name();
    }

    @Nonnull
    public Path getDataDirectory() {
        return dataDirectory;
    }

    /** A config on {@code <dataDirectory>/<name>.json} (the name may hold folders). */
    @Nonnull
    protected <T> Config<T> withConfig(@Nonnull String name, @Nonnull BuilderCodec<T> codec) {
        Config<T> config = new Config<>(dataDirectory.resolve(name + ".json"), codec);
        return config;
    }

    @Nonnull
    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    @Nonnull
    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    @Nonnull
    public <T> CodecMapRegistry<T> getCodecRegistry(@Nonnull CodecMapCodec<T> codec) {
        return new CodecMapRegistry<>(codec);
    }
}
