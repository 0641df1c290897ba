// Stand-in for Minecraft's ResourceManager, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
