/*
 * Keeps one acceleration source per player UUID, which callers set and clear. tick drops sources
 * whose player is offline or dead, or no longer has the matching skill toggled. It then takes the
 * largest multiplier per level and adds its excess over 1 to that level's day time. cancelBelow
 * lets a time stop remove weaker sources and switch off their owners' skills.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * World-time acceleration of Heavenly Acceleration (authority 1), Made in Heaven (2) and New Heaven (3): once per
 * tick each level's day time moves by the highest active multiplier of the players in it. Server memory only.
 */
public final class TemporalAccelerationManager {
    /**
     * Authority selects the skill in instanceFor; the multiplier is at least 1.
     */
    private record Source(int authority, double multiplier) {
    }

    private static final Map<UUID, Source> SOURCES = new HashMap<>();

    private TemporalAccelerationManager() {
    }

    public static void setAcceleration(ServerPlayer player, int authority, double multiplier) {
        // Multipliers under 1 are raised to 1, so a source never slows time; a later call replaces
        // the player's earlier source.
        SOURCES.put(player.getUUID(), new Source(authority, Math.max(1.0D, multiplier)));
    }

    public static void clear(ServerPlayer player) {
        SOURCES.remove(player.getUUID());
    }

    /**
     * 0 when the entity has no source.
     */
    public static int authority(LivingEntity entity) {
        Source source = SOURCES.get(entity.getUUID());
        return source == null ? 0 : source.authority();
    }

    public static double multiplier(LivingEntity entity) {
        Source source = SOURCES.get(entity.getUUID());
        return source == null ? 1.0D : source.multiplier();
    }

    /** A time stop of the given authority forces every weaker acceleration off (Chronos 2, Over Heaven 3). */
    public static void cancelBelow(MinecraftServer server, int authority) {
        // Entries at or above the given authority survive. Weaker entries are removed even when
        // their owner is offline; only online owners get their skill toggled off and the message.
        Iterator<Map.Entry<UUID, Source>> it = SOURCES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Source> entry = it.next();
            if (entry.getValue().authority() >= authority) continue;
            it.remove();
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            if (owner == null) continue;
            ManasSkillInstance instance = instanceFor(owner, entry.getValue().authority());
            // Only a skill still toggled is switched off, and the toggled flag is cleared before
            // onToggleOff runs.
            if (instance != null && instance.isToggled()) {
                instance.setToggled(false);
                instance.onToggleOff(owner);
                instance.markDirty();
            }
            owner.sendSystemMessage(Component.literal("A stronger Time Stop forced your acceleration to end.")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }

    public static void tick(MinecraftServer server) {
        Map<ServerLevel, Double> fastest = new HashMap<>();
        Iterator<Map.Entry<UUID, Source>> it = SOURCES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Source> entry = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            // instanceFor is skipped for an offline owner, since it needs the player.
            ManasSkillInstance instance = owner == null ? null : instanceFor(owner, entry.getValue().authority());
            if (owner == null || !owner.isAlive() || instance == null || !instance.isToggled()) {
                it.remove();
                continue;
            }
            // The largest multiplier in each level wins: 3.0 and 5.0 in one level give 5.0.
            fastest.merge(owner.serverLevel(), entry.getValue().multiplier(), Math::max);
        }
        fastest.forEach((level, multiplier) ->
                level.setDayTime(level.getDayTime() + Math.round(multiplier - 1.0D)));
    }

    private static ManasSkillInstance instanceFor(ServerPlayer player, int authority) {
        // Any authority other than 1 or 2 maps to the authority 3 skill.
        ManasSkill skill = switch (authority) {
            case 1 -> ModSkills.HEAVENLY_ACCELERATION.get();
            case 2 -> ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get();
            default -> ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get();
        };
        return SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
    }
}
