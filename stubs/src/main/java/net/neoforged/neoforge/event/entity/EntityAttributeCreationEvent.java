// Stand-in for NeoForge's EntityAttributeCreationEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
}
