/*
 * Shows the ship command-center page and turns its three travel buttons into hyperwarp requests.
 * build appends the page layout and binds each button to an event that carries an Action string.
 * The client sends that string back, BindingData.CODEC decodes it, and handleDataEvent switches on
 * it. Each known action closes the page, records the destination for the current world through
 * ShipTravelService, tells the player, and starts a hyperwarp from the stored block position when
 * the world is present and alive. The travel duration is read from the plugin's base config on
 * each event that carries an action.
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.Main;
import de.minonix.orbisgalactic.config.ConfigManager;
import de.minonix.orbisgalactic.ship.ShipTravelService;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public class CommandCenterUi extends InteractiveCustomUIPage<CommandCenterUi.BindingData> {

    /**
     * Position of the command-center block this page was opened for. It is passed unchanged to
     * every beginHyperwarp call.
     */
    private final Vector3i commandCenterBlockPos;

    public CommandCenterUi(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime,
                           @Nonnull Vector3i commandCenterBlockPos) {
        super(playerRef, lifetime, BindingData.CODEC);
        this.commandCenterBlockPos = commandCenterBlockPos;
    }

    /**
     * Client event payload: the single "Action" key written by the button bindings in build is
     * decoded into action. When the payload has no value for it, action stays null and
     * handleDataEvent does nothing.
     */
    public static class BindingData {
        public static final BuilderCodec<BindingData> CODEC = BuilderCodec.builder(BindingData.class,
                BindingData::new).addField(new KeyedCodec<>("Action", Codec.STRING),
                (data, s) -> data.action = s, data -> data.action).build();

        public String action;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder uiCommandBuilder,
                      @Nonnull UIEventBuilder uiEventBuilder, @Nonnull Store<EntityStore> store) {
        uiCommandBuilder.append("Pages/SpaceShip_CommandCenter.ui");

        // Each binding sends an Action string that must match a case label in handleDataEvent
        // exactly; a mismatched string falls through to the default branch and its "Unknown UI
        // action" message.
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BtnTravelToIlum",
                new EventData().append("Action", "TravelToIlum"), true);
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BtnTravelToTatooine",
                new EventData().append("Action", "TravelToTatooine"), true);
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BtnTravelToOverworld",
                new EventData().append("Action", "TravelToOverworld"), true);
    }

    /**
     * Reads the configured travel duration through the plugin singleton at call time, so a config
     * change applies to the next button press without reopening the page.
     */
    private int getDefaultHyperwarpDuration() {
        Main plugin = Main.get();
        ConfigManager configManager = plugin.getConfigManager();
        return configManager.getBaseConfig().getShipTravelDuration();
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull BindingData data) {
        super.handleDataEvent(ref, store, data);

        // Events without an action are dropped before any world lookup or config read.
        if (data.action == null) return;

        // The world lookup is best effort. If it throws, currentWorld stays null, the destination
        // is still set with a null world, and no hyperwarp starts because of the null check
        // further down.
        World currentWorld = null;
        try {
            currentWorld = store.getExternalData().getWorld();
        } catch (Exception ignored) {
        }

        int duration = getDefaultHyperwarpDuration();

        switch (data.action) {
            case "TravelToIlum":
                try {
                    // The page is closed before travel starts, and a failure to close is swallowed
                    // so that the destination and hyperwarp still go ahead.
                    this.close();
                } catch (Exception ignored) {
                }

                ShipTravelService.setDestination(currentWorld, ShipTravelService.Destination.ILUM);
                playerRef.sendMessage(Message.raw("[OrbisGalactic] Destination set: Ilum."));

                // Hyperwarp needs a live world. When the world is null or not alive, the player
                // still sees the destination message but no travel begins.
                if (currentWorld != null && currentWorld.isAlive()) {
                    ShipTravelService.beginHyperwarp(playerRef, currentWorld, commandCenterBlockPos, duration);
                }
                break;
            case "TravelToTatooine":
                try {
                    this.close();
                } catch (Exception ignored) {
                }

                ShipTravelService.setDestination(currentWorld, ShipTravelService.Destination.TATOOINE);
                playerRef.sendMessage(Message.raw("[OrbisGalactic] Destination set: Tatooine."));

                if (currentWorld != null && currentWorld.isAlive()) {
                    ShipTravelService.beginHyperwarp(playerRef, currentWorld, commandCenterBlockPos, duration);
                }
                break;

            case "TravelToOverworld":
                try {
                    this.close();
                } catch (Exception ignored) {
                }

                ShipTravelService.setDestination(currentWorld, ShipTravelService.Destination.OVERWORLD);
                playerRef.sendMessage(Message.raw("[OrbisGalactic] Destination set: Overworld."));

                if (currentWorld != null && currentWorld.isAlive()) {
                    ShipTravelService.beginHyperwarp(playerRef, currentWorld, commandCenterBlockPos, duration);
                }
                break;


            // Any action string without a case is echoed back to the player and changes nothing.
            default:
                playerRef.sendMessage(Message.raw("Unknown UI action: " + data.action));
                break;
        }
    }
}
