// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Records the UI commands a page or HUD sends: append documents, set properties, clear containers. */
public class UICommandBuilder {
    public enum Type { Append, AppendInline, Set, Clear }

    /** selector is null when a document is appended at the root; text is a document path or inline markup. */
    public record Command(Type type, @Nullable String selector, @Nullable String text, @Nullable Object value) {
        @Override
        public String toString() {
            return switch (this.type) {
                case Append -> "append " + (this.selector == null ? "" : this.selector + " ") + this.text;
                case AppendInline -> "appendInline " + this.selector;
                case Set -> "set " + this.selector + "=" + this.value;
                case Clear -> "clear " + this.selector;
            };
        }
    }

    private final List<Command> commands = new ArrayList<>();

    public void append(@Nonnull String documentPath) {
        this.commands.add(new Command(Type.Append, null, documentPath, null));
    }

    public void append(@Nonnull String selector, @Nonnull String documentPath) {
        this.commands.add(new Command(Type.Append, selector, documentPath, null));
    }

    public void appendInline(@Nonnull String selector, @Nonnull String markup) {
        this.commands.add(new Command(Type.AppendInline, selector, markup, null));
    }

    public void clear(@Nonnull String selector) {
        this.commands.add(new Command(Type.Clear, selector, null, null));
    }

    public void set(@Nonnull String selector, @Nullable String value) { this.put(selector, value); }

    public void set(@Nonnull String selector, boolean value) { this.put(selector, value); }

    public void set(@Nonnull String selector, int value) { this.put(selector, value); }

    public void set(@Nonnull String selector, float value) { this.put(selector, value); }

    public void set(@Nonnull String selector, @Nonnull Message value) { this.put(selector, value); }

    public void set(@Nonnull String selector, @Nonnull List<?> value) { this.put(selector, List.copyOf(value)); }

    public void setObject(@Nonnull String selector, @Nonnull Object value) { this.put(selector, value); }

    private void put(String selector, @Nullable Object value) {
        this.commands.add(new Command(Type.Set, selector, null, value));
    }

    @Nonnull
    public List<Command> getCommands() {
        return List.copyOf(this.commands);
    }
}
