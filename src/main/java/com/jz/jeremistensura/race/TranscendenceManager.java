/*
 * Keeps Transcendence bookkeeping in a compound nested under PlayerPersisted and
 * JeremisTranscendence inside the player's persistent data: the highest stage reached, the skill
 * level and a naming flag. The current stage is read from the race itself, and only a
 * TranscendentRace gives one. tick reconciles everything: it records stages above the stored
 * highest through onStageReached, applies the one-time naming advancement, makes sure the
 * Transcendence skill exists, and sets the learning-speed modifier. The stored level then drives
 * the cosmic-aura, story multiplier and resistance getters, and onCharacterReset wipes the stored
 * compound.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.skill.TranscendenceSkill;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Server-side source of truth for Transcendence stage, level and trigger bookkeeping. */
public final class TranscendenceManager {
    /**
     * Outer compound key; DATA_KEY sits inside it, and a reset removes only DATA_KEY, leaving
     * sibling entries alone.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA_KEY = "JeremisTranscendence";
    private static final String HIGHEST_STAGE = "HighestStage";
    private static final String SKILL_LEVEL = "SkillLevel";
    private static final String NAMING_ADVANCEMENT_CLAIMED = "NamingAdvancementClaimed";
    /**
     * Fixed modifier id, so replaceLearningSpeed always finds and replaces the same single
     * modifier.
     */
    private static final ResourceLocation LEARNING_SPEED = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "transcendence_learning_speed");

    private TranscendenceManager() {}

    public static TranscendentRace.Stage currentStage(ServerPlayer player) {
        if (player == null) return null;
        // Returns null when there is no race or the race is not a TranscendentRace; callers treat
        // null as not Transcendent.
        return RaceAPI.getRaceFrom(player).getRace()
                .filter(instance -> instance.getRace() instanceof TranscendentRace)
                .map(instance -> ((TranscendentRace) instance.getRace()).stage())
                .orElse(null);
    }

    public static boolean isTranscendent(ServerPlayer player) { return currentStage(player) != null; }
    /**
     * A missing key reads as 0, and out-of-range stored values are clamped to 0..7; even a read
     * goes through data(), which writes an empty compound into the persistent data if none exists.
     */
    public static int highestStage(ServerPlayer player) { return player == null ? 0 : Math.max(0, Math.min(7, data(player).getInt(HIGHEST_STAGE))); }
    public static int skillLevel(ServerPlayer player) { return player == null ? 0 : Math.max(0, Math.min(3, data(player).getInt(SKILL_LEVEL))); }
    /**
     * Stages 0-2 give level 0, 3-4 give 1, 5-6 give 2 and 7 or more give 3; for example, stage 5
     * gives 2.
     */
    public static int levelForStage(int stage) { return stage >= 7 ? 3 : stage >= 5 ? 2 : stage >= 3 ? 1 : 0; }

    /** A cosmic race can be chosen only while Stage 7 has never been reached. */
    public static boolean canChooseCosmicRace(ServerPlayer player) {
        // Having ever recorded Stage 7 blocks the cosmic choice for good, even after the race
        // changes; the current-stage check also covers Stage 7 before it has been recorded.
        if (player == null || highestStage(player) >= 7) return false;
        TranscendentRace.Stage current = currentStage(player);
        return current == null || current.number() < 7;
    }

    public static void onStageReached(ServerPlayer player, TranscendentRace.Stage stage) {
        if (player == null || stage == null) return;
        CompoundTag tag = data(player);
        // The raw stored values are floored at 0 but not clamped to the upper bounds that the
        // getters use.
        int oldStage = Math.max(0, tag.getInt(HIGHEST_STAGE));
        int oldLevel = Math.max(0, tag.getInt(SKILL_LEVEL));
        // Both values only ever rise; with a stored highest of 5 and level 2, reaching Stage 3
        // again keeps 5 and 2.
        int nextStage = Math.max(oldStage, stage.number());
        int nextLevel = Math.max(oldLevel, levelForStage(nextStage));
        tag.putInt(HIGHEST_STAGE, nextStage);
        tag.putInt(SKILL_LEVEL, nextLevel);
        save(player, tag);

        // ensureSkill reads the level saved just above, so the skill appears as soon as the
        // highest stage first reaches 3.
        if (nextLevel > 0) {
            ManasSkillInstance skill = ensureSkill(player);
            // With a stored highest of 4, reaching 5 resets mastery; with a stored highest of 5,
            // reaching 3 does not.
            if (skill != null && stage.number() > oldStage && stage.number() >= 3) {
                // Mastery restarts only on a newly reached stage; regaining lost stages keeps it.
                skill.setMastery(0.0);
                skill.markDirty();
            }
        }
        // Fires only the first time the stored highest rises to 7.
        if (stage.number() == 7 && stage.number() > oldStage) unlockBreakingTheSky(player);
        if (stage.number() > oldStage) {
            player.sendSystemMessage(Component.literal("Transcendence advanced to Stage " + stage.number() + ".").withStyle(ChatFormatting.WHITE));
        }
    }

    public static ManasSkillInstance ensureSkill(ServerPlayer player) {
        // Returns null at level 0 or when learning fails; otherwise it returns the existing
        // instance or learns the skill and returns the new one.
        if (player == null || skillLevel(player) <= 0) return null;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance instance = storage.getSkill(ModSkills.TRANSCENDENCE.get()).orElse(null);
        if (instance == null && storage.learnSkill(ModSkills.TRANSCENDENCE.get())) {
            instance = storage.getSkill(ModSkills.TRANSCENDENCE.get()).orElse(null);
            storage.markDirty();
        }
        return instance;
    }

    private static void unlockBreakingTheSky(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance existing = storage.getSkill(ModSkills.BREAKING_THE_SKY_SWORDSMANSHIP.get()).orElse(null);
        // An existing instance is left untouched, so the -1000 mastery is applied only when the
        // skill is first granted.
        if (existing != null) return;
        if (!storage.learnSkill(ModSkills.BREAKING_THE_SKY_SWORDSMANSHIP.get())) return;
        storage.getSkill(ModSkills.BREAKING_THE_SKY_SWORDSMANSHIP.get()).ifPresent(instance -> {
            instance.setMastery(-1000.0);
            instance.markDirty();
        });
        storage.markDirty();
        player.sendSystemMessage(Component.literal("Breaking the Sky Swordsmanship awakened at -1000 mastery.").withStyle(ChatFormatting.GOLD));
    }

    /** Reconciles stage, skill level, naming advancement and learning speed for the player. */
    public static void tick(ServerPlayer player) {
        if (player == null) return;
        TranscendentRace.Stage stage = currentStage(player);
        // Only stages above the recorded highest go through onStageReached, so ticks at an already
        // recorded stage send no message.
        if (stage != null && stage.number() > highestStage(player)) onStageReached(player, stage);
        // Naming runs before the level is read, so a stage gained from being named affects the
        // skill and modifier in the same tick.
        advanceForNaming(player);
        int level = skillLevel(player);
        if (level > 0) ensureSkill(player);
        // Any level above 0 gives a flat +10; level 0 removes the modifier.
        replaceLearningSpeed(player, level > 0 ? 10.0 : 0.0);
        TranscendenceSkill.reconcileRelease(player);
    }

    /** Advances a Transcendent player by one stage; returns whether the advancement took effect. */
    public static boolean advanceOneStage(ServerPlayer player, String milestone) {
        TranscendentRace.Stage current = currentStage(player);
        // currentStage returns null for a null player, so reading it before the null check is
        // harmless; Stage 7 can never advance.
        if (player == null || current == null || current == TranscendentRace.Stage.SEVENTH) return false;
        ManasRace next = TranscendentRace.race(current.number() + 1);
        if (next == null) return false;
        // A null or blank milestone falls back to the default wording; otherwise it is trimmed, so
        // "  Being named " becomes "Being named advanced your Transcendence by one stage."
        String reason = milestone == null || milestone.isBlank() ? "A Transcendent milestone" : milestone.trim();
        try {
            if (!RaceAPI.getRaceFrom(player).setRace(next, false,
                    Component.literal(reason + " advanced your Transcendence by one stage."))) return false;
            RaceAPI.getRaceFrom(player).markDirty();
            TranscendentRace.Stage advanced = currentStage(player);
            // The stage is recorded only if the race really moved up by exactly one stage.
            if (advanced == null || advanced.number() != current.number() + 1) return false;
            onStageReached(player, advanced);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void advanceForNaming(ServerPlayer player) {
        TranscendentRace.Stage current = currentStage(player);
        if (current == null) return;
        CompoundTag tag = data(player);
        // The flag makes naming a one-time advancement per stored record.
        if (tag.getBoolean(NAMING_ADVANCEMENT_CLAIMED)) return;
        String existenceName = TensuraStorages.getExistenceFrom(player).getName();
        if (existenceName == null || existenceName.isBlank()) return;
        // The flag is saved before advancing; if the advance fails below Stage 7 it is cleared
        // again so a later tick retries, and at Stage 7 it stays set with no advance.
        tag.putBoolean(NAMING_ADVANCEMENT_CLAIMED, true);
        save(player, tag);
        if (current != TranscendentRace.Stage.SEVENTH && !advanceOneStage(player, "Being named")) {
            tag = data(player);
            tag.putBoolean(NAMING_ADVANCEMENT_CLAIMED, false);
            save(player, tag);
        }
    }

    public static int masteredSkillCount(ServerPlayer player) {
        if (player == null) return 0;
        // Collecting ids in a set counts each skill once; temporary skills, sub-instances,
        // unmastered skills and skills without an id are skipped.
        Set<ResourceLocation> mastered = new HashSet<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance == null || instance.isTemporarySkill() || instance.isSubInstance()
                    || !instance.isMastered(player) || instance.getSkillId() == null) continue;
            mastered.add(instance.getSkillId());
        }
        return mastered.size();
    }

    public static boolean ignoresCosmicAura(ServerPlayer target, CosmicAwakeningManager.Grade sourceGrade) {
        // True only when the skill level is strictly higher than the grade level; level 3 against
        // grade level 2 ignores the aura, and equal levels do not.
        return target != null && sourceGrade != null && skillLevel(target) > sourceGrade.level();
    }

    public static double ownStoryMultiplier(ServerPlayer player) {
        // Levels 0 and 1 give no bonus.
        return switch (skillLevel(player)) {
            case 2 -> 1.25;
            case 3 -> 1.5;
            default -> 1.0;
        };
    }

    public static double hostileStoryResistance(ServerPlayer player) {
        // Resistance is a fraction: 10%, 25% or 50% by level, and none at level 0.
        return switch (skillLevel(player)) {
            case 1 -> 0.10;
            case 2 -> 0.25;
            case 3 -> 0.50;
            default -> 0.0;
        };
    }

    public static void onCharacterReset(ServerPlayer player) {
        if (player == null) return;
        // The runtime state and the modifier are cleared first; after DATA_KEY is removed, every
        // getter reads 0 again and the naming flag is unset.
        TranscendenceSkill.resetRuntime(player);
        replaceLearningSpeed(player, 0.0);
        CompoundTag root = player.getPersistentData();
        // With no outer compound there is nothing stored to remove.
        if (root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) {
            CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
            persisted.remove(DATA_KEY);
            root.put(PLAYER_PERSISTED, persisted);
        }
    }

    private static void replaceLearningSpeed(ServerPlayer player, double amount) {
        AttributeInstance attribute = player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (attribute == null) return;
        AttributeModifier old = attribute.getModifier(LEARNING_SPEED);
        // An ADD_VALUE modifier already within 1e-6 of the target is kept, so repeated ticks do
        // not remove and re-add it.
        if (old != null && old.operation() == AttributeModifier.Operation.ADD_VALUE
                && Math.abs(old.amount() - amount) < 1.0E-6) return;
        // The old modifier is always removed, and a new one is added only for a nonzero amount, so
        // 0 leaves none.
        if (old != null) attribute.removeModifier(LEARNING_SPEED);
        if (amount != 0.0) attribute.addOrReplacePermanentModifier(new AttributeModifier(LEARNING_SPEED, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Missing levels are created and written back, so the compound returned is always attached
        // to the persistent data.
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        CompoundTag data = persisted.contains(DATA_KEY, Tag.TAG_COMPOUND) ? persisted.getCompound(DATA_KEY) : new CompoundTag();
        persisted.put(DATA_KEY, data);
        root.put(PLAYER_PERSISTED, persisted);
        return data;
    }

    /**
     * Writes the given compound back under both keys, recreating the outer compound if it is gone.
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        persisted.put(DATA_KEY, data);
        root.put(PLAYER_PERSISTED, persisted);
    }
}
