// Stand-in for NeoForge's ServerStoppingEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
