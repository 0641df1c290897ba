package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.OceanGrimReaperScytheItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/** GeckoLib renderer of the Ocean Grim Reaper Scythe (geo, texture and animations under its item id). */
public final class OceanGrimReaperScytheRenderer extends GeoItemRenderer<OceanGrimReaperScytheItem> {
    public OceanGrimReaperScytheRenderer() {
        super(new DefaultedItemGeoModel<>(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "ocean_grim_reaper_scythe")));
    }
}
