/*
 * Runs a charged Force power that works on whichever dropped item the owner is looking at, or
 * channels lightning when no such item is targeted. Each tick, tick0 looks for the nearest dropped
 * item tagged with TAG_NAME on the owner's look ray. If one is found, the charge pushes the
 * player's time of day toward midnight, spawns bleeding particles and, in the last seconds,
 * lightning pulses around the item. Once the charge reaches highestChargeValue, the item is
 * swapped for a red or white crystal, chosen by its tag value. With no target, keepLightningActive
 * drains stamina, damages the nearest entity on the look ray and repeats particles and sounds,
 * each gated by a per-instance pulse counter.
 */
package de.minonix.orbisgalactic.intractions.forcepowers;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.ChangeStatBehaviour;
import com.hypixel.hytale.protocol.InstantData;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.ValueType;
import com.hypixel.hytale.protocol.packets.world.ClearEditorTimeOverride;
import com.hypixel.hytale.protocol.packets.world.UpdateEditorTimeOverride;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.meta.MetaKey;
import com.hypixel.hytale.server.core.modules.collision.CollisionMath;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.ChargingInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector.Selector;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import de.minonix.orbisgalactic.OrbisGalacticLogger;

import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector2d;
import org.joml.Vector3d;

/**
 * Relies on ChargingInteraction for the charge itself: highestChargeValue sets the length of the
 * bleed, and super.tick0 decides when the interaction stops being NotFinished.
 */
public class InteractionBleedAndLightning extends ChargingInteraction {

    private static final OrbisGalacticLogger LOGGER = OrbisGalacticLogger.get();
    private static final String LOGGER_PREFIX = "[CrystalBleedInteraction] ";

/**
 * Built from the parent codec with no fields of its own, so every configurable value of an
 * instance comes from ChargingInteraction's codec.
 */
public static final BuilderCodec<InteractionBleedAndLightning> CODEC;
    /**
     * Used both as the radius of the spatial query around the eye position and as the farthest ray
     * entry distance that still counts as a hit on an item.
     */
    private static final float ITEM_SELECT_RANGE = 6f;
    /**
     * Serves two roles: its tag index marks an item as a crystal, and the raw tag values stored
     * under this key decide which crystal the item becomes.
     */
    private static final String TAG_NAME = "KyberCrystal";

    private static final String BLEEDING_SOUND = "SFX_Crystal_Torture";
    private static final String SUCCESS_SOUND = "SFX_Staff_Flame_Fireball_Impact";
    private static final String SUCCESS_PARTICLE_SYSTEM = "ParticleSystem_CrystalBleedSuccess";
    private static final String BLEEDING_PARTICLE_SYSTEM = "ParticleSystem_ForceBleed";
    private static final String LIGHTNING_PARTICLE_SYSTEM = "Lightning";
    private static final String LIGHTNING_HOLD_PARTICLE_SYSTEM = "ParticleSystem_ForceLightning";
    private static final String LIGHTNING_SOUND = "SFX_Force_Lightning";
    private static final String LIGHTNING_DAMAGE_CAUSE = "Lightning";
    private static final String LIGHTNING_HOLD_PARTICLE_ROOT_INTERACTION = "ROOT_Interaction_Force_Lightning_Hold_Particle";
    private static final String FINISHED_BLEEDING_SOUND = "SFX_Force_Bleed_Crystal_Success";
    /**
     * Seconds between lightning pulses during the final bleed window. With a window of 2 s, pulses
     * start at 0, 0.75 and 1.5 s into the window, so three pulses fire.
     */
    private static final float LIGHTNING_PULSE_INTERVAL = 0.75f; // 80 bpm
    private static final float LIGHTNING_HOLD_PARTICLE_INTERVAL = 0.25f; // 240 bpm
    private static final float LIGHTNING_HOLD_SOUND_INTERVAL = 0.4f; // 150 bpm
    private static final float LIGHTNING_HOLD_STAMINA_INTERVAL = 1.0f; // 60 bpm
    private static final float LIGHTNING_HOLD_STAMINA_COST = 1.0f;
    /**
     * Damage ticks of the held channel start at 0, 0.416, 0.832, 1.248 s and so on, and each deals
     * LIGHTNING_HOLD_DAMAGE to a single target.
     */
    private static final float LIGHTNING_HOLD_DAMAGE_INTERVAL = 0.416f; // 144 bpm
    private static final float LIGHTNING_HOLD_DAMAGE = 55.0f;
    /**
     * Serves as the radius for gathering nearby entities and as the farthest ray entry distance
     * that can be damaged.
     */
    private static final float LIGHTNING_HOLD_DAMAGE_RANGE = 10.0f;
    /**
     * Used as the radius of the particle ring around the item and as the length, in seconds of
     * charge, of the final window in which pulses fire.
     */
    private static final float LIGHTNING_RADIUS = 2.0f;
    private static final int LIGHTNING_PARTICLE_COUNT = 3;

