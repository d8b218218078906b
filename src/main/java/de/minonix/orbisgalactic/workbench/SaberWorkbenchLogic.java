/*
 * Backs a saber-crafting workbench. It builds item stacks from a hilt owner, crystal color and
 * stance, checks and removes ingredients from a player's inventory, and checks whether the result
 * fits the player's preferred pickup container. The only shared mutable state is a concurrent map
 * that locks each workbench block to one player entity ref: tryAcquireWorkbenchLock should succeed
 * before use, and releaseWorkbenchLock must later get the same ref. spawnWorkbenchEntity returns
 * the preview entity ref that setWorkbenchModel updates and removeWorkbenchEntity deletes.
 * buildCameraSettings gives a fixed view, and playUiSound backs both craft sounds.
 */
package de.minonix.orbisgalactic.workbench;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.ApplyLookType;
import com.hypixel.hytale.protocol.ApplyMovementType;
import com.hypixel.hytale.protocol.AttachedToType;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.CanMoveType;
import com.hypixel.hytale.protocol.ColorLight;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.MouseInputTargetType;
import com.hypixel.hytale.protocol.MouseInputType;
import com.hypixel.hytale.protocol.MovementForceRotationType;
import com.hypixel.hytale.protocol.PickupLocation;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.PositionDistanceOffsetType;
import com.hypixel.hytale.protocol.PositionType;
import com.hypixel.hytale.protocol.RotationType;
import com.hypixel.hytale.protocol.ServerCameraSettings;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.ActiveAnimationComponent;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSettings;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.util.ModelHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Shared/wiederverwendbare Workbench-Hilfslogik.
 *
 * <p>
 * Diese Klasse haelt alles, was nicht direkt an ein bestimmtes UI-Event gebunden ist:
 * <ul>
 * <li>Item-Erzeugung</li>
 * <li>Inventar-Checks und Material-Abzug</li>
 * <li>Modell-/Vorschau-Logik</li>
 * <li>Kamera-Setup</li>
 * <li>Hilfsmechanik fuer Drehgriff-Index</li>
 * <li>Sound-Logik fuer Craft-Prozess</li>
 * </ul>
 */
public final class SaberWorkbenchLogic {
    /**
     * Both spawnWorkbenchEntity and setWorkbenchModel look this id up in the ModelAsset map; if it
     * is absent, spawning returns null and setWorkbenchModel sends the player a message instead of
     * updating.
     */
    public static final String DEFAULT_MODEL_ID = "MA_SaberWorkbench_Preview";
    /**
     * Resolved through playUiSound; an id missing from the SoundEvent asset map makes the sound
     * silently not play.
     */
    public static final String CRAFT_SOUND_EVENT_ID = "SFX_Player_Craft_Item_Inventory";
    public static final String CRAFT_FINISH_SOUND_EVENT_ID = "SFX_Weapon_Bench_Craft";
    public static final int CRAFT_DURATION_MS = 4000;
    public static final int CRAFT_PROGRESS_UPDATE_INTERVAL_MS = 100;
    public static final int CRAFT_SOUND_INTERVAL_MS = 1000;
    private static final byte DEFAULT_WORKBENCH_LIGHT_RADIUS = 0;
    /**
     * Key is the block position and value is the player ref holding the lock; ConcurrentHashMap
     * makes putIfAbsent and remove(key, value) atomic, so two players acquiring the same block at
     * once cannot both win.
     */
    private static final Map<WorkbenchKey, Ref<EntityStore>> ACTIVE_WORKBENCH_USERS = new ConcurrentHashMap<>();

    /**
     * Looked up by the exact, case-sensitive color name in setWorkbenchModel; a color not listed
     * yields a null light override that is passed on as is.
     */
    private static final Map<String, ColorLight> SABER_LIGHT_BY_COLOR = Map.of(
            "Blue",   new ColorLight((byte) 1, (byte) 1, (byte) 7, (byte) 7),
            "Gold",   new ColorLight((byte) 1, (byte) 7, (byte) 5, (byte) 1),
            "Green",  new ColorLight((byte) 1, (byte) 0, (byte) 7, (byte) 0),
            "Orange", new ColorLight((byte) 1, (byte) 7, (byte) 3, (byte) 0),
            "Purple", new ColorLight((byte) 1, (byte) 7, (byte) 0, (byte) 6),
            "Red",    new ColorLight((byte) 1, (byte) 7, (byte) 0, (byte) 0),
            "White",  new ColorLight((byte) 1, (byte) 7, (byte) 7, (byte) 7)
    );

