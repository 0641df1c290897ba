// Stand-in for Architectury's Event, written for Jeremi's Tensura's calls; not the real library.
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    /**
     * No unregister, unlike Architectury's Event.
     */
    void register(T listener);
}