    /**
     * Each key holds the last pulse index that fired for one interaction instance. The default of
     * -1 lets pulse index 0 fire on the first tick that qualifies.
     */
    private static final MetaKey<Integer> LIGHTNING_PULSE_INDEX = META_REGISTRY.registerMetaObject(i -> -1);
    private static final MetaKey<Integer> LIGHTNING_HOLD_PARTICLE_INDEX = META_REGISTRY.registerMetaObject(i -> -1);
    private static final MetaKey<Integer> LIGHTNING_HOLD_SOUND_INDEX = META_REGISTRY.registerMetaObject(i -> -1);
    private static final MetaKey<Integer> LIGHTNING_HOLD_STAMINA_INDEX = META_REGISTRY.registerMetaObject(i -> -1);
    private static final MetaKey<Integer> LIGHTNING_HOLD_DAMAGE_INDEX = META_REGISTRY.registerMetaObject(i -> -1);
    /**
     * Maps stat names to per-pulse deltas. It is resolved into stat indexes only when first
     * needed, because EntityStatsModule must be able to resolve the names by then.
     */
    private static final Object2FloatMap<String> LIGHTNING_HOLD_RAW_STAT_CHANGES = new Object2FloatOpenHashMap<>();

    /**
     * These caches are shared by all instances. A null value means the entry has not been resolved
     * yet, so each getter tries the lookup again.
     */
    private static volatile Int2FloatMap lightningHoldStatChanges;
    private static volatile DamageCause lightningDamageCause;
    private static volatile RootInteraction lightningHoldParticleRootInteraction;

    static {
        // Each stamina pulse applies both entries together: StaminaRegenDelay drops by 0.8 and
        // Stamina by the hold cost.
        LIGHTNING_HOLD_RAW_STAT_CHANGES.put("StaminaRegenDelay", -0.8f);
        LIGHTNING_HOLD_RAW_STAT_CHANGES.put("Stamina", -LIGHTNING_HOLD_STAMINA_COST);

        BuilderCodec.Builder<InteractionBleedAndLightning> builder = BuilderCodec.builder(
                InteractionBleedAndLightning.class, InteractionBleedAndLightning::new, ChargingInteraction.CODEC
        );

        CODEC = builder.build();
    }

