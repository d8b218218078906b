// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One section of an entity's inventory (hotbar, storage, backpack, utility), each its own component holding a container. */
public abstract class InventoryComponent implements Component<EntityStore> {
    public static final List<ComponentType<EntityStore, ? extends InventoryComponent>> HOTBAR_STORAGE_BACKPACK =
            List.of(Hotbar.getComponentType(), Storage.getComponentType(), Backpack.getComponentType());
    public static final List<ComponentType<EntityStore, ? extends InventoryComponent>> HOTBAR_FIRST = HOTBAR_STORAGE_BACKPACK;
    public static final List<ComponentType<EntityStore, ? extends InventoryComponent>> STORAGE_HOTBAR_BACKPACK =
            List.of(Storage.getComponentType(), Hotbar.getComponentType(), Backpack.getComponentType());
    public static final List<ComponentType<EntityStore, ? extends InventoryComponent>> BACKPACK_STORAGE_HOTBAR =
            List.of(Backpack.getComponentType(), Storage.getComponentType(), Hotbar.getComponentType());
    public static final List<ComponentType<EntityStore, ? extends InventoryComponent>> EVERYTHING =
            List.of(Hotbar.getComponentType(), Storage.getComponentType(), Backpack.getComponentType(), Utility.getComponentType());

    // Registered apart from the sections so that class initialisation order does not matter.
    private static final class Types {
        static final ComponentType<EntityStore, Hotbar> HOTBAR = EntityStore.REGISTRY.registerComponent(Hotbar.class, Hotbar::new);
        static final ComponentType<EntityStore, Storage> STORAGE = EntityStore.REGISTRY.registerComponent(Storage.class, Storage::new);
        static final ComponentType<EntityStore, Backpack> BACKPACK = EntityStore.REGISTRY.registerComponent(Backpack.class, Backpack::new);
        static final ComponentType<EntityStore, Utility> UTILITY = EntityStore.REGISTRY.registerComponent(Utility.class, Utility::new);
    }

    protected final SimpleItemContainer inventory;
    protected byte activeSlot;

    protected InventoryComponent(int capacity) {
        this.inventory = new SimpleItemContainer((short) capacity);
    }

    @Nonnull
    public ItemContainer getInventory() {
        return inventory;
    }

    public byte getActiveSlot() {
        return activeSlot;
    }

    public void setActiveSlot(byte slot) {
        if (slot < 0 || slot >= inventory.getCapacity()) throw new IllegalArgumentException("No slot " + slot);
        this.activeSlot = slot;
    }

    @Nullable
    public ItemStack getActiveItem() {
        return inventory.getItemStack(activeSlot);
    }

    @Override
    public abstract InventoryComponent clone();

    protected <T extends InventoryComponent> T copyInto(T copy) {
        for (short i = 0; i < inventory.getCapacity(); i++) copy.inventory.setItemStackForSlot(i, inventory.getItemStack(i));
        copy.activeSlot = activeSlot;
        return copy;
    }

    /** The item in the active hotbar slot (the hand), or null. */
    @Nullable
    public static ItemStack getItemInHand(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        Hotbar hotbar = accessor.getComponent(ref, Hotbar.getComponentType());
        return hotbar == null ? null : hotbar.getActiveItem();
    }

    /** The entity's sections of these kinds that it has, as one container in this order. */
    @Nonnull
    public static CombinedItemContainer getCombined(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull List<ComponentType<EntityStore, ? extends InventoryComponent>> sections) {
        List<ItemContainer> containers = new ArrayList<>();
        for (ComponentType<EntityStore, ? extends InventoryComponent> type : sections) {
            InventoryComponent section = accessor.getComponent(ref, type);
            if (section != null) containers.add(section.getInventory());
        }
        return new CombinedItemContainer(containers.toArray(ItemContainer[]::new));
    }

    /** Gives a new entity (e.g. a joining player) all the empty sections. */
    public static void addSections(@Nonnull Holder<EntityStore> holder) {
        for (ComponentType<EntityStore, ? extends InventoryComponent> type : EVERYTHING) holder.ensureComponent(type);
    }

    public static final class Hotbar extends InventoryComponent {
        public Hotbar() {
            super(9);
        }

        public static ComponentType<EntityStore, Hotbar> getComponentType() {
            return Types.HOTBAR;
        }

        @Override
        public Hotbar clone() {
            return copyInto(new Hotbar());
        }
    }

    public static final class Storage extends InventoryComponent {
        public Storage() {
            super(36);
        }

        public static ComponentType<EntityStore, Storage> getComponentType() {
            return Types.STORAGE;
        }

        @Override
        public Storage clone() {
            return copyInto(new Storage());
        }
    }

    public static final class Backpack extends InventoryComponent {
        public Backpack() {
            super(0);
        }

        public static ComponentType<EntityStore, Backpack> getComponentType() {
            return Types.BACKPACK;
        }

        @Override
        public Backpack clone() {
            return copyInto(new Backpack());
        }
    }

    /** The utility slots; the active one holds e.g. the force focus whose power the trigger interaction runs. */
    public static final class Utility extends InventoryComponent {
        public Utility() {
            super(4);
        }

        public static ComponentType<EntityStore, Utility> getComponentType() {
            return Types.UTILITY;
        }

        @Override
        public Utility clone() {
            return copyInto(new Utility());
        }
    }
}
