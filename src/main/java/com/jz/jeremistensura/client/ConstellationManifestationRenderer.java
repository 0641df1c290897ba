/*
 * Draws constellation manifestation entities as player-shaped humanoids. The texture comes from
 * the constellation id, and the size from the constellation's grade. The outer overlay layers
 * share one model across all entities, so render switches them on only for two specific ids. A
 * finally block switches them back off afterwards, which keeps every other entity drawn without
 * overlays.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.JeremisTensura;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class ConstellationManifestationRenderer
        extends HumanoidMobRenderer<ConstellationManifestationEntity, PlayerModel<ConstellationManifestationEntity>> {

    /**
     * Used when the id resolves to no constellation, or to one of HISTORICAL grade.
     */
    private static final ResourceLocation FALLBACK = texture("mass_production_maker");

    public ConstellationManifestationRenderer(EntityRendererProvider.Context context) {
        super(context, createModel(context), 0.55F);
    }

    private static PlayerModel<ConstellationManifestationEntity> createModel(EntityRendererProvider.Context context) {
        // The false argument selects the wide-arm player model rather than the slim one.
        PlayerModel<ConstellationManifestationEntity> model = new PlayerModel<>(
                context.bakeLayer(ModelLayers.PLAYER), false);
        // Every part is shown first, and then the six outer overlay parts are hidden, so the
        // default look is the base skin layer only.
        model.setAllVisible(true);
        model.hat.visible = false;
        model.jacket.visible = false;
        model.leftSleeve.visible = false;
        model.rightSleeve.visible = false;
        model.leftPants.visible = false;
        model.rightPants.visible = false;
        return model;
    }

    @Override
    public ResourceLocation getTextureLocation(ConstellationManifestationEntity entity) {
        // Ids and names both resolve through byIdOrName. The path uses the resolved
        // constellation's id(), not the stored string. A HISTORICAL constellation falls back to
        // mass_production_maker.
        return NpcConstellation.byIdOrName(entity.getConstellationId())
                .filter(constellation -> constellation.grade() != NpcConstellation.Grade.HISTORICAL)
                .map(constellation -> texture(constellation.id()))
                .orElse(FALLBACK);
    }

    @Override
    public void render(ConstellationManifestationEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        String id = entity.getConstellationId();
        // The literal is the receiver, so a null id compares false and leaves the overlays hidden.
        boolean supplied = "ceaseless_maelstrom".equalsIgnoreCase(id) || "emperor_of_heroes".equalsIgnoreCase(id);
        setOverlayVisibility(supplied);
        // The finally block resets the shared model even if super.render throws. Without it, the
        // next entity drawn would still have the overlays on.
        try {
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            setOverlayVisibility(false);
        }
    }

    @Override
    protected void scale(ConstellationManifestationEntity entity, PoseStack poseStack, float partialTick) {
        // A MYTH constellation renders at 1.30x and any other known grade at 1.08x. An id that
        // resolves to nothing stays at 1.0.
        float scale = NpcConstellation.byIdOrName(entity.getConstellationId())
                .map(constellation -> constellation.grade() == NpcConstellation.Grade.MYTH ? 1.30F : 1.08F)
                .orElse(1.0F);
        poseStack.scale(scale, scale, scale);
    }

    private static ResourceLocation texture(String id) {
        return ResourceLocation.fromNamespaceAndPath(JeremisTensura.MODID, "textures/entity/constellation/" + id + ".png");
    }

    /**
     * Toggles all six outer layers together. The hat, jacket, both sleeves and both pants layers
     * always share the same state.
     */
    private void setOverlayVisibility(boolean visible) {
        this.model.hat.visible = visible;
        this.model.jacket.visible = visible;
        this.model.leftSleeve.visible = visible;
        this.model.rightSleeve.visible = visible;
        this.model.leftPants.visible = visible;
        this.model.rightPants.visible = visible;
    }
}