    /**
     * Picks a branch on each tick. With no target item, it runs the lightning channel. Below the
     * full charge, it plays the bleeding effects. At full charge, it converts the item. Every path
     * that ends the bleed clears the time override.
     */
    @Override
    protected void tick0(
            boolean firstRun,
            float time,
            @NonNullDecl InteractionType type,
            @NonNullDecl InteractionContext context,
            @NonNullDecl CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        assert commandBuffer != null;

        Ref<EntityStore> entityRef = context.getOwningEntity();
        // The owner must be a player, because the time override is sent through its packet
        // handler. The assert only catches a missing PlayerRef when assertions are enabled.
        PlayerRef playerRef = context.getOwningEntity().getStore().getComponent(entityRef, PlayerRef.getComponentType());
        assert playerRef != null;

        // The target is looked up again on every tick. Looking away in the middle of a charge
        // therefore switches straight to the lightning branch and clears the time override.
        Ref<EntityStore> targetItem = getTargetItem(context);

        if (targetItem == null) {
            clearBleedingTimeOverride(playerRef);
            keepLightningActive(firstRun, time, type, context, cooldownHandler);
            return;
        }

        // Charging phase. The time of day moves with charge progress, and lightning pulses join in
        // only during the last LIGHTNING_RADIUS seconds.
        if (time < highestChargeValue) {
            updateBleedingWorldTime(playerRef, commandBuffer, time);

            TransformComponent targetTransformComponent = targetItem.getStore()
                    .getComponent(targetItem, TransformComponent.getComponentType());

            if (targetTransformComponent!= null) {
                ParticleUtil.spawnParticleEffect(BLEEDING_PARTICLE_SYSTEM, targetTransformComponent.getPosition(), commandBuffer.getStore());
                triggerLightningEffectsIfNeeded(targetTransformComponent, context, time);

                // The bleeding sound plays once per run, while the particles repeat every tick.
                if (firstRun) {
                    int index = SoundEvent.getAssetMap().getIndex(BLEEDING_SOUND);
                    SoundUtil.playSoundEvent3d(index, SoundCategory.SFX, targetTransformComponent.getPosition(), commandBuffer.getStore());
                }
            }

            // NotFinished is set before the parent runs, so only the parent's charging logic can
            // end the interaction. If it does end it here, the override is cleared so the player's
            // sky is not left shifted.
            context.getState().state = InteractionState.NotFinished;
            super.tick0(firstRun, time, type, context, cooldownHandler);
            if (context.getState().state != InteractionState.NotFinished) {
                clearBleedingTimeOverride(playerRef);
            }
        } else {
            // Charge complete. From here, every exit clears the time override before returning.
            TransformComponent targetTransformComponent = targetItem.getStore()
                    .getComponent(targetItem, TransformComponent.getComponentType());
            assert targetTransformComponent != null;

            ItemComponent itemComponent = targetItem.getStore()
                    .getComponent(targetItem, ItemComponent.getComponentType());
            if (itemComponent == null) {
                clearBleedingTimeOverride(playerRef);
                return;
            }

            ItemStack stack = itemComponent.getItemStack();
            if (stack == null) {
                clearBleedingTimeOverride(playerRef);
                return;
            }

            Item item = itemComponent.getItemStack().getItem();
            // Checks the tag again at conversion time, because the entity's stack may differ from
            // the one seen when it was selected.
            int kyberCrystalTag = AssetRegistry.getOrCreateTagIndex(TAG_NAME);
            if (!item.getData().getExpandedTagIndexes().contains(kyberCrystalTag)) {
                clearBleedingTimeOverride(playerRef);
                return;
            }

            // Exactly one raw value is expected under TAG_NAME. Any other count finishes the
            // interaction and jumps to label 0 without converting the item.
            String[] crystalTags = item.getData().getRawTags().get(TAG_NAME);
            if (crystalTags.length != 1) {
                LOGGER.warn(LOGGER_PREFIX + "Found Kybercrystal without ForceInteraction tag");
                clearBleedingTimeOverride(playerRef);
                context.getState().state = InteractionState.Finished;
                context.jump(context.getLabel(0));
                return;
            }

            boolean success = false;
            // The value "bleedable" turns the item into a red crystal and "healable" into a white
            // one. Any other value leaves success false, so both the invalid-tag and the replace
            // warnings are logged.
            switch (crystalTags[0]) {
                case "bleedable" -> success = replaceTargetItemWith(
                        "OrbisGalactic_Kyber_Crystal_Red", targetItem, context);
                case "healable" -> success = replaceTargetItemWith(
                        "OrbisGalactic_Kyber_Crystal_White", targetItem, context);
                default -> LOGGER.warn(LOGGER_PREFIX + "Invalid Kybercrystal ForceInteraction tag");
            }
            if (!success) {
                LOGGER.warn(LOGGER_PREFIX + "Unable to replace targeted item");
            }

            // The finishing sound is played at the old item's position, captured before the swap.
            if (success) {
                playBleedingFinishedSound(targetTransformComponent.getPosition(), commandBuffer.getStore());
            }

            clearBleedingTimeOverride(playerRef);

            // Whether or not the swap succeeded, the interaction ends and control returns to label
            // 0.
            context.getState().state = InteractionState.Finished;
            context.jump(context.getLabel(0));
        }
    }

