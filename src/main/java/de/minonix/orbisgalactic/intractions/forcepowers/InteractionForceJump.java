/*
 * Launches the casting player along their look direction with a set force and gives them temporary
 * fall-damage immunity. The force defaults to the plugin's force-ability config and can be
 * overridden by the interaction's JumpForce key. The whole effect happens on the first run, which
 * sets the player's velocity, starts the immunity and then marks the interaction finished.
 */
package de.minonix.orbisgalactic.intractions.forcepowers;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.config.ConfigManager;
import de.minonix.orbisgalactic.config.ForceAbilityConfig;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Interaction used for ForceJump ability
 * Launches player with little velocity with direction where they look
 */
public class InteractionForceJump extends SimpleInstantInteraction {
    /**
     * Upper bound on the immunity: the component is initialised to expire at the current resource
     * time plus this duration.
     */
    private static final Duration FALL_IMMUNITY_DURATION = Duration.ofSeconds(5);

    /**
     * Length of the launch vector. It is also the vertical speed when the look is degenerate or
     * the pitch is low.
     */
    private double jumpMultiplier;

    @Nonnull
    public static final BuilderCodec<InteractionForceJump> CODEC;

    static {
        BuilderCodec.Builder<InteractionForceJump> builder = BuilderCodec.builder(
                InteractionForceJump.class,
                InteractionForceJump::new,
                SimpleInstantInteraction.CODEC
        );
        // A decoded JumpForce value is written over the default that the constructor set.
        builder.append(
                new KeyedCodec<>("JumpForce", Codec.DOUBLE),
                (interaction, value) -> interaction.jumpMultiplier = value,
                interaction -> interaction.jumpMultiplier
        ).add();
        CODEC = builder.build();
    }

    /**
     * Reads the default force from the plugin config, so Main and its config manager must be
     * available whenever an instance is built, including when the codec builds one.
     */
    public InteractionForceJump() {
        Main plugin = Main.get();
        ConfigManager configManager = plugin.getConfigManager();
        ForceAbilityConfig config = configManager.getForceAbilityConfig();
        jumpMultiplier = config.getJumpForceMultiplier();
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                   @Nonnull CooldownHandler cooldownHandler) {
        // get required vars for calculation
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        assert commandBuffer != null;
        Ref<EntityStore> ref = context.getOwningEntity();
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        assert player != null;
        Velocity playerVelocity = ref.getStore().getComponent(ref, Velocity.getComponentType());
        assert playerVelocity != null;

        // get look rotation
        HeadRotation rot = ref.getStore().getComponent(ref, HeadRotation.getComponentType());
        assert rot != null;

        // check look direction, if length is near zero, launch straight up
        Vector3d look = TargetUtil.getLook(ref, ref.getStore()).getDirection();
        if(look.length() < 1e-9) {
            look = new Vector3d(0, jumpMultiplier, 0);
        } else {
            // Example: with a multiplier of 2 and a look of (0.6, 0, 0.8), normalising leaves it
            // unchanged and scaling gives (1.2, 0, 1.6).
            look = look.normalize().mul(jumpMultiplier);
        }

        // if head pitch is below 10 degrees, use the full jump force as vertical component
        double headPitchDegrees = Math.toDegrees(rot.getRotation().pitch());
        // The pitch is converted from radians before the comparison. Only y is replaced, so the
        // scaled horizontal part stays: the example above becomes (1.2, 2, 1.6).
        if (headPitchDegrees < 10) {
            look.y = jumpMultiplier;
        }

        // add velocity
        playerVelocity.addInstruction(look, null, ChangeVelocityType.Set);

        // Grant fall-damage immunity until the player lands after the cast or the duration runs out.
        Instant now = commandBuffer.getResource(TimeResource.getResourceType()).getNow();
        // ensureAndGetComponent adds the immunity component when it is absent, and init resets its
        // expiry, so casting again before landing starts a fresh five-second window.
        commandBuffer.ensureAndGetComponent(ref, ForceJumpFallImmunityComponent.getComponentType())
                .init(now.plus(FALL_IMMUNITY_DURATION));

        // Mark interaction as finished
        context.getState().state = InteractionState.Finished;
    }
}
