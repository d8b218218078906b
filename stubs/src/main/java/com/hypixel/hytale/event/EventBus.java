// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.event;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Listeners by event class. dispatch runs, in registration order, every listener whose class is the
 * event's class or one of its supertypes; a listener that throws is logged and the others still run.
 */
public class EventBus {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    /** Listens to this event class (and its subclasses) for every key: the stand-in's events carry none. */
    @Nonnull
    public <E> Runnable registerGlobal(@Nonnull Class<E> eventClass, @Nonnull Consumer<? super E> listener) {
        Listener<E> entry = new Listener<>(eventClass, listener);
        listeners.add(entry);
        return () -> listeners.remove(entry);
    }

    @Nonnull
    public <E> E dispatch(@Nonnull E event) {
        for (Listener<?> listener : listeners) {
            if (!listener.type.isInstance(event)) continue;
            try {
                listener.call(event);
            } catch (RuntimeException e) {
                LOGGER.atSevere().withCause(e).log("Listener for " + listener.type.getSimpleName() + " failed");
            }
        }
        return event;
    }

    private record Listener<E>(Class<E> type, Consumer<? super E> consumer) {
        void call(Object event) {
            consumer.accept(type.cast(event));
        }
    }
}