    /**
     * Runs one tick of the lightning channel. The stamina check comes first, and when it fails the
     * state becomes Finished without calling super.tick0, so no further damage, particles or
     * sounds occur.
     */
    private void keepLightningActive(
            boolean firstRun,
            float time,
            @NonNullDecl InteractionType type,
            @NonNullDecl InteractionContext context,
            @NonNullDecl CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        assert commandBuffer != null;

        if (!applyLightningHoldStatDrain(time, context, commandBuffer)) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        applyLightningHoldDamage(time, context, commandBuffer);

        TransformComponent ownerTransform = context.getOwningEntity().getStore()
                .getComponent(context.getOwningEntity(), TransformComponent.getComponentType());

        if (ownerTransform != null) {
            // For example, at time 0.6 s the index is floor(0.6 / 0.25) = 2. If the last stored
            // index is 1, a particle fork fires and 2 is stored.
            int particlePulseIndex = (int) Math.floor(time / LIGHTNING_HOLD_PARTICLE_INTERVAL);
            int lastParticlePulseIndex = context.getInstanceStore().getMetaObject(LIGHTNING_HOLD_PARTICLE_INDEX);
            // firstRun forces an emission at the start of a run, whatever index is stored from
            // earlier ticks.
            if (firstRun || particlePulseIndex > lastParticlePulseIndex) {
                context.getInstanceStore().putMetaObject(LIGHTNING_HOLD_PARTICLE_INDEX, particlePulseIndex);
                forkLightningHoldParticle(context);
            }

            int soundPulseIndex = (int) Math.floor(time / LIGHTNING_HOLD_SOUND_INTERVAL);
            int lastSoundPulseIndex = context.getInstanceStore().getMetaObject(LIGHTNING_HOLD_SOUND_INDEX);
            if (firstRun || soundPulseIndex > lastSoundPulseIndex) {
                context.getInstanceStore().putMetaObject(LIGHTNING_HOLD_SOUND_INDEX, soundPulseIndex);
                int soundIndex = SoundEvent.getAssetMap().getIndex(LIGHTNING_SOUND);
                SoundUtil.playSoundEvent3d(
                        soundIndex,
                        SoundCategory.SFX,
                        ownerTransform.getPosition(),
                        commandBuffer.getStore()
                );
            }
        }

        // As in the bleed branch, NotFinished is set first so the parent's charge handling decides
        // when the channel ends.
        context.getState().state = InteractionState.NotFinished;
        super.tick0(firstRun, time, type, context, cooldownHandler);
    }

    /**
     * Returns false only when the channel must stop for lack of stamina. It charges the cost at
     * most once per whole-second pulse and records the pulse only after the cost check passes, so
     * a failed check does not use up the pulse. For example, at time 2.3 s the index is 2; if 1 is
     * stored, stamina is reduced and 2 is stored.
     */
    private boolean applyLightningHoldStatDrain(
            float time,
            @NonNullDecl InteractionContext context,
            @NonNullDecl CommandBuffer<EntityStore> commandBuffer
    ) {
        EntityStatMap entityStatMap = commandBuffer.getComponent(context.getOwningEntity(), EntityStatMap.getComponentType());
        // Any stamina above zero keeps the channel alive between pulses. The full cost is required
        // only when a new pulse is due.
        if (!hasLightningStamina(entityStatMap, 0.0f)) {
            return false;
        }

        Int2FloatMap statChanges = getLightningHoldStatChanges();
        // If the stat names could not be resolved, the channel keeps running with no drain.
        if (statChanges == null || statChanges.isEmpty()) {
            return true;
        }

        int staminaPulseIndex = (int) Math.floor(time / LIGHTNING_HOLD_STAMINA_INTERVAL);
        int lastStaminaPulseIndex = context.getInstanceStore().getMetaObject(LIGHTNING_HOLD_STAMINA_INDEX);
        if (staminaPulseIndex <= lastStaminaPulseIndex) {
            return true;
        }

        if (!hasLightningStamina(entityStatMap, LIGHTNING_HOLD_STAMINA_COST)) {
            return false;
        }

        context.getInstanceStore().putMetaObject(LIGHTNING_HOLD_STAMINA_INDEX, staminaPulseIndex);
        entityStatMap.processStatChanges(
                EntityStatMap.Predictable.SELF,
                statChanges,
                ValueType.Absolute,
                ChangeStatBehaviour.Add
        );
        return true;
    }

