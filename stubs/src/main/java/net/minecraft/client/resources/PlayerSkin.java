// Stand-in for Minecraft's PlayerSkin, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, boolean slim) {
}
