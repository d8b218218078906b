/*
 * Pulls the entity the caster is targeting by setting its velocity to the reverse of the caster's
 * look direction. The strength comes from the force-ability config's pull-power array, indexed by
 * the interaction's Stage value. Everything happens on the first run, which reads the config, sets
 * the target's velocity and marks the interaction finished.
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
import com.hypixel.hytale.server.core.entity.entities.Player;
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

import org.joml.Vector3d;

/**
 * Interaction used for ForcePull ability
 * Pulls entity with staged strength immediately.
 */
public class InteractionForcePull extends SimpleInstantInteraction {

    /**
     * 0-2: Index of forcePullPowersStages to get power
     */
    private int stage;

    /**
     * Stage is read from the Stage key. The validators reject values outside 0 to 2, matching the
     * three array entries read below.
     */
    @Nonnull
    public static final BuilderCodec<InteractionForcePull> CODEC;

    static {
        BuilderCodec.Builder<InteractionForcePull> builder = BuilderCodec.builder(
                InteractionForcePull.class,
                InteractionForcePull::new,
                SimpleInstantInteraction.CODEC
        );
        builder.append(
                new KeyedCodec<>("Stage", Codec.INTEGER),
                (interaction, value) -> interaction.stage = value,
                interaction -> interaction.stage
            ).documentation("Index of strength value in config")
                .addValidator(Validators.max(2))
                .addValidator(Validators.min(0))
                .add();
        CODEC = builder.build();
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
                                   @Nonnull CooldownHandler cooldownHandler) {
        // get required vars for calculation
        Main plugin = Main.get();
        ConfigManager configManager = plugin.getConfigManager();
        ForceAbilityConfig abilityConfig = configManager.getForceAbilityConfig();
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // Math.min caps the index at 2, so a larger stage cannot read past the third entry. The
        // power is read from the config on each cast rather than stored on the interaction.
        int power = abilityConfig.getForcePullPowersStages()[Math.min(stage, 2)];
        assert commandBuffer != null;
        Ref<EntityStore> playerRef = context.getOwningEntity();
        // The interaction needs an entity target; its Velocity is read from the target's own
        // store.
        Ref<EntityStore> targetRef = context.getTargetEntity();
        Player player = playerRef.getStore().getComponent(playerRef, Player.getComponentType());
        assert player != null;
        assert targetRef != null;
        Velocity playerVelocity = playerRef.getStore().getComponent(playerRef, Velocity.getComponentType());
        Velocity targetVelocity = targetRef.getStore().getComponent(targetRef, Velocity.getComponentType());
        assert playerVelocity != null;
        assert targetVelocity != null;

        // get look rotation
        HeadRotation rot = playerRef.getStore().getComponent(playerRef, HeadRotation.getComponentType());
        assert rot != null;

        // check look direction, if length is near zero, use straight up
        Vector3d look = TargetUtil.getLook(playerRef, playerRef.getStore()).getDirection();
        if(look.length() < 1e-9) {
            look = new Vector3d(0, power, 0);
        } else {
            // Example: with power 10 and a look of (0, 0, 1), the vector becomes (0, 0, 10).
            look = look.normalize().mul(power);
        }

        // Set target velocity opposite to the look direction (towards the caster).
        VelocityConfig config = new VelocityConfig();
        // JOML's mul negates the vector in place, so the example turns into (0, 0, -10). With a
        // degenerate look, (0, power, 0) becomes (0, -power, 0), which pushes the target straight
        // down. A fresh default VelocityConfig goes with the instruction.
        targetVelocity.addInstruction(look.mul(-1.0), config, ChangeVelocityType.Set);

        // Mark interaction as finished
        context.getState().state = InteractionState.Finished;
    }
}
