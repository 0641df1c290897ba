/*
 * Points GeckoLib at the geometry, texture and animation files for NpcDokkaebiEntity under the
 * jeremis_tensura namespace. The entity argument is not used, so every instance shares the same
 * three resources.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class NpcDokkaebiModel extends GeoModel<NpcDokkaebiEntity> {
    @Override
    public ResourceLocation getModelResource(NpcDokkaebiEntity animatable) {
        return id("geo/entity/npc_dokkaebi.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(NpcDokkaebiEntity animatable) {
        return id("textures/entity/npc_dokkaebi.png");
    }

    @Override
    public ResourceLocation getAnimationResource(NpcDokkaebiEntity animatable) {
        return id("animations/entity/npc_dokkaebi.animation.json");
    }

    /**
     * Builds a location in this mod's namespace from a resource path.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
