/*
 * Decides whether one player may hurt another when both belong to the same Constellation line.
 * Each sponsor's choice is a boolean kept in its ConstellationData.
 * shouldBlockSameConstellationPvp works out which sponsor the two players share, reads that
 * sponsor's choice through sameConstellationPvp, and blocks the attack unless that choice is on.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.RegressorCommand;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Whether incarnations of the same player Constellation may fight each other; each sponsor toggles it. */
public final class ConstellationRules {
    private static final String PD_SAME_PVP = "JeremisConstellationSameSponsorPvp";

    private ConstellationRules() {
    }

    public static boolean sameConstellationPvp(ServerPlayer sponsor) {
        // CompoundTag.getBoolean returns false for a missing key, so PvP within a line stays off
        // until the sponsor turns it on.
        return ConstellationData.data(sponsor).getBoolean(PD_SAME_PVP);
    }

    public static void setSameConstellationPvp(ServerPlayer sponsor, boolean enabled) {
        CompoundTag data = ConstellationData.data(sponsor);
        data.putBoolean(PD_SAME_PVP, enabled);
        // The changed tag is written back with save before the sponsor is told.
        ConstellationData.save(sponsor, data);
        sponsor.sendSystemMessage(Component.literal("Same-Constellation PvP is now " + (enabled ? "ON" : "OFF") + ".")
                .withStyle(ChatFormatting.YELLOW));
    }

    public static boolean npcSameConstellationPvpDefault() {
        return false;
    }

    public static boolean shouldBlockSameConstellationPvp(ServerPlayer attacker, ServerPlayer target, boolean notify) {
        if (attacker == null || target == null || attacker == target) return false;
        Optional<UUID> attackerSponsor = RegressorCommand.permanentSponsorOf(attacker);
        Optional<UUID> targetSponsor = RegressorCommand.permanentSponsorOf(target);
        // The shared sponsor is the common permanent sponsor when both have the same one;
        // otherwise one player may be the other's sponsor. For example, if B's sponsor is A,
        // shared is A's UUID and A's own toggle decides.
        UUID shared = attackerSponsor.isPresent() && attackerSponsor.equals(targetSponsor) ? attackerSponsor.get()
                : targetSponsor.filter(attacker.getUUID()::equals)
                .or(() -> attackerSponsor.filter(target.getUUID()::equals)).orElse(null);
        if (shared == null || attacker.getServer() == null) return false;
        // A sponsor's toggle can only be read while that sponsor is online; an offline sponsor
        // gives null here and the attack is blocked.
        ServerPlayer sponsor = attacker.getServer().getPlayerList().getPlayer(shared);
        if (sponsor != null && sameConstellationPvp(sponsor)) return false;
        if (notify) {
            // The true flag shows the notice on the action bar instead of in chat.
            attacker.displayClientMessage(Component.literal("Your Constellation forbids fighting within its own line.")
                    .withStyle(ChatFormatting.RED), true);
        }
        return true;
    }
}
