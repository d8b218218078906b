// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Records the event bindings a page asks the client to make. */
public class UIEventBuilder {
    public record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        @Override
        public String toString() {
            return this.type + " " + this.selector + " " + this.data;
        }
    }

    private final List<Binding> bindings = new ArrayList<>();

    public void addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                                @Nonnull EventData data, boolean locksInterface) {
        this.bindings.add(new Binding(type, selector, data, locksInterface));
    }

    @Nonnull
    public List<Binding> getBindings() {
        return List.copyOf(this.bindings);
    }
}
