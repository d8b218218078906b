/*
 * Handles a force-push interaction that sets the velocity of the targeted entity, with a strength
 * taken from the force-ability config. The codec reads a stage index and a lift value from the
 * interaction asset. On its first run, the method looks up the push power for that stage and reads
 * the owner's look direction. It then builds a force vector whose shape depends on whether the
 * owner looks above the horizon, applies it to the target's Velocity and marks the interaction
 * finished.
 */
package de.minonix.orbisgalactic.intractions.forcepowers;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.splitvelocity.VelocityConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.config.ConfigManager;
import de.minonix.orbisgalactic.config.ForceAbilityConfig;

import javax.annotation.Nonnull;

import org.joml.Vector2d;
import org.joml.Vector3d;

public class InteractionForcePush extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<InteractionForcePush> CODEC;


    /**
     * Index into the config's force-push power array; the codec keeps it within 0..2.
     */
    private int stage = 0;

    /**
     * Vertical velocity given to the target when the owner looks at or below the horizon, in place
     * of the look vector's own y.
     */
    private int liftFactor = 10;

    static {
        BuilderCodec.Builder<InteractionForcePush> builder = BuilderCodec.builder(InteractionForcePush.class, InteractionForcePush::new, SimpleInstantInteraction.CODEC);
        builder.append(new KeyedCodec<>("Liftfactor", Codec.INTEGER), (o, v) -> o.liftFactor = v, o -> o.liftFactor).documentation("Vertical velocity when looking below horizon").add();
        // Out-of-range stages are rejected at decode time, so they never reach the array lookup in
        // firstRun.
        builder.append(new KeyedCodec<>("Stage", Codec.INTEGER), (o, v) -> o.stage = v, o -> o.stage).documentation("Index of strength value in config").addValidator(Validators.max(2)).addValidator(Validators.min(0)).add();

        CODEC = builder.build();
    }

    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        ConfigManager configManager = Main.get().getConfigManager();

        ForceAbilityConfig abilityConfig = configManager.getForceAbilityConfig();
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        assert commandBuffer != null;
        // Math.min caps the index at 2, matching the codec's max validator, so the lookup stays
        // inside a three-entry power array.
        int power = abilityConfig.getForcePushPowersStages()[Math.min(this.stage, 2)];


        Ref<EntityStore> playerRef = context.getOwningEntity();
        Ref<EntityStore> targetRef = context.getTargetEntity();
        assert targetRef != null;
        Velocity targetVelocity = targetRef.getStore().getComponent(targetRef, Velocity.getComponentType());
        Velocity playerVelocity = playerRef.getStore().getComponent(playerRef, Velocity.getComponentType());
        // Both the target and the owner must carry a Velocity component; only the target's is
        // changed below.
        assert targetVelocity != null && playerVelocity != null;


        HeadRotation rot = playerRef.getStore().getComponent(playerRef, HeadRotation.getComponentType());

        assert rot != null;


        // Unit look direction of the owner, from the owner's own store; its y sign chooses between
        // the two push shapes below.
        Vector3d playerLook = TargetUtil.getLook(playerRef, playerRef.getStore()).getDirection();
        Vector3d forceVector;

        // Looking at or below the horizon: push horizontally (not at all when looking straight down) and lift the target by liftFactor
        if (playerLook.y <= 0) {
            Vector2d dir = new Vector2d(playerLook.x, playerLook.z);
            // Example: look (0.6, -0.8, 0) with power 20 gives dir (0.6, 0), normalized to (1, 0),
            // scaled to (20, 0), so the force becomes (20, liftFactor, 0). A near-zero dir would
            // turn NaN when normalized, so it is zeroed instead.
            dir = dir.length() < 1e-6 ? dir.zero() : dir.normalize().mul(power);
            forceVector = new Vector3d(dir.x, liftFactor, dir.y);
        } else {
            // Looking upward pushes along the full 3D look direction scaled by power; JOML's mul
            // changes playerLook in place and returns it.
            forceVector = playerLook.mul(power);
        }
        VelocityConfig config = new VelocityConfig();

        // Set replaces the target's current velocity with forceVector instead of adding to it, so
        // earlier motion does not weaken or boost the push.
        targetVelocity.addInstruction(forceVector, config, ChangeVelocityType.Set);
        context.getState().state = InteractionState.Finished;
    }
}
