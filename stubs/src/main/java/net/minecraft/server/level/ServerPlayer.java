// Stand-in for Minecraft's ServerPlayer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.level;

public class ServerPlayer {
}
