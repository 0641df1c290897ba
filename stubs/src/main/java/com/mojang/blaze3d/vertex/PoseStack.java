// Stand-in for Minecraft's PoseStack, written for Jeremi's Tensura's calls; not the real library.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
