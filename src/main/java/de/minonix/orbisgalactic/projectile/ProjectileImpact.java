/*
 * Handles a projectile's hit. If the struck entity is a player holding a "LightsaberItem"-tagged
 * item in its "On" state, has an unfinished Secondary interaction, and faces within 45 degrees of
 * the shooter, the projectile is replaced by a new one fired along that player's look and stamina
 * is charged. Otherwise damage, sound and particles are applied at the impact point. In both cases
 * the incoming projectile entity is removed through the command buffer. One instance carries the
 * settings of one shot. The damage cause and tag index are resolved lazily into static fields
 * shared by all instances.
 */
package de.minonix.orbisgalactic.projectile;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.projectile.config.ImpactConsumer;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.config.ConfigManager;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class ProjectileImpact implements ImpactConsumer {

    /**
     * Asset id looked up by getProjectileCause; if no such DamageCause asset exists, hits deal no
     * damage at all.
     */
    private static final String DEFAULT_PROJECTILE_DAMAGE_CAUSE_ID = "Projectile";
    private static final String LIGHTSABER_TAG_ID = "LightsaberItem";
    private static final String LIGHTSABER_ON_STATE = "On";
    private static final double EPS = 1.0e-12;
    /**
     * cos 45° ≈ 0.7071: a dot product at or above this means the shooter lies within a 45° cone
     * around the target's look direction.
     */
    private static final double FRONT_HEMISPHERE_DOT_THRESHOLD = Math.cos(Math.toRadians(45.0));
    private static final double REFLECT_INACCURACY_DEGREES = 2.0;
    /**
     * tan 2° ≈ 0.0349, the largest sideways offset per axis added to a unit forward vector, so
     * each axis deviates by at most 2°.
     */
    private static final double REFLECT_INACCURACY_TAN = Math.tan(Math.toRadians(REFLECT_INACCURACY_DEGREES));
    /**
     * Flat stamina amount taken from the reflecting entity for each reflection that actually
     * spawned a new projectile.
     */
    public static final float PROJECTILE_REFLECT_STAMINA = 0.30f;
    /**
     * Null means not resolved yet; a missing asset is not stored, so the lookup is retried on the
     * next hit.
     */
    private static volatile DamageCause cachedProjectileCause = null;
    /**
     * Integer.MIN_VALUE means not looked up yet; -1 records a failed lookup and is kept, so it is
     * never retried.
     */
    private static volatile int cachedLightsaberTagIndex = Integer.MIN_VALUE;

    private final Model projectileModel;
    private final int damage;
    private final ProjectileConfig projectileConfig;
    private final Ref<EntityStore> shooter;
    private final String impactSfxId;
    private final String impactParticleId;

    public ProjectileImpact(
            @Nonnull Model projectileModel,
            int damage,
            @Nonnull ProjectileConfig projectileConfig,
            @Nonnull Ref<EntityStore> shooter,
            @Nullable String impactSfxId,
            @Nullable String impactParticleId) {
        this.projectileModel = projectileModel;
        this.damage = damage;
        this.projectileConfig = projectileConfig;
        this.shooter = shooter;
        // Blank ids become null here so the effect methods only need a null check.
        this.impactSfxId = (impactSfxId == null || impactSfxId.isBlank()) ? null : impactSfxId;
        this.impactParticleId = (impactParticleId == null || impactParticleId.isBlank()) ? null : impactParticleId;
    }

    @Nullable
    private static DamageCause getProjectileCause() {
        DamageCause cause = cachedProjectileCause;
        if (cause != null) return cause;

        cause = DamageCause.getAssetMap().getAsset(DEFAULT_PROJECTILE_DAMAGE_CAUSE_ID);
        if (cause != null) cachedProjectileCause = cause;

        return cause;
    }

    @Override
    public void onImpact(
            @Nonnull Ref<EntityStore> projectileRef,
            @Nonnull Vector3d impactPosition,
            @Nullable Vector3i blockPosition,
            @Nullable Ref<EntityStore> targetRef,
            @Nullable String collisionDetail,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {

        // isLightsaberBlocking runs first and short-circuits the facing check. The reflect path
        // removes the projectile and returns before damage, sound and particles, even when
        // reflectProjectile spawned nothing.
        if (isLightsaberBlocking(targetRef, commandBuffer) && isProjectileFromFront(targetRef, commandBuffer)) {
            reflectProjectile(projectileRef, targetRef, impactPosition, commandBuffer);
            commandBuffer.removeEntity(projectileRef, RemoveReason.REMOVE);
            return;
        }

        // Apply Damage (non-reflected or non-blocking targets)
        if (damage > 0) {
            // A hit without an entity target, or with a stale ref, deals no damage but still plays
            // the sound and particles below.
            if (targetRef != null && targetRef.isValid()) {
                applyDamage(targetRef, projectileRef, commandBuffer);
            }
        }

        // Resolved once and shared by the sound and the particles.
        Vector3d pos = resolveImpactPosition(projectileRef, impactPosition, commandBuffer);

        // Play Sound (if configured)
        playImpactSound(pos, commandBuffer);

        // Spawn Particle (if configured)
        spawnImpactParticles(pos, commandBuffer);

        // Remove Entity
        commandBuffer.removeEntity(projectileRef, RemoveReason.REMOVE);
    }

    /**
     * Fires a copy of this shot from the impact point along the reflector's look, with the
     * reflector passed as the new shooter. Its own ProjectileImpact then credits damage to the
     * reflector and runs facing checks against the reflector's position. Stamina is charged only
     * if the spawn returned a ref and the reflector has an EntityStatMap.
     */
    private void reflectProjectile(
            @Nonnull Ref<EntityStore> projectileRef,
            @Nonnull Ref<EntityStore> targetRef,
            @Nonnull Vector3d impactPosition,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Vector3d origin = resolveImpactPosition(projectileRef, impactPosition, commandBuffer);
        Vector3d direction = getReflectionDirection(targetRef, commandBuffer);
        // A zero-length look yields no reflected shot; onImpact still removes the incoming
        // projectile.
        if (direction == null) return;
        direction = applyReflectionInaccuracy(direction);

        Ref<EntityStore> reflectedProjectile = ProjectileShooter.spawnDirectedProjectile(
                projectileModel,
                damage,
                projectileConfig,
                targetRef,
                commandBuffer,
                origin,
                direction,
                impactSfxId,
                impactParticleId);
        if (reflectedProjectile != null) {
            playReflectSound(origin, commandBuffer);
            EntityStatMap statMap = commandBuffer.getComponent(targetRef, EntityStatMap.getComponentType());
            if (statMap == null) return;
            statMap.subtractStatValue(DefaultEntityStatTypes.getStamina(), PROJECTILE_REFLECT_STAMINA);
        }
    }

    /**
     * Plays the fixed "SFX_Ice_Hit" asset at the reflection origin, only when this shot has an
     * impact sound configured and that asset's index is non-negative.
     */
    private void playReflectSound(
            @Nonnull Vector3d basePos,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (impactSfxId == null) return;
        int soundIndex = SoundEvent.getAssetMap().getIndex("SFX_Ice_Hit");
        if (soundIndex < 0) return;
        SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, basePos, commandBuffer);
    }

    @Nonnull
    private static Vector3d applyReflectionInaccuracy(@Nonnull Vector3d baseDirection) {
        Vector3d forward = new Vector3d(baseDirection);
        if (forward.lengthSquared() <= EPS) return forward;
        forward.normalize();

        // When forward is within about 8° of vertical, crossing with world Y would be near zero,
        // so world X is used as the reference axis instead.
        Vector3d worldUp = Math.abs(forward.y) > 0.99
                ? new Vector3d(1.0, 0.0, 0.0)
                : new Vector3d(0.0, 1.0, 0.0);
        Vector3d right = new Vector3d(forward).cross(worldUp);
        if (right.lengthSquared() <= EPS) return forward;
        right.normalize();

        Vector3d up = new Vector3d(right).cross(forward);
        if (up.lengthSquared() <= EPS) return forward;
        up.normalize();

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // For example, nextDouble 0.75 gives (0.25 × 2) × 0.0349 ≈ 0.0175, about a 1° tilt; both
        // axes at the extreme give a diagonal of roughly 2.8°.
        double rx = (rng.nextDouble() - 0.5d) * 2.0d * REFLECT_INACCURACY_TAN;
        double ry = (rng.nextDouble() - 0.5d) * 2.0d * REFLECT_INACCURACY_TAN;
        return forward.add(new Vector3d(right).mul(rx)).add(new Vector3d(up).mul(ry)).normalize();
    }

    private void applyDamage(
            @Nonnull Ref<EntityStore> targetRef,
            @Nonnull Ref<EntityStore> projectileRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> shooterRef = this.shooter;
        // Damage is attributed to the original shooter while its ref is valid, otherwise to the
        // projectile entity itself.
        Ref<EntityStore> sourceRef = (shooterRef != null && shooterRef.isValid()) ? shooterRef : projectileRef;

        DamageCause cause = getProjectileCause();
        if (cause == null) return;

        double multiplier = getDamageMultiplier();
        // Math.round of a double returns a long, then is cast to int: damage 10 × multiplier 1.25
        // = 12.5 rounds to 13.
        int finalDamage = (int) Math.round(this.damage * multiplier);

        Damage dmg = new Damage(new Damage.EntitySource(sourceRef), cause, finalDamage);
        DamageSystems.executeDamage(targetRef, commandBuffer, dmg);
    }

    /**
     * Reads the multiplier from the plugin's blaster config on every hit, so config changes apply
     * to later impacts without respawning projectiles.
     */
    private double getDamageMultiplier() {
        Main plugin = Main.get();
        ConfigManager configManager = plugin.getConfigManager();
        return configManager.getBlasterConfig().getDamageMultiplier();
    }

    @Nullable
    private static Vector3d getReflectionDirection(
            @Nonnull Ref<EntityStore> reflectorRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // The reflected shot goes where the blocker is looking, not along a mirror of the incoming
        // path.
        Transform look = TargetUtil.getLook(reflectorRef, commandBuffer);
        Vector3d dir = new Vector3d(look.getDirection());
        if (dir.lengthSquared() <= EPS) return null;
        return dir.normalize();
    }

    @Nullable
    private static Vector3d getEntityPosition(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        TransformComponent transform = commandBuffer.getComponent(ref, EntityModule.get().getTransformComponentType());
        if (transform == null) return null;
        // Returns a copy, so isProjectileFromFront can subtract into it in place without touching
        // the component.
        return new Vector3d(transform.getPosition());
    }

    private static boolean isLightsaberBlocking(
            @Nullable Ref<EntityStore> targetRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Any one failed condition below means no reflection: player component, tagged held item,
        // "On" state, and an active block.
        if (targetRef == null || !targetRef.isValid()) return false;

        Player player = commandBuffer.getComponent(targetRef, Player.getComponentType());
        if (player == null) return false;

        ItemStack inHand = InventoryComponent.getItemInHand(commandBuffer, targetRef);
        if (inHand == null || inHand.getItem() == null || inHand.getItem().getData() == null) return false;

        // A negative index means the tag could not be registered, so no item ever counts as a
        // lightsaber.
        int tagIndex = getLightsaberTagIndex();
        if (tagIndex < 0) return false;
        if (!inHand.getItem().getData().getExpandedTagIndexes().contains(tagIndex)) return false;

        // Must be explicitly in "On" state for lightsaber-reflect behavior.
        String itemState = inHand.getItem().getStateForItem(inHand.getItem());
        if (!LIGHTSABER_ON_STATE.equals(itemState)) return false;

        return isPlayerActivelyBlocking(targetRef, commandBuffer);
    }

    private static boolean isPlayerActivelyBlocking(
            @Nonnull Ref<EntityStore> targetRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        InteractionManager interactionManager = commandBuffer.getComponent(
                targetRef,
                InteractionModule.get().getInteractionManagerComponent());
        if (interactionManager == null || interactionManager.getChains().isEmpty()) return false;

        // Any Secondary chain whose server state is still NotFinished counts as blocking; other
        // chain types are ignored.
        for (InteractionChain chain : interactionManager.getChains().values()) {
            if (chain.getType() != InteractionType.Secondary) continue;
            if (chain.getServerState() == InteractionState.NotFinished) return true;
        }
        return false;
    }

    private boolean isProjectileFromFront(
            @Nullable Ref<EntityStore> targetRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Facing is judged from the shooter's position, not the projectile's flight path. For a
        // reflected shot, the shooter is the previous reflector.
        if (targetRef == null || !targetRef.isValid() || shooter == null || !shooter.isValid()) return false;

        Transform look = TargetUtil.getLook(targetRef, commandBuffer);
        Vector3d forward = new Vector3d(look.getDirection());
        if (forward.lengthSquared() <= EPS) return false;
        forward.normalize();

        Vector3d targetPos = getEntityPosition(targetRef, commandBuffer);
        Vector3d shooterPos = getEntityPosition(shooter, commandBuffer);
        if (targetPos == null || shooterPos == null) return false;

        Vector3d toShooter = shooterPos.sub(targetPos);
        if (toShooter.lengthSquared() <= EPS) return false;
        toShooter.normalize();

        // Shooter straight ahead gives dot 1.0 and passes. Shooter 60° off-axis gives 0.5 and
        // fails.
        return forward.dot(toShooter) >= FRONT_HEMISPHERE_DOT_THRESHOLD;
    }

    private static int getLightsaberTagIndex() {
        int cached = cachedLightsaberTagIndex;
        if (cached != Integer.MIN_VALUE) return cached;
        try {
            // Any throwable is recorded as -1, so a failed registration permanently disables
            // reflection for this class load.
            cached = AssetRegistry.getOrCreateTagIndex(LIGHTSABER_TAG_ID);
        } catch (Throwable t) {
            cached = -1;
        }
        cachedLightsaberTagIndex = cached;
        return cached;
    }

    @Nonnull
    private static Vector3d resolveImpactPosition(
            @Nonnull Ref<EntityStore> projectileRef,
            @Nonnull Vector3d reportedImpactPosition,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Use the reported position when it is non-zero.
        if (reportedImpactPosition.lengthSquared() > EPS) {
            return new Vector3d(reportedImpactPosition);
        }

        // Otherwise fall back to the live projectile position.
        TransformComponent transform = commandBuffer.getComponent(projectileRef,
                EntityModule.get().getTransformComponentType());
        if (transform != null) {
            return new Vector3d(transform.getPosition());
        }

        // Reached when the reported position is near zero and the projectile has no transform; a
        // copy of that reported vector is returned.
        return new Vector3d(reportedImpactPosition);
    }

    private void playImpactSound(
            @Nonnull Vector3d basePos,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (impactSfxId == null) return;

        int soundIndex = SoundEvent.getAssetMap().getIndex(impactSfxId);
        if (soundIndex < 0) return;

        // The sound is emitted half a block below the impact point; particles use the unshifted
        // position.
        Vector3d soundPos = new Vector3d(basePos).add(0.0, -0.5, 0.0);
        SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX, soundPos, commandBuffer);
    }

    private void spawnImpactParticles(
            @Nonnull Vector3d basePos,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (impactParticleId == null) return;

        ParticleUtil.spawnParticleEffect(impactParticleId, basePos, commandBuffer);
    }
}
