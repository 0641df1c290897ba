// Stand-in for NeoForge's FMLClientSetupEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
