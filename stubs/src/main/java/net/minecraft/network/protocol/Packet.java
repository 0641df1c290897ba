// Stand-in for Minecraft's Packet, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.network.protocol;

/** A message from server to client (or back); the host prints what the client would show. */
public interface Packet<T> {
}