    /**
     * A required amount of zero or less means "any positive stamina"; otherwise the current value
     * must reach the required amount. For example, 0.5 stamina passes the check for 0 but fails
     * the check for 1.0. A missing stat map or stamina stat counts as having none.
     */
    private boolean hasLightningStamina(EntityStatMap entityStatMap, float requiredStamina) {
        if (entityStatMap == null) {
            return false;
        }

        EntityStatValue stamina = entityStatMap.get(DefaultEntityStatTypes.getStamina());
        if (stamina == null) {
            return false;
        }

        float currentStamina = stamina.get();
        return requiredStamina <= 0.0f ? currentStamina > 0.0f : currentStamina >= requiredStamina;
    }

    /**
     * The pulse is recorded before the target lookup, so a pulse with no valid target is used up
     * and not retried on later ticks. For example, at time 1.0 s the index is floor(1.0 / 0.416) =
     * 2, covering 0.832–1.248 s.
     */
    private void applyLightningHoldDamage(
            float time,
            @NonNullDecl InteractionContext context,
            @NonNullDecl CommandBuffer<EntityStore> commandBuffer
    ) {
        int damagePulseIndex = (int) Math.floor(time / LIGHTNING_HOLD_DAMAGE_INTERVAL);
        int lastDamagePulseIndex = context.getInstanceStore().getMetaObject(LIGHTNING_HOLD_DAMAGE_INDEX);
        if (damagePulseIndex <= lastDamagePulseIndex) {
            return;
        }

        context.getInstanceStore().putMetaObject(LIGHTNING_HOLD_DAMAGE_INDEX, damagePulseIndex);

        Ref<EntityStore> targetRef = getLightningTargetEntity(context, commandBuffer);
        if (targetRef == null) {
            return;
        }

        DamageCause damageCause = getLightningDamageCause();
        // Damage is skipped while the "Lightning" damage cause asset cannot be found.
        if (damageCause == null) {
            return;
        }

        Damage damage = new Damage(
                new Damage.EntitySource(context.getOwningEntity()),
                damageCause,
                LIGHTNING_HOLD_DAMAGE
        );
        // The owning entity is passed as the damage source.
        DamageSystems.executeDamage(targetRef, commandBuffer, damage);
    }

    /**
     * Double-checked lazy initialization: the volatile read gives a fast path, and the lock on the
     * raw map makes sure the names are resolved only once.
     */
    private static Int2FloatMap getLightningHoldStatChanges() {
        Int2FloatMap cached = lightningHoldStatChanges;
        if (cached != null) {
            return cached;
        }

        synchronized (LIGHTNING_HOLD_RAW_STAT_CHANGES) {
            if (lightningHoldStatChanges == null) {
                lightningHoldStatChanges = EntityStatsModule.resolveEntityStats(LIGHTNING_HOLD_RAW_STAT_CHANGES);
            }
            return lightningHoldStatChanges;
        }
    }

    /**
     * The cause is cached only when the lookup succeeds, so a missing asset is looked up again on
     * each damage pulse.
     */
    private static DamageCause getLightningDamageCause() {
        DamageCause cached = lightningDamageCause;
        if (cached != null) {
            return cached;
        }

        DamageCause resolved = DamageCause.getAssetMap().getAsset(LIGHTNING_DAMAGE_CAUSE);
        if (resolved != null) {
            lightningDamageCause = resolved;
        }
        return resolved;
    }

    /**
     * Runs the particle root interaction on a duplicate of the current context, so it plays
     * alongside the channel instead of replacing it.
     */
    private void forkLightningHoldParticle(@NonNullDecl InteractionContext context) {
        RootInteraction rootInteraction = getLightningHoldParticleRootInteraction();
        if (rootInteraction == null) {
            return;
        }

        InteractionContext forkedContext = context.duplicate();
        context.fork(forkedContext, rootInteraction, false);
    }

    /**
     * Uses the same pattern as the damage cause: it caches only a found asset and otherwise
     * returns null, so the fork is skipped.
     */
    private static RootInteraction getLightningHoldParticleRootInteraction() {
        RootInteraction cached = lightningHoldParticleRootInteraction;
        if (cached != null) {
            return cached;
        }

        RootInteraction resolved = RootInteraction.getAssetMap()
                .getAsset(LIGHTNING_HOLD_PARTICLE_ROOT_INTERACTION);
        if (resolved != null) {
            lightningHoldParticleRootInteraction = resolved;
        }
        return resolved;
    }

