// Stand-in for NeoForge's RegisterMenuScreensEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent {
}
