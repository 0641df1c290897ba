// Stand-in for Minecraft's HumanoidModel, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart hat = new ModelPart();

    public HumanoidModel(ModelPart root) {
    }

    public void setAllVisible(boolean visible) {
        hat.visible = visible;
    }
}
