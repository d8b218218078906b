/*
 * Cycles the model of an R2 NPC through an ordered list of appearance asset ids. firstRun gets the
 * target from R2InteractionSupport.getLookedAtR2Target and reads the model asset id that the
 * target currently uses. It then picks the next entry in the list, wrapping around at the end, and
 * applies it with NPCEntity.setAppearance. Each exit path marks the interaction Finished, never
 * Failed, including a missing command buffer, no target and an empty list. The list is
 * DEFAULT_APPEARANCES unless the asset supplies "Appearances".
 */
package de.minonix.orbisgalactic.intractions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

public final class InteractionCycleR2Appearance extends SimpleInstantInteraction {
    /**
     * Order matters: each use advances to the element after the current one.
     */
    private static final String[] DEFAULT_APPEARANCES = new String[] {
            "OrbisGalactic_Model_R2_Blue",
            "OrbisGalactic_Model_R2_Green",
            "OrbisGalactic_Model_R2_Red",
            "OrbisGalactic_Model_R2_Yellow",
            "OrbisGalactic_Model_R2_Purple",
            "OrbisGalactic_Model_R2_Imperial"
    };

    @Nonnull
    public static final BuilderCodec<InteractionCycleR2Appearance> CODEC =
            BuilderCodec.builder(InteractionCycleR2Appearance.class, InteractionCycleR2Appearance::new, SimpleInstantInteraction.CODEC)
                    .append(
                            new KeyedCodec<>("Appearances", Codec.STRING_ARRAY),
                            (interaction, value) -> interaction.appearances = value,
                            interaction -> interaction.appearances
                    ).documentation("Ordered list of R2 appearance asset ids to cycle through.").add()
                    .build();

    /**
     * New instances point at the shared default array; a codec-supplied array replaces the
     * reference rather than filling it.
     */
    private String[] appearances = DEFAULT_APPEARANCES;

    @Override
    protected void firstRun(
            @Nonnull InteractionType type,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        Ref<EntityStore> targetRef = R2InteractionSupport.getLookedAtR2Target(context, commandBuffer);
        if (targetRef == null) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        // Null is possible if the codec sets it, so the length check below also guards against a
        // null list.
        String[] configuredAppearances = this.appearances;
        if (configuredAppearances == null || configuredAppearances.length == 0) {
            context.getState().state = InteractionState.Finished;
            return;
        }

        // Null when the target has no ModelComponent or model; resolveNextAppearance then falls
        // back to the first entry.
        String currentAppearance = getCurrentAppearanceId(targetRef, commandBuffer);
        String nextAppearance = resolveNextAppearance(configuredAppearances, currentAppearance);
        NPCEntity.setAppearance(targetRef, nextAppearance, commandBuffer);
        context.getState().state = InteractionState.Finished;
    }

    private static String getCurrentAppearanceId(
            @Nonnull Ref<EntityStore> targetRef,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        ModelComponent modelComponent = commandBuffer.getComponent(targetRef, ModelComponent.getComponentType());
        if (modelComponent == null || modelComponent.getModel() == null) {
            return null;
        }

        return modelComponent.getModel().getModelAssetId();
    }

    @Nonnull
    private static String resolveNextAppearance(
            @Nonnull String[] configuredAppearances,
            String currentAppearance) {
        if (currentAppearance != null) {
            for (int index = 0; index < configuredAppearances.length; index++) {
                String appearance = configuredAppearances[index];

                if (currentAppearance.equals(appearance)) {
                    return configuredAppearances[(index + 1) % configuredAppearances.length];
                }
            }
        }

        return configuredAppearances[0];
    }
}
