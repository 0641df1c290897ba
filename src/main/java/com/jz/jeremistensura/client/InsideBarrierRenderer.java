/*
 * Renders a barrier entity as a translucent, full-bright cube seen from inside and out. The baked
 * model is a single one-block cube centred on its origin; render lifts it by the barrier's visual
 * radius and scales it to twice that radius, so the cube spans the barrier around a point one
 * radius above the entity. The texture is drawn at half alpha whatever the light level. Nothing is
 * drawn for players who can't see the entity.
 */
package com.jz.jeremistensura.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Inside Barrier: a translucent full-bright box around the barrier centre, one radius above the entity. */
public final class InsideBarrierRenderer extends EntityRenderer<BarrierEntity> {
    /**
     * Model layer that createBodyLayer defines and the constructor bakes.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "inside_barrier"), "main");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/inside_barrier.png");
    private final ModelPart box;

    public InsideBarrierRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.box = context.bakeLayer(LAYER);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("box",
                CubeListBuilder.create().texOffs(0, 0).addBox(-8.0F, -8.0F, -8.0F, 16.0F, 16.0F, 16.0F), PartPose.ZERO);
        // The 64 by 32 texture size must match the image the box's UVs are read from.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void render(BarrierEntity entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        // Returning early also skips super.render, so no name tag is drawn either.
        if (entity.isInvisibleTo(Minecraft.getInstance().player)) {
            return;
        }
        float radius = entity.getVisualSize();
        poseStack.pushPose();
        // Raising by the radius sets the centre so the cube's bottom rests at the entity: radius 3
        // gives a 6-block cube centred 3 blocks up.
        poseStack.translate(0.0D, radius, 0.0D);
        poseStack.scale(radius * 2.0F, radius * 2.0F, radius * 2.0F);
        // Full-bright light ignores the packed light passed in, and 0x80FFFFFF tints white at half
        // alpha.
        box.render(poseStack, buffers.getBuffer(RenderType.entityTranslucent(TEXTURE)), LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, 0x80FFFFFF);
        // Popping restores the pose so the base render below is not scaled.
        poseStack.popPose();
        super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BarrierEntity entity) {
        return TEXTURE;
    }
}
