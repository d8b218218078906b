/*
 * Handles a player command that reads two string arguments, action and ability, and learns,
 * forgets or lists force abilities on the calling player through ForceFocusService. execute first
 * resolves the Player component, then parseCommand turns the lowercased tokens into a
 * ParsedCommand whose null ability id stands for all abilities. The learn and forget handlers take
 * a snapshot of the learned set before changing it, so the reply can say whether anything changed
 * and name what was removed. The static tables serve only tab completion and the mapping of short
 * names to ability ids.
 */
package de.minonix.orbisgalactic.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.minonix.orbisgalactic.util.ForceFocusService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ForceAbilityCommand extends AbstractPlayerCommand {

    /**
     * The word "all" works both as an action and as an ability target, and in both places it
     * becomes a null ability id.
     */
    private static final String ALL_TARGET = "all";
    private static final String PERMISSION_NODE = "orbisgalactic.command.forceability";
    /**
     * These lists only feed tab completion. parseCommand alone decides which tokens are accepted.
     */
    private static final List<String> ACTION_SUGGESTIONS = List.of(ALL_TARGET, "learn", "forget", "list", "clear");
    private static final List<String> ABILITY_SUGGESTIONS = List.of(ALL_TARGET, "jump", "pull", "push", "lightning");
    /**
     * Maps short names to service ids. Names not in this map are passed through unchanged by
     * parseTargetedAction, so "push" becomes FORCE_FOCUS_PUSH_ID while "foo" stays "foo".
     */
    private static final Map<String, String> ABILITY_IDS = Map.of("jump", ForceFocusService.FORCE_FOCUS_JUMP_ID,
            "pull", ForceFocusService.FORCE_FOCUS_PULL_ID, "push", ForceFocusService.FORCE_FOCUS_PUSH_ID,
            "lightning", ForceFocusService.FORCE_FOCUS_LIGHTNING_ID);

    private final DefaultArg<String> actionArg;
    private final DefaultArg<String> abilityArg;

    public ForceAbilityCommand() {
        super("forceability", "Learn and remove force abilities on the player.");
        requirePermission(PERMISSION_NODE);

        // With this default and the ability default of "all", a bare /forceability learns every
        // ability.
        this.actionArg = withDefaultArg(
                "action",
                "Use learn, forget or list",
                ArgTypes.STRING,
                "learn",
                "learn"
        ).suggest((sender, text, parsed, result) -> ACTION_SUGGESTIONS.forEach(result::suggest));

        this.abilityArg = withDefaultArg(
                "ability",
                "Use all, jump, pull, push, or lightning.",
                ArgTypes.STRING,
                ALL_TARGET,
                ALL_TARGET
        ).suggest((sender, text, parsed, result) -> ABILITY_SUGGESTIONS.forEach(result::suggest));
    }

    @Override
    protected void execute(
            CommandContext context,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            PlayerRef playerRef,
            World world
    ) {
        // Without a Player component the service calls below have nothing to act on, so the
        // command stops here with a message.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            context.sendMessage(Message.raw("[OrbisGalactic] Player entity is unavailable."));
            return;
        }

        // A null result means only that the action token was not recognised. Unknown ability names
        // still get through as raw ids.
        ParsedCommand parsedCommand = parseCommand(context.get(actionArg), context.get(abilityArg));
        if (parsedCommand == null) {
            context.sendMessage(Message.raw("[OrbisGalactic] Invalid command usage. Use /forceability <learn|forget|list> [ability]"));
            return;
        }

        switch (parsedCommand.action()) {
            case LEARN -> handleLearn(context, player, parsedCommand.abilityId());
            case FORGET -> handleForget(context, player, parsedCommand.abilityId());
            case LIST -> sendStatus(context, player);
            default -> {
            }
        }
    }

    private void handleLearn(@Nonnull CommandContext context, @Nonnull Player player, @Nullable String abilityId) {
        if (abilityId == null) {
            // Because snapshots are taken before and after learnAllAbilities, Set.equals, which
            // compares contents and ignores order, can tell a no-op from a real change.
            LinkedHashSet<String> before = ForceFocusService.getLearnedAbilityIds(player);
            ForceFocusService.learnAllAbilities(player);
            LinkedHashSet<String> after = ForceFocusService.getLearnedAbilityIds(player);
            if (after.equals(before)) {
                context.sendMessage(Message.raw("[OrbisGalactic] You already know all force abilities: " + formatAbilityNames(after) + "."));
                return;
            }
            context.sendMessage(Message.raw("[OrbisGalactic] Learned all force abilities: " + formatAbilityNames(after) + "."));
            return;
        }

        // Checking first means a repeated learn reports "already learned" instead of calling
        // learnAbility again.
        if (ForceFocusService.hasLearnedAbility(player, abilityId)) {
            context.sendMessage(Message.raw("[OrbisGalactic] " + ForceFocusService.getDisplayName(abilityId) + " is already learned."));
            return;
        }

        ForceFocusService.learnAbility(player, abilityId);
        context.sendMessage(Message.raw("[OrbisGalactic] Learned " + ForceFocusService.getDisplayName(abilityId) + "."));
    }

    private void handleForget(@Nonnull CommandContext context, @Nonnull Player player, @Nullable String abilityId) {
        // A single snapshot serves the empty check, the membership test and the list of names
        // reported after clearing.
        LinkedHashSet<String> learned = ForceFocusService.getLearnedAbilityIds(player);
        if (abilityId == null) {
            if (learned.isEmpty()) {
                context.sendMessage(Message.raw("[OrbisGalactic] You do not have any learned force abilities to remove."));
                return;
            }

            ForceFocusService.clearLearnedAbilities(player);
            context.sendMessage(Message.raw("[OrbisGalactic] Removed all learned force abilities: " + formatAbilityNames(learned) + "."));
            return;
        }

        if (!learned.contains(abilityId)) {
            context.sendMessage(Message.raw("[OrbisGalactic] " + ForceFocusService.getDisplayName(abilityId) + " is not currently learned."));
            return;
        }

        // The id is removed from the snapshot, and the whole reduced set is written back with
        // setLearnedAbilityIds.
        learned.remove(abilityId);
        ForceFocusService.setLearnedAbilityIds(player, learned);
        context.sendMessage(Message.raw("[OrbisGalactic] Removed " + ForceFocusService.getDisplayName(abilityId) + "."));
    }

    private void sendStatus(@Nonnull CommandContext context, @Nonnull Player player) {
        LinkedHashSet<String> learned = ForceFocusService.getLearnedAbilityIds(player);
        // The size of this set is the denominator in the "(n/m)" count, and its iteration order
        // sets the order of the "Still locked" names.
        Set<String> allAbilityIds = ForceFocusService.getSelectableAbilityIds();

        if (learned.isEmpty()) {
            context.sendMessage(Message.raw("[OrbisGalactic] Learned force abilities: none."));
        } else {
            context.sendMessage(Message.raw("[OrbisGalactic] Learned force abilities (" + learned.size() + "/" + allAbilityIds.size() + "): "
                    + formatAbilityNames(learned) + "."));
        }

        // Collects the display names of selectable ids that are not yet learned. The line is left
        // out when nothing is missing.
        List<String> missingNames = new ArrayList<>();
        for (String abilityId : allAbilityIds) {
            if (!learned.contains(abilityId)) {
                missingNames.add(ForceFocusService.getDisplayName(abilityId));
            }
        }

        if (!missingNames.isEmpty()) {
            context.sendMessage(Message.raw("[OrbisGalactic] Still locked: " + String.join(", ", missingNames) + "."));
        }
    }

    @Nullable
    private ParsedCommand parseCommand(@Nullable String rawAction, @Nullable String rawAbility) {
        // Both tokens are trimmed and lowercased first, so " LEARN " matches "learn" and
        // "Lightning" matches the "lightning" key.
        String actionToken = normalizeToken(rawAction);
        String abilityToken = normalizeToken(rawAbility);

        // An empty action (null becomes "") defaults to learning everything.
        if (actionToken.isEmpty()) {
            return new ParsedCommand(Action.LEARN, null);
        }

        if ("list".equals(actionToken)) {
            return new ParsedCommand(Action.LIST, null);
        }

        // "all" as the action is a shortcut for learn-all, and any ability token is ignored.
        if (ALL_TARGET.equals(actionToken)) {
            return new ParsedCommand(Action.LEARN, null);
        }

        if ("learn".equals(actionToken)) {
            return parseTargetedAction(Action.LEARN, abilityToken);
        }

        if ("forget".equals(actionToken)) {
            return parseTargetedAction(Action.FORGET, abilityToken);
        }

        // "clear" is the same as forget with no target, so it removes every learned ability.
        if ("clear".equals(actionToken)) {
            return new ParsedCommand(Action.FORGET, null);
        }

        return null;
    }

    /**
     * An empty or "all" token targets every ability. Otherwise the token is mapped through
     * ABILITY_IDS, so "lightning" becomes FORCE_FOCUS_LIGHTNING_ID.
     */
    private ParsedCommand parseTargetedAction(@Nonnull Action action, @Nullable String ability) {
        if (ability == null || ability.isEmpty() || ALL_TARGET.equals(ability)) {
            return new ParsedCommand(action, null);
        }
        return new ParsedCommand(action, ABILITY_IDS.getOrDefault(ability, ability));
    }

    @Nonnull
    private String formatAbilityNames(@Nonnull Iterable<String> abilityIds) {
        // Each id is turned into its display name. An empty input gives "none" rather than an
        // empty string.
        List<String> names = new ArrayList<>();
        for (String abilityId : abilityIds) {
            names.add(ForceFocusService.getDisplayName(abilityId));
        }
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    @Nonnull
    private static String normalizeToken(@Nullable String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A null abilityId means all abilities for LEARN and FORGET, and LIST never reads it.
     */
    private record ParsedCommand(@Nonnull Action action, @Nullable String abilityId) {
    }

    private enum Action {
        LEARN,
        FORGET,
        LIST,
        HELP
    }
}
