// Stand-in for Minecraft's MeshDefinition, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition();

    public PartDefinition getRoot() {
        return root;
    }
}
