// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/** What the server hands a plug-in's constructor: its manifest and its data directory. */
public class JavaPluginInit {
    private final PluginManifest manifest;
    private final Path dataDirectory;

    public JavaPluginInit(@Nonnull PluginManifest manifest, @Nonnull Path dataDirectory) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
    }

    @Nonnull
    public PluginManifest getManifest() {
        return manifest;
    }

    @Nonnull
    public Path getDataDirectory() {
        return dataDirectory;
    }
}
