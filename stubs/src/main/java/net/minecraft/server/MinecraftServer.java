// Stand-in for Minecraft's MinecraftServer, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server;

public class MinecraftServer {
}
