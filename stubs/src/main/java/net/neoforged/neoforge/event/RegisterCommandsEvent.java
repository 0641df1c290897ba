// Stand-in for NeoForge's RegisterCommandsEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
