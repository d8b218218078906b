// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Entities kept with a section until its chunk is stored; then the world adds them to its entity store. */
public class EntitySection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, EntitySection> TYPE = ChunkStore.REGISTRY.registerComponent(EntitySection.class, EntitySection::new);

    private final List<Holder<EntityStore>> holders = new ArrayList<>();

    public static ComponentType<ChunkStore, EntitySection> getComponentType() {
        return TYPE;
    }

    public void addEntityHolder(@Nonnull Holder<EntityStore> holder) {
        this.holders.add(holder);
    }

    /** Returns the entity holders kept here and forgets them. */
    @Nonnull
    public List<Holder<EntityStore>> takeEntityHolders() {
        List<Holder<EntityStore>> out = new ArrayList<>(this.holders);
        this.holders.clear();
        return out;
    }

    @Override
    public EntitySection clone() {
        EntitySection copy = new EntitySection();
        for (Holder<EntityStore> h : this.holders) copy.holders.add(h.clone());
        return copy;
    }
}
