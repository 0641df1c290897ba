// Stand-in for Minecraft's ProfilerFiller, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    default void push(String name) {
    }

    default void pop() {
    }
}
