/*
 * Replaces one argument of the first centered text draw in renderPlayerStats, based on the local
 * player's skills and max EP. The Demon King aura is checked before the Constellation aura.
 * Constellation aura holders get one of three values by max EP tier, and everyone else keeps the
 * original value.
 */
package com.jz.jeremistensura.mixin.client;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Recolors the player's name on the stats screen for Demon King and Constellation aura holders. */
@Mixin(value = MainScreen.class, remap = false)
public abstract class CosmicMainScreenMixin {
    private static final ResourceLocation CONSTELLATION_AURA =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "constellation_aura");
    private static final ResourceLocation DEMON_KING_AURA =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "demon_king_aura");

    /**
     * Targets the first drawCenteredText call (ordinal 0) and replaces its argument at index 6,
     * the fourth int parameter.
     */
    @ModifyArg(method = "renderPlayerStats",
            at = @At(value = "INVOKE",
                    target = "Lio/github/manasmods/tensura/util/client/RenderHelper;drawCenteredText(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIIZ)V",
                    ordinal = 0), index = 6)
    private int jeremisTensura$cosmicNameColor(int original) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no client player there are no skills to read, so the original value is kept.
        if (player == null) {
            return original;
        }
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // Checked first, so a player holding both auras gets this value.
        if (skills.getSkill(DEMON_KING_AURA).isPresent()) {
            return 0x111111;
        }
        if (skills.getSkill(CONSTELLATION_AURA).isEmpty()) {
            return original;
        }
        // A negative max EP is clamped to 0 and falls to the lowest tier. For example, 60,000,000
        // passes the second check; exactly 125,000,000 reaches the top tier because the test is
        // >=.
        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(player));
        if (ep >= 125_000_000.0D) {
            return 0xFF8C00;
        }
        if (ep >= 50_000_000.0D) {
            return 0x063B88;
        }
        return 0x59C7FF;
    }
}
