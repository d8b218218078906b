/*
 * Registers the "ogboss" command collection, with alias "ogb", holding one "spawn" subcommand.
 * That subcommand spawns the boss NPC of a registered fight and hands it to the fight manager. It
 * looks up the definition by id, picks a position near the sender or a fixed fallback, and spawns
 * the NPC through NPCPlugin using the definition's role and group. It then arms the boss, so the
 * fight itself begins later, on the first hit. Each failure path reports to the sender and returns
 * before the boss is armed.
 */
package de.minonix.orbisgalactic.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import de.minonix.orbisgalactic.bossfight.BossFightDefinition;
import de.minonix.orbisgalactic.bossfight.BossFightManager;

import it.unimi.dsi.fastutil.Pair;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class BossFightCommand extends AbstractCommandCollection {

    public BossFightCommand() {
        super("ogboss", "OrbisGalactic bossfight commands");
        addAliases("ogb");

        addSubCommand(new SpawnCommand());
    }

    private static final class SpawnCommand extends AbstractWorldCommand {
        /**
         * Declared as a required string argument; its value is read from the context in execute.
         */
        private final RequiredArg<String> fightIdArg = withRequiredArg("fightId", "Bossfight id", ArgTypes.STRING);

        private SpawnCommand() {
            super("spawn", "Spawn a boss and start the bossfight");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull World world, @Nonnull Store<EntityStore> store) {
            String fightId = fightIdArg.get(context);
            BossFightManager mgr = BossFightManager.get();
            // The id is looked up exactly as typed; a null result means nothing is spawned.
            BossFightDefinition def = mgr.registry().get(fightId);
            if (def == null) {
                context.sendMessage(Message.raw("Unknown bossfight id: " + fightId));
                return;
            }

            // Default spawn: nahe Spieler, sonst 0/80/0.
            Vector3d spawnPos = new Vector3d(0, 80, 0);
            // The rotation stays at zero, so the boss never faces the player's direction.
            Rotation3f rotation = new Rotation3f(0, 0, 0);

            // If there is no valid sender ref or no transform, the fallback position stays in use.
            Ref<EntityStore> playerRef = context.senderAsPlayerRef();
            if (playerRef != null && playerRef.isValid()) {
                TransformComponent transform =
                        store.getComponent(playerRef, TransformComponent.getComponentType());
                if (transform != null) {
                    // The player's position is copied before add, so the player's own transform
                    // vector is not shifted. A player at (10, 64, -5) puts the boss at (10, 64,
                    // -2).
                    spawnPos = new Vector3d(transform.getPosition())
                            .add(0, 0, 3.0);
                }
            }

            Pair<Ref<EntityStore>, ?> bossPair = NPCPlugin.get().spawnNPC(
                    store,
                    def.bossRoleName(),
                    def.bossGroupType(),
                    spawnPos,
                    rotation
            );

            // A null pair, a null ref or an invalid ref all count as failure, and the manager is
            // never touched.
            if (bossPair == null || bossPair.first() == null || !bossPair.first().isValid()) {
                context.sendMessage(Message.raw("Failed to spawn boss NPC for fight '" + fightId + "' (role=" + def.bossRoleName() + ")"));
                return;
            }

            Ref<EntityStore> bossRef = bossPair.first();
            // Arming happens only after a confirmed valid ref; the same store is passed for both
            // store parameters.
            mgr.armBoss(fightId, bossRef, store, store);

            context.sendMessage(Message.raw("Spawned boss NPC for fight '" + fightId + "'. The bossfight will start on first hit."));
        }
    }
}
