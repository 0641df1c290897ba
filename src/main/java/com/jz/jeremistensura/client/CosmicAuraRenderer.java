/*
 * Draws the cosmic aura field with CosmicAuraModel. The tint comes from the entity's packed ARGB
 * colour, with alpha halved for a close first-person view. The model is scaled by the entity's
 * effect multiplier and its visual-to-real size ratio. No shadow or name tag is shown.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.skill.CosmicAuraField;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.manasmods.tensura.util.client.ClientHelper;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;

public final class CosmicAuraRenderer extends GeoEntityRenderer<CosmicAuraField> {

    public CosmicAuraRenderer(EntityRendererProvider.Context context) {
        super(context, new CosmicAuraModel());
        this.shadowRadius = 0.0F;
    }

    @Override
    public Color getRenderColor(CosmicAuraField entity, float partialTick, int packedLight) {
        int argb = entity.getAuraColor();
        // The colour is packed as 0xAARRGGBB. For example, 0x80FF0000 unpacks to alpha 128, red
        // 255, green 0, blue 0.
        int alpha = (argb >>> 24) & 0xFF;
        // 近距离第一人称视角下 alpha 减半。
        if (ClientHelper.isInFirstViewDistance(entity, 1.0D)) {
            // Adding 1 before dividing rounds up: 128 becomes 64, 255 becomes 128, and 1 stays 1.
            alpha = (alpha + 1) / 2;
        }
        return Color.ofARGB(
                alpha,
                (argb >>> 16) & 0xFF,
                (argb >>> 8) & 0xFF,
                argb & 0xFF
        );
    }

    @Override
    public boolean shouldShowName(CosmicAuraField entity) {
        return false;
    }

    @Override
    public void preRender(PoseStack poseStack, CosmicAuraField animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int renderColor) {
        // Stores the current pose matrix in GeckoLib's entityRenderTranslations before any scaling
        // is applied.
        this.entityRenderTranslations.set(poseStack.last().pose());
        // 按 效果倍率 × visual size / size 缩放。
        float scale = animatable.getEffectSizeMultiplier() * animatable.getVisualSize()
                / Math.max(0.001F, animatable.getSize());
        // The entity-derived scale multiplies the renderer's own scaleWidth and scaleHeight rather
        // than replacing them.
        this.scaleModelForRender(
                this.scaleWidth * scale, this.scaleHeight * scale, poseStack, animatable, model,
                isReRender, partialTick, packedLight, packedOverlay);
    }
}
