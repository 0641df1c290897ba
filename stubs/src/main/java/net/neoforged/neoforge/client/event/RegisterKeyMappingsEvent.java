// Stand-in for NeoForge's RegisterKeyMappingsEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Client key registration; a dedicated server never posts it. */
public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) {
    }
}
