// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.npc.role;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.JsonFields;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.asset.builder.Builder;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.instructions.Action;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An NPC role, from Server/NPCRole/<Id>.json: Appearance (a ModelAsset id), MaxHealth, Hitbox {Width, Height}
 * (default 0.6 x 1.8), InteractionActions [{"Type": "<core component type>", ...}] run when a player interacts, and
 * Attack (a root interaction id) with AttackRange (blocks, default 16) and AttackInterval (seconds, default 2), run by
 * RoleAttackSystem.
 */
public class Role {
    private final String roleName;
    private final int index;
    private final JsonObject json;
    @Nullable
    private List<Action> interactionActions;

    public Role(@Nonnull String roleName, int index, @Nonnull JsonObject json) {
        this.roleName = roleName;
        this.index = index;
        this.json = json;
    }

    @Nonnull
    public String getRoleName() {
        return roleName;
    }

    public int getIndex() {
        return index;
    }

    @Nullable
    public String getAppearance() {
        return JsonFields.string(json, "Appearance");
    }

    /** The health this role's NPCs start with; NaN when the role keeps the default. */
    public float getMaxHealth() {
        return (float) JsonFields.number(json, "MaxHealth", Float.NaN);
    }

    public double getHitboxWidth() {
        JsonObject hitbox = JsonFields.object(json, "Hitbox");
        return hitbox == null ? 0.6 : JsonFields.number(hitbox, "Width", 0.6);
    }

    public double getHitboxHeight() {
        JsonObject hitbox = JsonFields.object(json, "Hitbox");
        return hitbox == null ? 1.8 : JsonFields.number(hitbox, "Height", 1.8);
    }

    @Nullable
    public String getAttack() {
        return JsonFields.string(json, "Attack");
    }

    public double getAttackRange() {
        return JsonFields.number(json, "AttackRange", 16);
    }

    public double getAttackInterval() {
        return JsonFields.number(json, "AttackInterval", 2);
    }

    /** Built on first use through the core component types registered with NPCPlugin. */
    @Nonnull
    public synchronized List<Action> getInteractionActions() {
        if (interactionActions == null) {
            List<Action> actions = new ArrayList<>();
            JsonElement list = json.get("InteractionActions");
            if (list != null && !list.isJsonNull()) {
                if (!list.isJsonArray()) throw new IllegalArgumentException(roleName + ": \"InteractionActions\" must be an array");
                for (JsonElement e : list.getAsJsonArray()) {
                    if (!e.isJsonObject()) throw new IllegalArgumentException(roleName + ": an action must be an object, got " + e);
                    String type = JsonFields.string(e.getAsJsonObject(), "Type");
                    Builder<?> builder = type == null ? null : NPCPlugin.get().newBuilder(type);
                    if (builder == null) throw new IllegalArgumentException(roleName + ": unknown action type " + type);
                    Object built = builder.readConfig(e.getAsJsonObject()).build(new BuilderSupport(roleName));
                    if (!(built instanceof Action action)) throw new IllegalArgumentException(roleName + ": " + type + " is not an action");
                    actions.add(action);
                }
            }
            interactionActions = List.copyOf(actions);
        }
        return interactionActions;
    }

    @Override
    public String toString() {
        return "Role{" + roleName + "}";
    }
}
