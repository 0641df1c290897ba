// Stand-in for Minecraft's LayerDefinition, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
    private LayerDefinition() {
    }

    public static LayerDefinition create(MeshDefinition mesh, int textureWidth, int textureHeight) {
        return new LayerDefinition();
    }
}
