// Stand-in for Architectury's EventFactory, written for Jeremi's Tensura's calls; not the real library.
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker is built by {@code function} over the live list of listeners. */
    public static <T> Event<T> of(Function<List<T>, T> function) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = function.apply(listeners);
        return new Event<>() {
            @Override
            public T invoker() {
                return invoker;
            }

            @Override
            public void register(T listener) {
                listeners.add(listener);
            }
        };
    }
}