    /**
     * Index order is what cycleHiltIndex walks through, and each name is concatenated into item
     * ids and asset paths, so renaming one changes those ids.
     */
    public static final String[] SABER_HILTS = {"Anakin", "Luke", "Maul"};
    /**
     * Stance only changes the recipe and ids for the Maul hilt; other owners ignore it.
     */
    public static final String[] SABER_STANCES = {"Single", "Double"};

    private SaberWorkbenchLogic() {
    }

    /**
     * Interner Key fuer aktive Workbenches anhand Blockkoordinaten.
     */
    private record WorkbenchKey(int x, int y, int z) {
    }

    /**
     * Erzeugt Griff-Item aktuelles Recipe-Format.
     */
    public static ItemStack createRequiredHiltItem(String owner) {
        // Single-hilt convenience overload.
        return createRequiredHiltItem(owner, 1);
    }

    public static ItemStack createRequiredHiltItem(String owner, int amount) {
        // Plain concatenation with no validation, e.g. owner "Luke" gives id
        // "OrbisGalactic_Lightsaber_Hilt_Luke"; an unknown owner produces an id that is not
        // checked here.
        return new ItemStack("OrbisGalactic_Lightsaber_Hilt_" + owner, amount);
    }

    /**
     * Sperrt eine Workbench fuer genau einen Spieler.
     */
    public static boolean tryAcquireWorkbenchLock(int blockX, int blockY, int blockZ, @Nonnull Ref<EntityStore> playerEntityRef) {
        // putIfAbsent returns null only when the block was free, so this is true just for the
        // first caller; a second acquire by the same player also returns false because the stored
        // value is non-null, so the lock is not reentrant.
        return ACTIVE_WORKBENCH_USERS.putIfAbsent(new WorkbenchKey(blockX, blockY, blockZ), playerEntityRef) == null;
    }

    /**
     * Gibt die Sperre wieder frei, nur wenn sie wirklich vom selben Spieler gehalten wird.
     */
    public static void releaseWorkbenchLock(int blockX, int blockY, int blockZ, @Nullable Ref<EntityStore> playerEntityRef) {
        // A null ref can never match a stored holder, so there is nothing to release.
        if (playerEntityRef == null) {
            return;
        }

        // The two-argument remove deletes the entry only while it still maps to an equal ref, so a
        // call from a player who does not hold the lock leaves another player's lock intact.
        ACTIVE_WORKBENCH_USERS.remove(new WorkbenchKey(blockX, blockY, blockZ), playerEntityRef);
    }

    /**
     * Erzeugt Kristall-Item aktuelles Recipe-Format.
     */
    public static ItemStack createRequiredCrystalItem(String color) {
        // Single-crystal convenience overload.
        return createRequiredCrystalItem(color, 1);
    }

    public static ItemStack createRequiredCrystalItem(String color, int amount) {
        // e.g. color "Red" gives "OrbisGalactic_Kyber_Crystal_Red".
        return new ItemStack("OrbisGalactic_Kyber_Crystal_" + color, amount);
    }

    public static int getRequiredHiltCount(String owner, String stance) {
        // Two hilts only for Maul with Double stance; every other combination needs one.
        return requiresDoubleRecipe(owner, stance) ? 2 : 1;
    }

    public static int getRequiredCrystalCount(String owner, String stance) {
        // Same rule as the hilt count, so a double saber needs two of each part.
        return requiresDoubleRecipe(owner, stance) ? 2 : 1;
    }

    public static List<ItemStack> createCraftingIngredients(String owner, String color, String stance) {
        // Immutable list, hilt first then crystal; e.g. Maul, Red, Double gives two Maul hilts and
        // two Red crystals, while Luke, Blue, Double gives one of each.
        return List.of(
                createRequiredHiltItem(owner, getRequiredHiltCount(owner, stance)),
                createRequiredCrystalItem(color, getRequiredCrystalCount(owner, stance))
        );
    }

