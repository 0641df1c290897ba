/*
 * Filters which combat events count toward stories: damage dealt, damage taken and kills each pass
 * through these checks. Dealt damage and kills share one config-driven target check, and counted
 * player kills also record a per-victim cooldown in the killer's story data.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.StoryConfig;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

import java.util.UUID;

/**
 * Decides which damage and kills may advance stories, from the [anti_farm] rules of the stories config.
 */
public final class StoryAntiFarm {
    private StoryAntiFarm() {
    }

    public static boolean validDamage(ServerPlayer attacker, LivingEntity target, String damageMsgId) {
        return target != null && target != attacker && validTarget(attacker, target);
    }

    /**
     * Deaths by the kill command and the void never count; otherwise only self-inflicted damage
     * and damage from the victim's own tamed or summoned entities are rejected, so a null source
     * passes.
     */
    public static boolean validDamageTaken(ServerPlayer victim, Entity sourceEntity, String damageMsgId) {
        if ("genericKill".equals(damageMsgId) || "outOfWorld".equals(damageMsgId)) {
            return false;
        }
        return sourceEntity != victim && !ownedBy(sourceEntity, victim.getUUID());
    }

    public static boolean validKill(ServerPlayer killer, LivingEntity victim) {
        if (victim == null || victim == killer || !validTarget(killer, victim)) {
            return false;
        }
        if (victim instanceof ServerPlayer) {
            PlayerStoryData data = PlayerStoryData.get(killer);
            String key = "Kill_" + victim.getUUID();
            long now = killer.level().getGameTime();
            // The cooldown is kept in game ticks, so a 300-second setting blocks the same victim
            // for 6000 ticks, and it is only renewed when a kill is actually counted.
            if (data.cooldown(key) > now) {
                return false;
            }
            data.setCooldown(key, now + StoryConfig.samePlayerKillCooldownSeconds() * 20L);
            data.save();
        }
        return true;
    }

    /**
     * Checks run in order: players by the PvP switch and an EP floor, armor stands as training
     * dummies, then entities this player owns before those owned by anyone else, so a player's own
     * pet follows the owned rule; anything else counts.
     */
    private static boolean validTarget(ServerPlayer player, LivingEntity target) {
        if (target instanceof ServerPlayer victim) {
            return StoryConfig.pvpProgression() && EnergyHelper.getMaxEP(victim) >= StoryConfig.minimumPlayerEpForPvp();
        }
        if (target instanceof ArmorStand) {
            return StoryConfig.trainingDummiesGiveProgress();
        }
        if (ownedBy(target, player.getUUID())) {
            return StoryConfig.ownedEntitiesGiveProgress();
        }
        if (target instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) {
            return StoryConfig.summonedEntitiesGiveProgress();
        }
        return true;
    }

    private static boolean ownedBy(Entity entity, UUID player) {
        return entity instanceof OwnableEntity ownable && player.equals(ownable.getOwnerUUID());
    }
}
