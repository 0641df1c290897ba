// Stand-in for Minecraft's PartPose, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static final PartPose ZERO = new PartPose(0, 0, 0, 0, 0, 0);
}