    /**
     * Erzeugt Ergebnis-Item aktuelles Recipe-Format.
     */
    public static ItemStack createCraftingResultItem(String owner, String color, String stance) {
        // Only Maul ids carry the stance, e.g. Maul, Red, Double gives
        // "OrbisGalactic_Weapon_Lightsaber_Maul_Double_Red" while Luke, Blue, Double gives
        // "OrbisGalactic_Weapon_Lightsaber_Luke_Blue"; a null owner throws here.
        if (owner.equals("Maul")) owner = "Maul_" + stance;
        return new ItemStack("OrbisGalactic_Weapon_Lightsaber_" + owner + "_" + color);
    }

    public static boolean hasCraftingIngredients(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                 String owner, String color, String stance) {
        // Searches all inventory sections combined, so ingredients may sit anywhere the player
        // carries items.
        CombinedItemContainer everything = getCombinedEverything(store, ref);
        // Checks the whole list in one call, so both the hilt and the crystal amounts must be
        // removable for true.
        return everything.canRemoveItemStacks(createCraftingIngredients(owner, color, stance));
    }

    public static int countInventoryItem(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull ItemStack itemStack) {
        CombinedItemContainer everything = getCombinedEverything(store, ref);
        // Uses the given stack only as a matching predicate via isEquivalentType and returns the
        // counted total across all sections.
        return everything.countItemStacks(itemStack::isEquivalentType);
    }

    public static boolean removeCraftingIngredients(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                    String owner, String color, String stance) {
        CombinedItemContainer everything = getCombinedEverything(store, ref);
        // Returns the succeeded flag of the removal transaction; callers treat false as the
        // ingredients not having been taken.
        return everything.removeItemStacks(createCraftingIngredients(owner, color, stance)).succeeded();
    }

    private static boolean requiresDoubleRecipe(String owner, String stance) {
        // Constant-first equals keeps this null-tolerant for owner and stance.
        return "Maul".equals(owner) && "Double".equals(stance);
    }

    public static boolean canReceiveCraftingResult(@Nonnull Ref<EntityStore> playerEntityRef,
                                                   @Nonnull Store<EntityStore> store,
                                                   String owner, String color, String stance) {
        // A removed or stale player entity cannot receive anything.
        if (!playerEntityRef.isValid()) {
            return false;
        }

        // Entities without a Player component are rejected before touching inventory.
        Player player = store.getComponent(playerEntityRef, Player.getComponentType());
        if (player == null) {
            return false;
        }

        PlayerSettings playerSettings = store.getComponent(playerEntityRef, PlayerSettings.getComponentType());
        if (playerSettings == null) {
            // Missing settings fall back to defaults so a pickup location can still be chosen.
            playerSettings = PlayerSettings.defaults();
        }

        ItemStack result = createCraftingResultItem(owner, color, stance);
        // The result item's kind and the player's pickup preferences decide which combined
        // container is checked.
        ItemContainer pickupContainer = getContainerForItemPickup(store, playerEntityRef, result.getItem(), playerSettings);
        // Only tests for room; the item is not added here.
        return pickupContainer.canAddItemStack(result);
    }

    public static void playCraftingSound(@Nonnull Ref<EntityStore> playerEntityRef, @Nonnull Store<EntityStore> store) {
        playUiSound(playerEntityRef, store, CRAFT_SOUND_EVENT_ID);
    }

    public static void playCraftFinishSound(@Nonnull Ref<EntityStore> playerEntityRef, @Nonnull Store<EntityStore> store) {
        playUiSound(playerEntityRef, store, CRAFT_FINISH_SOUND_EVENT_ID);
    }

    @Nonnull
    private static CombinedItemContainer getCombinedEverything(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return InventoryComponent.getCombined(store, ref, InventoryComponent.EVERYTHING);
    }

