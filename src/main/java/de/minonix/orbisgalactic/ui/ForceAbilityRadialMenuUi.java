/*
 * Shows a radial menu of four force-focus abilities and equips the one the player picks. build
 * looks up the player's learned ability ids and binds mouse enter and exit events on each card's
 * button. Only learned abilities also get a click binding, while unlearned cards get a "Not
 * learned" overlay. handleDataEvent treats an event with an action as a selection and checks it
 * against ForceFocusService (known id, learned, then selectAbility) before closing the page.
 * Events without an action only set or clear the ability name label.
 */
package de.minonix.orbisgalactic.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.util.ForceFocusService;

import java.util.LinkedHashSet;

import javax.annotation.Nonnull;

public class ForceAbilityRadialMenuUi extends InteractiveCustomUIPage<ForceAbilityRadialMenuUi.BindingData> {

    public ForceAbilityRadialMenuUi(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
        super(playerRef, lifetime, BindingData.CODEC);
    }

    /**
     * One payload type serves three kinds of events. Clicks fill action, mouse-enter fills hover
     * with the ability id, and mouse-exit fills clearHover with "true". Each binding in this class
     * sends just one of these keys.
     */
    public static final class BindingData {
        public static final BuilderCodec<BindingData> CODEC = BuilderCodec.builder(BindingData.class, BindingData::new)
                .addField(new KeyedCodec<>("Action", Codec.STRING), (data, s) -> data.action = s, data -> data.action)
                .addField(new KeyedCodec<>("Hover", Codec.STRING), (data, s) -> data.hover = s, data -> data.hover)
                .addField(new KeyedCodec<>("ClearHover", Codec.STRING), (data, s) -> data.clearHover = s,
                        data -> data.clearHover)
                .build();

        public String action;
        public String hover;
        public String clearHover;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder uiCommandBuilder,
                      @Nonnull UIEventBuilder uiEventBuilder, @Nonnull Store<EntityStore> store) {
        uiCommandBuilder.append("Pages/ForceAbilityRadialMenu.ui");

        // When the ref has no Player component the set is empty, so all four cards render as not
        // learned and none can be clicked.
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        LinkedHashSet<String> learnedAbilityIds = player != null
                ? ForceFocusService.getLearnedAbilityIds(player)
                : new LinkedHashSet<>();

        // Card and button selectors must match element ids in ForceAbilityRadialMenu.ui. The
        // overlay is appended inside the card, while the events bind to the button.
        bindAbility(uiCommandBuilder, uiEventBuilder, learnedAbilityIds, "#JumpCard", "#BtnJump",
                ForceFocusService.FORCE_FOCUS_JUMP_ID);
        bindAbility(uiCommandBuilder, uiEventBuilder, learnedAbilityIds, "#PullCard", "#BtnPull",
                ForceFocusService.FORCE_FOCUS_PULL_ID);
        bindAbility(uiCommandBuilder, uiEventBuilder, learnedAbilityIds, "#PushCard", "#BtnPush",
                ForceFocusService.FORCE_FOCUS_PUSH_ID);
        bindAbility(uiCommandBuilder, uiEventBuilder, learnedAbilityIds, "#LightningCard", "#BtnLightning",
                ForceFocusService.FORCE_FOCUS_LIGHTNING_ID);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull BindingData data) {
        super.handleDataEvent(ref, store, data);

        // Hover traffic is handled first and never reaches the selection checks. Hover wins over
        // clearHover if both are set, and an event with neither is ignored.
        if (data.action == null || data.action.isBlank()) {
            if (data.hover != null && !data.hover.isBlank()) {
                UICommandBuilder builder = new UICommandBuilder();
                builder.set("#AbilityNameText.Text", ForceFocusService.getDisplayName(data.hover));
                // The label shows whatever getDisplayName returns for the hovered id; the id is
                // not checked against the known set here.
                sendUpdate(builder, false);
            } else if (data.clearHover != null && !data.clearHover.isBlank()) {
                UICommandBuilder builder = new UICommandBuilder();
                builder.set("#AbilityNameText.Text", "");
                sendUpdate(builder, false);
            }
            return;
        }

        // A selection needs the Player component to check learned abilities; without it the event
        // is dropped silently.
        Player player = ref.getStore().getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }

