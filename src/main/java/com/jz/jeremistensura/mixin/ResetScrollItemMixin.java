/*
 * Extends the reset scroll so that a reset also clears this addon's per-player state, and narrows
 * when a reset counts as full. The first hook runs before the scroll's own reset and calls each
 * addon manager's reset in turn. The second hook acts only when the reset-scroll race counter
 * setting is on and the player has a race. In that case it forces false for the races named below.
 */
package com.jz.jeremistensura.mixin;

import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.race.ChickenRace;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.item.misc.ResetScrollItem;
import io.github.manasmods.tensura.menu.ReincarnationMenu;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ResetScrollItem.class, remap = false)
public abstract class ResetScrollItemMixin {
    /**
     * Injected at HEAD without cancelling, so the scroll's own reset still runs after these calls.
     */
    @Inject(method = "resetEverything", at = @At("HEAD"))
    private static void jeremisTensura$resetAddonCharacterState(ServerPlayer player, CallbackInfo ci) {
        OneForAllManager.onCharacterReset(player);
        CosmicAwakeningManager.onCharacterReset(player);
        ConstellationData.resetDokkaebiProgress(player);
        TranscendenceManager.onCharacterReset(player);
        PlayerRaceStats.onCharacterReset(player);
    }

    @Inject(method = "isFullReset", at = @At("HEAD"), cancellable = true)
    private static void jeremisTensura$rejectDokkaebiRebirthShortcut(ServerPlayer player,
                                                                     CallbackInfoReturnable<Boolean> cir) {
        // With the race counter setting off, the original check decides alone.
        if (!ReincarnationMenu.PLAYER_CONFIG.ResetScroll.raceCounter) {
            return;
        }
        // A player with no race maps to null here and keeps the original result.
        ManasRaceInstance instance = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (instance == null) {
            return;
        }
        // Chickens and Dokkaebi below the King stage never count as a full reset.
        if (instance.getRace() instanceof ChickenRace
                || instance.getRace() instanceof DokkaebiRace dokkaebi && dokkaebi.stage() != DokkaebiRace.Stage.KING) {
            cir.setReturnValue(false);
        }
    }
}
