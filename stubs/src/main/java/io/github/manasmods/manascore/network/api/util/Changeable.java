// Stand-in for ManasCore's Changeable, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.manascore.network.api.util;

/** A value that event listeners and skill callbacks may read and replace. */
public class Changeable<T> {
    private final T original;
    private T value;

    protected Changeable(T value) {
        this.original = value;
        this.value = value;
    }

    public static <T> Changeable<T> of(T value) {
        return new Changeable<>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public T getOriginal() {
        return original;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public boolean isPresent() {
        return value != null;
    }

    public boolean hasChanged() {
        return value == null ? original != null : !value.equals(original);
    }
}
