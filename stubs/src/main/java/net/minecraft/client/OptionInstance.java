// Stand-in for Minecraft's OptionInstance, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client;

public class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /**
     * Always the value given at construction here; Minecraft's options change through set().
     */
    public T get() {
        return value;
    }
}
