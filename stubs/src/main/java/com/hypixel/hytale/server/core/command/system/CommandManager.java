// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The server's commands: registers them, parses typed lines, checks permissions and runs them. */
public final class CommandManager {
    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    private CommandManager() {
    }

    @Nonnull
    public static CommandManager get() {
        return INSTANCE;
    }

    public synchronized void register(@Nonnull AbstractCommand command) {
        for (String key : command.getNames()) {
            if (this.getCommand(key) != null) {
                throw new IllegalArgumentException("Command '/" + key + "' is already registered");
            }
        }
        this.commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    @Nullable
    public synchronized AbstractCommand getCommand(@Nonnull String nameOrAlias) {
        for (AbstractCommand command : this.commands.values()) {
            if (command.matches(nameOrAlias)) {
                return command;
            }
        }
        return null;
    }

    @Nonnull
    public synchronized List<AbstractCommand> getCommands() {
        return List.copyOf(this.commands.values());
    }

    /** Grants a permission node to a player; "*" grants all, "a.b.*" all below a.b. */
    public void grantPermission(@Nonnull UUID player, @Nonnull String node) {
        this.permissions.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).add(node);
    }

    public void revokePermission(@Nonnull UUID player, @Nonnull String node) {
        Set<String> nodes = this.permissions.get(player);
        if (nodes != null) {
            nodes.remove(node);
        }
    }

    public boolean hasPermission(@Nonnull UUID player, @Nonnull String node) {
        Set<String> nodes = this.permissions.getOrDefault(player, Set.of());
        if (nodes.contains("*") || nodes.contains(node)) {
            return true;
        }
        for (int dot = node.lastIndexOf('.'); dot > 0; dot = node.lastIndexOf('.', dot - 1)) {
            if (nodes.contains(node.substring(0, dot) + ".*")) {
                return true;
            }
        }
        return false;
    }

    /** Runs a line a player typed; the future completes once the command has run (world commands on the world's next tick). */
    @Nonnull
    public CompletableFuture<Void> handle(@Nonnull PlayerRef player, @Nonnull String line) {
        return this.handle(new PlayerSender(player), line);
    }

    @Nonnull
    public CompletableFuture<Void> handleConsole(@Nonnull String line) {
        return this.handle(ConsoleSender.INSTANCE, line);
    }

    @Nonnull
    public CompletableFuture<Void> handle(@Nonnull CommandSender sender, @Nonnull String line) {
        List<String> tokens = tokenize(line.strip().startsWith("/") ? line.strip().substring(1) : line);
        if (tokens.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        AbstractCommand command = this.getCommand(tokens.getFirst());
        if (command == null) {
            return fail(sender, "Unknown command: /" + tokens.getFirst());
        }
        int index = 1;
        while (true) {
            String permission = command.getPermission();
            if (permission != null && !sender.hasPermission(permission)) {
                return fail(sender, "You do not have permission to use /" + command.getFullName() + ".");
            }
            AbstractCommand sub = index < tokens.size() ? command.findSubCommand(tokens.get(index)) : null;
            if (sub == null) {
                break;
            }
            command = sub;
            index++;
        }

        List<String> rest = tokens.subList(index, tokens.size());
        Map<Argument<?>, Object> values = new HashMap<>();
        int position = 0;
        for (Argument<?> argument : command.getArguments()) {
            if (position < rest.size()) {
                String token = rest.get(position++);
                try {
                    values.put(argument, argument.getType().parse(token));
                } catch (IllegalArgumentException e) {
                    return fail(sender, "Invalid " + argument.getName() + " '" + token + "': " + e.getMessage()
                            + "\nUsage: " + command.getUsage());
                }
            } else if (argument instanceof RequiredArg<?>) {
                return fail(sender, "Missing argument " + argument.getUsageToken() + ". Usage: " + command.getUsage());
            }
        }
        if (position < rest.size()) {
            String reason = command.getSubCommands().isEmpty() ? "Too many arguments." : "Unknown subcommand '" + rest.get(position) + "'.";
            return fail(sender, reason + " Usage: " + command.getUsage());
        }

        CommandContext context = new CommandContext(sender, command, line, values);
        String name = command.getFullName();
        CompletableFuture<Void> run;
        try {
            run = command.runCommand(context);
        } catch (RuntimeException e) {
            run = CompletableFuture.failedFuture(e);
        }
        return run.exceptionally(error -> {
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            System.err.println("Command /" + name + " failed:");
            cause.printStackTrace();
            sender.sendMessage(Message.raw("An error occurred while running /" + name + ": " + cause));
            return null;
        });
    }

    private static CompletableFuture<Void> fail(CommandSender sender, String text) {
        sender.sendMessage(Message.raw(text));
        return CompletableFuture.completedFuture(null);
    }

    /** Splits on whitespace; double quotes keep spaces in one token. */
    @Nonnull
    static List<String> tokenize(@Nonnull String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inToken = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inToken = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    private record PlayerSender(PlayerRef player) implements CommandSender {
        @Override
        public void sendMessage(@Nonnull Message message) {
            this.player.sendMessage(message);
        }

        @Override
        public boolean hasPermission(@Nonnull String permission) {
            return INSTANCE.hasPermission(this.player.getUuid(), permission);
        }

        @Nonnull
        @Override
        public String getDisplayName() {
            return String.valueOf(this.player.getUuid());
        }

        @Override
        public PlayerRef getPlayerRef() {
            return this.player;
        }
    }

    private enum ConsoleSender implements CommandSender {
        INSTANCE;

        @Override
        public void sendMessage(@Nonnull Message message) {
            System.out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(@Nonnull String permission) {
            return true;
        }

        @Nonnull
        @Override
        public String getDisplayName() {
            return "Console";
        }
    }
}
