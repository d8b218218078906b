// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.collision;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.joml.Vector3d;

/**
 * Finds the entity that a box moving by a displacement meets first. Candidates are entities with a TransformComponent
 * and a BoundingBox that are not Intangible, dropped items or projectiles; entities it already overlaps are left out.
 */
public class EntityRefCollisionProvider {
    private final List<EntityContactData> contacts = new ArrayList<>();

    /** Keeps the nearest contact (if any) and returns its fraction of the displacement, or -1. */
    public double computeNearest(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Box box, @Nonnull Vector3d position,
                                 @Nonnull Vector3d displacement, @Nullable Ref<EntityStore> ignoreSelf, @Nullable Ref<EntityStore> ignoreOther) {
        clear();
        Store<EntityStore> store = accessor instanceof CommandBuffer<EntityStore> cb ? cb.getStore()
                : (accessor instanceof Store<EntityStore> s ? s : null);
        if (store == null) return -1;
        Query<EntityStore> query = Archetype.of(TransformComponent.getComponentType(), BoundingBox.getComponentType());
        double best = Double.POSITIVE_INFINITY;
        Ref<EntityStore> bestRef = null;
        for (Ref<EntityStore> ref : store.getRefs(query)) {
            if (!ref.isValid() || ref.equals(ignoreSelf) || ref.equals(ignoreOther)) continue;
            Archetype<EntityStore> archetype = store.getArchetype(ref);
            if (archetype.contains(Intangible.getComponentType()) || archetype.contains(ItemComponent.getComponentType())
                    || archetype.contains(StandardPhysicsProvider.getComponentType())) continue;
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            BoundingBox bb = store.getComponent(ref, BoundingBox.getComponentType());
            if (transform == null || bb == null) continue;
            Vector3d p = transform.getPosition();
            double t = CollisionMath.sweepAABB(box, position, displacement, bb.getBoundingBox(), p.x, p.y, p.z);
            if (t < 0 || t >= best) continue;
            if (t == 0 && overlaps(box, position, bb.getBoundingBox(), p)) continue;
            best = t;
            bestRef = ref;
        }
        if (bestRef == null) return -1;
        contacts.add(new EntityContactData(bestRef, new Vector3d(displacement).mul(best).add(position), best));
        return best;
    }

    private static boolean overlaps(Box a, Vector3d pa, Box b, Vector3d pb) {
        return pa.x + a.min.x < pb.x + b.max.x && pa.x + a.max.x > pb.x + b.min.x
                && pa.y + a.min.y < pb.y + b.max.y && pa.y + a.max.y > pb.y + b.min.y
                && pa.z + a.min.z < pb.z + b.max.z && pa.z + a.max.z > pb.z + b.min.z;
    }

    public int getCount() {
        return contacts.size();
    }

    @Nonnull
    public EntityContactData getContact(int index) {
        return contacts.get(index);
    }

    public void clear() {
        contacts.clear();
    }
}
