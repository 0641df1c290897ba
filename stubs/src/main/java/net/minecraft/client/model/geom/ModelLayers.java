// Stand-in for Minecraft's ModelLayers, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
