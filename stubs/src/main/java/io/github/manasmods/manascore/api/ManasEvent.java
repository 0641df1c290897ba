// Stand-in for the Architectury event holders that ManasCore and Tensura expose, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.api;

import dev.architectury.event.EventResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/** Listeners of one ManasCore/Tensura event, called in registration order. */
public final class ManasEvent<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public void unregister(T listener) {
        listeners.remove(listener);
    }

    /** Calls each listener until one interrupts; false when a listener interrupted with false. */
    public boolean post(Function<T, EventResult> call) {
        for (T listener : listeners) {
            EventResult result = call.apply(listener);
            if (result != null && result.interruptsFurtherEvaluation()) {
                return !result.isFalse();
            }
        }
        return true;
    }

    public void forEach(Consumer<T> call) {
        listeners.forEach(call);
    }
}
