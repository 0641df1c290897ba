/*
 * Renders Avatar bodies with the player model, choosing the texture per frame from the synced
 * entity data. Harem bodies always use the fixed texture, while others use the skin of the online
 * player named as their appearance. An unknown name or missing connection falls back to a default
 * skin chosen from the entity's UUID.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.avatar.AvatarEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** Avatar bodies wear the skin of their chosen appearance player; Harem bodies use the supplied fixed skin. */
public final class AvatarRenderer extends HumanoidMobRenderer<AvatarEntity, PlayerModel<AvatarEntity>> {
    private static final ResourceLocation HAREM =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/avatar/harem.png");

    public AvatarRenderer(EntityRendererProvider.Context context) {
        // Wide-armed player model with a 0.5-block shadow.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(AvatarEntity entity) {
        if (entity.isHarem()) {
            return HAREM;
        }
        String name = entity.appearanceName();
        // The lookup is by name in the client's player list, so an appearance player who is
        // offline falls back to the default skin.
        PlayerInfo info = name == null || name.isBlank() || Minecraft.getInstance().getConnection() == null
                ? null : Minecraft.getInstance().getConnection().getPlayerInfo(name);
        // The fallback picks a default skin from the body's UUID, so a given body always keeps the
        // same look.
        return info != null ? info.getSkin().texture() : DefaultPlayerSkin.get(entity.getUUID()).texture();
    }
}
