// Stand-in for NeoForge's ServerChatEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event;

public class ServerChatEvent {
}
