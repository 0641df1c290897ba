// Stand-in for NeoForge's ItemTossEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.entity.item;

public class ItemTossEvent {
}
