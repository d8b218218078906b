/*
 * Defines an instant interaction that throws the held lightsaber as a projectile. On its first
 * entity hit the projectile turns back toward the thrower, and a LightsaberThrowReturnComponent
 * tracks its state. firstRun first checks the thrower and copies one unit of the held stack. It
 * then spawns the projectile through ProjectileShooter.shootAndReturnRef with a model rebuilt by
 * ModelHelper. In a deferred command-buffer callback it installs an ImpactConsumer on the
 * projectile's StandardPhysicsProvider, removes one item from the held slot and attaches the
 * return component. The consumer and that component share the returning flag, the per-pass hit
 * sets, returnSpeed and the stored return item.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.protocol.ColorLight;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.common.CommonAssetValidator;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.codec.ProtocolCodecs;
import com.hypixel.hytale.server.core.entity.Entity;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.config.ImpactConsumer;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.lightsaberthrow.LightsaberThrowReturnComponent;
import de.minonix.orbisgalactic.projectile.ProjectileShooter;
import de.minonix.orbisgalactic.util.ModelHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class InteractionThrowLightsaber extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<InteractionThrowLightsaber> CODEC;

    /**
     * Asset id that getProjectileCause looks up in the DamageCause asset map; it is used for both
     * outbound and return damage.
     */
    private static final String DEFAULT_PROJECTILE_DAMAGE_CAUSE_ID = "Projectile";
    /**
     * Volatile, so a cause cached by one thread is visible to the others; it stays null until a
     * lookup succeeds.
     */
    private static volatile DamageCause cachedProjectileCause;

    private String projectileConfigId = "Projectile_Config_Lightsaber_Throw";

    /**
     * Both are empty by default. The Model and Texture keys reject null through their validators,
     * and ModelHelper uses the values to override the projectile config's model.
     */
    private String saberThrowModel = "";
    private String saberThrowTexture = "";

    // Protocol type (serialized by ProtocolCodecs.COLOR_LIGHT)
    private ColorLight saberThrowLight;

    /**
     * Passed to shootAndReturnRef at spawn and dealt per outbound entity contact by the impact
     * consumer; a value of 0 or below skips the consumer's outbound damage step.
     */
    private int impactDamage = 10;
    /**
     * Damage for entities touched while the saber is returning; a value of 0 or below turns return
     * damage off entirely.
     */
    private int returnImpactDamage = 20;
    /**
     * Scales the projectile's current speed on the first outbound hit; a negative value is clamped
     * to 0 there, giving a return speed of 0.
     */
    private float returnSpeedMultiplier = 1.1f;
    /**
     * maxLifetimeSeconds and catchRadius are only handed to the return component's init. The
     * consumer reads maxReturnSpeed back from the component when it caps the first return
     * velocity.
     */
    private float maxLifetimeSeconds = 4.0f;
    private float catchRadius = 1.25f;
    private float maxReturnSpeed = 20.0f;

    static {
        BuilderCodec.Builder<InteractionThrowLightsaber> b =
                BuilderCodec.builder(InteractionThrowLightsaber.class, InteractionThrowLightsaber::new, SimpleInstantInteraction.CODEC);

        b.append(new KeyedCodec<>("ProjectileConfigId", Codec.STRING),
                (o, v) -> o.projectileConfigId = v,
                o -> o.projectileConfigId).add();

        b.append(new KeyedCodec<>("ImpactDamage", Codec.INTEGER),
                (o, v) -> o.impactDamage = v,
                o -> o.impactDamage).add();

        b.append(new KeyedCodec<>("ReturnImpactDamage", Codec.INTEGER),
                (o, v) -> o.returnImpactDamage = v,
                o -> o.returnImpactDamage).add();

        b.append(new KeyedCodec<>("ReturnSpeedMultiplier", Codec.FLOAT),
                (o, v) -> o.returnSpeedMultiplier = v,
                o -> o.returnSpeedMultiplier).add();

        b.append(new KeyedCodec<>("MaxLifetimeSeconds", Codec.FLOAT),
                (o, v) -> o.maxLifetimeSeconds = v,
                o -> o.maxLifetimeSeconds).add();

        b.append(new KeyedCodec<>("CatchRadius", Codec.FLOAT),
                (o, v) -> o.catchRadius = v,
                o -> o.catchRadius).add();

        b.append(new KeyedCodec<>("MaxReturnSpeed", Codec.FLOAT),
                (o, v) -> o.maxReturnSpeed = v,
                o -> o.maxReturnSpeed).add();

        b.append(new KeyedCodec<>("Model", Codec.STRING),
                (o, i) -> o.saberThrowModel = i,
                o -> o.saberThrowModel)
                .addValidator(Validators.nonNull())
                .addValidator(CommonAssetValidator.MODEL_ITEM)
                .add();

        b.append(new KeyedCodec<>("Texture", Codec.STRING),
                (o, i) -> o.saberThrowTexture = i,
                o -> o.saberThrowTexture)
                .addValidator(Validators.nonNull())
                .addValidator(CommonAssetValidator.TEXTURE_CHARACTER)
                .add();

        // Decoded with the protocol ColorLight codec. Unlike Model and Texture, this key has no
        // validator.
        b.append(new KeyedCodec<>("Light", ProtocolCodecs.COLOR_LIGHT),
                (o, i) -> o.saberThrowLight = i,
                o -> o.saberThrowLight).add();

        CODEC = b.build();
    }

    @Nonnull
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> accessor = context.getCommandBuffer();
        Ref<EntityStore> shooterRef = context.getOwningEntity();

        Entity victim = EntityUtils.getEntity(context.getEntity(), accessor);
        // Unlike the blaster interaction, a context entity that is not a LivingEntity marks both
        // states Failed before anything is spawned.
        if (!(victim instanceof LivingEntity)) {
            context.getState().state = InteractionState.Failed;
            if (context.getClientState() != null) {
                context.getClientState().state = InteractionState.Failed;
            }
            return;
        }

        // The owning entity is the preferred thrower; the context entity is used when the owner
        // ref is null or invalid, and the check below fails the interaction if neither is valid.
        Ref<EntityStore> sourceRef = shooterRef;
        if (sourceRef == null || !sourceRef.isValid()) {
            sourceRef = context.getEntity();
        }

        if (sourceRef == null || !sourceRef.isValid()) {
            context.getState().state = InteractionState.Failed;
            if (context.getClientState() != null) {
                context.getClientState().state = InteractionState.Failed;
            }
            return;
        }

        // Capture pre-spawn info so we can give back a single stack on catch
        ItemContainer origin = context.getHeldItemContainer();
        short originSlot = context.getHeldItemSlot();
        ItemStack heldStack = context.getHeldItem();

        // The snapshot copies item id, durability and metadata with a count of 1. This way exactly
        // one unit is removed and later returned or dropped, even from a larger stack. It stays
        // null when there is no container or the held stack is empty.
        ItemStack thrownSnapshot = null;
        if (origin != null && !ItemStack.isEmpty(heldStack)) {
            thrownSnapshot = new ItemStack(
                    heldStack.getItemId(),
                    1,
                    heldStack.getDurability(),
                    heldStack.getMaxDurability(),
                    heldStack.getMetadata()
            );
        }

        // If the config id is missing from the asset map, the method returns without marking any
        // state; nothing is thrown and the item stays in the slot.
        ProjectileConfig config = ProjectileConfig.getAssetMap().getAsset(projectileConfigId);
        if (config == null) {
            return;
        }

        // The projectile config's base model is rebuilt with the interaction's own model, texture
        // and light before spawning.
        Model generatedModel = ModelHelper.overrideModelAndTexture(
                config.getModel(),
                saberThrowModel,
                saberThrowTexture,
                saberThrowLight
        );

        // Passes empty sound and particle ids and zero spread. A null result means no projectile
        // entity exists, so the method stops before any item is removed.
        Ref<EntityStore> projectileRef = ProjectileShooter.shootAndReturnRef(
                generatedModel,
                impactDamage,
                config,
                sourceRef,
                accessor,
                "",
                "",
                0.0f
        );

        if (projectileRef == null) {
            return;
        }

        // Hook the existing physics component of the spawned projectile
        Ref<EntityStore> shooter = sourceRef;
        // Copies into effectively final locals so the lambdas can capture them; sourceRef is
        // reassigned above and so cannot be captured directly.
        ItemStack thrownSnapshotFinal = thrownSnapshot;

        // Runs later against the store, by which time the projectile may already be gone, so its
        // validity is checked first. The consumer is installed before the return component is
        // added, and it looks the component up at impact time and handles its absence.
        accessor.run(store -> {
            if (!projectileRef.isValid()) {
                return;
            }

            StandardPhysicsProvider physics =
                    store.getComponent(projectileRef, StandardPhysicsProvider.getComponentType());

            if (physics != null) {
                // Fixes the configured values as they are when this callback runs, instead of
                // reading the instance fields at impact time.
                final int impactDamageFinal = impactDamage;
                final int returnImpactDamageFinal = returnImpactDamage;
                final float returnSpeedMultiplierFinal = returnSpeedMultiplier;

                // A non-null, valid contactRef selects the entity branch; any other impact is
                // treated as terrain or an object.
                ImpactConsumer consumer = (selfRef, impactPos, blockPosition, contactRef, detailName, cb) -> {
                    if (contactRef != null && contactRef.isValid()) {

                        LightsaberThrowReturnComponent returnState =
                                cb.getComponent(selfRef, LightsaberThrowReturnComponent.getComponentType());

                        Velocity velocity = cb.getComponent(selfRef, Velocity.getComponentType());

                        // If we are returning, any entity hit inflicts returnImpactDamage (once per entity per return pass)
                        if (returnState != null && returnState.returning) {
                            if (returnImpactDamageFinal > 0 && returnState.hitEntitiesReturning != null
                                    && !returnState.hitEntitiesReturning.contains(contactRef)) {
                                DamageCause cause = getProjectileCause();
                                if (cause != null) {
                                    // Damage is credited to the thrower while its ref is valid,
                                    // otherwise to the projectile itself.
                                    Ref<EntityStore> damageSourceRef = (shooter == null || !shooter.isValid()) ? selfRef : shooter;
                                    Damage dmg = new Damage(new Damage.EntitySource(damageSourceRef), cause, returnImpactDamageFinal);
                                    DamageSystems.executeDamage(contactRef, cb, dmg);
                                }

                                returnState.hitEntitiesReturning.add(contactRef);
                            }
                            return;
                        }

                        // Outbound: if we've already hit this entity during outbound (e.g., they didn't stop us), ignore
                        if (returnState != null && returnState.hitEntitiesOutbound != null && returnState.hitEntitiesOutbound.contains(contactRef)) {
                            return;
                        }

                        // Outbound hit: damage + start return
                        if (returnState != null) {
                            returnState.hitEntity = contactRef;
                            if (returnState.hitEntitiesOutbound != null) {
                                returnState.hitEntitiesOutbound.add(contactRef);
                            }

                            returnState.returning = true;

                            // Start returning immediately: steer back toward the thrower this tick
                            if (velocity != null) {
                                // Turns back at the current speed times the multiplier, treating a
                                // near-stationary projectile (below 0.05) as moving at 10.
                                // Example: a speed of 0.02 becomes 10, times 1.1 gives 11; a speed
                                // of 30 times 1.1 gives 33.
                                double baseSpeed = velocity.getVelocity().length();
                                if (baseSpeed < 0.05) {
                                    baseSpeed = 10.0;
                                }

                                double desired = baseSpeed * Math.max(0.0f, returnSpeedMultiplierFinal);

                                returnState.returnSpeed = (float) desired;

                                // shooter cannot be null here, because sourceRef passed the null
                                // check before spawning; only its validity can change.
                                if (shooter.isValid()) {
                                    TransformComponent throwerTransform = cb.getComponent(shooter, TransformComponent.getComponentType());
                                    TransformComponent projectileTransform = cb.getComponent(selfRef, TransformComponent.getComponentType());
                                    if (throwerTransform != null && projectileTransform != null) {
                                        Vector3d projectilePos = projectileTransform.getPosition();
                                        // Aims 1.3 units above the thrower's position rather than
                                        // at its feet.
                                        Vector3d throwerPos = new Vector3d(throwerTransform.getPosition())
                                                .add(0.0, 1.3, 0.0); // target ~chest

                                        Vector3d dir = new Vector3d(throwerPos).sub(projectilePos);
                                        double distSq = dir.lengthSquared();
                                        // Skips steering when the projectile already sits on the
                                        // aim point, since normalizing a zero-length vector would
                                        // produce NaN components.
                                        if (distSq > 1e-9) {
                                            dir.normalize();

                                            // returnSpeed was just set to the non-negative desired
                                            // value, so speed equals desired. It is then capped
                                            // when the component's maxReturnSpeed is positive: 33
                                            // with a cap of 20 gives 20, while 11 stays 11.
                                            double speed = returnState.returnSpeed >= 0.0f ? returnState.returnSpeed : desired;
                                            float maxRet = returnState.maxReturnSpeed;
                                            if (maxRet > 0.0f) {
                                                speed = Math.min(speed, maxRet);
                                            }

                                            // mul scales the normalized direction in place, so
                                            // newVel is dir itself with length equal to speed.
                                            Vector3d newVel = dir.mul(speed);
                                            velocity.set(newVel);
                                        }
                                    }
                                }
                            }
                        }

                        // Continue after the impact (don't stop; we're returning)
                        StandardPhysicsProvider hitPhysics =
                                cb.getComponent(selfRef, StandardPhysicsProvider.getComponentType());
                        // Sets the physics state back to ACTIVE after an outbound entity hit, so
                        // the projectile keeps moving instead of resting at the impact point.
                        if (hitPhysics != null) {
                            hitPhysics.setState(StandardPhysicsProvider.STATE.ACTIVE);
                        }

                        // Damage on outbound hit only happens once per entity due to hitEntitiesOutbound check above.
                        if (impactDamageFinal > 0) {
                            DamageCause cause = getProjectileCause();
                            if (cause != null) {
                                Ref<EntityStore> damageSourceRef = (shooter == null || !shooter.isValid()) ? selfRef : shooter;
                                Damage dmg = new Damage(new Damage.EntitySource(damageSourceRef), cause, impactDamageFinal);
                                DamageSystems.executeDamage(contactRef, cb, dmg);
                            }
                        }

                        return;
                    }

                    // Non-entity impact (terrain/object)
                    LightsaberThrowReturnComponent returnState =
                            cb.getComponent(selfRef, LightsaberThrowReturnComponent.getComponentType());

                    // If returning and it hits terrain/object => drop and despawn
                    if (returnState != null && returnState.returning) {
                        // Outbound terrain or object impacts do nothing in this consumer. A
                        // returning saber drops any stored stack at the projectile's position and
                        // clears the stored container and slot before the projectile entity is
                        // removed.
                        if (!ItemStack.isEmpty(returnState.returnItemStack)) {
                            ItemUtils.dropItem(selfRef, returnState.returnItemStack, cb);
                            returnState.returnItemStack = null;
                            returnState.returnItemContainer = null;
                            returnState.returnItemSlot = -1;
                        }
                        cb.removeEntity(selfRef, RemoveReason.REMOVE);

                        // The drop sound is looked up by id on every impact. An index below 0
                        // means the sound is not registered, and playback is skipped after the
                        // drop and removal have already happened.
                        int soundIndex = SoundEvent.getAssetMap().getIndex("SFX_Lightsaber_ThrowDrop");
                        if (soundIndex < 0) {
                            return;
                        }

                        SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, impactPos, cb);
                    }
                };

                // Installs the consumer only when the projectile has a StandardPhysicsProvider;
                // the item removal and the component below run either way.
                trySetImpactConsumer(physics, consumer);
            }

            // Remove one instance from the chosen slot so the thrown saber "leaves" the hand/slot
            ItemContainer removedFromContainer = null;
            // The component receives these defaults of null, -1 and null when the held slot was
            // empty or the removal failed, so no item is tracked for return.
            short removedFromSlot = -1;
            ItemStack removedSnapshot = null;

            if (origin != null && !ItemStack.isEmpty(thrownSnapshotFinal)) {
                // Removes one unit matching the snapshot from the original slot; the source
                // container and slot are recorded only when the transaction succeeds.
                ItemStackSlotTransaction tx = origin.removeItemStackFromSlot(
                        originSlot,
                        thrownSnapshotFinal,
                        1,
                        true,
                        true
                );
                if (tx.succeeded()) {
                    removedFromContainer = origin;
                    removedFromSlot = originSlot;
                    removedSnapshot = thrownSnapshotFinal;
                }
            }

            // The component is created even when no item was removed, so the return behaviour
            // still runs, just with empty return fields.
            LightsaberThrowReturnComponent c = new LightsaberThrowReturnComponent().init(
                    shooter,
                    returnImpactDamage,
                    returnSpeedMultiplier,
                    maxLifetimeSeconds,
                    catchRadius,
                    maxReturnSpeed,
                    removedFromContainer,
                    removedFromSlot,
                    removedSnapshot
            );

            // Attaches the component to the projectile, where the consumer looks it up by
            // component type on each impact.
            store.putComponent(projectileRef, LightsaberThrowReturnComponent.getComponentType(), c);
        });
    }

    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // no-op
    }

    /**
     * Returns the cached cause when there is one; otherwise it looks the cause up and caches only
     * a non-null result, so a missing asset is looked up again on every call.
     */
    private static DamageCause getProjectileCause() {
        DamageCause c = cachedProjectileCause;
        if (c != null) {
            return c;
        }

        c = DamageCause.getAssetMap().getAsset(DEFAULT_PROJECTILE_DAMAGE_CAUSE_ID);
        if (c != null) {
            cachedProjectileCause = c;
        }
        return c;
    }

    /**
     * First tries a public setImpactConsumer(ImpactConsumer) method on the runtime class, then a
     * field named impactConsumer declared directly on that class; getDeclaredField does not search
     * superclasses. Every exception from either attempt is swallowed, so if both fail this method
     * sets no consumer.
     */
    private static void trySetImpactConsumer(@Nonnull StandardPhysicsProvider physics, @Nonnull ImpactConsumer consumer) {
        try {
            Method m = physics.getClass().getMethod("setImpactConsumer", ImpactConsumer.class);
            // Returns after a successful invoke so the field write is not attempted.
            m.invoke(physics, consumer);
            return;
        } catch (Throwable ignored) {
        }

        try {
            Field f = physics.getClass().getDeclaredField("impactConsumer");
            f.setAccessible(true);
            f.set(physics, consumer);
        } catch (Throwable ignored) {
        }
    }
}
