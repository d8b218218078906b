/*
 * Plugin entry point that wires the mod into the server. The constructor stores the static
 * instance and builds the ConfigManager. registerConfig first test-decodes any existing JSON
 * config and moves an unreadable file aside, then hands off to withConfig. setup saves configs,
 * then registers the following: the player force component, boss-fight types, definitions and
 * systems, bounty components, world-gen and spawn providers, chunk and join listeners, block
 * systems, commands, an NPC action, and the custom interaction codecs. start runs afterwards and
 * relies on setup having created the HUD manager.
 */
package de.minonix.orbisgalactic;

import com.hypixel.hytale.codec.EmptyExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.NPCPlugin;

import de.minonix.orbisgalactic.barter.BuilderActionOpenOrbisBarterShop;
import de.minonix.orbisgalactic.bossfight.BossFightManager;
import de.minonix.orbisgalactic.bossfight.BossFightTypes;
import de.minonix.orbisgalactic.bossfight.definitions.BountyHunter;
import de.minonix.orbisgalactic.bossfight.definitions.TestBossFights;
import de.minonix.orbisgalactic.bossfight.systems.BossFightDamageSystem;
import de.minonix.orbisgalactic.bossfight.systems.BossFightDeathSystem;
import de.minonix.orbisgalactic.bossfight.systems.BossFightStartSystem;
import de.minonix.orbisgalactic.bossfight.systems.BossFightTickSystem;
import de.minonix.orbisgalactic.command.BossFightCommand;
import de.minonix.orbisgalactic.command.ForceAbilityCommand;
import de.minonix.orbisgalactic.command.GalacticTradeCommand;
import de.minonix.orbisgalactic.component.PlayerForceData;
import de.minonix.orbisgalactic.config.ConfigManager;
import de.minonix.orbisgalactic.hud.PlayerHudManager;
import de.minonix.orbisgalactic.intractions.GalacticTradeInteraction;
import de.minonix.orbisgalactic.intractions.InteractionBossShoot;
import de.minonix.orbisgalactic.intractions.InteractionCycleR2Appearance;
import de.minonix.orbisgalactic.intractions.InteractionDoubleSaberSwitch;
import de.minonix.orbisgalactic.intractions.InteractionLightsaber;
import de.minonix.orbisgalactic.intractions.InteractionOpenBountyBoard;
import de.minonix.orbisgalactic.intractions.InteractionOpenForceAbilityMenu;
import de.minonix.orbisgalactic.intractions.InteractionShootBlaster;
import de.minonix.orbisgalactic.intractions.InteractionThrowLightsaber;
import de.minonix.orbisgalactic.intractions.InteractionToggleR2Follow;
import de.minonix.orbisgalactic.intractions.InteractionTriggerForcePower;
import de.minonix.orbisgalactic.intractions.OpenSaberWorkbench;
import de.minonix.orbisgalactic.intractions.ShipBeaconInteraction;
import de.minonix.orbisgalactic.intractions.ShipTravelInteraction;
import de.minonix.orbisgalactic.intractions.forcepowers.ForceJumpFallDamageSystem;
import de.minonix.orbisgalactic.intractions.forcepowers.ForceJumpFallImmunityCleanupSystem;
import de.minonix.orbisgalactic.intractions.forcepowers.ForceJumpFallImmunityComponent;
import de.minonix.orbisgalactic.intractions.forcepowers.InteractionBleedAndLightning;
import de.minonix.orbisgalactic.intractions.forcepowers.InteractionForceJump;
import de.minonix.orbisgalactic.intractions.forcepowers.InteractionForcePull;
import de.minonix.orbisgalactic.intractions.forcepowers.InteractionForcePush;
import de.minonix.orbisgalactic.intractions.forcepowers.InteractionLearnForcePower;
import de.minonix.orbisgalactic.lightsaberthrow.LightsaberThrowReturnComponent;
import de.minonix.orbisgalactic.lightsaberthrow.LightsaberThrowTickSystem;
import de.minonix.orbisgalactic.listeners.IlumChunkPreLoadListener;
import de.minonix.orbisgalactic.listeners.PlayerJoinBossBarListener;
import de.minonix.orbisgalactic.listeners.TatooineChunkPreLoadListener;
import de.minonix.orbisgalactic.trade.GalacticTradeService;
import de.minonix.orbisgalactic.util.BountyRewardComponent;
import de.minonix.orbisgalactic.util.BountyTrackerComponent;
import de.minonix.orbisgalactic.util.BountyTrackerSystem;
import de.minonix.orbisgalactic.worldgen.IlumWorldGenProvider;
import de.minonix.orbisgalactic.worldgen.TatooineShipSpawnProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nonnull;

