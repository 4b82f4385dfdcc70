// Stand-in for Fabric API's Event (not served here): listeners registered by mods, fired by the host.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls each listener in the order of registration. */
    public void fire(Consumer<T> call) {
        // Fabric API's Event has no fire method; listeners are reached through invoker().
        listeners.forEach(call);
    }
}
