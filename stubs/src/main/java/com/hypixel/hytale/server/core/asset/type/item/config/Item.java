// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import com.hypixel.hytale.server.core.asset.JsonFields;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An item, from Server/Item/.../<Id>.json. Fields read: Tags {Name: [Values]}, Categories, SubCategory,
 * TranslationProperties {Name, Description}, Model, Texture, Icon, Scale, PlayerAnimationsId, Reticle, SoundEventId,
 * DroppedItemAnimation, Quality (an ItemQuality id), MaxStack (default 100), MaxDurability, BlockType (the block id it
 * places), Interactions {Primary|Secondary|Use|Ability: RootInteraction id}, InteractionVars {Name: RootInteraction id},
 * Consumable, Variant, the sections Weapon, Armor, Tool, Glider, PortalKey, Container, BuilderTool, BlockSelectorTool,
 * Utility {Usable}, and State {StateName: {fields that differ}}: each state is an item of its own, "*<Id>_State_<State>".
 */
public class Item {
    private static JsonAssetMap<Item> assetMap;

    private final String id;
    private final JsonObject json;
    @Nullable
    private final String baseId;
    @Nullable
    private final String state;
    private final AssetExtraInfo.Data data;
    private final Map<InteractionType, String> interactions = new EnumMap<>(InteractionType.class);

    public Item(@Nonnull String id, @Nonnull JsonObject json, @Nullable String baseId, @Nullable String state) {
        this.id = id;
        this.json = json;
        this.baseId = baseId;
        this.state = state;
        this.data = new AssetExtraInfo.Data(id, baseId, JsonFields.stringArrayMap(json, "Tags"), null);
        JsonFields.stringMap(json, "Interactions").forEach((type, root) -> interactions.put(InteractionType.valueOf(type), root));
    }

    @Nonnull
    public static synchronized JsonAssetMap<Item> getAssetMap() {
        if (assetMap == null) {
            JsonAssetMap<Item> map = new JsonAssetMap<>();
            com.hypixel.hytale.server.core.asset.AssetPacks.load("Item").forEach((id, json) -> {
                map.add(id, new Item(id, without(json, "State"), null, null));
                JsonObject states = JsonFields.object(json, "State");
                if (states != null) {
                    for (String s : states.keySet()) {
                        JsonObject variant = JsonFields.merge(without(json, "State"), JsonFields.object(states, s));
                        map.add(stateId(id, s), new Item(stateId(id, s), variant, id, s));
                    }
                }
            });
            assetMap = map;
        }
        return assetMap;
    }

    private static JsonObject without(JsonObject json, String key) {
        JsonObject copy = json.deepCopy();
        copy.remove(key);
        return copy;
    }

