/*
 * Draws NpcDokkaebiEntity through GeckoLib with NpcDokkaebiModel and a 0.25-block shadow radius.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.starstream.NpcDokkaebiEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class NpcDokkaebiRenderer extends GeoEntityRenderer<NpcDokkaebiEntity> {
    public NpcDokkaebiRenderer(EntityRendererProvider.Context context) {
        super(context, new NpcDokkaebiModel());
        shadowRadius = 0.25f;
    }
}
