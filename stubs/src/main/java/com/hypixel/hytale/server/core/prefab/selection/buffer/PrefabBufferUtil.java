// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.prefab.selection.buffer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.BsonJson;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.prefab.selection.buffer.impl.IPrefabBuffer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Loads prefab files (JSON) and keeps them by path. A file holds "blocks": [{"name", "x", "y", "z", "rotation", "filler",
 * "support", "components": {"Components": {id: {...}}}}], "entities": [{"x", "y", "z", "yaw", "Components": {id: {...}}}]
 * and "children": [{"x", "y", "z", "path"}], in prefab coordinates. Blocks whose type is not among the assets, and
 * components whose id is not registered with a codec, are left out.
 */
public final class PrefabBufferUtil {
    private static final Map<Path, IPrefabBuffer> CACHE = new ConcurrentHashMap<>();

    private PrefabBufferUtil() {
    }

    @Nonnull
    public static IPrefabBuffer getCached(@Nonnull Path path) throws IOException {
        IPrefabBuffer cached = CACHE.get(path);
        if (cached != null) return cached;
        JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
        IPrefabBuffer buffer = new JsonPrefabBuffer(root);
        CACHE.put(path, buffer);
        return buffer;
    }

    private record Block(int x, int y, int z, int id, @Nullable Holder<ChunkStore> holder, int support, int rotation, int filler) {
    }

    private record Entity(Vector3d position, float yaw, Holder<EntityStore> holder) {
    }

    private record Child(int x, int y, int z, String path) {
    }

    private static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : 0;
    }

    private static double number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsDouble() : 0.0;
    }

    @Nullable
    private static <E> Holder<E> components(@Nullable JsonElement components, @Nonnull ComponentRegistry<E> registry) {
        if (components == null || !components.isJsonObject()) return null;
        Holder<E> holder = registry.newHolder();
        for (Map.Entry<String, JsonElement> entry : components.getAsJsonObject().entrySet()) {
            ComponentType<E, ?> type = registry.getComponentType(entry.getKey());
            if (type != null && type.getCodec() != null) put(holder, type, entry.getValue());
        }
        return holder;
    }

    private static <E, T extends Component<E>> void put(Holder<E> holder, ComponentType<E, T> type, JsonElement json) {
        Codec<T> codec = type.getCodec();
        T value = codec == null ? null : codec.decode(BsonJson.toBson(json), new ExtraInfo());
        if (value != null) holder.putComponent(type, value);
    }

    private static final class JsonPrefabBuffer implements IPrefabBuffer {
        // Blocks by column (x, z), in file order within a column.
        private final Map<Long, List<Block>> columns = new TreeMap<>();
        private final List<Entity> entities = new ArrayList<>();
        private final List<Child> children = new ArrayList<>();

        JsonPrefabBuffer(@Nonnull JsonObject root) {
            if (root.has("blocks")) for (JsonElement e : root.getAsJsonArray("blocks")) {
                JsonObject b = e.getAsJsonObject();
                String name = b.has("name") ? b.get("name").getAsString() : "Empty";
                int id = name.equals("Empty") || name.equals("Air") ? 0 : BlockType.getAssetMap().getIndex(name);
                if (id < 0) continue;
                JsonElement components = b.has("components") && b.get("components").isJsonObject() ? b.getAsJsonObject("components").get("Components") : null;
                Block block = new Block(integer(b, "x"), integer(b, "y"), integer(b, "z"), id, components(components, ChunkStore.REGISTRY),
                        integer(b, "support"), integer(b, "rotation"), integer(b, "filler"));
                this.columns.computeIfAbsent(key(block.x, block.z), k -> new ArrayList<>()).add(block);
            }
            if (root.has("entities")) for (JsonElement e : root.getAsJsonArray("entities")) {
                JsonObject o = e.getAsJsonObject();
                Holder<EntityStore> holder = components(o.get("Components"), EntityStore.REGISTRY);
                this.entities.add(new Entity(new Vector3d(number(o, "x"), number(o, "y"), number(o, "z")), (float) number(o, "yaw"),
                        holder != null ? holder : EntityStore.REGISTRY.newHolder()));
            }
            if (root.has("children")) for (JsonElement e : root.getAsJsonArray("children")) {
                JsonObject o = e.getAsJsonObject();
                this.children.add(new Child(integer(o, "x"), integer(o, "y"), integer(o, "z"), o.get("path").getAsString()));
            }
        }

        private static long key(int x, int z) {
            return ((long) x << 32) | (z & 0xFFFFFFFFL);
        }

        @Override
        public <T extends PrefabBufferCall> void forEach(@Nonnull ColumnPredicate<T> columnPredicate, @Nonnull BlockConsumer<T> blockConsumer,
                                                         @Nullable EntityConsumer<T> entityConsumer, @Nullable ChildConsumer<T> childConsumer,
                                                         @Nonnull T call) {
            PrefabRotation r = call.getRotation();
            for (List<Block> column : this.columns.values()) {
                Block first = column.getFirst();
                int cx = r.rotateX(first.x, first.z);
                int cz = r.rotateZ(first.x, first.z);
                if (!columnPredicate.test(cx, cz, column.size(), call)) continue;
                for (Block b : column) {
                    blockConsumer.accept(cx, b.y, cz, b.id, b.holder == null ? null : b.holder.clone(), b.support,
                            r.getRotation(b.rotation), b.filler == 0 ? 0 : r.getFiller(b.filler), call, 0, 0);
                }
            }
            if (entityConsumer != null) {
                Map<Long, List<Holder<EntityStore>>> byColumn = new TreeMap<>();
                for (Entity e : this.entities) {
                    Vector3d position = new Vector3d(e.position);
                    r.rotate(position);
                    Holder<EntityStore> holder = e.holder.clone();
                    holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f(0.0f, e.yaw + r.getYaw(), 0.0f)));
                    byColumn.computeIfAbsent(key((int) Math.floor(position.x), (int) Math.floor(position.z)), k -> new ArrayList<>()).add(holder);
                }
                for (Map.Entry<Long, List<Holder<EntityStore>>> entry : byColumn.entrySet()) {
                    @SuppressWarnings("unchecked")
                    Holder<EntityStore>[] holders = entry.getValue().toArray(new Holder[0]);
                    entityConsumer.accept((int) (entry.getKey() >> 32), (int) (long) entry.getKey(), holders, call);
                }
            }
            if (childConsumer != null) {
                for (Child c : this.children) childConsumer.accept(r.rotateX(c.x, c.z), c.y, r.rotateZ(c.x, c.z), c.path, call);
            }
        }
    }
}
