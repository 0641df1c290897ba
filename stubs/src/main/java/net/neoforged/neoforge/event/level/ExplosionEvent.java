// Stand-in for NeoForge's ExplosionEvent, written for Jeremi's Tensura's calls; not the real library.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
}
