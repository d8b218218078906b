// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** An entity's own way out of the instance it is in. */
public class InstanceEntityConfig implements Component<EntityStore> {
    public static final BuilderCodec<InstanceEntityConfig> CODEC = BuilderCodec.builder(InstanceEntityConfig.class, InstanceEntityConfig::new)
            .addField(new KeyedCodec<>("ReturnPoint", WorldReturnPoint.CODEC), (o, v) -> o.returnPoint = v, o -> o.returnPoint)
            .build();
    private static final ComponentType<EntityStore, InstanceEntityConfig> TYPE =
            EntityStore.REGISTRY.registerComponent(InstanceEntityConfig.class, "InstanceEntityConfig", CODEC, InstanceEntityConfig::new);

    @Nullable
    private WorldReturnPoint returnPoint;

    public static ComponentType<EntityStore, InstanceEntityConfig> getComponentType() {
        return TYPE;
    }

    @Nullable
    public WorldReturnPoint getReturnPoint() {
        return this.returnPoint;
    }

    public void setReturnPoint(@Nullable WorldReturnPoint returnPoint) {
        this.returnPoint = returnPoint;
    }

    @Override
    public InstanceEntityConfig clone() {
        InstanceEntityConfig copy = new InstanceEntityConfig();
        copy.returnPoint = this.returnPoint;
        return copy;
    }
}
