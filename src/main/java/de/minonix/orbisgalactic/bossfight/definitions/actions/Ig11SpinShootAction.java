/*
 * Runs a timed spin-and-shoot attack for the boss. onStart freezes it, records its head rotation,
 * loads the blaster projectile asset and plays the SpinShoot animation. Each tick turns the head
 * yaw to the start yaw plus a share of a full turn, and fires bolts from an offset muzzle point
 * along the current look. onEnd unfreezes the boss, restores the recorded rotation and switches
 * the action animation to Idle. onStart resets elapsed, nextFireTime and initialHeadRotation, so
 * it must run before each use of an instance.
 */
package de.minonix.orbisgalactic.bossfight.definitions.actions;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.entity.Frozen;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.bossfight.action.BossAction;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;
import de.minonix.orbisgalactic.projectile.ProjectileShooter;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Spin-bot style burst: synchronized full-circle turn with granular fire ticks.
 * Stateless orientation: captures base yaw on start and applies relative offsets
 * every tick so the effective rotation target is always {@code base yaw + 360 * progress}.
 */
public final class Ig11SpinShootAction implements BossAction {

	/**
	 * Asset ids used when firing; if the projectile config id resolves to nothing, tick fires no
	 * bolts for the whole action.
	 */
	private static final String DEFAULT_PROJECTILE_CONFIG_ID = "Projectile_Config_Blaster_Bolt_Rifle_Base";
	private static final String DEFAULT_IMPACT_SFX_ID = "SFX_Staff_Flame_Fireball_Impact";
	private static final String DEFAULT_IMPACT_PARTICLE_ID = "Gun_Impact";
	/**
	 * Seconds between bolts; nextFireTime advances one interval per shot, so at most one bolt
	 * leaves per tick, roughly twenty over a two second spin when ticks are shorter than this.
	 */
	private static final float FIRE_INTERVAL = 0.1F;
	/**
	 * Muzzle offsets in world units along the look's forward, right and up axes, applied in
	 * getApproximateMuzzlePosition.
	 */
	private static final double MUZZLE_FORWARD_OFFSET = 0.55;
	private static final double MUZZLE_RIGHT_OFFSET = 0.28;
	private static final double MUZZLE_VERTICAL_OFFSET = -0.18;
	/**
	 * Squared-length threshold below which a vector is treated as zero.
	 */
	private static final double EPS = 1.0e-12;

	private final float durationSeconds;
	private float elapsed;
	private float nextFireTime;

	/**
	 * Rotation at the start of the spin; every spin target and the final restore are built from it
	 * as new Rotation3f instances.
	 */
	private Rotation3f initialHeadRotation = new Rotation3f();
	private ProjectileConfig projectileConfig;
	private Model projectileModel;

