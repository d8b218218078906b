/*
 * Runs the boss's self-destruct. On entry it queues a freeze and broadcasts a warning. Each tick
 * it counts down and announces each whole second left. Once the delay has passed, it damages
 * players within a fixed radius, spawns an explosion particle, kills the boss and announces the
 * blast. The detonated flag stops all later ticks, so the blast happens once per entry. onEnter
 * resets the countdown state and onExit queues the unfreeze, so the same instance can be entered
 * again.
 */
package de.minonix.orbisgalactic.bossfight.definitions.phases;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.Frozen;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.bossfight.phase.BossPhase;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;
import de.minonix.orbisgalactic.bossfight.util.BossFightUtils;

import java.awt.Color;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * IG-11 counts down, then goes off with an explosion that damages nearby players.
 * <p>
 * Uses the "Explosion_Big" particle for the explosion effect.
 */
public class Ig11SelfDestructPhase implements BossPhase {

    private static final String PARTICLE_EXPLOSION = "Explosion_Big";
    /**
     * Flat damage that each player in range takes, whatever their distance from the centre.
     */
    private static final int EXPLOSION_DAMAGE = 50;

    private final int explosionRadius;
    private final int selfDestructDelaySeconds;
    private float elapsed;
    private int lastAnnouncedSecond;
    private boolean detonated;

    /** @param selfDestructDelaySeconds countdown length before the self-destruct detonates */
    public Ig11SelfDestructPhase(final int selfDestructDelaySeconds) {
        // Radius fixed at 10 world units, giving a squared limit of 100 in damagePlayersInRadius.
        this.explosionRadius = 10;
        this.selfDestructDelaySeconds = selfDestructDelaySeconds;
    }

    @Override
    public void onEnter(@Nonnull final BossFightContext ctx) {
        this.elapsed = 0.0F;
        // Starting one above the delay makes the first tick announce the full count; a delay of 5
        // announces 5 at once.
        this.lastAnnouncedSecond = this.selfDestructDelaySeconds + 1;
        this.detonated = false;

        deferFrozen(ctx, true);

        BossFightUtils.broadcastMessage(ctx, Message.raw("[IG-11] Manufacturer's protocol dictates I self-destruct.").color(Color.RED));
    }

    @Override
    public void tick(@Nonnull final BossFightContext ctx) {
        if (this.detonated) return;

        this.elapsed += ctx.dt();
        // Truncating elapsed counts down in whole seconds: with delay 5 and elapsed 3.4 this gives
        // 5 - 3 = 2, clamped at 0.
        int secondsRemaining = Math.max(0, this.selfDestructDelaySeconds - (int) this.elapsed);

        // Announces only when the count drops and skips 0, so with delay 5 players see 5, 4, 3, 2,
        // 1, and the detonation message takes the place of 0.
        if (secondsRemaining < this.lastAnnouncedSecond && secondsRemaining > 0) {
            this.lastAnnouncedSecond = secondsRemaining;
            BossFightUtils.broadcastMessage(ctx, Message.raw("[IG-11] Self-destruct in " + secondsRemaining + "...").color(Color.RED));
        }

        // Detonation uses the unrounded elapsed time, so it happens on the first tick at or past
        // the delay.
        if (this.elapsed >= this.selfDestructDelaySeconds) {
            this.detonated = true;
            detonate(ctx);
        }
    }

    @Override
    public void onExit(@Nonnull final BossFightContext ctx) {
        deferFrozen(ctx, false);
    }

    private void detonate(@Nonnull final BossFightContext ctx) {
        // Without a transform there is no centre, so damage and particles are skipped, but the
        // boss is still killed.
        TransformComponent transform = ctx.accessor().getComponent(ctx.bossRef(), TransformComponent.getComponentType());
        if (transform != null) {
            Vector3d pos = transform.getPosition();
            damagePlayersInRadius(ctx, pos);
            ParticleUtil.spawnParticleEffect(PARTICLE_EXPLOSION, pos, ctx.accessor());
        }

        // Kill the boss
        ctx.killBoss();

        BossFightUtils.broadcastMessage(ctx, Message.raw("[IG-11] has self-destructed!").color(Color.RED));
    }

    private void damagePlayersInRadius(@Nonnull final BossFightContext ctx, @Nonnull final Vector3d explosionCenter) {
        // Damage is applied through the command buffer; with any other accessor no player is hit.
        if (!(ctx.accessor() instanceof CommandBuffer<EntityStore> commandBuffer)) return;

        DamageCause cause = DamageCause.PHYSICAL;
        double radiusSq = (double) this.explosionRadius * this.explosionRadius;

        World world = ctx.store().getExternalData().getWorld();
        // Every player in the world is tested by squared distance, which avoids a square root; a
        // player offset by 6, 0, 8 is at exactly 10 and is still hit, because only strictly
        // greater distances are skipped.
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            Ref<EntityStore> entityRef = playerRef.getReference();
            if (entityRef == null || !entityRef.isValid()) continue;

            TransformComponent playerTransform = ctx.accessor().getComponent(entityRef, TransformComponent.getComponentType());
            if (playerTransform == null) continue;

            Vector3d playerPos = playerTransform.getPosition();
            double dx = playerPos.x - explosionCenter.x;
            double dy = playerPos.y - explosionCenter.y;
            double dz = playerPos.z - explosionCenter.z;
            if ((dx * dx + dy * dy + dz * dz) > radiusSq) continue;

	        // The boss ref is the damage source, so each hit is attributed to it.
	        Damage dmg = new Damage(new Damage.EntitySource(ctx.bossRef()), cause, EXPLOSION_DAMAGE);
            DamageSystems.executeDamage(entityRef, commandBuffer, dmg);
        }
    }

    /**
     * Queued on the world, and the ref is re-checked when the task runs, because the boss may be
     * gone by then, for example after detonation killed it.
     */
    private static void deferFrozen(@Nonnull final BossFightContext ctx, final boolean freeze) {
        World world = ctx.store().getExternalData().getWorld();
        Ref<EntityStore> ref = ctx.bossRef();
        world.execute(() -> {
            if (!ref.isValid()) return;
            if (freeze) {
                world.getEntityStore().getStore().ensureComponent(ref, Frozen.getComponentType());
            } else {
                world.getEntityStore().getStore().tryRemoveComponent(ref, Frozen.getComponentType());
            }
        });
    }

}
