/*
 * Stores the force ability ids a player has learned, per entity, and serializes them as a string
 * array. Decoding appends the ids into an ordered set, and encoding copies that set back to an
 * array. Callers read a read-only view or replace the whole set.
 */
package de.minonix.orbisgalactic.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.Main;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlayerForceData implements Component<EntityStore> {
    @Nonnull
    public static final BuilderCodec<PlayerForceData> CODEC = BuilderCodec.builder(PlayerForceData.class, PlayerForceData::new)
            .append(new KeyedCodec<>("LearnedForceAbilities", new ArrayCodec<>(Codec.STRING, String[]::new)),
                    (data, abilityIds) -> {
                        // A missing or null array leaves the set empty instead of failing the
                        // decode.
                        if (abilityIds == null) {
                            return;
                        }
                        // Duplicates collapse and first-seen order is kept, so a saved array a, b,
                        // a loads as a, b.
                        Collections.addAll(data.learnedAbilityIds, abilityIds);
                    },
                    data -> data.learnedAbilityIds.toArray(String[]::new))
            .add()
            .build();

    @Nonnull
    private final LinkedHashSet<String> learnedAbilityIds = new LinkedHashSet<>();

    public static ComponentType<EntityStore, PlayerForceData> getComponentType() {
        return Main.get().getPlayerForceDataComponentType();
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        PlayerForceData clone = new PlayerForceData();
        // The ids are copied into the clone's own set, so later edits to either instance do not
        // reach the other.
        clone.learnedAbilityIds.addAll(this.learnedAbilityIds);
        return clone;
    }

    @Nonnull
    public Set<String> getLearnedAbilityIds() {
        // The view cannot be modified, so changes must go through setLearnedAbilityIds.
        return Collections.unmodifiableSet(this.learnedAbilityIds);
    }

    public void setLearnedAbilityIds(@Nonnull Set<String> abilityIds) {
        // Clearing first makes this a full replacement rather than a merge.
        this.learnedAbilityIds.clear();
        this.learnedAbilityIds.addAll(abilityIds);
    }
}