import lombok.Getter;

public class Main extends JavaPlugin {
    public static final String ILUM_WORLD_NAME = "orbis_galactic_ilum";
    public static final String SPACESHIP_BLOCK_ID = "OrbisGalactic_Spaceship_Landing";
    public static final String SPACESHIP_LANDED_BLOCK_ID = "OrbisGalactic_Spaceship";
    public static final String SPACESHIP_LAND_SOUND_EVENT_ID = "SFX_OrbisGalactic_Spaceship_Land";
    /**
     * Block id of the command center. PlaceBlockEcsSystem compares it with the held item's block
     * key and with the placed block's id, and it also accepts ids that extend this one with an
     * underscore suffix.
     */
    public static final String SPACESHIP_COMMAND_CENTER_ID = "OrbisGalactic_Spaceship_CommandCenter";
    public static final String SPACESHIP_COMMAND_CENTER_USE_ID =
            "*OrbisGalactic_Spaceship_CommandCenter_State_Definitions_Idle";

    /**
     * Asset ids for the hyperwarp sound, particle systems and camera effect. They are looked up by
     * string, so each must match its asset name exactly.
     */
    public static final String HYPERWARP_SOUND_EVENT_ID = "SFX_OrbisGalactic_Hyperwarp";
    public static final String HYPERWARP_PARTICLE_SYSTEM_ID = "ParticleSystem_OrbisGalactic_Hyperwarp";
    public static final String HYPERWARP_PARTICLE_SYSTEM_FRONT_ID = "ParticleSystem_OrbisGalactic_Hyperwarp_Front";
    public static final String HYPERWARP_CAMERA_EFFECT_ID = "OrbisGalactic_Hyperwarp_Fast";
    /**
     * Set in the constructor and returned by get(), so it stays null until the server constructs
     * the plugin.
     */
    private static Main instance;

    /**
     * Created in the constructor, so it already exists when setup calls saveConfigs.
     */
    @Getter
    private final ConfigManager configManager;
    /**
     * Created in setup and initialized in start, so it is null before setup has run.
     */
    @Getter
    private PlayerHudManager playerHudManager;
    /**
     * Handle returned when setup registers PlayerForceData, kept for component lookups through the
     * generated getter; it is null until setup runs.
     */
    @Getter
    private ComponentType<EntityStore, PlayerForceData> playerForceDataComponentType;

    public Main(@Nonnull JavaPluginInit init) {
        super(init);
        // Assigned before the ConfigManager is built, so Main.get() already returns this plugin
        // while that constructor runs.
        instance = this;
        this.configManager = new ConfigManager(this);
    }

    /**
     * Runs the validation first, so withConfig never sees a file that fails to decode; by then a
     * bad file has been moved away from its path.
     */
    public <T> Config<T> registerConfig(String name, BuilderCodec<T> codec) {
        ensureReadableConfig(name, codec);
        return withConfig(name, codec);
    }

