// Stand-in for NeoForge's event bus: listeners by event type, called in the order they were added.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {

    /** The event type is read from the listener itself. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    <T extends Event> T post(T event);
}