    private static String stateId(String id, String state) {
        return "*" + id + "_State_" + state;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public AssetExtraInfo.Data getData() {
        return data;
    }

    /** This item is a state variant of another one. */
    public boolean isState() {
        return state != null;
    }

    /** The state that the given item is of this item's family (the base item or one of its states), or null. */
    @Nullable
    public String getStateForItem(@Nullable Item item) {
        if (item == null) return null;
        String family = baseId != null ? baseId : id;
        String itemFamily = item.baseId != null ? item.baseId : item.id;
        return family.equals(itemFamily) ? item.state : null;
    }

    /** The id of this item's state variant, or null if its family has no such state. */
    @Nullable
    public String getItemIdForState(@Nonnull String state) {
        String stateId = stateId(baseId != null ? baseId : id, state);
        return getAssetMap().getAsset(stateId) != null ? stateId : null;
    }

    public boolean isVariant() {
        return JsonFields.bool(json, "Variant", false);
    }

    public boolean isConsumable() {
        return JsonFields.bool(json, "Consumable", false);
    }

    public int getMaxStack() {
        return (int) JsonFields.number(json, "MaxStack", 100);
    }

    public double getMaxDurability() {
        return JsonFields.number(json, "MaxDurability", 0);
    }

    public float getScale() {
        return (float) JsonFields.number(json, "Scale", 1);
    }

    /** Index of the item's Quality in ItemQuality's asset map (Integer.MIN_VALUE when it names none). */
    public int getQualityIndex() {
        return ItemQuality.getAssetMap().getIndex(JsonFields.string(json, "Quality"));
    }

    @Nullable
    public String[] getCategories() {
        return JsonFields.strings(json, "Categories");
    }

    @Nullable
    public String getSubCategory() {
        return JsonFields.string(json, "SubCategory");
    }

    @Nullable
    public ItemTranslationProperties getTranslationProperties() {
        JsonObject t = JsonFields.object(json, "TranslationProperties");
        return t == null ? null : new ItemTranslationProperties(JsonFields.string(t, "Name"), JsonFields.string(t, "Description"));
    }

    @Nonnull
    public String getTranslationKey() {
        ItemTranslationProperties t = getTranslationProperties();
        return t != null && t.getName() != null ? t.getName() : "server.items." + (baseId != null ? baseId : id) + ".name";
    }

    @Nonnull
    public String getDescriptionTranslationKey() {
        ItemTranslationProperties t = getTranslationProperties();
        return t != null && t.getDescription() != null ? t.getDescription() : "server.items." + (baseId != null ? baseId : id) + ".description";
    }

    @Nullable
    public String getModel() {
        return JsonFields.string(json, "Model");
    }

    @Nullable
    public String getTexture() {
        return JsonFields.string(json, "Texture");
    }

    @Nullable
    public String getIcon() {
        return JsonFields.string(json, "Icon");
    }

    @Nullable
    public String getPlayerAnimationsId() {
        return JsonFields.string(json, "PlayerAnimationsId");
    }

    @Nullable
    public String getReticleId() {
        return JsonFields.string(json, "Reticle");
    }

    @Nullable
    public String getSoundEventId() {
        return JsonFields.string(json, "SoundEventId");
    }

    @Nullable
    public String getDroppedItemAnimation() {
        return JsonFields.string(json, "DroppedItemAnimation");
    }

    /** The block this item places, or null. */
    @Nullable
    public String getBlockId() {
        return JsonFields.string(json, "BlockType");
    }

    public boolean hasBlockType() {
        return getBlockId() != null;
    }

    /** Interaction type -> RootInteraction id run when the item is used that way. */
    @Nonnull
    public Map<InteractionType, String> getInteractions() {
        return Collections.unmodifiableMap(interactions);
    }

    /** Named RootInteraction ids that interactions look up (e.g. "Force_Power"). */
    @Nonnull
    public Map<String, String> getInteractionVars() {
        return Collections.unmodifiableMap(JsonFields.stringMap(json, "InteractionVars"));
    }

    // The item's config sections, as written in its JSON (null when absent).
    @Nullable
    public JsonObject getWeapon() {
        return JsonFields.object(json, "Weapon");
    }

    @Nullable
    public JsonObject getArmor() {
        return JsonFields.object(json, "Armor");
    }

    @Nullable
    public JsonObject getTool() {
        return JsonFields.object(json, "Tool");
    }

    @Nullable
    public JsonObject getGlider() {
        return JsonFields.object(json, "Glider");
    }

    @Nullable
    public JsonObject getPortalKey() {
        return JsonFields.object(json, "PortalKey");
    }

    @Nullable
    public JsonObject getItemStackContainerConfig() {
        return JsonFields.object(json, "Container");
    }

    @Nullable
    public JsonObject getBuilderTool() {
        return JsonFields.object(json, "BuilderTool");
    }

    @Nullable
    public JsonObject getBlockSelectorToolData() {
        return JsonFields.object(json, "BlockSelectorTool");
    }

    @Nonnull
    public Utility getUtility() {
        JsonObject u = JsonFields.object(json, "Utility");
        return new Utility(u != null && JsonFields.bool(u, "Usable", false));
    }

    public record Utility(boolean usable) {
        public boolean isUsable() {
            return usable;
        }
    }

    @Override
    public String toString() {
        return "Item{" + id + "}";
    }
}
