/*
 * Decides whether scenario features may run by reading a boolean game rule from the overworld's
 * game rules. The player overloads resolve the player's server, and requireEnabled additionally
 * tells the player why an action was refused.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.registry.ModGameRules;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ScenarioRules {
    private ScenarioRules() {
    }

    public static boolean enabled(MinecraftServer server) {
        return server != null && server.overworld().getGameRules().getBoolean(ModGameRules.SCENARIOS_ENABLED);
    }

    public static boolean enabled(ServerPlayer player) {
        return player != null && enabled(player.getServer());
    }

    /**
     * Returns true when enabled. Otherwise it shows a red message in the action bar (the true
     * flag) and returns false, and a null player gets false with no message.
     */
    public static boolean requireEnabled(ServerPlayer player) {
        if (enabled(player)) {
            return true;
        }
        if (player != null) {
            player.displayClientMessage(Component.literal("Scenarios are disabled by the scenariosEnabled gamerule.")
                    .withStyle(ChatFormatting.RED), true);
        }
        return false;
    }
}
