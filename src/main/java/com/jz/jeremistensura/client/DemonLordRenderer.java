/*
 * Draws the Demon Lord with a fixed texture on the player model, scaled up about 2.22 times so the
 * 1.8-block figure stands four blocks tall.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.returner.DemonLordEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** The Returner's Demon Lord: the supplied skin on a player model scaled to four blocks. */
public final class DemonLordRenderer extends HumanoidMobRenderer<DemonLordEntity, PlayerModel<DemonLordEntity>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/demon_lord.png");
    /**
     * 4 / 1.8 ≈ 2.22 brings the 1.8-block model to four blocks.
     */
    private static final float SCALE = 4.0F / 1.8F;

    public DemonLordRenderer(EntityRendererProvider.Context context) {
        // The shadow grows with the model, from 0.5 to about 1.11.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F * SCALE);
    }

    @Override
    protected void scale(DemonLordEntity entity, PoseStack poseStack, float partialTick) {
        // Scaling is uniform on all three axes, so proportions stay as on a player.
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public ResourceLocation getTextureLocation(DemonLordEntity entity) {
        return TEXTURE;
    }
}
