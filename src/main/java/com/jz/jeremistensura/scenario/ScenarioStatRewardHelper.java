/*
 * Static helpers grant a scenario's stat rewards to a server player. EP is raised through
 * EnergyHelper.increaseMaxEP and counts as applied only if the base maximum EP went up. Aura or
 * Magicule rewards are added to the base value of the matching maximum attribute and written back
 * through EnergyHelper's setters. Both methods return false, rather than throwing, on a null
 * player or a non-finite amount.
 */
package com.jz.jeremistensura.scenario;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** Applies stat rewards of scenarios: EP raised safely and permanent maximum Magicule/Aura. */
public final class ScenarioStatRewardHelper {
    private ScenarioStatRewardHelper() {
    }

    public static boolean addExistencePoints(ServerPlayer player, double ep) {
        // Negative, NaN or infinite EP is refused, while zero counts as success without touching
        // the player.
        if (player == null || !Double.isFinite(ep) || ep < 0.0D) return false;
        if (ep == 0.0D) return true;
        double before = EnergyHelper.getBaseMaxEP(player);
        EnergyHelper.increaseMaxEP(player, ep);
        // Success is judged by comparing base max EP before and after, so a call that leaves the
        // value unchanged reports false.
        return EnergyHelper.getBaseMaxEP(player) > before;
    }

    public static boolean addToMaximum(ServerPlayer player, String stat, double amount) {
        if (player == null || !Double.isFinite(amount) || amount <= 0.0D || stat == null) return false;
        // The stat name is matched case-insensitively, and anything other than aura or magicule
        // returns false. For example, "Aura" with 50 on a base of 200 sets max Aura to 250.
        boolean aura = stat.toLowerCase(Locale.ROOT).equals("aura");
        if (!aura && !stat.equalsIgnoreCase("magicule")) return false;
        AttributeInstance attribute = player.getAttribute(aura ? TensuraAttributes.MAX_AURA : TensuraAttributes.MAX_MAGICULE);
        if (attribute == null) return false;
        double value = attribute.getBaseValue() + amount;
        if (aura) EnergyHelper.setMaxAura(player, value);
        else EnergyHelper.setMaxMagicule(player, value);
        return true;
    }
}