	public Ig11SpinShootAction(final float durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	@Override
	public void onStart(@Nonnull final BossFightContext ctx) {
		this.elapsed = 0.0F;
		this.nextFireTime = 0.0F;
		// Resolved once per run; a null config also leaves the model null, which disables firing
		// in tick.
		this.projectileConfig = ProjectileConfig.getAssetMap().getAsset(DEFAULT_PROJECTILE_CONFIG_ID);
		this.projectileModel = this.projectileConfig != null ? this.projectileConfig.getModel() : null;

		// Without a HeadRotation component the spin starts from a default rotation, and
		// updateSpinLook and restoreInitialLook then do nothing.
		HeadRotation head = ctx.accessor().getComponent(ctx.bossRef(), HeadRotation.getComponentType());
		if (head != null) {
			this.initialHeadRotation = new Rotation3f(head.getRotation());
		} else {
			this.initialHeadRotation = new Rotation3f();
		}

		// The freeze is queued on the world, so it takes effect when the world runs the task, not
		// during this call.
		deferFrozen(ctx, true);
		AnimationUtils.playAnimation(ctx.bossRef(), AnimationSlot.Action, "SpinShoot", ctx.accessor());
	}

	@Override
	public void tick(@Nonnull final BossFightContext ctx) {
		this.elapsed += ctx.dt();
		// Progress is elapsed over duration, capped at 1; 0.5 s into a 2 s spin gives 0.25, a
		// quarter turn.
		float progress = Math.min(elapsed / durationSeconds, 1.0F);
		updateSpinLook(ctx, progress);

		// Firing needs the timer to be due, a loaded projectile and a CommandBuffer accessor to
		// spawn through; otherwise the tick only turns the head.
		if (elapsed >= nextFireTime && projectileConfig != null && projectileModel != null && ctx.accessor() instanceof CommandBuffer<EntityStore> cb) {
			// The schedule advances before the direction check, so a zero-length look skips that
			// shot rather than retrying it next tick.
			this.nextFireTime += FIRE_INTERVAL;

			int damage = Main.get().getConfigManager().getBlasterConfig().getDefaultDamage();
			Transform look = TargetUtil.getLook(ctx.bossRef(), ctx.accessor());
			Vector3d direction = new Vector3d(look.getDirection());
			if (direction.lengthSquared() <= EPS) {
				return;
			}
			direction.normalize();

			ProjectileShooter.spawnDirectedProjectile(
				projectileModel,
				damage,
				projectileConfig,
				ctx.bossRef(),
				cb,
				getApproximateMuzzlePosition(look),
				direction,
				DEFAULT_IMPACT_SFX_ID,
				DEFAULT_IMPACT_PARTICLE_ID
			);
		}
	}

	@Override
	public boolean isComplete() {
		// Completion is time-based only; the spin is clamped at a full turn, so the last tick aims
		// at the start yaw plus 360 degrees.
		return elapsed >= durationSeconds;
	}

	@Override
	public void onEnd(@Nonnull final BossFightContext ctx) {
		deferFrozen(ctx, false);
		// Restoring the captured rotation undoes the spin even when the action ends before a full
		// turn.
		restoreInitialLook(ctx);
		deferStopActionAnimation(ctx);
	}

	private static void deferFrozen(@Nonnull final BossFightContext ctx, final boolean freeze) {
		World world = ctx.store().getExternalData().getWorld();
		Ref<EntityStore> ref = ctx.bossRef();
		world.execute(() -> {
			// The boss may be removed before the queued task runs, so the ref is checked inside
			// the task.
			if (!ref.isValid()) {
				return;
			}
			if (freeze) {
				world.getEntityStore().getStore().ensureComponent(ref, Frozen.getComponentType());
			} else {
				world.getEntityStore().getStore().tryRemoveComponent(ref, Frozen.getComponentType());
			}
		});
	}

	private static void deferStopActionAnimation(@Nonnull final BossFightContext ctx) {
		World world = ctx.store().getExternalData().getWorld();
		Ref<EntityStore> ref = ctx.bossRef();
		world.execute(() -> {
			if (!ref.isValid()) {
				return;
			}
			AnimationUtils.stopAnimation(ref, AnimationSlot.Action, world.getEntityStore().getStore());
			AnimationUtils.playAnimation(ref, AnimationSlot.Action, "Idle", world.getEntityStore().getStore());
		});
	}

	private void updateSpinLook(@Nonnull final BossFightContext ctx, final float progress) {
		HeadRotation head = ctx.accessor().getComponent(ctx.bossRef(), HeadRotation.getComponentType());
		if (head == null) {
			return;
		}
		Rotation3f target = new Rotation3f(initialHeadRotation);
		// Yaw offset in radians; progress 0.5 adds 180 degrees (pi), while pitch and roll stay as
		// captured.
		target.setYaw(initialHeadRotation.yaw() + (float) Math.toRadians(progress * 360.0F));
		head.setRotation(target);
	}

	private void restoreInitialLook(@Nonnull final BossFightContext ctx) {
		HeadRotation head = ctx.accessor().getComponent(ctx.bossRef(), HeadRotation.getComponentType());
		if (head == null) {
			return;
		}
		head.setRotation(new Rotation3f(initialHeadRotation));
	}

	@Nonnull
	private static Vector3d getApproximateMuzzlePosition(@Nonnull final Transform look) {
		Vector3d origin = new Vector3d(look.getPosition());
		Vector3d forward = new Vector3d(look.getDirection());
		if (forward.lengthSquared() <= EPS) {
			forward.set(0.0D, 0.0D, 1.0D);
		} else {
			forward.normalize();
		}

		Vector3d worldUp = new Vector3d(0.0D, 1.0D, 0.0D);
		Vector3d right = new Vector3d(forward).cross(worldUp);
		// Looking straight up or down makes forward parallel to world up, the cross product
		// vanishes, and a fixed right axis is used instead.
		if (right.lengthSquared() <= EPS) {
			right.set(1.0D, 0.0D, 0.0D);
		} else {
			right.normalize();
		}

		Vector3d up = new Vector3d(right).cross(forward);
		if (up.lengthSquared() <= EPS) {
			up.set(0.0D, 1.0D, 0.0D);
		} else {
			up.normalize();
		}

		return origin
			.add(new Vector3d(forward).mul(MUZZLE_FORWARD_OFFSET))
			.add(new Vector3d(right).mul(MUZZLE_RIGHT_OFFSET))
			.add(new Vector3d(up).mul(MUZZLE_VERTICAL_OFFSET));
	}

}
