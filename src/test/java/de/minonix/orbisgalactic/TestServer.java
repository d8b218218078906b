package de.minonix.orbisgalactic;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import org.joml.Vector3i;

/**
 * Loads the plug-in as the stand-in server does (manifest, constructor, setup, start), loads the default world
 * and lets one player join; the test thread ticks the worlds. One server per JVM (surefire forks per class).
 */
public final class TestServer {
    /**
     * One tick of game time in seconds. Every tick helper advances the universe by exactly this
     * amount.
     */
    public static final float DT = 1f / HytaleServer.TICKS_PER_SECOND;

    public final Universe universe;
    public final JavaPlugin plugin;
    public final World world;
    public final PlayerRef player;

    private TestServer(Path folder, Consumer<Path> beforeLoad) throws Exception {
        ClassLoader loader = TestServer.class.getClassLoader();
        this.universe = HytaleServer.Host.makeUniverse(folder);
        PluginManifest manifest = PluginLoader.readManifest(loader);
        // beforeLoad receives the data directory before construct, setup and start run, so
        // anything written there is seen by all three.
        beforeLoad.accept(PluginLoader.dataDirectory(manifest, folder.resolve("mods")));
        this.plugin = PluginLoader.construct(manifest, folder.resolve("mods"), loader);
        PluginLoader.setup(this.plugin);
        PluginLoader.start(this.plugin);
        // The world loads only after start, so it is created with everything the plug-in has
        // registered.
        this.world = HytaleServer.Host.loadDefaultWorld(this.universe);
        // A join completes only while the universe ticks, so it has to go through await instead of
        // a plain get.
        this.player = this.await(HytaleServer.Host.joinPlayer(this.universe, "Tester"));
        // Two more ticks for the new player before any test runs.
        this.tick(2);
    }

    public static TestServer boot(Path folder) throws Exception {
        return new TestServer(folder, dataDirectory -> { });
    }

    /** Boots after beforeLoad has prepared the plug-in's data directory (e.g. written a config file). */
    public static TestServer boot(Path folder, Consumer<Path> beforeLoad) throws Exception {
        return new TestServer(folder, beforeLoad);
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            this.universe.tick(DT);
        }
    }

    /** Ticks the worlds until the future completes (at most 10 s of game time). */
    public <T> T await(CompletableFuture<T> future) throws Exception {
        // The cap is 10 * TICKS_PER_SECOND ticks. Reaching it does not throw, and getNow(null)
        // then returns null. A future that failed makes getNow throw.
        for (int i = 0; i < 10 * HytaleServer.TICKS_PER_SECOND && !future.isDone(); i++) {
            this.universe.tick(DT);
        }
        return future.getNow(null);
    }

    /** Runs a typed command as the player and returns the messages that it sent back. */
    public List<String> command(String line) throws Exception {
        // Messages queued earlier are dropped first, so the result holds only replies to this
        // line.
        this.player.drainMessages();
        this.await(CommandManager.get().handle(this.player, line));
        // One more tick catches replies sent on the tick after the command completes.
        this.tick(1);
        return this.player.drainMessages().stream().map(Object::toString).toList();
    }

    /** Ticks the worlds until the condition holds, for at most that many seconds of real time (the plug-in's delays are real). */
    public boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline uses wall-clock time, not ticks. The condition is checked before the first
        // tick, so one that already holds returns true at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            this.tick(1);
            // The short sleep lets real time pass between ticks, which the plug-in's delays depend
            // on.
            Thread.sleep(10);
        }
        return true;
    }

    /** Runs the action with a command buffer on the player's store, then applies the buffer. */
    public <T> T withBuffer(Function<CommandBuffer<EntityStore>, T> action) {
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>(this.playerRef().getStore());
        T result = action.apply(buffer);
        // The action's changes take effect only here, after it has returned.
        buffer.apply();
        return result;
    }

    /** The player holds one of the item and places its block at that position with that rotation index. */
    public void place(String itemId, Vector3i at, int rotation) {
        InventoryComponent.Hotbar hotbar = this.playerRef().getStore().getComponent(this.playerRef(), InventoryComponent.Hotbar.getComponentType());
        // Overwrites whatever the active slot held.
        hotbar.getInventory().setItemStackForSlot(hotbar.getActiveSlot(), new ItemStack(itemId, 1));
        this.withBuffer(cb -> {
            InteractionModule.get().placeHeldBlock(this.playerRef(), cb, at, rotation);
            return null;
        });
        // One tick for the placement to be processed.
        this.tick(1);
    }

    public Ref<EntityStore> playerRef() {
        return this.player.getReference();
    }

    public Store<EntityStore> store() {
        return this.world.getEntityStore().getStore();
    }
}
