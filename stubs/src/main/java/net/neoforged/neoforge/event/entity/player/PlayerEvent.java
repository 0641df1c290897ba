// Stand-in for NeoForge's PlayerEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
}