    /**
     * Resolves name plus ".json" under the data directory, so name "trade" gives trade.json. It
     * creates missing parent directories, which also covers a name containing a subfolder, and
     * returns early when no file exists. Otherwise it decodes the whole file with the same codec
     * purely as a test and discards the result. On any decode exception the file is renamed to a
     * timestamped backup, so it no longer sits at the original path.
     */
    private <T> void ensureReadableConfig(@Nonnull String name, @Nonnull BuilderCodec<T> codec) {
        Path configPath = getDataDirectory().resolve(name + ".json");
        Path parent = configPath.getParent();
        if (parent != null) {
            try {
                Files.createDirectories(parent);
            } catch (IOException e) {
                // Failing to create the directory aborts registration with an unchecked exception
                // that keeps the IOException as its cause.
                throw new RuntimeException("Failed to create config directory for " + configPath + ": " + e.getMessage(), e);
            }
        }

        if (!Files.exists(configPath)) {
            return;
        }

        // Try-with-resources closes the reader whether decoding succeeds or throws.
        try (RawJsonReader reader = RawJsonReader.fromPath(configPath, RawJsonReader.READ_BUFFER.get())) {
            // Only success or failure matters here; the decoded object is dropped.
            codec.decodeJson(reader, EmptyExtraInfo.EMPTY);
        } catch (Exception e) {
            String fileName = configPath.getFileName().toString();
            String backupFileName;
            if (fileName.endsWith(".json")) {
                // Strips the five-character ".json" and inserts the marker plus the current
                // milliseconds, so "trade.json" becomes "trade.invalid-<millis>.json" and keeps
                // its extension last.
                backupFileName = fileName.substring(0, fileName.length() - 5) + ".invalid-" + System.currentTimeMillis() + ".json";
            } else {
                backupFileName = fileName + ".invalid-" + System.currentTimeMillis();
            }

            Path backupPath = configPath.resolveSibling(backupFileName);
            try {
                // REPLACE_EXISTING lets the move overwrite a backup of the same name, which
                // happens only when two failures for one config fall in the same millisecond.
                Files.move(configPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
                // The warning names the backup file and the decode error message.
                OrbisGalacticLogger.get().warn("Reset invalid config '" + name + "' after decode failure. Backup: " + backupPath.getFileName() + ". Reason: " + e.getMessage());
            } catch (IOException moveException) {
                // If the broken file cannot be moved, registration fails rather than continuing
                // with an unreadable file in place.
                throw new RuntimeException("Failed to move invalid config " + configPath + ": " + moveException.getMessage(), moveException);
            }
        }
    }

	@Override
	protected void setup() {
        super.setup();
        // Configs are saved before any component, system or codec is registered.
        this.configManager.saveConfigs();
        // Registers PlayerForceData under the key "PlayerForceData" with its codec and keeps the
        // returned component type for later lookups.
        this.playerForceDataComponentType = this.getEntityStoreRegistry().registerComponent(
                PlayerForceData.class,
                "PlayerForceData",
                PlayerForceData.CODEC
        );
        this.playerHudManager = new PlayerHudManager();
        // Boss-fight types are registered before the four boss-fight systems are added and before
        // any fight definitions reach the registry.
        BossFightTypes.registerTypes();
        this.getEntityStoreRegistry().registerSystem(new BossFightTickSystem());
        this.getEntityStoreRegistry().registerSystem(new BossFightStartSystem());
        this.getEntityStoreRegistry().registerSystem(new BossFightDamageSystem());
        this.getEntityStoreRegistry().registerSystem(new BossFightDeathSystem());
        this.getCommandRegistry().registerCommand(new BossFightCommand());
        // The test fights and the bounty-hunter fight are added to the registry held by the
        // BossFightManager singleton.
        TestBossFights.register(BossFightManager.get().registry());
        BountyHunter.register(BossFightManager.get().registry());
        // BountyTrackerComponent registers its type without being given the entity store registry,
        // unlike BountyRewardComponent on the next line.
        BountyTrackerComponent.registerType();
        BountyRewardComponent.register(this.getEntityStoreRegistry());
        this.getEntityStoreRegistry().registerSystem(new BountyTrackerSystem());
        // Registers the world-gen provider under "Ilum" and the spawn provider under
        // "OrbisGalactic_TatooineShip", so world configs that name these keys decode to these
        // classes.
        IWorldGenProvider.CODEC.register("Ilum", IlumWorldGenProvider.class, IlumWorldGenProvider.CODEC);
        ISpawnProvider.CODEC.register("OrbisGalactic_TatooineShip", TatooineShipSpawnProvider.class, TatooineShipSpawnProvider.CODEC);
        // Both chunk pre-load listeners and the join listener register themselves through static
        // calls.
        IlumChunkPreLoadListener.register();
        TatooineChunkPreLoadListener.register();
        PlayerJoinBossBarListener.register();
        LightsaberThrowReturnComponent.register(this.getEntityStoreRegistry());
        ForceJumpFallImmunityComponent.register(this.getEntityStoreRegistry());
        // Command center click handling and idle state on placement.
        this.getEntityStoreRegistry().registerSystem(new UseBlockEcsSystem());
        this.getEntityStoreRegistry().registerSystem(new PlaceBlockEcsSystem());
        this.getEntityStoreRegistry().registerSystem(new LightsaberThrowTickSystem());
        this.getEntityStoreRegistry().registerSystem(new ForceJumpFallImmunityCleanupSystem());
        this.getEntityStoreRegistry().registerSystem(new ForceJumpFallDamageSystem());
        this.getCommandRegistry().registerCommand(new ForceAbilityCommand());
        this.getCommandRegistry().registerCommand(new GalacticTradeCommand());

        // Makes the barter-shop action available to NPC definitions under "OpenOrbisBarterShop",
        // with the constructor reference supplying its builder.
        NPCPlugin.get().registerCoreComponentType(
                "OpenOrbisBarterShop",
                BuilderActionOpenOrbisBarterShop::new
        );

        // For each call, the string is the type key that Interaction.CODEC maps to the class and
        // its codec, so interaction data must use these exact keys. Each registration result is
        // passed on to getCodecRegistry.
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_Lightsaber_Interaction", InteractionLightsaber.class, InteractionLightsaber.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_DoubleLightsaberSwitch_Interaction", InteractionDoubleSaberSwitch.class, InteractionDoubleSaberSwitch.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_OpenBountyBoard_Interaction", InteractionOpenBountyBoard.class, InteractionOpenBountyBoard.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_ShipBeacon_Interaction", ShipBeaconInteraction.class, ShipBeaconInteraction.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_ShootBlaster", InteractionShootBlaster.class, InteractionShootBlaster.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_ThrowLightsaber", InteractionThrowLightsaber.class, InteractionThrowLightsaber.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_BossShoot", InteractionBossShoot.class, InteractionBossShoot.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_ShipTravel_Interaction", ShipTravelInteraction.class, ShipTravelInteraction.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_ForceJump_Interaction", InteractionForceJump.class, InteractionForceJump.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_ForcePush_Interaction", InteractionForcePush.class, InteractionForcePush.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_ForcePull_Interaction", InteractionForcePull.class, InteractionForcePull.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_TriggerForcePower_Interaction", InteractionTriggerForcePower.class, InteractionTriggerForcePower.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_OpenForceAbilityMenu_Interaction",
                        InteractionOpenForceAbilityMenu.class,
                        InteractionOpenForceAbilityMenu.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalacitc_ForceBleedAndLightning_Interaction", InteractionBleedAndLightning.class, InteractionBleedAndLightning.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalacitc_LearnForcePower_Interaction", InteractionLearnForcePower.class, InteractionLearnForcePower.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_OpenSaberWorkbench", OpenSaberWorkbench.class, OpenSaberWorkbench.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_R2_ColorCycle_Interaction",
                        InteractionCycleR2Appearance.class,
                        InteractionCycleR2Appearance.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_R2_FollowToggle_Interaction",
                        InteractionToggleR2Follow.class,
                        InteractionToggleR2Follow.CODEC)
        );
        this.getCodecRegistry(
                Interaction.CODEC.register("OrbisGalactic_GalacticTrade_Interaction",
                        GalacticTradeInteraction.class,
                        GalacticTradeInteraction.CODEC)
        );
	}

    /**
     * Returns the instance stored by the constructor; it is null before the plugin is constructed.
     */
    public static Main get() {
        return instance;
    }
	@Override
	protected void start() {
        super.start();
        // The HUD manager and trade service are initialized only after every registration in setup
        // is done; playerHudManager would still be null if start ran without setup.
        this.playerHudManager.initialize();
        GalacticTradeService.getInstance().initialize();
	}
}
