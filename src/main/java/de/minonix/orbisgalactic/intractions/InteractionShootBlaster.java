/*
 * Defines an instant interaction that fires one blaster shot on the server. It resolves the entity
 * and shooter references from the interaction context, then calls ProjectileShooter.shoot with the
 * damage, projectile config id, impact particle and sound ids, and spread that its codec decoded.
 * A damage value of zero falls back to the blaster config default read through Main and
 * ConfigManager. The client-side simulation step does nothing, and getWaitForDataFrom reports
 * Server.
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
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
import de.minonix.orbisgalactic.config.ConfigManager;
import de.minonix.orbisgalactic.projectile.ProjectileShooter;

import javax.annotation.Nonnull;

/**
 * Interaction that fires blaster projectiles for all item blaster items.
 * The default damage is read from the blaster config unless overridden here.
 */
public class InteractionShootBlaster extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<InteractionShootBlaster> CODEC;

    /**
     * Asset id of the projectile config that is handed to ProjectileShooter; the
     * ProjectileConfigId key overrides it.
     */
    private String projectileConfigId = "Projectile_Config_Blaster_Bolt_Rifle_Base";

    /** Optional override; if 0, the blaster config's default damage is used */
    private int impactDamage = 0;

    private String impactParticleId = "Gun_Impact";
    private String impactSfxId = "SFX_Staff_Flame_Fireball_Impact";

    /** Bullet spread. 0 = no spread. */
    private float bulletSpread = 0f;

    static {
        // Builds on SimpleInstantInteraction.CODEC so the inherited keys still decode. Each
        // appended key writes one field through its setter lambda and reads it back through its
        // getter lambda.
        BuilderCodec.Builder<InteractionShootBlaster> b =
                BuilderCodec.builder(InteractionShootBlaster.class, InteractionShootBlaster::new, SimpleInstantInteraction.CODEC);

        b.append(new KeyedCodec<>("ProjectileConfigId", Codec.STRING),
                (o, v) -> o.projectileConfigId = v,
                o -> o.projectileConfigId).add();
        b.append(new KeyedCodec<>("ImpactDamage", Codec.INTEGER),
                (o, v) -> o.impactDamage = v,
                o -> o.impactDamage
        ).add();
        b.append(new KeyedCodec<>("ImpactParticleId", Codec.STRING),
                (o, v) -> o.impactParticleId = v,
                o -> o.impactParticleId
        ).add();
        b.append(new KeyedCodec<>("ImpactSfxId", Codec.STRING),
                (o, v) -> o.impactSfxId = v,
                o -> o.impactSfxId
        ).add();
        b.append(new KeyedCodec<>("BulletSpread", Codec.FLOAT),
                (o, v) -> o.bulletSpread = v,
                o -> o.bulletSpread
        ).add();

        CODEC = b.build();
    }

    @Nonnull
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext interactionContext,
                            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> accessor = interactionContext.getCommandBuffer();
        Ref<EntityStore> shooterRef = interactionContext.getOwningEntity();

        Entity victim = EntityUtils.getEntity(interactionContext.getEntity(), accessor);

        // No shot fires unless the context entity resolves to a LivingEntity; otherwise the method
        // returns without changing the interaction state.
        if (victim instanceof LivingEntity) {
            Ref<EntityStore> sourceRef = shooterRef;
            // Prefers the owning entity as the projectile source and falls back to the context
            // entity when the owner ref is null or no longer valid.
            if (sourceRef == null || !sourceRef.isValid()) {
                sourceRef = interactionContext.getEntity();
            }

            // Without a command buffer or a valid source the projectile cannot be spawned, so the
            // server state is marked Failed, and the client state too when one exists.
            if (accessor == null || sourceRef == null || !sourceRef.isValid()) {
                interactionContext.getState().state = InteractionState.Failed;
                if (interactionContext.getClientState() != null) {
                    interactionContext.getClientState().state = InteractionState.Failed;
                }
                return;
            }

            // Only an exact 0 takes the fallback. For example, ImpactDamage 15 shoots for 15,
            // ImpactDamage 0 shoots for the config default, and a negative value is passed on
            // unchanged.
            int effectiveDamage = impactDamage;
            if (effectiveDamage == 0) {
                effectiveDamage = getDefaultImpactDamage();
            }

            ProjectileShooter.shoot(
                    effectiveDamage,
                    projectileConfigId,
                    sourceRef,
                    accessor,
                    impactSfxId,
                    impactParticleId,
                    bulletSpread
            );
        }
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType interactionType,
                                    @Nonnull InteractionContext interactionContext,
                                    @Nonnull CooldownHandler cooldownHandler) {
        // no-op
    }

    /**
     * Looks the value up on every call rather than caching it, so each shot uses the blaster
     * config value current at that moment.
     */
    private int getDefaultImpactDamage() {
        Main orbisGalactic = Main.get();
        ConfigManager configManager = orbisGalactic.getConfigManager();
        return configManager.getBlasterConfig().getDefaultDamage();
    }
}
