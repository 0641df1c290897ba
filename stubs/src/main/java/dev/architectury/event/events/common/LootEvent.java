// Stand-in for Architectury's LootEvent, written for Jeremi's Tensura's calls; not the real library.
package dev.architectury.event.events.common;

public class LootEvent {
}
