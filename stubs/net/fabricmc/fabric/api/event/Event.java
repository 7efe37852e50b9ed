// Stand-in for Fabric API (not served by Maven Central): a plain stand-in holding only what this mod and its host call.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A list of listeners and an invoker, built from that list, that calls them.
 */
public final class Event<T> {
    private static final List<Event<?>> EVENTS = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        synchronized (EVENTS) {
            EVENTS.add(this);
        }
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** The host's restart: every listener is forgotten, as in a new game process. */
    public static void clearAllListeners() {
        synchronized (EVENTS) {
            EVENTS.forEach(event -> event.listeners.clear());
        }
    }
}
