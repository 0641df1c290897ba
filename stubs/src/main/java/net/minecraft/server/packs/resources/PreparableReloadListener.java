// Stand-in for Minecraft's PreparableReloadListener, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
