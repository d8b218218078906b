/*
 * Registers four boss fight definitions with a BossFightRegistry, each built with an id, role
 * name, maximum health, display name, start phase and a set of PhaseSpecs. Each PhaseSpec pairs a
 * phase id with a factory producing the BossPhase, plus optional HpPercentBelowCondition
 * transitions naming the next phase id. Most phases are ActionPhases. Their spec list and default
 * factory decide, through BossActionScheduler, whether only Ig11DefaultShootAction runs or it is
 * periodically interrupted by a random timed action.
 */
package de.minonix.orbisgalactic.bossfight.definitions;

import com.hypixel.hytale.server.core.Message;

import de.minonix.orbisgalactic.bossfight.BossFightDefinition;
import de.minonix.orbisgalactic.bossfight.BossFightRegistry;
import de.minonix.orbisgalactic.bossfight.action.ActionPhase;
import de.minonix.orbisgalactic.bossfight.action.BossActionSpec;
import de.minonix.orbisgalactic.bossfight.definitions.actions.Ig11DefaultShootAction;
import de.minonix.orbisgalactic.bossfight.definitions.actions.Ig11SpinShootAction;
import de.minonix.orbisgalactic.bossfight.definitions.phases.Ig11SelfDestructPhase;
import de.minonix.orbisgalactic.bossfight.phase.BossPhase;
import de.minonix.orbisgalactic.bossfight.phase.PhaseSpec;
import de.minonix.orbisgalactic.bossfight.phase.conditions.HpPercentBelowCondition;
import de.minonix.orbisgalactic.bossfight.runtime.BossFightContext;
import de.minonix.orbisgalactic.bossfight.util.BossFightUtils;

import java.util.List;

import javax.annotation.Nonnull;

public final class BountyHunter {
    /**
     * Fight ids given to BossFightDefinition.builder, separate from each definition's bossRoleName
     * string.
     */
    public static final String IG11    = "bounty_hunter_ig11";
    public static final String CADBANE = "bounty_hunter_cadbane";
    public static final String GREEDO = "bounty_hunter_greedo";
    public static final String JAWASITH = "bounty_hunter_jawa";

    /**
     * Not instantiable; the class only carries the ids and the static register method.
     */
    private BountyHunter() {}

