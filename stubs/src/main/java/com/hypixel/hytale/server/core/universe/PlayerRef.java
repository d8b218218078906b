// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.PacketHandler;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * A connected player, across worlds: its entity is in one world's store (getReference) or, between worlds, held
 * here as a Holder. What is sent to the player (messages, packets, effects) is recorded.
 */
public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = EntityStore.REGISTRY.registerComponent(PlayerRef.class, () -> null);

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler = new PacketHandler();
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final List<World.Effect> effects = new CopyOnWriteArrayList<>();
    @Nullable
    private volatile Holder<EntityStore> holder;
    @Nullable
    private volatile Ref<EntityStore> reference;
    @Nullable
    private volatile World world;

    /** The holder is the player's entity; this PlayerRef is put in it. */
    public PlayerRef(@Nonnull UUID uuid, @Nonnull String username, @Nonnull Holder<EntityStore> holder) {
        this.uuid = uuid;
        this.username = username;
        holder.putComponent(TYPE, this);
        this.holder = holder;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public UUID getUuid() {
        return this.uuid;
    }

    @Nonnull
    public String getUsername() {
        return this.username;
    }

    @Nullable
    public Ref<EntityStore> getReference() {
        return this.reference;
    }

    @Nonnull
    public PacketHandler getPacketHandler() {
        return this.packetHandler;
    }

    public void sendMessage(@Nonnull Message message) {
        this.messages.add(message);
    }

    /** Returns the messages sent since the last call and forgets them. */
    @Nonnull
    public synchronized List<Message> drainMessages() {
        List<Message> out = new ArrayList<>(this.messages);
        this.messages.removeAll(out);
        return out;
    }

    public void recordEffect(@Nonnull World.Effect effect) {
        this.effects.add(effect);
    }

    @Nonnull
    public List<World.Effect> getEffects() {
        return List.copyOf(this.effects);
    }

    /** Takes the player's entity out of its world's store (on that world's thread); the entity is held here until a world adds it. */
    public void removeFromStore() {
        Ref<EntityStore> ref = this.reference;
        if (ref == null || !ref.isValid()) throw new IllegalStateException("Player " + this.username + " is in no world");
        Store<EntityStore> store = ref.getStore();
        this.holder = store.copyEntity(ref);
        store.removeEntity(ref, RemoveReason.UNLOAD);
        this.reference = null;
        World left = this.world;
        this.world = null;
        if (left != null) left.onPlayerRemoved(this);
    }

    /** Adds the held entity to the world's store at the transform (World.addPlayer calls it on the world's thread). */
    @Nonnull
    public Ref<EntityStore> addToStore(@Nonnull World world, @Nonnull Transform transform) {
        Holder<EntityStore> entity = this.holder;
        if (entity == null) throw new IllegalStateException("Player " + this.username + " is still in world " + this.world);
        TransformComponent position = entity.getComponent(TransformComponent.getComponentType());
        if (position == null) {
            entity.putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(transform.getPosition()), new Rotation3f(transform.getRotation())));
        } else {
            position.setPosition(new Vector3d(transform.getPosition()));
            position.setRotation(new Rotation3f(transform.getRotation()));
        }
        this.holder = null;
        this.world = world;
        Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(entity, AddReason.LOAD);
        this.reference = ref;
        return ref;
    }

    /** A player is one object across worlds and copies of its entity: the copy is this same PlayerRef. */
    @Override
    public PlayerRef clone() {
        return this;
    }

    @Override
    public String toString() {
        return "PlayerRef{" + this.username + "}";
    }
}
