// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * One player's custom page: builds it, sends what it records (as CustomPage packets to the player's
 * PacketHandler), keeps its event bindings and last-set properties, and feeds it client events.
 */
public class PageManager {
    @Nullable
    private InteractiveCustomUIPage<?> page;
    @Nullable
    private Ref<EntityStore> ref;
    @Nullable
    private Store<EntityStore> store;
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Set<String> declared = new HashSet<>();
    private static final Pattern ELEMENT = Pattern.compile("#([A-Za-z0-9_]+)");

    public synchronized void openCustomPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                            @Nonnull InteractiveCustomUIPage<?> page) {
        InteractiveCustomUIPage<?> previous = this.page;
        if (previous != null && previous != page) {
            previous.manager = null;
            previous.onDismiss(this.ref != null ? this.ref : ref, this.store != null ? this.store : store);
        }
        this.page = page;
        this.ref = ref;
        this.store = store;
        page.manager = this;
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        this.send(page, CustomPage.Action.Open, commands, events, true);
    }

    @Nullable
    public synchronized InteractiveCustomUIPage<?> getCustomPage() {
        return this.page;
    }

    @Nonnull
    public synchronized List<UIEventBuilder.Binding> getBindings() {
        return List.copyOf(this.bindings);
    }

    /** The last value set for a property such as "#SearchInput.Value", or null. */
    @Nullable
    public synchronized Object getProperty(@Nonnull String selector) {
        return this.properties.get(selector);
    }

    synchronized void update(InteractiveCustomUIPage<?> page, UICommandBuilder commands, @Nullable UIEventBuilder events, boolean clear) {
        if (page == this.page) {
            this.send(page, CustomPage.Action.Update, commands, events, clear);
        }
    }

    synchronized void rebuild(InteractiveCustomUIPage<?> page) {
        if (page != this.page || this.ref == null || this.store == null) {
            return;
        }
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(this.ref, commands, events, this.store);
        this.send(page, CustomPage.Action.Rebuild, commands, events, true);
    }

    synchronized void close(InteractiveCustomUIPage<?> page) {
        if (page == this.page) {
            this.detach(page);
        }
    }

    /** The client closes the page (Escape); only a dismissable page lets it. Returns whether it closed. */
    public synchronized boolean dismiss() {
        InteractiveCustomUIPage<?> current = this.page;
        if (current == null || current.getLifetime() != CustomPageLifetime.CanDismiss) {
            return false;
        }
        Ref<EntityStore> currentRef = this.ref;
        Store<EntityStore> currentStore = this.store;
        this.detach(current);
        if (currentRef != null && currentStore != null) {
            current.onDismiss(currentRef, currentStore);
        }
        return true;
    }

    /**
     * The client fires a bound event: the latest binding of that type on that selector sends its EventData,
     * with each "@Key" filled from {@code inputs} (what the user typed, by property, e.g. "#SearchInput.Value")
     * or else the property's last set value. Runs on the player's world thread.
     */
    @Nonnull
    public synchronized CompletableFuture<Void> trigger(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                                                     @Nonnull Map<String, String> inputs) {
        UIEventBuilder.Binding binding = null;
        for (UIEventBuilder.Binding candidate : this.bindings) {
            if (candidate.type() == type && candidate.selector().equals(selector)) {
                binding = candidate;
            }
        }
        if (binding == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("No " + type + " binding on " + selector));
        }
        this.properties.putAll(inputs);
        BsonDocument document = new BsonDocument();
        binding.data().getEntries().forEach((key, value) -> {
            Object filled = key.startsWith("@") ? this.properties.get(value) : value;
            if (filled != null) {
                document.put(key, new BsonString(filled.toString()));
            }
        });
        return this.dispatch(document);
    }

    /** The client sends raw event data (a JSON object) to the open page. Runs on the player's world thread. */
    @Nonnull
    public CompletableFuture<Void> handleEvent(@Nonnull String json) {
        return this.dispatch(BsonDocument.parse(json));
    }

    private synchronized CompletableFuture<Void> dispatch(BsonDocument document) {
        InteractiveCustomUIPage<?> current = this.page;
        Ref<EntityStore> currentRef = this.ref;
        Store<EntityStore> currentStore = this.store;
        if (current == null || currentRef == null || currentStore == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("No custom page is open"));
        }
        World world = currentStore.getExternalData().getWorld();
        return CompletableFuture.runAsync(() -> {
            if (this.getCustomPage() == current) {
                deliver(current, currentRef, currentStore, document);
            }
        }, world);
    }

    private static <T> void deliver(InteractiveCustomUIPage<T> page, Ref<EntityStore> ref, Store<EntityStore> store, BsonDocument document) {
        T data = page.getEventDataCodec().decode(document, new ExtraInfo());
        page.handleDataEvent(ref, store, data);
    }

    private void detach(InteractiveCustomUIPage<?> page) {
        page.manager = null;
        this.page = null;
        this.bindings.clear();
        this.properties.clear();
        page.getPlayerRef().getPacketHandler().write(new CustomPage(CustomPage.Action.Close, page.getClass().getSimpleName(),
                page.getLifetime(), true, List.of(), List.of()));
    }

    private void send(InteractiveCustomUIPage<?> page, CustomPage.Action action, UICommandBuilder commands,
                      @Nullable UIEventBuilder events, boolean clear) {
        List<UICommandBuilder.Command> commandList = commands.getCommands();
        List<UIEventBuilder.Binding> bindingList = events == null ? List.of() : events.getBindings();
        if (clear) {
            this.declared.clear();
        }
        checkUi(commandList, bindingList, this.declared);
        if (clear) {
            this.properties.clear();
        }
        if (clear || events != null) {
            this.bindings.clear();
        }
        applyProperties(this.properties, commandList);
        this.bindings.addAll(bindingList);
        page.getPlayerRef().getPacketHandler().write(new CustomPage(action, page.getClass().getSimpleName(),
                page.getLifetime(), clear, commandList, bindingList));
    }

    /** Keeps the last value set per "#Selector.Property"; clearing a container forgets what lay inside it. */
    static void applyProperties(Map<String, Object> properties, List<UICommandBuilder.Command> commands) {
        for (UICommandBuilder.Command command : commands) {
            switch (command.type()) {
                case Set -> properties.put(command.selector(), command.value());
                case Clear -> properties.keySet().removeIf(key -> key.startsWith(command.selector() + "[")
                        || key.startsWith(command.selector() + " "));
                default -> {
                }
            }
        }
    }

    /**
     * Checks what a client could show: each appended document must exist under Common/UI/Custom/ in an asset pack,
     * and each #Element that a selector names must be declared (as "#Name" in an appended document or inline
     * markup, collected into declared). Throws IllegalStateException otherwise.
     */
    public static void checkUi(@Nonnull List<UICommandBuilder.Command> commands, @Nonnull List<UIEventBuilder.Binding> bindings,
                               @Nonnull Set<String> declared) {
        for (UICommandBuilder.Command command : commands) {
            if (command.type() == UICommandBuilder.Type.Append) {
                String path = "Common/UI/Custom/" + command.text();
                try (InputStream in = PageManager.class.getClassLoader().getResourceAsStream(path)) {
                    if (in == null) throw new IllegalStateException("UI document not in any asset pack: " + path);
                    declare(new String(in.readAllBytes(), StandardCharsets.UTF_8), declared);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else if (command.type() == UICommandBuilder.Type.AppendInline) {
                declare(command.text(), declared);
            }
        }
        for (UICommandBuilder.Command command : commands) checkSelector(command.selector(), declared);
        for (UIEventBuilder.Binding binding : bindings) checkSelector(binding.selector(), declared);
    }

    private static void declare(@Nullable String markup, Set<String> declared) {
        if (markup == null) return;
        Matcher m = ELEMENT.matcher(markup);
        while (m.find()) declared.add(m.group(1));
    }

    private static void checkSelector(@Nullable String selector, Set<String> declared) {
        if (selector == null) return;
        Matcher m = ELEMENT.matcher(selector);
        while (m.find()) {
            if (!declared.contains(m.group(1))) {
                throw new IllegalStateException("UI element #" + m.group(1) + " is declared in no appended document (" + selector + ")");
            }
        }
    }
}
