// Stand-in for Minecraft's MultiBufferSource, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
