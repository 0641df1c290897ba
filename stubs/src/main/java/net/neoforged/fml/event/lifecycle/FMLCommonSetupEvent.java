// Stand-in for NeoForge's FMLCommonSetupEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
