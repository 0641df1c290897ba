// Stand-in for NeoForge's ServerTickEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}
