/*
 * Fires a projectile from the entity behind an interaction, with the work done on the server only.
 * firstRun finds the shooter and fails the interaction when no command buffer or valid shooter
 * exists. It then asks isShootAllowed whether a boss fight linked to the shooter currently permits
 * shooting. Last, it passes the damage, projectile config, impact effects and spread to
 * ProjectileShooter.shoot. The five settings start from the declared defaults and are read from
 * asset data through the static CODEC.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.Entity;
import com.hypixel.hytale.server.core.entity.EntityUtils;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.bossfight.BossFightComponent;
import de.minonix.orbisgalactic.bossfight.BossFightManager;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightInstance;
import de.minonix.orbisgalactic.projectile.ProjectileShooter;

import java.util.UUID;

import javax.annotation.Nonnull;

public class InteractionBossShoot extends SimpleInstantInteraction {

    /**
     * Assigned in the static block at the end of the class, once the fields' codec entries are
     * appended.
     */
    @Nonnull
    public static final BuilderCodec<InteractionBossShoot> CODEC;

    private String projectileConfigId = "Projectile_Config_Blaster_Bolt_Rifle_Base";
    /**
     * Zero means "use the blaster config's default damage" (see firstRun), so 0 cannot be used as
     * an actual damage value.
     */
    private int impactDamage = 0;
    private String impactParticleId = "Gun_Impact";
    private String impactSfxId = "SFX_Staff_Flame_Fireball_Impact";
    private float bulletSpread = 0.0F;

    @Nonnull
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // Server-sourced data only; simulateFirstRun is empty, so the client predicts nothing for
        // this interaction.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext interactionContext,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = interactionContext.getCommandBuffer();
        // Prefers the owning entity and falls back to the context entity when the owner is absent
        // or its ref is no longer valid.
        Ref<EntityStore> shooterRef = interactionContext.getOwningEntity();
        if (shooterRef == null || !shooterRef.isValid()) {
            shooterRef = interactionContext.getEntity();
        }

        if (commandBuffer == null || shooterRef == null || !shooterRef.isValid()) {
            // Both server and, when present, client state are set to Failed so the two sides agree
            // on the outcome.
            interactionContext.getState().state = InteractionState.Failed;
            if (interactionContext.getClientState() != null) {
                interactionContext.getClientState().state = InteractionState.Failed;
            }
            return;
        }

        // A blocked shot returns without touching the interaction state.
        if (!isShootAllowed(shooterRef, commandBuffer)) return;

        // This type check uses the context entity, not the resolved shooterRef; a non-living
        // entity ends the run without a shot.
        Entity entity = EntityUtils.getEntity(interactionContext.getEntity(), commandBuffer);
        if (!(entity instanceof LivingEntity)) {
            return;
        }

        // Example: ImpactDamage 12 shoots with 12; ImpactDamage 0 or left unset uses the
        // configured default; a negative value passes through unchanged.
        int effectiveDamage = impactDamage;
        if (effectiveDamage == 0) {
            effectiveDamage = Main.get().getConfigManager().getBlasterConfig().getDefaultDamage();
        }

        ProjectileShooter.shoot(
                effectiveDamage,
                projectileConfigId,
                shooterRef,
                commandBuffer,
                impactSfxId,
                impactParticleId,
                bulletSpread
        );
    }

    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext interactionContext,
            @Nonnull CooldownHandler cooldownHandler
    ) {
    }

    /**
     * Returns true when the shooter has no BossFightComponent, no instance id, or the manager
     * returns no instance for that id; otherwise it returns true only when the instance state
     * explicitly holds Boolean.TRUE.
     */
    private static boolean isShootAllowed(
            @Nonnull Ref<EntityStore> shooterRef,
            @Nonnull ComponentAccessor<EntityStore> accessor
    ) {
        BossFightComponent comp = accessor.getComponent(shooterRef, BossFightComponent.getComponentType());
        if (comp == null || comp.getInstanceId() == null) return true;

        UUID instanceId = comp.getInstanceId();
        BossFightInstance instance = BossFightManager.get().getInstance(instanceId);
        if (instance == null) return true;

        Boolean allowed = instance.getState("ig11.shootAllowed", Boolean.class);
        // Comparing against Boolean.TRUE treats a missing or null state entry as false without an
        // unboxing NullPointerException.
        return Boolean.TRUE.equals(allowed);
    }

    static {
        // Inherits the base interaction keys from SimpleInstantInteraction.CODEC; each append
        // below maps one asset key to one field by setter and getter.
        BuilderCodec.Builder<InteractionBossShoot> b =
                BuilderCodec.builder(InteractionBossShoot.class, InteractionBossShoot::new, SimpleInstantInteraction.CODEC);

        b.append(
                new KeyedCodec<>("ProjectileConfigId", Codec.STRING),
                (o, v) -> o.projectileConfigId = v,
                o -> o.projectileConfigId
        ).add();

        b.append(
                new KeyedCodec<>("ImpactDamage", Codec.INTEGER),
                (o, v) -> o.impactDamage = v,
                o -> o.impactDamage
        ).add();

        b.append(
                new KeyedCodec<>("ImpactParticleId", Codec.STRING),
                (o, v) -> o.impactParticleId = v,
                o -> o.impactParticleId
        ).add();

        b.append(
                new KeyedCodec<>("ImpactSfxId", Codec.STRING),
                (o, v) -> o.impactSfxId = v,
                o -> o.impactSfxId
        ).add();

        b.append(
                new KeyedCodec<>("BulletSpread", Codec.FLOAT),
                (o, v) -> o.bulletSpread = v,
                o -> o.bulletSpread
        ).add();

        CODEC = b.build();
    }
}
