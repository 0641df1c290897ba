/*
 * Reuses the haki geometry and animation from the tensura namespace for the cosmic aura field. The
 * texture is this mod's transcendence texture when the entity asks for it, and tensura's
 * demon-lord haki texture otherwise. Drawing is translucent, so the alpha in the renderer's tint
 * shows through.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.JeremisTensura;
import com.jz.jeremistensura.skill.CosmicAuraField;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class CosmicAuraModel extends GeoModel<CosmicAuraField> {

    @Override
    public ResourceLocation getModelResource(CosmicAuraField entity) {
        return ResourceLocation.fromNamespaceAndPath("tensura", "geo/entity/misc/haki.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CosmicAuraField entity) {
        // Only this branch reads from this mod's namespace; every other asset comes from tensura.
        if (entity.usesTranscendenceTexture()) {
            return ResourceLocation.fromNamespaceAndPath(JeremisTensura.MODID, "textures/entity/field/haki/haki_transcendence.png");
        }
        return ResourceLocation.fromNamespaceAndPath("tensura", "textures/entity/field/haki/haki_demon_lord.png");
    }

    @Override
    public ResourceLocation getAnimationResource(CosmicAuraField entity) {
        return ResourceLocation.fromNamespaceAndPath("tensura", "animations/entity/misc/haki.animation.json");
    }

    @Override
    public RenderType getRenderType(CosmicAuraField animatable, ResourceLocation texture) {
        // A translucent render type blends the alpha channel instead of cutting it off. That is
        // what lets the alpha from CosmicAuraRenderer.getRenderColor fade the aura.
        return RenderType.entityTranslucent(texture);
    }
}
