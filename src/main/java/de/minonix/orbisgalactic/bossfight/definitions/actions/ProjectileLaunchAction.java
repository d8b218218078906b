/*
 * Fires one projectile from the boss's position along its body yaw on the first tick, then reports
 * complete. onStart resets the fired flag, and tick sets it before any lookup. A missing config, a
 * missing transform or an accessor that is not a CommandBuffer therefore still ends the action
 * after one tick, without a shot.
 */
package de.minonix.orbisgalactic.bossfight.definitions.actions;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.bossfight.action.BossAction;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Spawns a single projectile in the boss's facing direction, then completes.
 */
public final class ProjectileLaunchAction implements BossAction {

	private final String projectileConfigId;
	private boolean fired;

	public ProjectileLaunchAction(@Nonnull final String projectileConfigId) {
		this.projectileConfigId = projectileConfigId;
	}

	@Override
	public void onStart(@Nonnull final BossFightContext ctx) {
		this.fired = false;
	}

	@Override
	public void tick(@Nonnull final BossFightContext ctx) {
		if (this.fired) return;
		this.fired = true;

		ProjectileConfig config = ProjectileConfig.getAssetMap().getAsset(this.projectileConfigId);
		if (config == null) return;

		TransformComponent transform = ctx.accessor().getComponent(ctx.bossRef(), TransformComponent.getComponentType());
		if (transform == null) return;

		Vector3d position = new Vector3d(transform.getPosition());
		double yawRad = transform.getRotation().yaw();
		// Horizontal direction from yaw alone, pitch ignored: yaw 0 gives (0, 0, -1) and yaw pi/2
		// gives (-1, 0, 0).
		Vector3d direction = new Vector3d(-Math.sin(yawRad), 0, -Math.cos(yawRad));

		if (ctx.accessor() instanceof CommandBuffer<EntityStore> cb) {
			ProjectileModule.get().spawnProjectile(ctx.bossRef(), cb, config, position, direction);
		}
	}

	@Override
	public boolean isComplete() {
		return this.fired;
	}

}