        String selectedAbilityId = data.action;
        // The checks run in a fixed order (known id, learned, then equip), so each failure gets
        // its own message and nothing is equipped unless all three pass. Click bindings only send
        // learned ids, but the payload arrives from the client, so the checks are repeated here.
        if (!ForceFocusService.isKnownAbilityItemId(selectedAbilityId)) {
            playerRef.sendMessage(Message.raw("[OrbisGalactic] Unknown force focus selection."));
            return;
        }

        if (!ForceFocusService.hasLearnedAbility(player, selectedAbilityId)) {
            playerRef.sendMessage(Message.raw("[OrbisGalactic] You have not learned "
                    + ForceFocusService.getDisplayName(selectedAbilityId) + " yet."));
            return;
        }

        // selectAbility reports failure with false. The page then stays open so the player can
        // choose again.
        if (!ForceFocusService.selectAbility(store, ref, selectedAbilityId)) {
            playerRef.sendMessage(Message.raw("[OrbisGalactic] Unable to equip "
                    + ForceFocusService.getDisplayName(selectedAbilityId) + "."));
            return;
        }

        // Closing happens only after a successful equip, and a failure to close is swallowed so
        // the confirmation still reaches the player.
        try {
            this.close();
        } catch (Exception ignored) {
        }

        playerRef.sendMessage(Message.raw("[OrbisGalactic] Force focus selected: "
                + ForceFocusService.getDisplayName(selectedAbilityId) + "."));
    }

    /**
     * Click binding whose Action value is the ability item id, which handleDataEvent uses directly
     * as selectedAbilityId.
     */
    private void bindSelection(@Nonnull UIEventBuilder uiEventBuilder, @Nonnull String selector,
                               @Nonnull String abilityItemId) {
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                new EventData().append("Action", abilityItemId), true);
    }

    /**
     * Both hover bindings are added for every card, learned or not, so the name label also works
     * over unlearned abilities. The exit event carries the literal "true" only because
     * handleDataEvent tests clearHover for non-blank and never reads its value.
     */
    private void bindHover(@Nonnull UIEventBuilder uiEventBuilder, @Nonnull String selector,
                           @Nonnull String abilityItemId) {
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.MouseEntered, selector,
                new EventData().append("Hover", abilityItemId), false);
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.MouseExited, selector,
                new EventData().append("ClearHover", "true"), false);
    }

    /**
     * For example, if learnedAbilityIds holds only the pull id, the pull button gets hover and
     * click bindings and returns early. Jump, push and lightning get hover bindings and the inline
     * "Not learned" overlay, but no click binding.
     */
    private void bindAbility(@Nonnull UICommandBuilder uiCommandBuilder,
                             @Nonnull UIEventBuilder uiEventBuilder,
                             @Nonnull LinkedHashSet<String> learnedAbilityIds,
                             @Nonnull String cardSelector,
                             @Nonnull String buttonSelector,
                             @Nonnull String abilityItemId) {
        bindHover(uiEventBuilder, buttonSelector, abilityItemId);

        if (learnedAbilityIds.contains(abilityItemId)) {
            bindSelection(uiEventBuilder, buttonSelector, abilityItemId);
            return;
        }

        // The overlay is a full-size dimmed group with a bottom label. It is appended inline into
        // the card element rather than loaded from a separate layout file.
        uiCommandBuilder.appendInline(cardSelector,
                """
                        Group {
                          Anchor: (Full: 1);
                          Background: #0F172A(0.72);

                          Label {
                            Anchor: (Bottom: 10, Left: 0, Right: 0, Height: 22);
                            Text: "Not learned";
                            Style: (FontSize: 16, Alignment: Center, TextColor: #94A3B8, FontName: "Secondary");
                          }
                        }
                        """);
    }
}
