/*
 * Builds one example boss fight and adds it to the given registry. The fight has three phases. It
 * starts in "base", switches to "adds" when the HP condition with 0.40 holds, and switches from
 * "adds" to "enrage" when either all adds are dead or the 0.20 HP condition holds. "enrage" has no
 * transitions; on entry it sets a state flag and broadcasts a message.
 */
package de.minonix.orbisgalactic.bossfight.definitions;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import de.minonix.orbisgalactic.bossfight.BossFightDefinition;
import de.minonix.orbisgalactic.bossfight.BossFightRegistry;
import de.minonix.orbisgalactic.bossfight.phase.BossPhase;
import de.minonix.orbisgalactic.bossfight.phase.PhaseSpec;
import de.minonix.orbisgalactic.bossfight.phase.conditions.AddsAllDeadCondition;
import de.minonix.orbisgalactic.bossfight.phase.conditions.HpPercentBelowCondition;
import de.minonix.orbisgalactic.bossfight.phase.phases.SpawnAddsPhase;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;

import javax.annotation.Nonnull;

/**
 * Example/test boss fight definitions.
 */
public final class TestBossFights {

    /**
     * The fight ID used both as the builder key and as the identity under which the definition is
     * registered.
     */
    public static final String EXAMPLE_FIGHT_ID = "og_example";

    /**
     * Private so the class is only used through its static method.
     */
    private TestBossFights() {}

    public static void register(@Nonnull BossFightRegistry registry) {
        // With a max health of 500f, the thresholds 0.40 and 0.20 would mean 200 and 100 HP if
        // they are fractions of max health.
        BossFightDefinition def = BossFightDefinition.builder(EXAMPLE_FIGHT_ID)
                .bossRoleName("Stormtrooper")
                .bossMaxHealth(500f)
                .bossDisplayName("Crazy Skeleton")
                .startPhaseId("base")
                // base: no behaviour of its own
                .phase(PhaseSpec.builder("base", inst -> new BossPhase() {})
                        .transition(new HpPercentBelowCondition(0.40f), "adds")
                        .build())
                // adds: spawn, wait until all adds are dead; ENRAGE when HP < 20%
                .phase(PhaseSpec.builder("adds",
                                inst -> new SpawnAddsPhase("Stormtrooper", null, 4, 6.0)
                        )
                        .transition(new AddsAllDeadCondition(), "enrage")
                        .transition(new HpPercentBelowCondition(0.20f), "enrage")
                        .build())
                // enrage: stays until boss dies
                .phase(PhaseSpec.builder("enrage",
                                inst -> new BossPhase() {
                                    @Override
                                    public void onEnter(@Nonnull BossFightContext ctx) {
                                        // Stores the flag on the fight instance, so other code
                                        // holding the same instance can read "enraged".
                                        ctx.instance().putState("enraged", Boolean.TRUE);
                                        World world = ctx.store().getExternalData().getWorld();
                                        Message msg = Message.raw("The boss has entered ENRAGE!");
                                        // Sends the message to every player in the world the store
                                        // belongs to, not only to fight participants.
                                        for (PlayerRef p : world.getPlayerRefs()) p.sendMessage(msg);
                                    }
                                }
                        )
                        .build())
                .build();

        registry.register(def);
    }
}
