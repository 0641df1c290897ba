/*
 * Draws NpcIncarnationEntity with the vanilla player model, choosing a texture from the entity's
 * skin name. getTextureLocation maps known names to fixed incarnation textures and sends any other
 * name to one of six constellation textures by hash. The model's outer overlay parts start hidden,
 * and render turns them on only while drawing an entity whose skin is in the giveaway set. scale
 * enlarges entities that have divine Ki.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class NpcIncarnationRenderer extends HumanoidMobRenderer<NpcIncarnationEntity, PlayerModel<NpcIncarnationEntity>> {
    /**
     * Fixed textures for named skins under textures/entity/incarnation. The key player01_ with a
     * trailing underscore is distinct from player01.
     */
    private static final ResourceLocation PLAYER_01_DEFENDER = incarnationTexture("player01_");
    private static final ResourceLocation PLAYER_01_BERSERKER = incarnationTexture("player01");
    private static final ResourceLocation PLAYER_02 = incarnationTexture("player02");
    private static final ResourceLocation PLAYER_03 = incarnationTexture("player03");
    private static final ResourceLocation PLAYER_04 = incarnationTexture("player04");
    private static final ResourceLocation PLAYER_05 = incarnationTexture("player05");
    private static final ResourceLocation SACRIFICED_SHADOW = incarnationTexture("sacrificed_shadow");
    private static final ResourceLocation PLAYER_06 = incarnationTexture("player06");
    private static final ResourceLocation KYRGIOS = incarnationTexture("kyrgios");
    private static final ResourceLocation THEATRE_MASTER = incarnationTexture("theatre_master");
    private static final ResourceLocation PLAYER_07 = incarnationTexture("player07");
    private static final ResourceLocation PLAYER_08 = incarnationTexture("player08");
    private static final ResourceLocation PLAYER_09 = incarnationTexture("player09");
    private static final ResourceLocation PLAYER_10 = incarnationTexture("player10");
    private static final ResourceLocation PLAYER_11 = incarnationTexture("player11");
    private static final ResourceLocation PLAYER_12 = incarnationTexture("player12");
    /**
     * Fallback pool for unrecognised skin names, from textures/entity/constellation; its length of
     * 6 is the hash modulus.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[]{
            texture("mass_production_maker"),
            texture("abyssal_black_flame_dragon"),
            texture("demon_like_judge_of_fire"),
            texture("supreme_god_of_light"),
            texture("prisoner_of_the_golden_headband"),
            texture("queen_of_the_darkest_spring")
    };

    public NpcIncarnationRenderer(EntityRendererProvider.Context context) {
        super(context, createModel(context), 0.5f);
    }

    private static PlayerModel<NpcIncarnationEntity> createModel(EntityRendererProvider.Context context) {
        // The false argument selects the wide-arm player model rather than the slim one.
        PlayerModel<NpcIncarnationEntity> model = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        model.setAllVisible(true);
        // Overlay layers start hidden; render() shows them only for giveaway skins.
        model.hat.visible = false;
        model.jacket.visible = false;
        model.leftSleeve.visible = false;
        model.rightSleeve.visible = false;
        model.leftPants.visible = false;
        model.rightPants.visible = false;
        return model;
    }

    @Override
    public ResourceLocation getTextureLocation(NpcIncarnationEntity entity) {
        // Names are compared without regard to case and in this order, so PLAYER08 and player08
        // give the same texture.
        String skin = entity.skinName();
        if ("player01_".equalsIgnoreCase(skin)) {
            return PLAYER_01_DEFENDER;
        }
        if ("player01".equalsIgnoreCase(skin)) {
            return PLAYER_01_BERSERKER;
        }
        if ("player02".equalsIgnoreCase(skin)) {
            return PLAYER_02;
        }
        if ("player03".equalsIgnoreCase(skin)) {
            return PLAYER_03;
        }
        if ("player04".equalsIgnoreCase(skin)) {
            return PLAYER_04;
        }
        if ("player05".equalsIgnoreCase(skin)) {
            return PLAYER_05;
        }
        if ("sacrificed_shadow".equalsIgnoreCase(skin)) {
            return SACRIFICED_SHADOW;
        }
        if ("player06".equalsIgnoreCase(skin)) {
            return PLAYER_06;
        }
        if ("kyrgios".equalsIgnoreCase(skin)) {
            return KYRGIOS;
        }
        if ("theatre_master".equalsIgnoreCase(skin)) {
            return THEATRE_MASTER;
        }
        if ("player07".equalsIgnoreCase(skin)) {
            return PLAYER_07;
        }
        if ("player08".equalsIgnoreCase(skin)) {
            return PLAYER_08;
        }
        if ("player09".equalsIgnoreCase(skin)) {
            return PLAYER_09;
        }
        if ("player10".equalsIgnoreCase(skin)) {
            return PLAYER_10;
        }
        if ("player11".equalsIgnoreCase(skin)) {
            return PLAYER_11;
        }
        if ("player12".equalsIgnoreCase(skin)) {
            return PLAYER_12;
        }
        // floorMod keeps the index in 0..5 even for negative hash codes: a hash of -7 gives 5, the
        // last texture, where % would give -1. A given name always maps to the same texture.
        int index = Math.floorMod(skin.hashCode(), TEXTURES.length);
        return TEXTURES[index];
    }

    @Override
    public void render(NpcIncarnationEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // One model instance is shared by every entity this renderer draws, so overlay visibility
        // is set on each call. The finally block resets it, leaving the overlays hidden even if
        // drawing throws.
        setOverlayVisibility(isGiveawaySkin(entity.skinName()));
        try {
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            setOverlayVisibility(false);
        }
    }

    @Override
    protected void scale(NpcIncarnationEntity entity, PoseStack poseStack, float partialTick) {
        // Divine Ki makes the model slightly larger.
        float scale = entity.divineKi() ? 1.06f : 1.0f;
        // Scales evenly on all three axes, so the model keeps its proportions.
        poseStack.scale(scale, scale, scale);
    }

    private static ResourceLocation texture(String id) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                "textures/entity/constellation/" + id + ".png");
    }

    private static ResourceLocation incarnationTexture(String id) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                "textures/entity/incarnation/" + id + ".png");
    }

    /**
     * Skins player08 through player12 draw the hat, jacket, sleeve and pants layers.
     * equalsIgnoreCase on a literal returns false for a null name.
     */
    private static boolean isGiveawaySkin(String skin) {
        return "player08".equalsIgnoreCase(skin)
                || "player09".equalsIgnoreCase(skin)
                || "player10".equalsIgnoreCase(skin)
                || "player11".equalsIgnoreCase(skin)
                || "player12".equalsIgnoreCase(skin);
    }

    /**
     * Toggles the six second-layer parts together; createModel hides the same six at construction.
     */
    private void setOverlayVisibility(boolean visible) {
        model.hat.visible = visible;
        model.jacket.visible = visible;
        model.leftSleeve.visible = visible;
        model.rightSleeve.visible = visible;
        model.leftPants.visible = visible;
        model.rightPants.visible = visible;
    }
}
