// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * The stand-in server. main(universeFolder [playerName]): makes the universe there, loads the plug-in named by
 * manifest.json, sets it up and starts it, loads the default world, lets one local player join, ticks the worlds
 * and runs each line of standard input as that player's command, printing what is sent back to the player.
 */
public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "HytaleServer-Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    public static final int TICKS_PER_SECOND = 30;
    private static final HytaleServer INSTANCE = new HytaleServer();
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final EventBus eventBus = new EventBus();

    @Nonnull
    public static HytaleServer get() {
        return INSTANCE;
    }

    @Nonnull
    public EventBus getEventBus() {
        return eventBus;
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: HytaleServer <universe folder> [player name]");
            System.exit(2);
        }
        Path universeFolder = Path.of(args[0]).toAbsolutePath();
        String playerName = args.length > 1 ? args[1] : "LocalPlayer";
        ClassLoader loader = HytaleServer.class.getClassLoader();

        Universe universe = Host.makeUniverse(universeFolder);
        System.out.println("Universe: " + universeFolder);

        JavaPlugin plugin;
        try {
            PluginManifest manifest = PluginLoader.readManifest(loader);
            plugin = PluginLoader.construct(manifest, universeFolder.resolve("mods"), loader);
            System.out.println("Loaded plug-in " + manifest.id() + " " + (manifest.version() == null ? "" : manifest.version())
                    + " (" + manifest.main() + "), data in " + plugin.getDataDirectory()
                    + (manifest.includesAssetPack() ? ", with an asset pack" : ""));
            PluginLoader.setup(plugin);
            System.out.println("Set up " + manifest.name() + ": " + plugin.getCommandRegistry().getCommands().size() + " commands");
            PluginLoader.start(plugin);
            System.out.println("Started " + manifest.name());
        } catch (PluginLoader.PluginLoadException e) {
            System.err.println("Cannot load the plug-in: " + e.getMessage());
            System.exit(1);
            return;
        } catch (RuntimeException | LinkageError e) {
            System.err.println("The plug-in failed while loading:");
            e.printStackTrace();
            System.exit(1);
            return;
        }

        Ticker ticker = new Ticker(universe);
        try {
            World world = Host.loadDefaultWorld(universe);
            System.out.println("Loaded world " + world.getName());
            ticker.start();
            PlayerRef player = Host.joinLocalPlayer(universe, playerName);
            System.out.println(playerName + " joined " + world.getName() + " (" + player.getUuid() + "). Type commands, one a line.");
            ticker.printer = () -> Host.printSentToPlayer(player);
            ticker.awaitTicks(2);
            runConsole(ticker, player);
        } catch (Exception e) {
            System.err.println("The server stopped on an error:");
            e.printStackTrace();
            System.exit(1);
        }
        ticker.stop();
        System.exit(0);
    }

    /** Each line runs as the player's command; once it has run, two more ticks pass before the next line. */
    private static void runConsole(Ticker ticker, PlayerRef player) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.strip());
            try {
                Host.runCommand(player, line).get(30, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                System.out.println("(the command has not finished after 30 s)");
            } catch (Exception e) {
                System.out.println("(the command failed: " + e + ")");
            }
            ticker.awaitTicks(2);
        }
    }

    /** Ticks the universe TICKS_PER_SECOND times a second on its own thread, then prints what the player was sent. */
    private static final class Ticker {
        private final Universe universe;
        private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WorldTicker");
            t.setDaemon(true);
            return t;
        });
        private final AtomicLong ticks = new AtomicLong();
        private volatile Runnable printer = () -> { };

        Ticker(Universe universe) {
            this.universe = universe;
        }

        void start() {
            float dt = 1f / TICKS_PER_SECOND;
            thread.scheduleAtFixedRate(() -> {
                try {
                    universe.tick(dt);
                    printer.run();
                } catch (Throwable t) {
                    LOGGER.atSevere().withCause(t).log("Tick failed");
                }
                synchronized (ticks) {
                    ticks.incrementAndGet();
                    ticks.notifyAll();
                }
            }, 0, 1_000_000L / TICKS_PER_SECOND, TimeUnit.MICROSECONDS);
        }

        void awaitTicks(int count) {
            long target = ticks.get() + count;
            synchronized (ticks) {
                while (ticks.get() < target) {
                    try {
                        ticks.wait(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        void stop() {
            thread.shutdown();
            try {
                thread.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            printer.run();
        }
    }

    /** The calls into the universe, player and command types of the other parts of the stand-in. */
    public static final class Host {
        private static int effectsPrinted;

        public static Universe makeUniverse(Path folder) {
            EntityModule.get();
            return new Universe(folder);
        }

        public static World loadDefaultWorld(Universe universe) throws Exception {
            return universe.loadDefaultWorld().get(60, TimeUnit.SECONDS);
        }

        /** A player entity as the host makes one on join; the local player may use every command. */
        public static PlayerRef joinLocalPlayer(Universe universe, String name) throws Exception {
            return joinPlayer(universe, name).get(60, TimeUnit.SECONDS);
        }

        /** Connects the player (complete once the worlds have ticked); the local player may use every command. */
        public static CompletableFuture<PlayerRef> joinPlayer(Universe universe, String name) {
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
            EntityModule.get().addPlayerComponents(holder, uuid);
            InventoryComponent.addSections(holder);
            CommandManager.get().grantPermission(uuid, "*");
            return universe.connectPlayer(uuid, name, holder);
        }

        static CompletableFuture<Void> runCommand(PlayerRef player, String line) {
            return CommandManager.get().handle(player, line);
        }

        static void printSentToPlayer(PlayerRef player) {
            for (Message message : player.drainMessages()) System.out.println("[to " + player.getUsername() + "] " + message);
            for (Object packet : player.getPacketHandler().drainSent()) System.out.println("[packet to " + player.getUsername() + "] " + packet);
            var effects = player.getEffects();
            for (; effectsPrinted < effects.size(); effectsPrinted++) {
                System.out.println("[effect for " + player.getUsername() + "] " + effects.get(effectsPrinted));
            }
        }
    }
}
