// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Plain readers for the optional fields of an asset's JSON; a field of the wrong kind throws. */
public final class JsonFields {
    private JsonFields() {
    }

    @Nullable
    private static JsonElement get(@Nonnull JsonObject json, @Nonnull String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    @Nullable
    public static String string(@Nonnull JsonObject json, @Nonnull String key) {
        JsonElement e = get(json, key);
        if (e == null) return null;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw bad(key, "a string", e);
        return e.getAsString();
    }

    public static double number(@Nonnull JsonObject json, @Nonnull String key, double fallback) {
        JsonElement e = get(json, key);
        if (e == null) return fallback;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw bad(key, "a number", e);
        return e.getAsDouble();
    }

    public static boolean bool(@Nonnull JsonObject json, @Nonnull String key, boolean fallback) {
        JsonElement e = get(json, key);
        if (e == null) return fallback;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw bad(key, "a boolean", e);
        return e.getAsBoolean();
    }

    @Nullable
    public static JsonObject object(@Nonnull JsonObject json, @Nonnull String key) {
        JsonElement e = get(json, key);
        if (e == null) return null;
        if (!e.isJsonObject()) throw bad(key, "an object", e);
        return e.getAsJsonObject();
    }

    @Nullable
    public static String[] strings(@Nonnull JsonObject json, @Nonnull String key) {
        JsonElement e = get(json, key);
        return e == null ? null : toStrings(key, e);
    }

    /** An object of strings, e.g. {"Force_Power": "Root_X"}. */
    @Nonnull
    public static Map<String, String> stringMap(@Nonnull JsonObject json, @Nonnull String key) {
        Map<String, String> out = new LinkedHashMap<>();
        JsonObject obj = object(json, key);
        if (obj != null) obj.entrySet().forEach(en -> out.put(en.getKey(), string(obj, en.getKey())));
        return out;
    }

    /** An object of string arrays (a single string counts as one), e.g. tags {"Family": ["Lightsaber"]}. */
    @Nonnull
    public static Map<String, String[]> stringArrayMap(@Nonnull JsonObject json, @Nonnull String key) {
        Map<String, String[]> out = new LinkedHashMap<>();
        JsonObject obj = object(json, key);
        if (obj != null) obj.entrySet().forEach(en -> out.put(en.getKey(), toStrings(key + "." + en.getKey(), en.getValue())));
        return out;
    }

    /** A copy of base with the keys of overrides put over it. */
    @Nonnull
    public static JsonObject merge(@Nonnull JsonObject base, @Nonnull JsonObject overrides) {
        JsonObject out = base.deepCopy();
        overrides.entrySet().forEach(en -> out.add(en.getKey(), en.getValue().deepCopy()));
        return out;
    }

    private static String[] toStrings(String key, JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new String[]{e.getAsString()};
        if (!e.isJsonArray()) throw bad(key, "an array of strings", e);
        JsonArray array = e.getAsJsonArray();
        String[] out = new String[array.size()];
        for (int i = 0; i < out.length; i++) {
            JsonElement v = array.get(i);
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) throw bad(key, "an array of strings", e);
            out[i] = v.getAsString();
        }
        return out;
    }

    private static IllegalArgumentException bad(String key, String kind, JsonElement e) {
        return new IllegalArgumentException("\"" + key + "\" must be " + kind + ", got " + e);
    }
}
