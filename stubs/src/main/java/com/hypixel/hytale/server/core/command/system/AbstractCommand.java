// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A command: name, aliases, permission, positional arguments and subcommands. */
public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<Argument<?>> arguments = new ArrayList<>();
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    @Nullable
    private String permission;
    @Nullable
    private AbstractCommand parent;

    protected AbstractCommand(@Nonnull String name, @Nonnull String description) {
        this.name = name;
        this.description = description;
    }

    public void addAliases(@Nonnull String... aliases) {
        Collections.addAll(this.aliases, aliases);
    }

    public void requirePermission(@Nonnull String permission) {
        this.permission = permission;
    }

    public void addSubCommand(@Nonnull AbstractCommand command) {
        for (String key : command.getNames()) {
            if (this.findSubCommand(key) != null) {
                throw new IllegalArgumentException("Subcommand '" + key + "' is already registered on " + this.getFullName());
            }
        }
        command.parent = this;
        this.subCommands.put(command.name.toLowerCase(Locale.ROOT), command);
    }

    @Nonnull
    public <T> RequiredArg<T> withRequiredArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        return this.addArgument(new RequiredArg<>(name, description, type));
    }

    @Nonnull
    public <T> DefaultArg<T> withDefaultArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type,
                                            T defaultValue, @Nonnull String defaultValueDescription) {
        return this.addArgument(new DefaultArg<>(name, description, type, defaultValue, defaultValueDescription));
    }

    private <A extends Argument<?>> A addArgument(A argument) {
        for (Argument<?> existing : this.arguments) {
            if (existing.getName().equalsIgnoreCase(argument.getName())) {
                throw new IllegalArgumentException("Argument '" + argument.getName() + "' is already declared on " + this.getFullName());
            }
        }
        this.arguments.add(argument);
        return argument;
    }

    /** Runs the command for a parsed context; the future completes once it has run (maybe on a world's thread). */
    @Nonnull
    protected abstract CompletableFuture<Void> runCommand(@Nonnull CommandContext context);

    @Nullable
    public AbstractCommand findSubCommand(@Nonnull String token) {
        for (AbstractCommand sub : this.subCommands.values()) {
            if (sub.matches(token)) {
                return sub;
            }
        }
        return null;
    }

    public boolean matches(@Nonnull String token) {
        for (String key : this.getNames()) {
            if (key.equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        names.add(this.name);
        names.addAll(this.aliases);
        return names;
    }

    @Nonnull
    public String getName() {
        return this.name;
    }

    @Nonnull
    public String getDescription() {
        return this.description;
    }

    @Nonnull
    public List<String> getAliases() {
        return List.copyOf(this.aliases);
    }

    @Nullable
    public String getPermission() {
        return this.permission;
    }

    @Nonnull
    public List<Argument<?>> getArguments() {
        return List.copyOf(this.arguments);
    }

    @Nonnull
    public Map<String, AbstractCommand> getSubCommands() {
        return Collections.unmodifiableMap(this.subCommands);
    }

    /** The path as typed, e.g. {@code ogtrade item enable}. */
    @Nonnull
    public String getFullName() {
        return this.parent == null ? this.name : this.parent.getFullName() + " " + this.name;
    }

    @Nonnull
    public String getUsage() {
        StringBuilder usage = new StringBuilder("/").append(this.getFullName());
        if (!this.subCommands.isEmpty()) {
            usage.append(" <").append(String.join("|", this.subCommands.values().stream().map(AbstractCommand::getName).toList())).append(">");
        }
        for (Argument<?> argument : this.arguments) {
            usage.append(' ').append(argument.getUsageToken());
        }
        return usage.toString();
    }
}
