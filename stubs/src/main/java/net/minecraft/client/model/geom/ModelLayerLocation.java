// Stand-in for Minecraft's ModelLayerLocation, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
}
