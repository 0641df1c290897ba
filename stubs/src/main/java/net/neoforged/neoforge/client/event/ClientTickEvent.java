// Stand-in for NeoForge's ClientTickEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Client ticks; a dedicated server never posts them. */
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
