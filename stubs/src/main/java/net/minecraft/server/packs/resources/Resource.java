// Stand-in for Minecraft's Resource, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.server.packs.resources;

public class Resource {
}