    @Nonnull
    private static ItemContainer getItemContainerForPickupLocation(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                                   @Nonnull PickupLocation pickupLocation) {
        // Each branch returns a combined container whose section order follows the constant's
        // name; Storage starts with storage, Backpack starts with backpack, and any other location
        // starts with the hotbar.
        return switch (pickupLocation) {
            case Storage -> InventoryComponent.getCombined(store, ref, InventoryComponent.STORAGE_HOTBAR_BACKPACK);
            case Backpack -> InventoryComponent.getCombined(store, ref, InventoryComponent.BACKPACK_STORAGE_HOTBAR);
            default -> InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_STORAGE_BACKPACK);
        };
    }

    @Nonnull
    private static ItemContainer getContainerForItemPickup(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                           @Nonnull Item item, @Nonnull PlayerSettings playerSettings) {
        // Checks run in a fixed order and the first match wins: armor, then weapon or tool, then
        // usable, then block material.
        if (item.getArmor() != null) {
            return getItemContainerForPickupLocation(store, ref, playerSettings.armorItemsPreferredPickupLocation());
        }

        if (item.getWeapon() != null || item.getTool() != null) {
            return getItemContainerForPickupLocation(store, ref, playerSettings.weaponAndToolItemsPreferredPickupLocation());
        }

        if (item.getUtility().isUsable()) {
            return getItemContainerForPickupLocation(store, ref, playerSettings.usableItemsItemsPreferredPickupLocation());
        }

        // Non-block items and block ids missing from the asset map both fall back to
        // BlockType.EMPTY, which then goes to the misc location unless its material is Solid.
        BlockType blockType = item.hasBlockType() ? BlockType.getAssetMap().getAsset(item.getBlockId()) : BlockType.EMPTY;
        if (blockType == null) {
            blockType = BlockType.EMPTY;
        }

        return blockType.getMaterial() == BlockMaterial.Solid
                ? getItemContainerForPickupLocation(store, ref, playerSettings.solidBlockItemsPreferredPickupLocation())
                : getItemContainerForPickupLocation(store, ref, playerSettings.miscItemsPreferredPickupLocation());
    }

    private static void playUiSound(@Nonnull Ref<EntityStore> playerEntityRef, @Nonnull Store<EntityStore> store,
                                    @Nonnull String soundEventId) {
        // Skips sound for a ref that is no longer valid.
        if (!playerEntityRef.isValid()) {
            return;
        }

        // getIndex yields a negative value for an unknown id, which is treated as nothing to play.
        int soundIndex = SoundEvent.getAssetMap().getIndex(soundEventId);
        if (soundIndex < 0) {
            return;
        }

        // Played as a 2D sound in the UI category for this player ref.
        SoundUtil.playSoundEvent2d(playerEntityRef, soundIndex, SoundCategory.UI, store);
    }

    /**
     * Spawnt die Workbench-Vorschau-Entity direkt auf den Block und richtet sie entsprechend der
     * Block-Rotationsrichtung aus. Diese Entity spiegelt den aktuell im UI gewaehlten Griff+Stance wider.
     */
    @Nullable
    public static Ref<EntityStore> spawnWorkbenchEntity(@Nonnull World world, int blockX, int blockY, int blockZ, int rotationIndex) {
        // Returns null when the preview asset is missing, so callers must handle a missing entity.
        ModelAsset modelAsset = ModelAsset.getAssetMap().getAsset(DEFAULT_MODEL_ID);
        if (modelAsset == null) {
            return null;
        }

        // Built at unit scale; the half size comes from the EntityScaleComponent added below.
        Model model = Model.createUnitScaleModel(modelAsset);

        // Je nach rotationIndex auf dem Block platzieren.
        Vector3d position = new Vector3d(blockX, blockY + 1.3d, blockZ);
        // Offsets place the preview at an edge of the block per rotation, e.g. block (10, 64, 20)
        // with rotation 1 gives (10.5, 65.3, 21); values outside 0..3 keep the default (10, 65.3,
        // 20).
        switch (rotationIndex) {
            case 0 -> position = new Vector3d(blockX, blockY + 1.3d, blockZ + 0.5d);
            case 1 -> position = new Vector3d(blockX + 0.5d, blockY + 1.3d, blockZ + 1d);
            case 2 -> position = new Vector3d(blockX + 1d, blockY + 1.3d, blockZ + 0.5d);
            case 3 -> position = new Vector3d(blockX + 0.5d, blockY + 1.3d, blockZ);
            default -> {
            }
        }

        // Vorschau-Modell entlang Sichtrichtung drehen.
        float yaw = rotationIndexToYawRadians(rotationIndex, 1);
        Rotation3f rotation = new Rotation3f(1.55f, yaw, 0.0f);

        Store<EntityStore> store = world.getEntityStore().getStore();
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.addComponent(ModelComponent.getComponentType(), new ModelComponent(model));
        holder.addComponent(PersistentModel.getComponentType(), new PersistentModel(model.toReference()));
        // ensureComponent adds a default UUID component only if none is present.
        holder.ensureComponent(UUIDComponent.getComponentType());
        holder.addComponent(EntityScaleComponent.getComponentType(), new EntityScaleComponent(0.5f));
        holder.ensureComponent(PersistentModel.getComponentType());
        // Takes a fresh network id from the world's entity store for the new entity.
        holder.addComponent(NetworkId.getComponentType(), new NetworkId(world.getEntityStore().takeNextNetworkId()));
        holder.ensureComponent(Intangible.getComponentType());
        holder.ensureComponent(ActiveAnimationComponent.getComponentType());
        // The ref returned here is what setWorkbenchModel and removeWorkbenchEntity later operate
        // on.
        return store.addEntity(holder, AddReason.SPAWN);
    }

    /**
     * Mapping von Blockrotation auf Weltyaw (Radiant). Kardinale Orientierung fuer die Sicht auf die Workbench wird per
     * lokalen Offset-Korrektur angepasst.
     */
    private static float rotationIndexToYawRadians(int rotationIndex, int offset) {
        // Clamps instead of wrapping, so 7 becomes 3 and -1 becomes 0; an out-of-range index
        // therefore gets the default spawn position but a clamped yaw.
        int idx = Math.max(0, Math.min(3, rotationIndex));
        // Yaw is idx·π/2 plus offset·π/2, e.g. idx 1 with offset 0 gives ≈1.571 and with offset 1
        // gives ≈3.142 radians.
        return (float) (idx * (Math.PI / 2.0d) + (Math.PI / 2.0d) * offset);
    }

    /**
     * Baut fixierte Kamera-Einstellung fuer die Sicht auf die Vorschau-Entity.
     */
    @Nonnull
    public static ServerCameraSettings buildCameraSettings(int blockX, int blockY, int blockZ, int rotationIndex) {
        // Kameraposition im Block relativ dem Seitenindex platzieren.
        Vector3d position = new Vector3d(blockX, blockY + 1.3d, blockZ);
        // Camera sits above the block on the side matching the rotation, e.g. block (10, 64, 20)
        // with rotation 0 gives (11, 67, 21.5); other indices keep (10, 65.3, 20).
        switch (rotationIndex) {
            case 0 -> position = new Vector3d(blockX + 1, blockY + 3d, blockZ + 1.5d);
            case 1 -> position = new Vector3d(blockX + 1.5d, blockY + 3d, blockZ);
            case 2 -> position = new Vector3d(blockX, blockY + 3d, blockZ - .5d);
            case 3 -> position = new Vector3d(blockX - .5d, blockY + 3d, blockZ + 1d);
            default -> {
            }
        }

        ServerCameraSettings cameraSettings = new ServerCameraSettings();
        // Both lerp speeds are equal, so position and rotation ease toward their targets at the
        // same rate.
        cameraSettings.positionLerpSpeed = 0.1f;
        cameraSettings.rotationLerpSpeed = 0.1f;
        cameraSettings.allowPitchControls = false;
        cameraSettings.sendMouseMotion = false;
        cameraSettings.skipCharacterPhysics = true;
        cameraSettings.mouseInputTargetType = MouseInputTargetType.None;
        cameraSettings.isFirstPerson = false;
        cameraSettings.movementForceRotationType = MovementForceRotationType.Custom;
        cameraSettings.attachedToType = AttachedToType.None;
        cameraSettings.positionDistanceOffsetType = PositionDistanceOffsetType.DistanceOffset;
        cameraSettings.positionType = PositionType.Custom;
        cameraSettings.rotationType = RotationType.Custom;
        cameraSettings.canMoveType = CanMoveType.AttachedToLocalPlayer;
        cameraSettings.displayReticle = false;
        cameraSettings.applyMovementType = ApplyMovementType.Position;
        // Zero on every axis so player movement input does not shift the fixed camera.
        cameraSettings.movementMultiplier = new Vector3f(0.0f, 0.0f, 0.0f);
        cameraSettings.applyLookType = ApplyLookType.Rotation;
        cameraSettings.position = new Position(position.x, position.y, position.z);
        // Offset 0 makes the camera yaw a quarter turn behind the preview's yaw, with a fixed
        // downward pitch.
        cameraSettings.rotation = new Direction(rotationIndexToYawRadians(rotationIndex, 0), -1.1f, 0.0f);
        cameraSettings.eyeOffset = true;
        // Mouse input is projected onto the plane whose normal is the world Y axis, and the cursor
        // is shown for UI interaction.
        cameraSettings.mouseInputType = MouseInputType.LookAtPlane;
        cameraSettings.planeNormal = new Vector3f(0.0f, 1.0f, 0.0f);
        cameraSettings.displayCursor = true;
        return cameraSettings;
    }

    /**
     * Entfernt Vorschau-Entity sicher, nur bei gueltigem Ref; ohne Store wird der Store des Refs genutzt.
     */
    public static void removeWorkbenchEntity(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> targetRef) {
        // A null or already removed ref is ignored, so calling this twice is harmless.
        if (targetRef == null || !targetRef.isValid()) {
            return;
        }

        // A null store falls back to the ref's own store.
        Store<EntityStore> s = store != null ? store : targetRef.getStore();
        s.removeEntity(targetRef, RemoveReason.REMOVE);
    }

    public static int cycleHiltIndex(int currentIndex, int delta) {
        // floorMod keeps the result in 0..2 even for negative steps, e.g. index 0 with delta -1
        // gives 2.
        return Math.floorMod(currentIndex + delta, SABER_HILTS.length);
    }

    public static int cycleStanceIndex(int currentIndex, int delta) {
        // With two stances this toggles, e.g. index 1 with delta 1 gives 0.
        return Math.floorMod(currentIndex + delta, SABER_STANCES.length);
    }

    /**
     * Setzt auf der bereits vorhandenen Workbench-Entity das passende Lightsaber-PreviewModell fuer Hilt und Farbe.
     */
    public static void setWorkbenchModel(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef,
                                         @Nonnull String owner, @Nonnull String color,
                                         @Nonnull String stance, @Nonnull PlayerRef playerRef) {

        // Nothing to update when the preview entity is gone.
        if (!targetRef.isValid()) {
            return;
        }

        ModelAsset modelAsset = ModelAsset.getAssetMap().getAsset(DEFAULT_MODEL_ID);
        if (modelAsset == null) {
            // The player sees a raw text message naming the missing asset id and the model stays
            // unchanged.
            playerRef.sendMessage(Message.raw("Missing saber model asset: " + DEFAULT_MODEL_ID));
            return;
        }

        World world;
        try {
            // Any exception while resolving the world ends the update silently.
            world = store.getExternalData().getWorld();
        } catch (Exception ignored) {
            return;
        }

        String modelOwner = owner;
        // Only the model path gets the Maul stance suffix; the texture path below still uses the
        // plain owner.
        if (owner.equals("Maul")) modelOwner = "Maul_" + stance;

        // Effectively final copy so the lambda can capture the adjusted owner.
        String finalOwner = modelOwner;
        // The component changes run later on the world's executor, so the ref is checked again
        // there in case the entity was removed meanwhile.
        world.execute(() -> {
            if (!targetRef.isValid()) {
                return;
            }

            // Half scale here matches the 0.5 EntityScaleComponent set on spawn and below.
            Model base = Model.createStaticScaledModel(modelAsset, 0.5f);
            ColorLight lightOverride = SABER_LIGHT_BY_COLOR.get(color);
            // e.g. Maul, Red, Double gives model path
            // "Items/Weapons/Lightsabers/Lightsaber_Maul_Double.blockymodel" and texture path
            // "Items/Weapons/Lightsabers/Maul_Lightsaber_Red.png".
            Model model = ModelHelper.overrideModelAndTexture(
                    base,
                    "Items/Weapons/Lightsabers/Lightsaber_" + finalOwner + ".blockymodel",
                    "Items/Weapons/Lightsabers/" + owner + "_Lightsaber_" + color + ".png",
                    lightOverride
            );

            // putComponent replaces the existing components, so repeated calls swap the preview in
            // place rather than spawning new entities.
            store.putComponent(targetRef, ModelComponent.getComponentType(), new ModelComponent(model));
            store.putComponent(targetRef, EntityScaleComponent.getComponentType(), new EntityScaleComponent(0.5f));
            // PersistentModel is updated from the same model so the stored reference matches the
            // displayed one.
            store.putComponent(targetRef, PersistentModel.getComponentType(), new PersistentModel(model.toReference()));
        });

    }
}