    /**
     * Sends only while game time is strictly between 03:00 and 23:00 of its day. The override is
     * the current time plus a fraction, equal to charge progress, of the time left until the next
     * midnight. For example, at 12:00 with a charge of 1.5 of 3.0, progress is 0.5, 12 h remain,
     * and the override is 18:00. Outside that window no packet is sent.
     */
    private void updateBleedingWorldTime(PlayerRef playerRef, CommandBuffer<EntityStore> commandBuffer, float time) {
        WorldTimeResource worldTimeResource = commandBuffer.getResource(WorldTimeResource.getResourceType());
        Instant currentGameTime = worldTimeResource.getGameTime();

        Instant dayStart = currentGameTime.truncatedTo(ChronoUnit.DAYS);
        Instant startTime = dayStart.plus(3, ChronoUnit.HOURS);
        Instant maxTime = dayStart.plus(23, ChronoUnit.HOURS);
        Instant nightTime = currentGameTime.truncatedTo(ChronoUnit.DAYS).plus(1, ChronoUnit.DAYS);
        if (currentGameTime.isAfter(startTime) && currentGameTime.isBefore(maxTime)) {
            // A non-positive highestChargeValue counts as full progress instead of dividing by
            // zero or a negative value.
            float progress = highestChargeValue <= 0.0F ? 1.0F : Math.min(time / highestChargeValue, 1.0F);
            Duration timeUntilNight = Duration.between(currentGameTime, nightTime);
            Instant overrideTime = currentGameTime.plusNanos((long) ((double) timeUntilNight.toNanos() * (double) progress));
            InstantData overrideData = new InstantData(overrideTime.getEpochSecond(), overrideTime.getNano());
            playerRef.getPacketHandler().write(new UpdateEditorTimeOverride(overrideData, true));
        }
    }

    /**
     * This packet is sent every time the bleed branch exits and on every lightning tick, even when
     * no override is active.
     */
    private void clearBleedingTimeOverride(PlayerRef playerRef) {
        playerRef.getPacketHandler().write(new ClearEditorTimeOverride());
    }

    /**
     * Pulses fire only in the last min(LIGHTNING_RADIUS, highestChargeValue) seconds of the
     * charge. For example, with highestChargeValue 5 the window starts at 3, and at chargeTime 4.6
     * the index is floor(1.6 / 0.75) = 2. If 2 exceeds the stored index, particles and a sound
     * play at the item.
     */
    private void triggerLightningEffectsIfNeeded(
            TransformComponent targetTransformComponent,
            InteractionContext context,
            float chargeTime
    ) {
        float window = Math.min(LIGHTNING_RADIUS, highestChargeValue);
        if (window <= 0.0f) {
            return;
        }

        float startTime = highestChargeValue - window;
        if (chargeTime < startTime) {
            return;
        }

        int pulseIndex = (int) Math.floor((chargeTime - startTime) / LIGHTNING_PULSE_INTERVAL);
        int lastPulseIndex = context.getInstanceStore().getMetaObject(LIGHTNING_PULSE_INDEX);
        if (pulseIndex <= lastPulseIndex) {
            return;
        }

        context.getInstanceStore().putMetaObject(LIGHTNING_PULSE_INDEX, pulseIndex);

        spawnLightningEffects(targetTransformComponent.getPosition(), pulseIndex, context.getCommandBuffer());

        int soundIndex = SoundEvent.getAssetMap().getIndex(LIGHTNING_SOUND);
        SoundUtil.playSoundEvent3d(
                soundIndex,
                SoundCategory.SFX,
                targetTransformComponent.getPosition(),
                context.getCommandBuffer().getStore()
        );
    }

    /**
     * Places LIGHTNING_PARTICLE_COUNT particles evenly on a circle of radius LIGHTNING_RADIUS, 0.2
     * above the center, and turns the ring by 0.35 rad per pulse so that successive pulses do not
     * overlap. With a count of 3 at pulse 1, the angles are 0.35, 2.44 and 4.54 rad.
     */
    private void spawnLightningEffects(Vector3d center, int pulseIndex, CommandBuffer<EntityStore> commandBuffer) {
        float rotationOffset = pulseIndex * 0.35f;

        for (int i = 0; i < LIGHTNING_PARTICLE_COUNT; i++) {
            float angle = (float) (Math.PI * 2.0 * i / LIGHTNING_PARTICLE_COUNT) + rotationOffset;
            Vector3d particlePosition = new Vector3d(center)
                    .add(Math.cos(angle) * LIGHTNING_RADIUS, 0.2, Math.sin(angle) * LIGHTNING_RADIUS);
            ParticleUtil.spawnParticleEffect(LIGHTNING_PARTICLE_SYSTEM, particlePosition, commandBuffer.getStore());
        }
    }

