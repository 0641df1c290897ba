// Stand-in for Minecraft's PlayerModel, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart jacket = new ModelPart();
    public final ModelPart leftSleeve = new ModelPart();
    public final ModelPart rightSleeve = new ModelPart();
    public final ModelPart leftPants = new ModelPart();
    public final ModelPart rightPants = new ModelPart();

    /**
     * root and slim are ignored here; Minecraft builds each part from root.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
    }

    @Override
    public void setAllVisible(boolean visible) {
        super.setAllVisible(visible);
        jacket.visible = visible;
        leftSleeve.visible = visible;
        rightSleeve.visible = visible;
        leftPants.visible = visible;
        rightPants.visible = visible;
    }
}
