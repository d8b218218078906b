/*
 * Handles an interaction that teaches the owning player a force power named by the asset's
 * ForcePowerId. On its first run, the method resolves the player components and checks through
 * ForceFocusService whether the power is already known. If it is, the interaction fails and a
 * title tells the player so. Otherwise the learning and a success title are queued on the player's
 * world. The interaction is then marked finished right away, without waiting for that queued task.
 */
package de.minonix.orbisgalactic.intractions.forcepowers;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interface_.EventTitleStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import de.minonix.orbisgalactic.util.ForceFocusService;

import javax.annotation.Nonnull;

public class InteractionLearnForcePower extends SimpleInstantInteraction {
    @Nonnull
    public static final BuilderCodec<InteractionLearnForcePower> CODEC;

    /**
     * Id of the power to learn, passed unchanged to ForceFocusService for the check, the learning
     * and the display-name lookup.
     */
    private String forcePowerId;

    static {
        BuilderCodec.Builder<InteractionLearnForcePower> builder =
                BuilderCodec.builder(
                        InteractionLearnForcePower.class,
                        InteractionLearnForcePower::new,
                        SimpleInstantInteraction.CODEC
                );

        builder
                .append(
                        new KeyedCodec<>("ForcePowerId", Codec.STRING),
                        (o, v) -> o.forcePowerId = v,
                        o -> o.forcePowerId
                )
                .addValidator(Validators.nonEmptyString())
                .add();

        CODEC = builder.build();
    }

    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        assert commandBuffer != null;

        Ref<EntityStore> ref = context.getOwningEntity();
        // Both Player and PlayerRef are read from the owner: Player is used for the ability checks
        // and the world, and PlayerRef for sending titles.
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        assert player != null;
        assert playerRef != null;
        World world = player.getWorld();
        assert world != null;

        // The check runs at once on the calling thread, while the learning itself is deferred;
        // this lets a known power end as Failed before any work is queued.
        boolean alreadyLearned = ForceFocusService.hasLearnedAbility(player, forcePowerId);
        if (alreadyLearned) {
            // Failed is set before the title and the early return, so nothing is queued and the
            // state never reaches Finished.
            context.getState().state = InteractionState.Failed;

            EventTitleUtil.showEventTitleToPlayer(
                    playerRef,
                    Message.raw("You've already learnt this skill!"),
                    Message.raw("Force ability already known"),
                    EventTitleStyle.Major,
                    null,
                    1.0f,
                    0.5f,
                    1.0f
            );
            return;
        }

        // Learning and the success title run later through the world's execute queue, so they
        // happen on the world's own thread and not inside this interaction call.
        world.execute(() -> {
            ForceFocusService.learnAbility(player, forcePowerId);

            // The display name is resolved inside the queued task, so the title uses whatever name
            // ForceFocusService returns when the task runs.
            String displayName = ForceFocusService.getDisplayName(forcePowerId);
            EventTitleUtil.showEventTitleToPlayer(
                    playerRef,
                    Message.raw("You've learned " + displayName + "!"),
                    Message.raw("Force Power learned"),
                    EventTitleStyle.Major,
                    null,
                    4.0f,
                    1.5f,
                    1.5f
            );
        });

        // Finished is set as soon as the task is queued, which is before the ability is actually
        // recorded.
        context.getState().state = InteractionState.Finished;
    }
}
