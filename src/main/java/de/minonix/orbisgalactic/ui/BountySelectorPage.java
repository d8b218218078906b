/*
 * Shows the player a dismissable page listing bounties from BountyService and lets them accept
 * one. build appends one row per bounty and binds each row's accept button to an event carrying
 * that row's index. handleDataEvent decodes the index through Data.CODEC, checks it against the
 * list captured by build, then accepts the bounty, messages the player and closes the page. The
 * bounties field links the two methods, so an event must follow a build to reach a bounty.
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
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.util.BountyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class BountySelectorPage extends InteractiveCustomUIPage<BountySelectorPage.Data> {

    /**
     * The bounties shown by the last build, which handleDataEvent indexes into. It is empty until
     * build runs, so an earlier event fails the range check.
     */
    private List<BountyService.BountyViewData> bounties = List.of();

    public BountySelectorPage(PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, Data.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder uiCommandBuilder,
                      @Nonnull UIEventBuilder uiEventBuilder,
                      @Nonnull Store<EntityStore> store) {
        uiCommandBuilder.append("Pages/BountySelector.ui");

        // Copying the result means later changes to the list returned by generateBounties cannot
        // alter what was shown.
        bounties = Collections.unmodifiableList(new ArrayList<>(BountyService.generateBounties()));

        for (int i = 0; i < bounties.size(); i++) {
            BountyService.BountyViewData data = bounties.get(i);
            // Selects the i-th child of #BountyList, which is the row appended on the next line
            // because rows are appended in index order.
            String rowSelector = "#BountyList[" + i + "]";

            uiCommandBuilder.append("#BountyList", "Pages/BountyRow.ui");
            uiCommandBuilder.set(rowSelector + " #Container #TargetName.Text", data.name());
            uiCommandBuilder.set(rowSelector + " #Container #PlanetName.Text", data.planet());
            uiCommandBuilder.set(rowSelector + " #Container #Coordinates.Text", data.coords());
            uiCommandBuilder.set(rowSelector + " #Reward #GoldSlot.Quantity", data.goldReward());
            uiCommandBuilder.set(rowSelector + " #Reward #SilverSlot.Quantity", data.silverReward());

            // The background is set only when a path is given, so an empty avatarPath leaves the
            // row template's default.
            if (!data.avatarPath().isEmpty()) {
                uiCommandBuilder.set(rowSelector + " #Avatar.Background", data.avatarPath());
            }

            // The index travels as a string because the codec field is Codec.STRING, and
            // handleDataEvent parses it back.
            uiEventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    rowSelector + " #ActionColumn #AcceptButton",
                    new EventData().append("BountyIndex", Integer.toString(i)),
                    false
            );
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, Data data) {
        super.handleDataEvent(ref, store, data);

        int bountyIndex;
        try {
            // A missing or non-numeric index, such as the empty default, throws here and only
            // refreshes the page without accepting anything.
            bountyIndex = Integer.parseInt(data.bountyIndex);
        } catch (Exception ignored) {
            sendUpdate();
            return;
        }

        // With three bounties, only indexes 0 to 2 pass; anything else is ignored.
        if (bountyIndex < 0 || bountyIndex >= bounties.size()) {
            sendUpdate();
            return;
        }

        BountyService.BountyViewData selected = bounties.get(bountyIndex);
        BountyService.acceptBounty(selected, ref, store);

        playerRef.sendMessage(Message.raw(
                "[OrbisGalactic] Bounty accepted: " + selected.name() + " on " + selected.planet() + " (" + selected.coords() + ")."
                        + " Travel there to engage the target."));

        try {
            // A failure while closing is swallowed so the final sendUpdate still runs.
            close();
        } catch (Exception ignored) {
        }
        sendUpdate();
    }

    public static class Data {
        public static final BuilderCodec<Data> CODEC = BuilderCodec.builder(Data.class, Data::new)
                .addField(new KeyedCodec<>("BountyIndex", Codec.STRING), (d, s) -> d.bountyIndex = s, d -> d.bountyIndex)
                .build();

        /**
         * An event without the BountyIndex key leaves this empty, which fails parsing in
         * handleDataEvent.
         */
        public String bountyIndex = "";
    }
}
