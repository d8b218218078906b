// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonElement;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/** The server's side of plug-in loading: manifest.json from the class path, reflective construction, setup, start. */
public final class PluginLoader {
    private PluginLoader() {
    }

    /** Thrown with a plain message when the plug-in cannot be found or made. */
    public static class PluginLoadException extends Exception {
        public PluginLoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Nonnull
    public static PluginManifest readManifest(@Nonnull ClassLoader loader) throws PluginLoadException {
        try (InputStream in = loader.getResourceAsStream("manifest.json")) {
            if (in == null) throw new PluginLoadException("No manifest.json on the class path", null);
            JsonElement json = RawJsonReader.fromString(new String(in.readAllBytes(), StandardCharsets.UTF_8), "manifest.json").getJson();
            if (!json.isJsonObject()) throw new PluginLoadException("manifest.json is not a JSON object", null);
            return PluginManifest.fromJson(json.getAsJsonObject());
        } catch (IOException | IllegalArgumentException e) {
            throw new PluginLoadException("Cannot read manifest.json: " + e.getMessage(), e);
        }
    }

    /** The plug-in's data directory: {@code <modsDirectory>/<Group>_<Name>} (or just the name). */
    @Nonnull
    public static Path dataDirectory(@Nonnull PluginManifest manifest, @Nonnull Path modsDirectory) {
        return modsDirectory.resolve(manifest.group() == null ? manifest.name() : manifest.group() + "_" + manifest.name());
    }

    /** Loads the manifest's main class and constructs it with its JavaPluginInit. */
    @Nonnull
    public static JavaPlugin construct(@Nonnull PluginManifest manifest, @Nonnull Path modsDirectory, @Nonnull ClassLoader loader)
            throws PluginLoadException {
        Class<?> mainClass;
        try {
            mainClass = Class.forName(manifest.main(), true, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new PluginLoadException("Cannot load the plug-in's main class " + manifest.main() + ": " + e, e);
        }
        if (!JavaPlugin.class.isAssignableFrom(mainClass)) {
            throw new PluginLoadException(manifest.main() + " does not extend " + JavaPlugin.class.getName(), null);
        }
        try {
            Constructor<?> constructor = mainClass.getConstructor(JavaPluginInit.class);
            return (JavaPlugin) constructor.newInstance(new JavaPluginInit(manifest, dataDirectory(manifest, modsDirectory)));
        } catch (NoSuchMethodException e) {
            throw new PluginLoadException(manifest.main() + " has no public constructor taking a JavaPluginInit", e);
        } catch (InvocationTargetException e) {
            throw new PluginLoadException("Constructing " + manifest.main() + " failed: " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new PluginLoadException("Cannot construct " + manifest.main() + ": " + e, e);
        }
    }

    public static void setup(@Nonnull JavaPlugin plugin) {
        plugin.setup();
    }

    public static void start(@Nonnull JavaPlugin plugin) {
        plugin.start();
    }
}