    /**
     * IG-11 moves base → phase-two → phase-three → enrage as the descending
     * HpPercentBelowCondition thresholds 0.7, 0.4 and 0.08 are met. Base passes an empty spec
     * list, so its scheduler never picks a random action and only the default shoot action runs.
     * Phase-two and phase-three each add one Ig11SpinShootAction spec, with arguments 3.0f and
     * 5.0f.
     */
    public static void register(@Nonnull BossFightRegistry registry) {
        // ── IG-11 ─────────────────────────────────────────────────────────────
        BossFightDefinition ig11 = BossFightDefinition.builder(IG11)
                .bossRoleName("Bossfight_Bounty_IG11")
                .bossMaxHealth(1000f)
                .bossDisplayName("IG-11")
                .startPhaseId("base")

                .phase(PhaseSpec.builder("base",
                                instance -> new ActionPhase(
                                        List.of(),
                                        inst -> new Ig11DefaultShootAction()
                                ))
                        .transition(new HpPercentBelowCondition(0.7f), "phase-two")
                        .build())


                .phase(PhaseSpec.builder("phase-two",
                                instance -> new ActionPhase(
                                        List.of(
                                                new BossActionSpec(
                                                        inst -> new Ig11SpinShootAction(3.0f),
                                                        8.0f, 15.0f, 1f
                                                )
                                        ),
                                        inst -> new Ig11DefaultShootAction()
                                ))
                        .transition(new HpPercentBelowCondition(0.4f), "phase-three")
                        .build())

                .phase(PhaseSpec.builder("phase-three",
                                instance -> new ActionPhase(
                                        List.of(
                                                new BossActionSpec(
                                                        inst -> new Ig11SpinShootAction(5.0f),
                                                        7.0f, 10.0f, 1f
                                                )
                                        ),
                                        inst -> new Ig11DefaultShootAction()
                                ))
                        .transition(new HpPercentBelowCondition(0.08f), "enrage")
                        .build())

                .phase(PhaseSpec.builder("enrage",
                                instance -> new Ig11SelfDestructPhase(5))
                        .build())
                .build();
        // Each of IG-11's middle phases has a single spec, so rollCooldown's averages are just
        // that spec's own delays, and its weight of 1f never affects the pick. Entering a phase
        // builds a new scheduler, so the wait for the spin action restarts at each transition.
        // Enrage is an Ig11SelfDestructPhase with no transition out.
        registry.register(ig11);

        // ── Cadbane ───────────────────────────────────────────────────────────
        BossFightDefinition cadbane = BossFightDefinition.builder(CADBANE)
                .bossRoleName("Bossfight_Bounty_CadBane")
                .bossMaxHealth(1000f)
                .bossDisplayName("Cad Bane")
                .startPhaseId("base")

                .phase(PhaseSpec.builder("base",
                                instance -> new ActionPhase(
                                        List.of(),
                                        inst -> new Ig11DefaultShootAction()
                                ))
                        .transition(new HpPercentBelowCondition(0.7f), "phase-two")
                        .build())


                .phase(PhaseSpec.builder("phase-two",
                                instance -> new ActionPhase(
                                        List.of(
                                                new BossActionSpec(
                                                        inst -> new Ig11SpinShootAction(3.0f),
                                                        8.0f, 15.0f, 1f
                                                )
                                        ),
                                        inst -> new Ig11DefaultShootAction()
                                ))
                        .transition(new HpPercentBelowCondition(0.4f), "phase-three")
                        .build())

                .phase(PhaseSpec.builder("phase-three",
                                instance -> new ActionPhase(
                                        List.of(),
                                        inst -> new Ig11DefaultShootAction()
                                ) {
                                    @Override
                                    public void onEnter(@Nonnull BossFightContext ctx) {
                                        // super.onEnter must run to build the scheduler; skipping
                                        // it would leave the scheduler null and make this phase's
                                        // tick do nothing.
                                        super.onEnter(ctx);
                                        // Broadcast through BossFightUtils with radius 100.0 each
                                        // time this phase is entered, after the scheduler already
                                        // exists.
                                        BossFightUtils.broadcastMessageInRadius(ctx, Message.raw("[Cad Bane] I never give up that easily."), 100.0);
                                    }
                                })
                        .transition(new HpPercentBelowCondition(0.08f), "enrage")
                        .build())


                .phase(PhaseSpec.builder("enrage",
                                instance -> new ActionPhase(
                                        List.of(),
                                        inst -> new Ig11DefaultShootAction()
                                ) {
                                    @Override
                                    public void onEnter(@Nonnull BossFightContext ctx) {
                                        super.onEnter(ctx);
                                        // Same pattern as phase-three: scheduler first, then a
                                        // radius-100.0 message. Enrage declares no transition out.
                                        BossFightUtils.broadcastMessageInRadius(ctx, Message.raw("[Cad Bane] You'll have to do better than that to take me down!"), 100.0);
                                    }
                                })
                        .build())
                .build();
        // Cad Bane shares IG-11's thresholds and phase-two, but phase-three and enrage use empty
        // spec lists, so only the default shoot action runs there. They differ from base only by
        // the message sent on entry.
        registry.register(cadbane);

        // ── Greedo ───────────────────────────────────────────────────────────
        BossFightDefinition greedo = BossFightDefinition.builder(GREEDO)
                .bossRoleName("Bossfight_Bounty_Greedo")
                .bossMaxHealth(700f)
                .bossDisplayName("Greedo")
                .startPhaseId("base")

                .phase(PhaseSpec.builder("base",
                                instance -> new ActionPhase(
                                        List.of(),
                                        inst -> new Ig11DefaultShootAction()
                                ))
                        .build())
                .build();
        // Greedo has a single base phase with no transition and no specs, so the default shoot
        // action is all the boss does throughout.
        registry.register(greedo);

        //Jawa Sith

        BossFightDefinition jawaSith = BossFightDefinition.builder(JAWASITH)
                .bossRoleName("JawaSith")
                .bossMaxHealth(700f)
                .bossDisplayName("Jawa Sith")
                .startPhaseId("base")

                .phase(PhaseSpec.builder("base",
                                instance -> new BossPhase() {
                                })
                        .build())
                .build();

        // Jawa Sith's only phase is an anonymous BossPhase overriding nothing, so its entry, tick,
        // exit and damage handling are whatever BossPhase itself supplies.
        registry.register(jawaSith);

    }
}
