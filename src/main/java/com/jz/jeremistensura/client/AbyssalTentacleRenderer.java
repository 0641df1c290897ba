/*
 * Draws tentacle entities with AbyssalTentacleModel, with no shadow and no name tag. The model is
 * turned only around Y to follow the entity's interpolated yaw.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.skill.AbyssalTentacleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * 触手渲染器。
 *
 * <p>模型按 {@code 180 - yaw} 绕 Y 轴旋转，使触手朝向实体的 yaw 方向。
 */
public final class AbyssalTentacleRenderer extends GeoEntityRenderer<AbyssalTentacleEntity> {

    public AbyssalTentacleRenderer(EntityRendererProvider.Context context) {
        super(context, new AbyssalTentacleModel());
        // A radius of zero means no ground shadow is drawn under the tentacle.
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldShowName(AbyssalTentacleEntity tentacle) {
        return false;
    }

    @Override
    protected void applyRotations(AbyssalTentacleEntity tentacle, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // 不调用 super，只按插值后的 yRot（yRotO→getYRot）旋转。
        float bodyYaw = Mth.rotLerp(partialTick, tentacle.yRotO, tentacle.getYRot());
        // Mth.rotLerp blends along the shortest arc, so going from 350 to 10 passes through 0. A
        // yaw of 0 turns the model 180 degrees, and a yaw of 90 turns it 90.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
    }
}
