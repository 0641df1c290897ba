// Stand-in for NeoForge's ClientChatReceivedEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A chat line arriving at the client; a dedicated server never posts it. */
public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    /**
     * No message here, unlike NeoForge.
     */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(boolean overlay) {
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }
    }
}