    private void playBleedingFinishedSound(Vector3d position, Store<EntityStore> store){
        int soundIndex = SoundEvent.getAssetMap().getIndex(FINISHED_BLEEDING_SOUND);
        SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, new Vector3d(position), store);
    }

    /**
     * Builds a drop of one item with the given id at the target's position and rotation, plays the
     * success effects, then removes the old entity and adds the new one through the command
     * buffer. It returns false only when no holder could be created, and in that case leaves the
     * old item in place.
     */
    private boolean replaceTargetItemWith(String itemId, Ref<EntityStore> targetItem, @NonNullDecl InteractionContext context) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        assert commandBuffer != null;

        ItemStack bledItemStack = new ItemStack(itemId, 1);
        TransformComponent targetTransformComponent = targetItem.getStore()
                .getComponent(targetItem, TransformComponent.getComponentType());
        assert targetTransformComponent != null;

        Holder<EntityStore> holder = ItemComponent.generateItemDrop(
                commandBuffer.getStore(),
                bledItemStack,
                new Vector3d(targetTransformComponent.getPosition()),
                targetTransformComponent.getRotation().clone(),
                0.5F,
                1.5F,
                0f);
        if (holder == null) {
            LOGGER.warn(LOGGER_PREFIX + "Could not create Holder for Item \"" + itemId + "\"");
            return false;
        }

        int index = SoundEvent.getAssetMap().getIndex(SUCCESS_SOUND);
        SoundUtil.playSoundEvent3d(index, SoundCategory.SFX, new Vector3d(targetTransformComponent.getPosition()), commandBuffer.getStore());
        ParticleUtil.spawnParticleEffect(SUCCESS_PARTICLE_SYSTEM, targetTransformComponent.getPosition(), commandBuffer.getStore());

        context.getCommandBuffer().removeEntity(targetItem, RemoveReason.REMOVE);
        context.getCommandBuffer().addEntity(holder, AddReason.SPAWN);

        return true;
    }

    /**
     * Gathers entities within LIGHTNING_HOLD_DAMAGE_RANGE of the eye position, excluding the
     * owner. It then skips dead, invulnerable, dropped-item and stat-less entities, and those
     * without a bounding box or transform. Of the rest, it returns the one whose ray entry
     * distance is smallest and lies within 0–range. On equal distances, the first one found wins.
     */
    private Ref<EntityStore> getLightningTargetEntity(@NonNullDecl InteractionContext context, @NonNullDecl CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> playerRef = context.getOwningEntity();
        Transform look = TargetUtil.getLook(playerRef, playerRef.getStore());

        List<Ref<EntityStore>> nearby = new ArrayList<>();
        Selector.selectNearbyEntities(
                commandBuffer,
                look.getPosition(),
                LIGHTNING_HOLD_DAMAGE_RANGE,
                nearby::add,
                entityRef -> entityRef != null && entityRef.isValid() && !entityRef.equals(playerRef)
        );

        Ref<EntityStore> targetEntityRef = null;
        double closestHit = Double.POSITIVE_INFINITY;

        for (Ref<EntityStore> entityRef : nearby) {
            if (entityRef == null || !entityRef.isValid()) {
                continue;
            }

            if (commandBuffer.getArchetype(entityRef).contains(DeathComponent.getComponentType())) {
                continue;
            }

            if (commandBuffer.getArchetype(entityRef).contains(Invulnerable.getComponentType())) {
                continue;
            }

            if (commandBuffer.getComponent(entityRef, ItemComponent.getComponentType()) != null) {
                continue;
            }

            if (commandBuffer.getComponent(entityRef, EntityStatMap.getComponentType()) == null) {
                continue;
            }

            BoundingBox boundingBox = commandBuffer.getComponent(entityRef, BoundingBox.getComponentType());
            if (boundingBox == null) {
                continue;
            }

            TransformComponent targetTransform = commandBuffer.getComponent(entityRef, TransformComponent.getComponentType());
            if (targetTransform == null) {
                continue;
            }

            Vector2d minMax = new Vector2d();
            boolean hit = CollisionMath.intersectRayAABB(
                    look.getPosition(),
                    look.getDirection(),
                    targetTransform.getPosition().x,
                    targetTransform.getPosition().y,
                    targetTransform.getPosition().z,
                    boundingBox.getBoundingBox(),
                    minMax
            );
            if (!hit) {
                continue;
            }

            // A negative entry distance means the eye is inside the box or the box is behind it.
            // Either case is rejected, as is any entry beyond the range.
            if (minMax.x < 0 || minMax.x > LIGHTNING_HOLD_DAMAGE_RANGE) {
                continue;
            }

            if (minMax.x >= closestHit) {
                continue;
            }

            closestHit = minMax.x;
            targetEntityRef = entityRef;
        }

        return targetEntityRef;
    }

    /**
     * Selects the dropped item with the nearest ray entry point within ITEM_SELECT_RANGE that
     * carries the TAG_NAME tag. Returns null when none qualifies, which sends tick0 into the
     * lightning branch.
     */
    private Ref<EntityStore> getTargetItem(@NonNullDecl InteractionContext context) {

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        assert commandBuffer != null;

        Ref<EntityStore> playerRef = context.getOwningEntity();
        Player player = playerRef.getStore().getComponent(playerRef, Player.getComponentType());
        assert player != null;

        Transform look = TargetUtil.getLook(playerRef, playerRef.getStore());
        SpatialResource<Ref<EntityStore>, EntityStore> itemSpatialResource =
                commandBuffer.getResource(EntityModule.get().getItemSpatialResourceType());
        List<Ref<EntityStore>> nearby = new ArrayList<>();
        itemSpatialResource.getSpatialStructure().collect(look.getPosition(), ITEM_SELECT_RANGE, nearby);
        Ref<EntityStore> targetItemRef = null;
        double closestHit = Double.POSITIVE_INFINITY;

        for (Ref<EntityStore> entityRef : nearby) {
            if (entityRef != null && entityRef.isValid()) {

                ItemComponent itemComp =  entityRef.getStore().getComponent(entityRef, ItemComponent.getComponentType());
                if (itemComp == null) continue;

                ItemStack stack = itemComp.getItemStack();
                if (stack == null || stack.isEmpty()) continue;
                // The scale of the item's asset is applied to its collision box below, so items
                // drawn larger or smaller are hit where they appear.
                float itemScale = stack.getItem().getScale();

                BoundingBox bbox = entityRef.getStore().getComponent(entityRef, BoundingBox.getComponentType());
                if (bbox == null) continue;

                TransformComponent itemTransform = entityRef.getStore().getComponent(entityRef, TransformComponent.getComponentType());
                if (itemTransform == null) continue;

                // Scaling is done on the cloned box, not on the entity's own BoundingBox
                // component.
                BoundingBox bboxNew = new BoundingBox(bbox.getBoundingBox().clone());
                bboxNew.setBoundingBox(bboxNew.getBoundingBox().scale(itemScale));

                Vector2d minMax = new Vector2d();
                boolean hit = CollisionMath.intersectRayAABB(
                        look.getPosition(),
                        look.getDirection(),
                        itemTransform.getPosition().x,
                        itemTransform.getPosition().y,
                        itemTransform.getPosition().z,
                        bboxNew.getBoundingBox(),
                        minMax
                );
                if (!hit) continue;

                // Rejects hits that start behind the eye or beyond the selection range.
                if (minMax.x < 0 || minMax.x > ITEM_SELECT_RANGE) continue;

                // The tag is checked only for hits closer than the current best, so a nearer
                // untagged item never blocks a farther tagged one.
                if (minMax.x < closestHit) {
                    // Search for specific tag
                    int kyberCrystalTag = AssetRegistry.getOrCreateTagIndex(TAG_NAME);
                    if (!stack.getItem().getData().getExpandedTagIndexes().contains(kyberCrystalTag)) {
                        continue;
                    }
                    closestHit = minMax.x;
                    targetItemRef = entityRef;
                }
            }
        }

        return targetItemRef;
    }
}
