package de.minonix.orbisgalactic.bossfight;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.CustomHud;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import de.minonix.orbisgalactic.TestServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** What the boss tests do: spawn a boss by command, hit things, read health, let a boss shoot, read the HUD packets. */
record Arena(TestServer server) {
    /** Boots with a boss's bolt dealing 10 x 2.5 = 25 (its ImpactDamage) and a spin shot's 8 x 2.5 = 20 (DefaultDamage). */
    static Arena boot(Path folder) throws Exception {
        // DefaultDamage 8 and DamageMultiplier 2.5 give the 25 and 20 damage that the boss tests
        // assert.
        return new Arena(TestServer.boot(folder, dir -> {
            try {
                Files.createDirectories(dir);
                Files.writeString(dir.resolve("BlasterConfig.json"), "{\"DefaultDamage\": 8, \"DamageMultiplier\": 2.5}");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
    }

    Store<EntityStore> store() {
        return server.store();
    }

    Ref<EntityStore> player() {
        return server.playerRef();
    }

    /** Runs /ogboss spawn and returns the NPC that it spawned. */
    Ref<EntityStore> spawn(String fightId) throws Exception {
        // Takes a snapshot of the NPCs first. The new boss is found by difference, so NPCs left
        // over from earlier tests do not matter.
        List<Ref<EntityStore>> before = store().getRefs(NPCEntity.getComponentType());
        assertEquals(List.of("Spawned boss NPC for fight '" + fightId + "'. The bossfight will start on first hit."),
                server.command("/ogboss spawn " + fightId));
        List<Ref<EntityStore>> spawned = new ArrayList<>(store().getRefs(NPCEntity.getComponentType()));
        spawned.removeAll(before);
        // Exactly one new NPC is required. A spawn that also created other NPCs fails here.
        assertEquals(1, spawned.size());
        return spawned.get(0);
    }

    void hit(Ref<EntityStore> target, Ref<EntityStore> source, float amount) {
        // The source decides whether the hit counts as a player's. Only a player's hit starts a
        // fight.
        DamageSystems.executeDamage(target, store(), new Damage(new Damage.EntitySource(source), DamageCause.PHYSICAL, amount));
        // One tick lets the damage and fight systems react before the caller reads state.
        server.tick(1);
    }

    /** Kills it by the player's hit and lets its body go (dead NPCs stay a second). */
    void kill(Ref<EntityStore> ref) {
        // 100000 is far above any health in these tests, so one hit always kills.
        hit(ref, player(), 100000);
        // TICKS_PER_SECOND + 1 ticks: one tick more than the second a dead NPC stays.
        server.tick(HytaleServer.TICKS_PER_SECOND + 1);
    }

    EntityStatMap stats(Ref<EntityStore> ref) {
        return store().getComponent(ref, EntityStatMap.getComponentType());
    }

    float health(Ref<EntityStore> ref) {
        return stats(ref).get(DefaultEntityStatTypes.getHealth()).get();
    }

    void heal(Ref<EntityStore> ref) {
        stats(ref).maximizeStatValue(DefaultEntityStatTypes.getHealth());
    }

    BossFightComponent fight(Ref<EntityStore> boss) {
        return store().getComponent(boss, BossFightComponent.getComponentType());
    }

    /** The boss runs the OrbisGalactic_BossShoot interaction, as a role's attack does. */
    void shoot(Ref<EntityStore> boss) {
        server.withBuffer(cb -> InteractionModule.get().run(boss, cb, InteractionType.Primary,
                InteractionContext.forHeldItem(cb, boss, null, null), "OrbisGalactic_Boss_Shoot"));
    }

    /** The boss health HUD packets sent to the player so far, as "Action commands". */
    static List<String> hud(PlayerRef player) {
        List<String> out = new ArrayList<>();
        // Scans every packet sent since the player joined. Callers slice by an earlier size to get
        // only the new ones.
        for (Packet p : player.getPacketHandler().getSent()) {
            // HUDs with other ids are ignored.
            if (p instanceof CustomHud h && h.id().equals("BossHealthHud")) out.add(h.action() + " " + h.commands());
        }
        return out;
    }
}
