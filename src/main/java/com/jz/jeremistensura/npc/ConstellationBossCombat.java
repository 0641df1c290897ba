/*
 * Gives Constellation boss entities a themed special action on a cooldown. `prepare` runs when a
 * boss is set up: it records the constellation id on the entity, schedules the first action 60
 * ticks out, and teaches the constellation's initial abilities as skills. `tick` then fires at
 * most one action each time the cooldown is met, keeping the next allowed game time under TAG_NEXT
 * in the entity's persistent data. An action applies a themed effect, deals damage, and shows a
 * message to the target.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.registry.ModSounds;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** The themed special actions of Constellation bosses, paced by a cooldown kept in the entity's persistent data. */
public final class ConstellationBossCombat {
    /**
     * Persistent-data key holding the game time at which the next special action is allowed.
     */
    private static final String TAG_NEXT = "JeremisBossCombatNextAction";

    private ConstellationBossCombat() {
    }

    public static void prepare(ConstellationManifestationEntity entity, NpcConstellation constellation) {
        if (entity == null || constellation == null) return;
        entity.setConstellationId(constellation.id());
        // First action no sooner than 60 ticks (3 seconds) after preparation.
        entity.getPersistentData().putLong(TAG_NEXT, entity.level().getGameTime() + 60L);
        for (String id : constellation.initialAbilities()) {
            // Ability ids that do not resolve, or whose skill is not registered, are skipped
            // without error.
            SponsorAbilityGrantHelper.resolve(id).ifPresent(skillId -> {
                ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
                if (skill != null) SkillAPI.getSkillsFrom(entity).learnSkill(skill);
            });
        }
        if (constellation == NpcConstellation.EMPEROR_OF_HEROES) {
            entity.level().playSound(null, entity.blockPosition(), ModSounds.EMPEROR_ARRIVAL.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
        }
    }

    /** One special action when ready; true means the caller skips its fallback melee this turn. */
    public static boolean tick(ConstellationManifestationEntity entity, ServerPlayer target, long now, float damageBudget) {
        NpcConstellation constellation = NpcConstellation.byIdOrName(entity.getConstellationId()).orElse(null);
        CompoundTag data = entity.getPersistentData();
        // Returns false, leaving the caller to melee, when the constellation is unknown, the
        // target is missing or dead, the cooldown has not passed, or the target is over 24 blocks
        // away. The distance is compared squared (576) to avoid a square root.
        if (constellation == null || target == null || !target.isAlive() || now < data.getLong(TAG_NEXT)
                || entity.distanceToSqr(target) > 24.0 * 24.0) {
            return false;
        }
        boolean myth = constellation.grade() == NpcConstellation.Grade.MYTH;
        // The cooldown is set before acting: 60 ticks for MYTH grade, otherwise 100.
        data.putLong(TAG_NEXT, now + (myth ? 60L : 100L));
        String action;
        switch (constellation) {
            case DEMON_LIKE_JUDGE_OF_FIRE, ABYSSAL_BLACK_FLAME_DRAGON, DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES -> {
                target.igniteForSeconds(6.0F);
                action = "engulfs you in flames";
            }
            case QUEEN_OF_THE_DARKEST_SPRING, FATHER_OF_THE_RICH_NIGHT, WITCH_WHO_CONSUMED_HALF_THE_WORLD, SECRETIVE_PLOTTER -> {
                // Amplifier 2 (Wither III) for MYTH grade, otherwise 1 (Wither II), for 100 ticks.
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, myth ? 2 : 1));
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0));
                action = "drowns you in darkness";
            }
            case LIGHTNING_THRONE, CEASELESS_MAELSTROM, PRISONER_OF_THE_GOLDEN_HEADBAND -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 2));
                action = "crashes down like a storm";
            }
            case SUPREME_GOD_OF_LIGHT, EMPEROR_OF_HEROES -> {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                // Chooses one of three impact sounds with equal odds.
                SoundEvent impact = switch (entity.getRandom().nextInt(3)) {
                    case 0 -> ModSounds.EMPEROR_LIGHT_IMPACT_1.get();
                    case 1 -> ModSounds.EMPEROR_LIGHT_IMPACT_2.get();
                    default -> ModSounds.EMPEROR_LIGHT_IMPACT_3.get();
                };
                entity.level().playSound(null, target.blockPosition(), impact, SoundSource.HOSTILE, 1.5F, 1.0F);
                action = "strikes with blinding light";
            }
            case GUAM_DIVINE_DOCTOR, SLEEPING_LADY_OF_THE_BROCADE -> {
                // Heals 5% of max health; for example, a 400-health boss regains 20.
                entity.heal(entity.getMaxHealth() * 0.05F);
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
                action = "mends itself and poisons you";
            }
            // Any constellation not named in the cases above gets this generic weakening action.
            default -> {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
                action = "unleashes its authority";
            }
        }
        // Damage follows the themed effect for every branch, with the last flag true for every
        // grade except HISTORICAL.
        ConstellationDamageHelper.deal(entity, target, damageBudget, constellation.grade() != NpcConstellation.Grade.HISTORICAL);
        // Passing true shows the message in the action bar rather than in chat.
        target.displayClientMessage(Component.literal(constellation.displayName() + " " + action + "!")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
        // True tells the caller a special action was used and its fallback melee is skipped this
        // turn.
        return true;
    }
}
