// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * The asset packs on the class path: the host's own assets first ({@code com/hypixel/hytale/Assets/Server/...}, from
 * the stand-in's stubs/src/main/resources), then the plug-ins' packs ({@code Server/...}, e.g. src/main/resources).
 * Every asset is a JSON file {@code Server/<AssetType>/.../<Id>.json}. Folders used: Item, BlockType, ItemQuality,
 * ItemCategory, SoundEvent, ModelAsset, CameraEffect, Environment, RootInteraction, Interaction, NPCRole, WorldStructure.
 */
public final class AssetPacks {
    /** Where the host's own assets lie on the class path (kept out of the plug-in's jar with com/hypixel/**). */
    private static final String HOST_ASSETS = "com/hypixel/hytale/Assets/";

    private AssetPacks() {
    }

    /** The JSON objects under Server/{type}/ (sub-folders included) by id; a plug-in's pack, or one later on the class path, wins. */
    @Nonnull
    public static Map<String, JsonObject> load(@Nonnull String type) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        load(out, HOST_ASSETS + "Server/" + type);
        load(out, "Server/" + type);
        return out;
    }

    private static void load(@Nonnull Map<String, JsonObject> out, @Nonnull String root) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = AssetPacks.class.getClassLoader();
            Enumeration<URL> urls = loader.getResources(root);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        List<JarEntry> entries = new ArrayList<>();
                        jar.stream().filter(e -> e.getName().startsWith(root + "/") && e.getName().endsWith(".json")).forEach(entries::add);
                        for (JarEntry entry : entries) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                put(out, entry.getName(), in);
                            }
                        }
                    }
                } else {
                    Path dir = Path.of(url.toURI());
                    List<Path> files;
                    try (Stream<Path> walk = Files.walk(dir)) {
                        files = walk.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json")).sorted().toList();
                    }
                    for (Path file : files) {
                        try (InputStream in = Files.newInputStream(file)) {
                            put(out, file.toString(), in);
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot read asset packs for " + root + ": " + e.getMessage(), e);
        }
    }

    private static void put(Map<String, JsonObject> out, String name, InputStream in) throws IOException {
        String file = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            if (!json.isJsonObject()) throw new IllegalStateException("Asset " + name + " is not a JSON object");
            out.put(file.substring(0, file.length() - ".json".length()), json.getAsJsonObject());
        } catch (RuntimeException e) {
            throw new IllegalStateException("Bad asset file " + name + ": " + e.getMessage(), e);
        }
    }
}
