/*
 * Points GeckoLib at this mod's squid_tentacle geometry, texture and animation files. Each getter
 * ignores the tentacle passed in, so every tentacle entity shares the same three assets.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.JeremisTensura;
import com.jz.jeremistensura.skill.AbyssalTentacleEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** 触手模型。使用本模组命名空间下的 squid_tentacle 模型、贴图与动画。 */
public final class AbyssalTentacleModel extends GeoModel<AbyssalTentacleEntity> {

    @Override
    public ResourceLocation getModelResource(AbyssalTentacleEntity tentacle) {
        return id("geo/entity/squid_tentacle.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(AbyssalTentacleEntity tentacle) {
        return id("textures/entity/squid_tentacle.png");
    }

    @Override
    public ResourceLocation getAnimationResource(AbyssalTentacleEntity tentacle) {
        return id("animations/entity/squid_tentacle.animation.json");
    }

    /**
     * Builds a location in this mod's namespace. For example, "textures/entity/squid_tentacle.png"
     * becomes jeremis_tensura:textures/entity/squid_tentacle.png.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(JeremisTensura.MODID, path);
    }
}
