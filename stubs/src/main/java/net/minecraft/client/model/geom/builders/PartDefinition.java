// Stand-in for Minecraft's PartDefinition, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        return new PartDefinition();
    }
}
