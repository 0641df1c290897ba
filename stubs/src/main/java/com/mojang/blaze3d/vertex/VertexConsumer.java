// Stand-in for Minecraft's VertexConsumer, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
