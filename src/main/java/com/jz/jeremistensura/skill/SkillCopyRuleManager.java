/*
 * Makes unique and ultimate skills that a player gains by copying temporary unless the
 * PERMANENT_UNIQUE_PLUS_COPYING game rule is on. There are two ways to detect this: a plunder
 * event stores the chosen skill id per player for a five-tick window, and the next unlock event of
 * that skill consumes the stored entry; otherwise the unlock reason text is checked for
 * copy-related keywords. A skill matched either way gets a remove time of TEMPORARY_COPY_TICKS.
 * Callers that already know a skill was copied can use applyToCopiedSkill directly. init must run
 * before any of this happens.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModGameRules;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class SkillCopyRuleManager {
    /**
     * At Minecraft's 20 ticks per second this is ten minutes.
     */
    public static final int TEMPORARY_COPY_TICKS = 12000;

    /**
     * Holds one entry per player UUID, so a second plunder replaces the first before it is used.
     */
    private static final Map<UUID, PendingPlunder> PENDING_PLUNDER = new HashMap<>();
    private static boolean initialized;

    private SkillCopyRuleManager() {}

    public static void init() {
        // This guard stops repeated calls from registering both listeners a second time.
        if (initialized) return;
        initialized = true;

        TensuraSkillEvents.SKILL_PLUNDER.register((victim, plunderer, canSteal, selected) -> {
            if (!(plunderer instanceof ServerPlayer player) || selected == null || selected.isEmpty()) return EventResult.pass();
            ManasSkill skill = selected.get();
            if (skill == null || permanentUniquePlusCopying(player) || !isUniquePlus(skill)) return EventResult.pass();

            ResourceLocation id = skill.getRegistryName();
            if (id != null) {
                // The window closes five ticks after the plunder: a plunder at tick 100 stores
                // 105, so an unlock at tick 105 still matches and one at tick 106 does not.
                PENDING_PLUNDER.put(player.getUUID(), new PendingPlunder(id, player.level().getGameTime() + 5L));
            }
            // Both listeners always pass, so the plunder or unlock itself is never blocked.
            return EventResult.pass();
        });

        SkillEvents.UNLOCK_SKILL.register((instance, entity, reason) -> {
            if (!(entity instanceof ServerPlayer player) || instance == null || instance.getSkill() == null) return EventResult.pass();
            if (permanentUniquePlusCopying(player) || instance.isTemporarySkill() || !isUniquePlus(instance)) return EventResult.pass();

            // The pending entry is used up here even when the reason text alone would also have
            // matched.
            boolean pendingPlunder = consumePendingPlunder(player, instance.getSkillId());
            // Lowercasing with Locale.ROOT makes the keyword match case-insensitive, and a missing
            // reason becomes an empty string, which looksLikeCopy rejects.
            String source = reason == null || reason.isEmpty() || reason.get() == null ? "" : reason.get().getString().toLowerCase(Locale.ROOT);
            if (pendingPlunder || looksLikeCopy(source)) {
                makeTemporary(instance);
            }
            return EventResult.pass();
        });
    }

    public static void applyToCopiedSkill(LivingEntity owner, ManasSkillInstance instance) {
        // A skill that is already temporary is skipped so its remaining time is not reset.
        if (owner == null || instance == null || instance.isTemporarySkill() || !isUniquePlus(instance)) return;
        // Owners that are not players are never changed.
        if (owner instanceof ServerPlayer player && !permanentUniquePlusCopying(player)) {
            makeTemporary(instance);
        }
    }

    /**
     * Removes the player's pending plunder entry, if there is one; a null id does nothing.
     */
    public static void clearRuntimeTracking(UUID playerId) {
        if (playerId != null) {
            PENDING_PLUNDER.remove(playerId);
        }
    }

    public static boolean isUniquePlus(ManasSkillInstance instance) {
        return instance != null && isUniquePlus(instance.getSkill());
    }

    /**
     * Only Tensura Skill objects count; any other ManasSkill implementation returns false.
     */
    private static boolean isUniquePlus(ManasSkill raw) {
        if (!(raw instanceof Skill skill)) return false;
        Skill.SkillType type = skill.getType();
        return type == Skill.SkillType.UNIQUE || type == Skill.SkillType.ULTIMATE;
    }

    /** Without a server, copies are treated as permanent. */
    private static boolean permanentUniquePlusCopying(ServerPlayer player) {
        // When this is true, every caller returns before calling makeTemporary.
        return player.getServer() == null || player.getServer().getGameRules().getBoolean(ModGameRules.PERMANENT_UNIQUE_PLUS_COPYING);
    }

    private static boolean consumePendingPlunder(ServerPlayer player, ResourceLocation learnedId) {
        PendingPlunder pending = PENDING_PLUNDER.get(player.getUUID());
        if (pending == null) return false;
        // Expired entries are removed here, on the next unlock. An unexpired entry for a different
        // skill stays until it expires or its own skill is unlocked.
        if (pending.untilTick() < player.level().getGameTime()) {
            PENDING_PLUNDER.remove(player.getUUID());
            return false;
        }
        if (learnedId != null && learnedId.equals(pending.skillId())) {
            PENDING_PLUNDER.remove(player.getUUID());
            return true;
        }
        return false;
    }

    private static void makeTemporary(ManasSkillInstance instance) {
        // The same fixed duration is set each time, no matter how much time the skill had before.
        instance.setRemoveTime(TEMPORARY_COPY_TICKS);
        instance.markDirty();
    }

    private static boolean looksLikeCopy(String source) {
        // These are plain substring tests, so "Copied by Predator" matches on "copied" and
        // "predator". "copy" does not match "copied", which is why both words are listed.
        if (source == null || source.isBlank()) return false;
        return source.contains("copy")
                || source.contains("copied")
                || source.contains("plunder")
                || source.contains("collector")
                || source.contains("bookmark")
                || source.contains("usurper")
                || source.contains("predator")
                || source.contains("gluttony")
                || source.contains("gourmet")
                || source.contains("degenerate")
                || source.contains("steal")
                || source.contains("stolen");
    }

    /**
     * untilTick is the last game tick at which the pending plunder still counts.
     */
    private record PendingPlunder(ResourceLocation skillId, long untilTick) {}
}
