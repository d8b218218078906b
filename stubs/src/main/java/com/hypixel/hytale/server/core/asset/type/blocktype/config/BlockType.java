// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.AssetPacks;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import com.hypixel.hytale.server.core.asset.JsonFields;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A block type, from Server/BlockType/.../<Id>.json. Block id 0 is EMPTY ("Empty", also found as "Air"). Fields read:
 * Tags, Group, Material (BlockMaterial, default Solid), Opacity (default 1 if solid, else 0), InteractionHint, Seats,
 * Beds, Bench, BlockListAssetId, PrefabListAssetId, CustomModel, CustomModelAnimation, TransitionTexture,
 * TransitionToGroups, AmbientSoundEventId, InteractionSoundEventId, HitboxType, InteractionHitboxType,
 * Interactions {Primary|Secondary|Use: RootInteraction id}, and State {Definitions: {StateName: {fields that differ}}}:
 * each state is a block type of its own, "*<Id>_State_Definitions_<State>".
 */
public class BlockType {
    public static final BlockType EMPTY = new BlockType("Empty", emptyJson(), null, null);
    private static JsonAssetMap<BlockType> assetMap;

    private final String id;
    private final JsonObject json;
    @Nullable
    private final String baseId;
    @Nullable
    private final String state;
    private final AssetExtraInfo.Data data;
    private final Map<InteractionType, String> interactions = new EnumMap<>(InteractionType.class);

    public BlockType(@Nonnull String id, @Nonnull JsonObject json, @Nullable String baseId, @Nullable String state) {
        this.id = id;
        this.json = json;
        this.baseId = baseId;
        this.state = state;
        this.data = new AssetExtraInfo.Data(id, baseId, JsonFields.stringArrayMap(json, "Tags"), null);
        JsonFields.stringMap(json, "Interactions").forEach((type, root) -> interactions.put(InteractionType.valueOf(type), root));
    }

    private static JsonObject emptyJson() {
        JsonObject json = new JsonObject();
        json.addProperty("Material", BlockMaterial.Empty.name());
        return json;
    }

    @Nonnull
    public static synchronized JsonAssetMap<BlockType> getAssetMap() {
        if (assetMap == null) {
            JsonAssetMap<BlockType> map = new JsonAssetMap<>();
            map.add(EMPTY.id, EMPTY);
            map.alias("Air", 0);
            AssetPacks.load("BlockType").forEach((id, json) -> {
                JsonObject base = json.deepCopy();
                base.remove("State");
                map.add(id, new BlockType(id, base, null, null));
                JsonObject stateSection = JsonFields.object(json, "State");
                JsonObject definitions = stateSection == null ? null : JsonFields.object(stateSection, "Definitions");
                if (definitions != null) {
                    for (String s : definitions.keySet()) {
                        String stateId = stateId(id, s);
                        map.add(stateId, new BlockType(stateId, JsonFields.merge(base, JsonFields.object(definitions, s)), id, s));
                    }
                }
            });
            assetMap = map;
        }
        return assetMap;
    }

    private static String stateId(String id, String state) {
        return "*" + id + "_State_Definitions_" + state;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public AssetExtraInfo.Data getData() {
        return data;
    }

    /** The state this block type is (e.g. "Idle"), or null for a base block type. */
    @Nullable
    public String getStateName() {
        return state;
    }

    /** The id of the block type that this block's family has for that state, or null if it has none. */
    @Nullable
    public String getBlockKeyForState(@Nonnull String state) {
        String stateId = stateId(baseId != null ? baseId : id, state);
        return getAssetMap().getAsset(stateId) != null ? stateId : null;
    }

    @Nonnull
    public BlockMaterial getMaterial() {
        String material = JsonFields.string(json, "Material");
        return material == null ? BlockMaterial.Solid : BlockMaterial.valueOf(material);
    }

    public int getOpacity() {
        return (int) JsonFields.number(json, "Opacity", getMaterial() == BlockMaterial.Solid ? 1 : 0);
    }

    /** The block entity components that a placed block of this type gets; the stand-in's block types declare none. */
    @Nullable
    public Holder<ChunkStore> getBlockEntity() {
        return null;
    }

    @Nonnull
    public Map<InteractionType, String> getInteractions() {
        return Collections.unmodifiableMap(interactions);
    }

    @Nullable
    public String getGroup() {
        return JsonFields.string(json, "Group");
    }

    @Nullable
    public String getInteractionHint() {
        return JsonFields.string(json, "InteractionHint");
    }

    @Nullable
    public JsonObject getSeats() {
        return JsonFields.object(json, "Seats");
    }

    @Nullable
    public JsonObject getBeds() {
        return JsonFields.object(json, "Beds");
    }

    @Nullable
    public JsonObject getBench() {
        return JsonFields.object(json, "Bench");
    }

    @Nullable
    public String getBlockListAssetId() {
        return JsonFields.string(json, "BlockListAssetId");
    }

    @Nullable
    public String getPrefabListAssetId() {
        return JsonFields.string(json, "PrefabListAssetId");
    }

    @Nullable
    public String getCustomModel() {
        return JsonFields.string(json, "CustomModel");
    }

    @Nullable
    public String getCustomModelAnimation() {
        return JsonFields.string(json, "CustomModelAnimation");
    }

    @Nullable
    public String getTransitionTexture() {
        return JsonFields.string(json, "TransitionTexture");
    }

    @Nullable
    public String[] getTransitionToGroups() {
        return JsonFields.strings(json, "TransitionToGroups");
    }

    @Nullable
    public String getAmbientSoundEventId() {
        return JsonFields.string(json, "AmbientSoundEventId");
    }

    @Nullable
    public String getInteractionSoundEventId() {
        return JsonFields.string(json, "InteractionSoundEventId");
    }

    @Nullable
    public String getHitboxType() {
        return JsonFields.string(json, "HitboxType");
    }

    @Nullable
    public String getInteractionHitboxType() {
        return JsonFields.string(json, "InteractionHitboxType");
    }

    @Override
    public String toString() {
        return "BlockType{" + id + "}";
    }
}
