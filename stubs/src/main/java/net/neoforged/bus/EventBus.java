// Stand-in for NeoForge's event bus implementation: typetools finds a lambda listener's event type.
package net.neoforged.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> action) {}

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == TypeResolver.Unknown.class) throw new IllegalArgumentException("event type unknown: " + listener);
        addListener((Class<T>) type, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        listeners.add(new Listener(type, e -> listener.accept((T) e)));
    }

    @Override
    public <T extends Event> T post(T event) {
        // Listeners run in the order added, with none of the priorities or cancelling of
        // NeoForge's bus.
        for (Listener l : new ArrayList<>(listeners)) {
            if (l.type().isInstance(event)) l.action().accept(event);
        }
        return event;
    }
}
