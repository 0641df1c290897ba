/*
 * Keeps per-player stat allocations for a group of races in a compound nested inside the player's
 * persistent data. It grows a pool of spendable Levels from the highest EP ever observed, and
 * turns spent Levels into attribute modifiers, existence-storage flags and intrinsic skills. tick
 * rolls starting stats, refreshes earned Levels and then calls apply. open builds the list menu,
 * and spend charges Levels, re-applies and reopens that menu. Reads of the stored compound go
 * through data, which runs each flagged one-time migration step and writes the compound back. A
 * game rule gates everything, and while it is off, tick and apply strip the modifiers.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.config.PlayerRaceConfig;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class PlayerRaceStats {
    /**
     * A race counts as matching if either its race id equals one of these ids or its race object
     * is the registered object, so both checks are kept side by side.
     */
    private static final ResourceLocation PLAYER_RACE_ID =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "player");
    private static final ResourceLocation CONSTELLATION_RACE_ID =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "constellation");
    private static final ResourceLocation DEMON_KING_RACE_ID =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "demon_king");

    /**
     * The stored compound lives at persistentData[PLAYER_PERSISTED][DATA_KEY]; data and saveData
     * both rebuild that path if it is missing.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String DATA_KEY = "JeremisPlayerRaceStats";
    /**
     * Each of these flags marks a one-time step in data; a step runs while its flag is absent or
     * false, then sets it so it never repeats for that player.
     */
    private static final String MIGRATED = "LegacyDataMigrated";
    private static final String SYSTEM_MIGRATED_0849 = "SystemBalanceMigrated0849";
    private static final String SYSTEM_MIGRATED_0855 = "LinearPointsMigrated0855";
    private static final String ENERGY_STATS_REMOVED_0814 = "EnergyStatsRemoved0814";
    private static final String ALIGNMENT_UNLOCKED = "AlignmentUnlocked";
    private static final String SPIRITUAL_UNLOCKED = "SpiritualUnlocked";
    private static final String DIVINE_UNLOCKED = "DivineUnlocked";
    private static final String SPENT_TOTAL = "SpentPointsTotal";
    private static final String COSTS_MIGRATED_0834 = "ToggleCostsMigrated0834";
    private static final String POINTS = "Points";
    private static final String EARNED = "EarnedPoints";
    private static final String OBSERVED_NATURAL_EP = "ObservedNaturalEp";
    private static final String ROLLED = "StartingStatsRolled";
    private static final String BASE_HP = "BaseHp";
    private static final String BASE_SHP = "BaseShp";
    private static final String BASE_MP = "BaseMp";
    private static final String BASE_AP = "BaseAp";
    /**
     * Kept at the root of persistent data rather than in the nested compound; apply writes it,
     * updateSprint reads it, and clearModifiers and onCharacterReset delete it.
     */
    private static final String RUNTIME_SPRINT_LEVEL = "JeremisPlayerRaceSprintLevel";

    /**
     * Only these names can be spent on or read by statLevel; any other name, including the "mp"
     * and "ap" keys handled during migration, reads as level 0.
     */
    private static final Set<String> VALID_STATS = Set.of(
            "hp", "shp", "attack_damage", "attack_speed", "knockback_resistance",
            "jump", "movement_speed", "sprint_speed", "alignment", "spiritual", "divine"
    );

    /**
     * Upper clamp applied to earned, available and spent totals so int arithmetic stays in range.
     */
    private static final int MAX_TOTAL_POINTS = 1_000_000_000;
    /**
     * With these values, 1,000,000 EP gives floor(1,000,000 / 12,500) = 80 Levels, and the 250 cap
     * is reached at 3,125,000 EP. Awakened races gain more only above 5,000,000 EP, so 5,200,000
     * EP gives 250 + floor(200,000 / 50,000) = 254.
     */
    private static final int BASE_POINT_CAP = 250;
    private static final double BASE_POINT_EP_INTERVAL = 12_500.0D;
    private static final double AWAKENED_POINT_START_EP = 5_000_000.0D;
    private static final double AWAKENED_POINT_EP_INTERVAL = 50_000.0D;

    private PlayerRaceStats() {
    }

    /**
     * Returns false when the player has no race at all, because the Optional is empty and orElse
     * yields false.
     */
    public static boolean isPlayerRace(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        return RaceAPI.getRaceFrom(player)
                .getRace()
                .map(current -> PLAYER_RACE_ID.equals(current.getRaceId())
                        || CONSTELLATION_RACE_ID.equals(current.getRaceId())
                        || DEMON_KING_RACE_ID.equals(current.getRaceId())
                        || current.getRace() == ModRaces.PLAYER.get()
                        || current.getRace() == ModRaces.CONSTELLATION.get()
                        || current.getRace() == ModRaces.DEMON_KING.get()
                        || current.getRace() instanceof TranscendentRace)
                .orElse(false);
    }

    /**
     * Same test as isPlayerRace except that the base player race is excluded, so only the two
     * awakened races and any TranscendentRace pass.
     */
    public static boolean isAwakenedPlayerRace(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return RaceAPI.getRaceFrom(player)
                .getRace()
                .map(current -> CONSTELLATION_RACE_ID.equals(current.getRaceId())
                        || DEMON_KING_RACE_ID.equals(current.getRaceId())
                        || current.getRace() == ModRaces.CONSTELLATION.get()
                        || current.getRace() == ModRaces.DEMON_KING.get()
                        || current.getRace() instanceof TranscendentRace)
                .orElse(false);
    }

    /**
     * Transcendent races count as player races but cannot open the
     * Player Race character menu.
     */
    public static boolean canOpenCharacterMenu(ServerPlayer player) {
        // The isPlayerRace guard means the second lookup only has to exclude TranscendentRace.
        if (player == null || !isPlayerRace(player)) {
            return false;
        }
        return RaceAPI.getRaceFrom(player)
                .getRace()
                .map(current -> !(current.getRace() instanceof TranscendentRace))
                .orElse(false);
    }

    /**
     * Each level is clamped by statLevel, so the sum ranges from 0 to 300 (200 hp plus 100 shp).
     */
    public static int healthInvestment(ServerPlayer player) {
        if (player == null) return 0;
        CompoundTag tag = data(player);
        return statLevel(tag, "hp") + statLevel(tag, "shp");
    }

    /**
     * Rolls only once per stored compound. It returns true only on the call that actually rolls,
     * and false afterwards. The ranges are HP 15–30, SHP 50–100, MP 40–200 and AP 600–1500, each
     * drawn uniformly from the player's own random source.
     */
    public static boolean ensureStartingStats(ServerPlayer player) {
        CompoundTag tag = data(player);
        if (tag.getBoolean(ROLLED)) return false;

        RandomSource random = player.getRandom();
        tag.putBoolean(ROLLED, true);
        tag.putDouble(BASE_HP, 15.0D + random.nextDouble() * 15.0D);
        tag.putDouble(BASE_SHP, 50.0D + random.nextDouble() * 50.0D);
        tag.putDouble(BASE_MP, 40.0D + random.nextDouble() * 160.0D);
        tag.putDouble(BASE_AP, 600.0D + random.nextDouble() * 900.0D);

        saveData(player, tag);
        return true;
    }

    /**
     * A missing key reads as 0.0, which finiteOr treats as absent. 22.5 and 75.0 are the midpoints
     * of the rolled HP and SHP ranges, while 40.0 and 600.0 are the minimums of the MP and AP
     * ranges.
     */
    public static double baseHp(ServerPlayer player) {
        return finiteOr(data(player).getDouble(BASE_HP), 22.5D);
    }

    public static double baseShp(ServerPlayer player) {
        return finiteOr(data(player).getDouble(BASE_SHP), 75.0D);
    }

    public static double baseMp(ServerPlayer player) {
        return finiteOr(data(player).getDouble(BASE_MP), 40.0D);
    }

    public static double baseAp(ServerPlayer player) {
        return finiteOr(data(player).getDouble(BASE_AP), 600.0D);
    }

    /**
     * Starting stats are rolled before apply so that the base HP and SHP offsets exist on the
     * first pass. Level-gain messages are shown only to players who can open the menu, so
     * TranscendentRace players gain Levels silently.
     */
    public static void tick(ServerPlayer player) {
        if (!isPlayerRace(player)) {
            return;
        }
        if (!player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
            clearModifiers(player);
            return;
        }

        ensureStartingStats(player);
        refreshEarnedPoints(player, canOpenCharacterMenu(player));
        apply(player);
    }

    /**
     * Refreshes with notification and re-applies first, so the menu shows current totals and
     * modifiers.
     */
    public static void open(ServerPlayer player) {
        if (!canOpenCharacterMenu(player)) {
            return;
        }
        if (!player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
            return;
        }

        refreshEarnedPoints(player, true);
        apply(player);

        CompoundTag tag = data(player);
        List<TensuraListMenu.Entry> entries = new ArrayList<>();

        // A negative stored value displays as 0.
        int points = Math.max(0, tag.getInt(POINTS));
        entries.add(new TensuraListMenu.Entry(
                "Available Levels",
                Integer.toString(points),
                "noop",
                "minecraft:experience_bottle"
        ));

        // This shows the high-water mark kept by refreshEarnedPoints, not the current EP.
        long naturalEp = Math.round(Math.max(0.0D, tag.getDouble(OBSERVED_NATURAL_EP)));
        entries.add(new TensuraListMenu.Entry(
                "EP counted for Levels",
                Long.toString(naturalEp),
                "noop",
                "minecraft:experience_bottle"
        ));

        // A fixed List is used here because Set.of has no defined iteration order, and the menu
        // needs a stable row order.
        for (String stat : List.of(
                "hp", "shp", "attack_damage", "attack_speed", "knockback_resistance",
                "jump", "movement_speed", "sprint_speed", "alignment", "spiritual", "divine"
        )) {
            int level = statLevel(tag, stat);
            // Only the numeric stats become inert at their cap; alignment and the two toggles stay
            // clickable at any level.
            boolean maxed = level >= statCap(stat) && !stat.equals("alignment") && !stat.equals("spiritual") && !stat.equals("divine");
            String action = maxed ? "noop" : "hub|player_stat|" + stat;
            if (stat.equals("alignment")) action = "hub|player_stat|alignment";
            entries.add(new TensuraListMenu.Entry(
                    statLabel(tag, stat, level),
                    statDescription(tag, stat, level),
                    action,
                    "minecraft:nether_star"
            ));
        }


        // Shown only when cosmic awakening has happened but the race is still the base player
        // race, whose Levels stop at 250.
        if (CosmicAwakeningManager.isAwakened(player) && !isAwakenedPlayerRace(player)) {
            entries.add(new TensuraListMenu.Entry(
                    "Manual Race Evolution Available",
                    "Open Tensura's normal race-evolution screen and choose the branch matching your awakening.",
                    "noop",
                    "minecraft:nether_star"
            ));
        }

        entries.add(new TensuraListMenu.Entry(
                "Return",
                "Back to the unified terminal.",
                "hub|root",
                "minecraft:arrow"
        ));

        // The subtitle is chosen by race, matching the two branches of calculatedEarnedPoints.
        TensuraListMenu.open(
                player,
                TensuraListMenu.Kind.HUB,
                "Player Race Character",
                isAwakenedPlayerRace(player)
                        ? "Your original allocations are retained. Beyond 5,000,000 EP, gain one Level per 50,000 EP; individual stat caps still apply."
                        : "Gain one Level per 12,500 EP, up to 250 total Levels. Manually evolving after cosmic awakening unlocks post-5,000,000 EP progression.",
                "player_race",
                entries
        );
    }

    /**
     * Returns true only when the stored data changed. On success it saves, re-applies and reopens
     * the menu. It returns false without charging for an unknown stat, a maxed numeric stat or too
     * few Levels.
     */
    public static boolean spend(ServerPlayer player, String stat) {
        if (!canOpenCharacterMenu(player)) {
            return false;
        }
        if (!player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
            return false;
        }
        if (stat == null || !VALID_STATS.contains(stat)) {
            return false;
        }

        // Refreshes silently so that EP gained since the last tick counts toward the balance
        // checked below.
        refreshEarnedPoints(player, false);
        CompoundTag tag = data(player);
        // Once unlocked, spiritual and divine become free toggles that flip between 1 and 0 on
        // each click.
        if ((stat.equals("spiritual") || stat.equals("divine"))) {
            String unlockKey = stat.equals("spiritual") ? SPIRITUAL_UNLOCKED : DIVINE_UNLOCKED;
            int current = statLevel(tag, stat);
            if (tag.getBoolean(unlockKey)) {
                tag.putInt(key(stat), current > 0 ? 0 : 1);
                saveData(player, tag);
                apply(player);
                open(player);
                return true;
            }
        }
        // Covers a toggle whose level is above 0 but whose unlock flag is missing. The flag is set
        // and the level is reset to 0 at no charge, and the next click turns it back on for free
        // through the branch above.
        if (stat.equals("spiritual") || stat.equals("divine")) {
            if (statLevel(tag, stat) > 0) {
                tag.putBoolean(stat.equals("spiritual") ? SPIRITUAL_UNLOCKED : DIVINE_UNLOCKED, true);
                tag.putInt(key(stat), 0);
                saveData(player, tag);
                apply(player);
                open(player);
                return true;
            }
        }

        int level = statLevel(tag, stat);
        // Reopening refreshes the menu row, which now shows as maxed.
        if (level >= statCap(stat) && !stat.equals("alignment") && !stat.equals("spiritual") && !stat.equals("divine")) {
            open(player);
            return false;
        }

        // Alignment costs 10, a first-time unlock of spiritual or divine costs 50, and every other
        // stat costs 1.
        int cost = stat.equals("alignment") ? 10 : ((stat.equals("spiritual") || stat.equals("divine")) ? 50 : 1);
        int points = Math.max(0, tag.getInt(POINTS));
        // Nothing is deducted here. Only the refresh above may already have saved new Levels.
        if (points < cost) {
            player.displayClientMessage(Component.literal("Not enough Player Race Levels.").withStyle(ChatFormatting.RED), true);
            return false;
        }

        // The spent total is tracked separately from the stat levels so that refreshEarnedPoints
        // can recompute the available balance.
        tag.putInt(POINTS, points - cost);
        int spent = Math.max(0, tag.getInt(SPENT_TOTAL));
        tag.putInt(SPENT_TOTAL, Math.min(MAX_TOTAL_POINTS, spent + cost));
        if (stat.equals("alignment")) {
            tag.putBoolean(ALIGNMENT_UNLOCKED, true);
            // Cycles 0 → 1 → 2 → 0, so every step, including the one back to None, costs 10.
            tag.putInt(key(stat), Math.floorMod(statLevel(tag, "alignment") + 1, 3));
        } else {
            // For spiritual and divine this path only runs at level 0 with no unlock flag, so it
            // sets the level to 1 and records the unlock.
            tag.putInt(key(stat), level + 1);
            if (stat.equals("spiritual")) {
                tag.putBoolean(SPIRITUAL_UNLOCKED, true);
            }
            if (stat.equals("divine")) {
                tag.putBoolean(DIVINE_UNLOCKED, true);
            }
        }

        saveData(player, tag);
        apply(player);
        open(player);
        return true;
    }

    /**
     * Raises the stored high-water EP, derives earned Levels from it and credits any increase to
     * the available Levels. Earned and observed values never go down, so losing EP never removes
     * Levels.
     */
    private static void refreshEarnedPoints(ServerPlayer player, boolean notify) {
        CompoundTag tag = data(player);

        double maxEp = 0.0D;
        double baseMaxEp = 0.0D;
        double currentEp = 0.0D;
        double gainedEp = 0.0D;

        // Each EP source is read separately, so one that throws stays 0 without hiding the others.
        try {
            maxEp = EnergyHelper.getMaxEP(player);
        } catch (RuntimeException ignored) {
        }
        try {
            baseMaxEp = EnergyHelper.getBaseMaxEP(player);
        } catch (RuntimeException ignored) {
        }
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            currentEp = existence.getEP();
            gainedEp = existence.getGainedEP();
        } catch (RuntimeException ignored) {
        }

        // The largest of the four sources is used, with NaN, infinite and negative values counted
        // as 0.
        double naturalEp = Math.max(
                Math.max(0.0D, finiteNonNegative(maxEp)),
                Math.max(
                        Math.max(0.0D, finiteNonNegative(baseMaxEp)),
                        Math.max(
                                Math.max(0.0D, finiteNonNegative(currentEp)),
                                Math.max(0.0D, finiteNonNegative(gainedEp))
                        )
                )
        );

        // A high-water mark, written only when it rises.
        double oldObserved = finiteNonNegative(tag.getDouble(OBSERVED_NATURAL_EP));
        double observed = Math.max(oldObserved, naturalEp);
        if (observed != oldObserved) {
            tag.putDouble(OBSERVED_NATURAL_EP, observed);
        }

        // Earned Levels are also monotonic: a lower recalculated value, such as after the race
        // loses awakened status, keeps the old total.
        int targetEarned = calculatedEarnedPoints(player, observed);
        int oldEarned = Math.max(0, Math.min(MAX_TOTAL_POINTS, tag.getInt(EARNED)));
        int earned = Math.max(oldEarned, targetEarned);

        int spent = spentPoints(tag);
        // This is what should remain if the stored balance is recomputed from scratch as earned
        // minus spent, floored at 0.
        int availableBeforeDelta = Math.max(0, earned - Math.min(earned, spent));

        int oldPoints = Math.max(0, Math.min(MAX_TOTAL_POINTS, tag.getInt(POINTS)));
        int earnedDelta = Math.max(0, earned - oldEarned);
        // Takes the larger of the recomputed remainder and the old balance plus newly earned
        // Levels, with long arithmetic so the sum cannot overflow before clamping. Example: earned
        // 80, spent 70, stored 5, delta 0 gives max(10, 5) = 10. Example: old earned 80, new
        // earned 82, spent 70, stored 10 gives max(12, 12) = 12.
        int newPoints = (int) Math.min(
                MAX_TOTAL_POINTS,
                Math.max((long) availableBeforeDelta, (long) oldPoints + earnedDelta)
        );

        // Skips the save and the message when nothing changed, which is the usual case on each
        // tick.
        if (earned == oldEarned && newPoints == oldPoints && observed == oldObserved) {
            return;
        }

        tag.putInt(EARNED, earned);
        tag.putInt(POINTS, newPoints);
        saveData(player, tag);

        // gained includes Levels restored by the earned-minus-spent recomputation, not only newly
        // earned ones.
        int gained = newPoints - oldPoints;
        if (notify && gained > 0) {
            player.displayClientMessage(
                    Component.literal("Player Race: +" + gained + " Level(s).").withStyle(ChatFormatting.AQUA),
                    true
            );
        }
    }

    /**
     * For non-awakened races the result is floor(EP / 12,500), capped at 250. For awakened races
     * above 5,000,000 EP the base part is replaced by 250 plus one Level per 50,000 EP beyond that
     * mark, so 5,050,000 EP gives 251.
     */
    private static int calculatedEarnedPoints(ServerPlayer player, double ep) {
        double safeEp = finiteNonNegative(ep);
        long earned = Math.min(
                BASE_POINT_CAP,
                (long) Math.floor(safeEp / BASE_POINT_EP_INTERVAL)
        );
        // The comparison is strict, so exactly 5,000,000 EP still uses the capped base formula.
        if (isAwakenedPlayerRace(player) && safeEp > AWAKENED_POINT_START_EP) {
            long extra = (long) Math.floor(
                    (safeEp - AWAKENED_POINT_START_EP) / AWAKENED_POINT_EP_INTERVAL
            );
            earned = BASE_POINT_CAP + Math.max(0L, extra);
        }
        return (int) Math.min(MAX_TOTAL_POINTS, earned);
    }

    /**
     * Prefers the stored spent total, clamped to the valid range. Without it, spending is
     * reconstructed from the stat levels.
     */
    private static int spentPoints(CompoundTag tag) {
        if (tag.contains(SPENT_TOTAL, Tag.TAG_ANY_NUMERIC)) {
            return Math.max(0, Math.min(MAX_TOTAL_POINTS, tag.getInt(SPENT_TOTAL)));
        }
        return legacySpentPoints(tag);
    }

    /**
     * Counts each stat level as one Level and an unlocked alignment as one Level, ignoring the
     * higher alignment and toggle costs used by spend.
     */
    private static int legacySpentPoints(CompoundTag tag) {
        int spent = 0;
        for (String stat : VALID_STATS) {
            if (stat.equals("alignment")) {
                if (tag.getBoolean(ALIGNMENT_UNLOCKED)) spent += 1;
            } else {
                spent += statLevel(tag, stat);
            }
            // Stops at the clamp, so the running sum cannot exceed MAX_TOTAL_POINTS.
            if (spent >= MAX_TOTAL_POINTS) {
                return MAX_TOTAL_POINTS;
            }
        }
        return spent;
    }

    /**
     * NaN and infinities become 0 and negatives are floored at 0, so EP arithmetic never carries a
     * non-finite value into saved data.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }
    /**
     * Rebuilds every stat modifier from the stored levels. It mirrors alignment and spiritual form
     * into existence storage and grants the intrinsic skills linked to the toggles. It is called
     * after every change and on every tick, so it must stay idempotent, which replaceWithOperation
     * ensures by skipping unchanged modifiers.
     */
    public static void apply(ServerPlayer player) {
        if (!isPlayerRace(player)) {
            return;
        }
        if (!player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
            clearModifiers(player);
            return;
        }

        CompoundTag tag = data(player);

        // The base rolls are applied as offsets from the fallback values. A rolled HP of 27 with
        // 10 hp levels adds 4.5 + 10 × hpPerPoint to maximum health, and an unrolled player gets
        // an offset of 0.
        double baseHp = finiteOr(tag.getDouble(BASE_HP), 22.5D);
        double baseShp = finiteOr(tag.getDouble(BASE_SHP), 75.0D);

        replace(player, Attributes.MAX_HEALTH,
                "player_hp",
                (baseHp - 22.5D) + statLevel(tag, "hp") * PlayerRaceConfig.hpPerPoint());
        replace(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH,
                "player_shp",
                (baseShp - 75.0D) + statLevel(tag, "shp") * PlayerRaceConfig.shpPerPoint());

        replace(player, Attributes.ATTACK_DAMAGE,
                "player_attack",
                statLevel(tag, "attack_damage") * PlayerRaceConfig.attackDamagePerPoint());
        replace(player, Attributes.ATTACK_SPEED,
                "player_attack_speed",
                statLevel(tag, "attack_speed") * PlayerRaceConfig.attackSpeedPerPoint());
        // Clamped to 1.0 because knockback resistance as an added value has no effect beyond full
        // resistance.
        replace(player, Attributes.KNOCKBACK_RESISTANCE,
                "player_knockback",
                Math.min(1.0D, statLevel(tag, "knockback_resistance") * PlayerRaceConfig.knockbackResistancePerPoint()));
        replace(player, Attributes.JUMP_STRENGTH,
                "player_jump",
                statLevel(tag, "jump") * PlayerRaceConfig.jumpStrengthPerPoint());
        replace(player, Attributes.MOVEMENT_SPEED,
                "player_movement",
                statLevel(tag, "movement_speed") * PlayerRaceConfig.movementSpeedPerPoint());

        // Stores the sprint level at the root so that updateSprint can rebuild the sprint modifier
        // alone without reading the nested compound.
        player.getPersistentData().putInt(RUNTIME_SPRINT_LEVEL, statLevel(tag, "sprint_speed"));
        updateSprint(player);

        // The rolled MP and AP bases are stored and exposed through baseMp and baseAp, but no
        // modifiers are built from them; these removals ensure none stay on the player.
        remove(player, TensuraAttributes.MAX_MAGICULE, "player_mp");
        remove(player, TensuraAttributes.MAX_AURA, "player_ap");

        int alignment = statLevel(tag, "alignment");
        // State 1 is shown to the player as "Divine" but maps to HOLY here, and state 2 maps to
        // MAJIN.
        Alignment desiredAlignment = switch (alignment) {
            case 1 -> Alignment.HOLY;
            case 2 -> Alignment.MAJIN;
            default -> Alignment.DEFAULT;
        };
        boolean desiredSpiritual = statLevel(tag, "spiritual") > 0;
        boolean desiredDivine = statLevel(tag, "divine") > 0;
        player.getPersistentData().putString("JeremisPlayerRaceAlignment", switch (alignment) {case 1 -> "Divine"; case 2 -> "Majin"; default -> "None";});
        player.getPersistentData().putBoolean("JeremisPlayerRaceSpiritual", desiredSpiritual);
        player.getPersistentData().putBoolean("JeremisPlayerRaceDivine", desiredDivine);

        // Both the current and the original alignment are forced to the chosen value. The storage
        // is marked dirty only when something actually changed, and failures from the existence
        // storage are swallowed so that skill granting below still runs.
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            boolean storageChanged = false;
            if (existence.getAlignment() != desiredAlignment) {
                existence.setAlignment(desiredAlignment);
                storageChanged = true;
            }
            if (existence.getOriginalAlignment() != desiredAlignment) {
                existence.setOriginalAlignment(desiredAlignment);
                storageChanged = true;
            }
            if (existence.isSpiritualForm() != desiredSpiritual) {
                existence.setSpiritualForm(desiredSpiritual);
                storageChanged = true;
            }
            if (storageChanged) {
                existence.markDirty();
            }
        } catch (RuntimeException ignored) {
        }

        // Skills are granted only when missing and only if learnSkill succeeds, and the message is
        // sent once. Turning a toggle off does not remove the skill.
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        boolean skillsChanged = false;
        if (desiredSpiritual && skills.getSkill(IntrinsicSkills.POSSESSION.get()).isEmpty()
                && skills.learnSkill(IntrinsicSkills.POSSESSION.get())) {
            skillsChanged = true;
            player.sendSystemMessage(Component.literal("Spiritual form granted Possession.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (desiredDivine && skills.getSkill(IntrinsicSkills.DIVINE_KI_RELEASE.get()).isEmpty()
                && skills.learnSkill(IntrinsicSkills.DIVINE_KI_RELEASE.get())) {
            skillsChanged = true;
            player.sendSystemMessage(Component.literal("Divine form granted Divine Ki Release.").withStyle(ChatFormatting.GOLD));
        }
        if (skillsChanged) {
            skills.markDirty();
        }
    }

    /**
     * Applies the sprint bonus as ADD_MULTIPLIED_TOTAL only while sprinting. When not sprinting
     * the amount is 0, which replaceWithOperation treats as removal. Example: 10 levels at 2% per
     * level gives 0.2, multiplying the total movement speed by 1.2.
     */
    public static void updateSprint(ServerPlayer player) {
        if (!isPlayerRace(player)) {
            return;
        }
        if (!player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
            return;
        }
        // The stored runtime value is clamped to 0–50 because it is read from root data outside
        // statLevel.
        int sprintLevel = Math.max(
                0,
                Math.min(statCap("sprint_speed"), player.getPersistentData().getInt(RUNTIME_SPRINT_LEVEL))
        );
        replaceWithOperation(
                player,
                Attributes.MOVEMENT_SPEED,
                "player_sprint",
                player.isSprinting()
                        ? sprintLevel * (PlayerRaceConfig.sprintSpeedPercentPerPoint() / 100.0D)
                        : 0.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    /**
     * True only at the cap of 50 knockback levels, and false whenever the race or game rule would
     * stop the modifiers from applying.
     */
    public static boolean hasMaximumKnockbackResistance(ServerPlayer player) {
        if (player == null || !isPlayerRace(player) || !player.level().getGameRules().getBoolean(ModGameRules.PLAYER_RACE_ENABLED)) {
            return false;
        }
        return statLevel(data(player), "knockback_resistance") >= statCap("knockback_resistance");
    }

    /**
     * Removes all ten modifiers this class can add, along with the runtime keys, but leaves the
     * stored allocations untouched so that apply can rebuild everything later.
     */
    public static void clearModifiers(ServerPlayer player) {
        if (player == null) {
            return;
        }

        remove(player, Attributes.MAX_HEALTH, "player_hp");
        remove(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, "player_shp");
        remove(player, Attributes.ATTACK_DAMAGE, "player_attack");
        remove(player, Attributes.ATTACK_SPEED, "player_attack_speed");
        remove(player, Attributes.KNOCKBACK_RESISTANCE, "player_knockback");
        remove(player, Attributes.JUMP_STRENGTH, "player_jump");
        remove(player, Attributes.MOVEMENT_SPEED, "player_movement");
        remove(player, Attributes.MOVEMENT_SPEED, "player_sprint");
        remove(player, TensuraAttributes.MAX_MAGICULE, "player_mp");
        remove(player, TensuraAttributes.MAX_AURA, "player_ap");
        CompoundTag persistent = player.getPersistentData();
        persistent.remove("JeremisPlayerRaceAlignment");
        persistent.remove("JeremisPlayerRaceSpiritual");
        persistent.remove("JeremisPlayerRaceDivine");
        persistent.remove(RUNTIME_SPRINT_LEVEL);

        // Lowering maximum health can leave current health above it, so health is clamped down.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * Deletes the whole nested compound. The next data call therefore starts from an empty tag,
     * runs every migration step on it, and the next tick rolls new starting stats.
     */
    public static void onCharacterReset(ServerPlayer player) {
        if (player == null) return;
        clearModifiers(player);
        CompoundTag root = player.getPersistentData();
        if (root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) {
            CompoundTag persisted = root.getCompound(PLAYER_PERSISTED);
            persisted.remove(DATA_KEY);
            root.put(PLAYER_PERSISTED, persisted);
        }
        // Collects the matching keys into a list before removing them, because removing entries
        // while streaming over the live key set would modify the collection being iterated.
        root.getAllKeys().stream().filter(k -> k.startsWith("JeremisPlayerRace")).toList().forEach(root::remove);
    }

    /**
     * A player without this attribute, or without the modifier, is left unchanged.
     */
    private static void remove(ServerPlayer player, Holder<Attribute> attribute, String path) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
        if (instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * Plain additive modifier; all fixed stat bonuses use it.
     */
    private static void replace(ServerPlayer player, Holder<Attribute> attribute, String path, double value) {
        replaceWithOperation(player, attribute, path, value, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void replaceWithOperation(
            ServerPlayer player,
            Holder<Attribute> attribute,
            String path,
            double value,
            AttributeModifier.Operation operation
    ) {
        AttributeInstance instance = player.getAttribute(attribute);
        // A non-finite value leaves any existing modifier in place instead of replacing it.
        if (instance == null || !Double.isFinite(value)) return;

        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
        // The amount is clamped to ±1,000,000,000 before it becomes a modifier.
        double safeValue = Math.max(-1_000_000_000.0D, Math.min(1_000_000_000.0D, value));

        AttributeModifier existing = instance.getModifier(id);
        // Skips rebuilding when the operation matches and the amount differs by less than 1e-6, so
        // calling apply on every tick does not churn modifiers.
        if (existing != null
                && existing.operation() == operation
                && Math.abs(existing.amount() - safeValue) < 1.0E-6D) {
            return;
        }

        if (existing != null) {
            instance.removeModifier(id);
        }
        // A zero amount only removes the modifier; no zero-valued modifier is ever added.
        if (safeValue != 0.0D) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(
                    id,
                    safeValue,
                    operation
            ));
        }
    }

    /**
     * Unknown names read as 0, and stored values outside the range are clamped to 0 through the
     * cap, so a stored 500 hp reads as 200.
     */
    private static int statLevel(CompoundTag tag, String stat) {
        if (tag == null || stat == null || !VALID_STATS.contains(stat)) return 0;
        return Math.max(0, Math.min(statCap(stat), tag.getInt(key(stat))));
    }

    private static int statCap(String stat) {
        return switch (stat) {
            case "hp" -> 200;
            case "shp", "attack_damage", "attack_speed" -> 100;
            case "knockback_resistance", "jump", "movement_speed", "sprint_speed" -> 50;
            case "alignment" -> 2;
            case "spiritual", "divine" -> 1;
            default -> 100;
        };
    }

    /**
     * Reading has side effects. The path is created if absent, pending migration steps run in the
     * order written, and the tag is written back before it is returned. Callers then mutate the
     * returned tag and persist it with saveData.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        CompoundTag tag = persisted.contains(DATA_KEY, Tag.TAG_COMPOUND)
                ? persisted.getCompound(DATA_KEY) : new CompoundTag();

        if (!tag.getBoolean(MIGRATED)) {
            migrateLegacy(root, tag);
            tag.putBoolean(MIGRATED, true);
        }

        // Runs after the root-key move so that any "mp" and "ap" levels copied from the root are
        // refunded.
        if (!tag.getBoolean(ENERGY_STATS_REMOVED_0814)) {
            refundRemovedEnergyStats(tag);
            tag.putBoolean(ENERGY_STATS_REMOVED_0814, true);
        }

        if (!tag.getBoolean(SYSTEM_MIGRATED_0849)) {
            migrateSystemBalance(tag);
            tag.putBoolean(SYSTEM_MIGRATED_0849, true);
        }
        // Recomputes the spent total from the stat levels and marks toggles at level 1 as
        // unlocked, so spend treats them as free toggles.
        if (!tag.getBoolean(COSTS_MIGRATED_0834)) {
            tag.putInt(SPENT_TOTAL, legacySpentPoints(tag));
            if (statLevel(tag, "spiritual") > 0) tag.putBoolean(SPIRITUAL_UNLOCKED, true);
            if (statLevel(tag, "divine") > 0) tag.putBoolean(DIVINE_UNLOCKED, true);
            tag.putBoolean(COSTS_MIGRATED_0834, true);
        }

        // Rebuilds the balance from scratch: earned is capped at 250 but never below spent, and
        // available becomes earned minus spent. Example: earned 300 and spent 40 give earned 250
        // and 210 available, while earned 10 and spent 40 give earned 40 and 0 available.
        if (!tag.getBoolean(SYSTEM_MIGRATED_0855)) {
            int migratedSpent = spentPoints(tag);
            int migratedEarned = Math.max(migratedSpent, Math.min(BASE_POINT_CAP, Math.max(0, tag.getInt(EARNED))));
            tag.putInt(EARNED, migratedEarned);
            tag.putInt(POINTS, Math.max(0, migratedEarned - migratedSpent));
            tag.putBoolean(SYSTEM_MIGRATED_0855, true);
        }

        persisted.put(DATA_KEY, tag);
        root.put(PLAYER_PERSISTED, persisted);
        return tag;
    }

    /**
     * Re-attaches the tag under the same path, creating the outer compound if it has since been
     * removed.
     */
    private static void saveData(ServerPlayer player, CompoundTag tag) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
        persisted.put(DATA_KEY, tag);
        root.put(PLAYER_PERSISTED, persisted);
    }

    /**
     * Moves root-level keys into the nested compound; a value already in the compound is kept and
     * the root copy is discarded.
     */
    private static void migrateLegacy(CompoundTag root, CompoundTag tag) {
        copyInt(root, tag, "JeremisPlayerRacePoints", POINTS);
        copyInt(root, tag, "JeremisPlayerRaceEarnedPoints", EARNED);
        copyBoolean(root, tag, "JeremisPlayerRaceRolled", ROLLED);
        copyDouble(root, tag, "JeremisPlayerRaceBaseHp", BASE_HP);
        copyDouble(root, tag, "JeremisPlayerRaceBaseShp", BASE_SHP);
        copyDouble(root, tag, "JeremisPlayerRaceBaseMp", BASE_MP);
        copyDouble(root, tag, "JeremisPlayerRaceBaseAp", BASE_AP);

        for (String stat : VALID_STATS) {
            copyInt(root, tag, "JeremisPlayerRaceStat_" + stat, key(stat));
        }
        // Carry over the removed mana/aura upgrade levels so they can be refunded.
        copyInt(root, tag, "JeremisPlayerRaceStat_mp", key("mp"));
        copyInt(root, tag, "JeremisPlayerRaceStat_ap", key("ap"));
    }

    /**
     * Any positive alignment becomes state 1 with the unlock flag set. Toggles are clamped to 0–1
     * and every stat is rewritten clamped to its cap. Available becomes the larger of the stored
     * balance and earned minus spent, for example max(5, 100 − 60) = 40.
     */
    private static void migrateSystemBalance(CompoundTag tag) {
        int oldAlignment = Math.max(0, tag.getInt(key("alignment")));
        if (oldAlignment > 0) {
            tag.putBoolean(ALIGNMENT_UNLOCKED, true);
            tag.putInt(key("alignment"), 1);
        }

        tag.putInt(key("spiritual"), Math.min(1, Math.max(0, tag.getInt(key("spiritual")))));
        tag.putInt(key("divine"), Math.min(1, Math.max(0, tag.getInt(key("divine")))));

        for (String stat : VALID_STATS) {
            tag.putInt(key(stat), statLevel(tag, stat));
        }

        int earned = Math.max(0, Math.min(MAX_TOTAL_POINTS, tag.getInt(EARNED)));
        int available = Math.max(0, Math.min(MAX_TOTAL_POINTS, tag.getInt(POINTS)));
        int remaining = Math.max(0, earned - spentPoints(tag));
        tag.putInt(POINTS, Math.max(available, remaining));
    }

    private static void refundRemovedEnergyStats(CompoundTag tag) {
        // Each removed level refunds one Level; the sum is done in long arithmetic and then
        // clamped. Example: 3 mp and 2 ap levels with 10 available give 15.
        long removedLevels = (long) Math.max(0, tag.getInt(key("mp"))) + Math.max(0, tag.getInt(key("ap")));
        if (removedLevels > 0) {
            long refunded = (long) Math.max(0, tag.getInt(POINTS)) + removedLevels;
            tag.putInt(POINTS, (int) Math.min(MAX_TOTAL_POINTS, refunded));
        }

        // Drop the refunded mana/aura levels.
        tag.remove(key("mp"));
        tag.remove(key("ap"));
    }

    /**
     * The root key is removed even when nothing is copied, so it can never override a value
     * already in the compound. The same holds for the two helpers below.
     */
    private static void copyInt(CompoundTag root, CompoundTag tag, String from, String to) {
        if (root.contains(from, Tag.TAG_ANY_NUMERIC) && !tag.contains(to, Tag.TAG_ANY_NUMERIC)) {
            tag.putInt(to, root.getInt(from));
        }
        root.remove(from);
    }

    private static void copyDouble(CompoundTag root, CompoundTag tag, String from, String to) {
        if (root.contains(from, Tag.TAG_ANY_NUMERIC) && !tag.contains(to, Tag.TAG_ANY_NUMERIC)) {
            tag.putDouble(to, root.getDouble(from));
        }
        root.remove(from);
    }

    private static void copyBoolean(CompoundTag root, CompoundTag tag, String from, String to) {
        // Booleans are stored as bytes, so only a byte tag is copied.
        if (root.contains(from, Tag.TAG_BYTE) && !tag.contains(to, Tag.TAG_BYTE)) {
            tag.putBoolean(to, root.getBoolean(from));
        }
        root.remove(from);
    }

    /**
     * Zero and negative values count as missing, because getDouble returns 0.0 for an absent key.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * Stat levels are stored under the "Stat_" prefix, for example "Stat_hp".
     */
    private static String key(String stat) {
        return "Stat_" + stat;
    }

    /**
     * Splits on underscores and capitalises each part, so "knockback_resistance" becomes
     * "Knockback Resistance" and "hp" becomes "Hp".
     */
    private static String pretty(String stat) {
        StringBuilder out = new StringBuilder();
        for (String part : stat.toLowerCase(Locale.ROOT).split("_")) {
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    /**
     * Numeric stats show level over cap, for example "Hp — 12/200"; alignment shows its state name
     * and the toggles show Yes or No.
     */
    private static String statLabel(CompoundTag tag, String stat, int level) {
        if (stat.equals("alignment")) return "Alignment — " + alignmentName(level);
        if (stat.equals("spiritual") || stat.equals("divine")) return pretty(stat) + " — " + (level > 0 ? "Yes" : "No");
        return pretty(stat) + " — " + level + "/" + statCap(stat);
    }

    /**
     * Toggle text depends on the stored unlock flag rather than only on the level, matching the
     * branches in spend.
     */
    private static String statDescription(CompoundTag tag, String stat, int level) {
        if (stat.equals("alignment")) {
            return "Spend 10 Levels: None → Divine → Majin → None.";
        }
        if (stat.equals("spiritual") || stat.equals("divine")) {
            boolean unlocked = tag.getBoolean(stat.equals("spiritual") ? SPIRITUAL_UNLOCKED : DIVINE_UNLOCKED);
            if (unlocked) return level > 0 ? "Click to turn this tag off." : "Click to turn this unlocked tag back on.";
            return "Spend 50 Levels to unlock this on/off tag.";
        }
        String gain = switch (stat) {
            case "hp" -> "+" + fmt(PlayerRaceConfig.hpPerPoint()) + " maximum HP";
            case "shp" -> "+" + fmt(PlayerRaceConfig.shpPerPoint()) + " maximum SHP";
            case "attack_damage" -> "+" + fmt(PlayerRaceConfig.attackDamagePerPoint()) + " attack damage";
            case "attack_speed" -> "+" + fmt(PlayerRaceConfig.attackSpeedPerPoint()) + " attack speed";
            case "knockback_resistance" -> "+" + fmt(PlayerRaceConfig.knockbackResistancePerPoint()) + " knockback resistance";
            case "jump" -> "+" + fmt(PlayerRaceConfig.jumpStrengthPerPoint()) + " jump strength";
            case "movement_speed" -> "+" + fmt(PlayerRaceConfig.movementSpeedPerPoint()) + " movement speed";
            case "sprint_speed" -> "+" + fmt(PlayerRaceConfig.sprintSpeedPercentPerPoint()) + "% sprint speed";
            default -> "Upgrade";
        };
        // At the cap the gain is still shown, phrased as per-level information.
        if (level >= statCap(stat)) return "Maximum reached. " + gain + " per level.";
        return "Spend 1 point. " + gain + ".";
    }

    /**
     * Integers print without decimals. Other values get four decimals with trailing zeros trimmed:
     * 1.5 gives "1.5000", trimmed to "1.5", and 0.00001 gives "0.0000", trimmed down to "0".
     */
    private static String fmt(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.000001D) return Long.toString(Math.round(value));
        String out = String.format(Locale.ROOT, "%.4f", value);
        while (out.contains(".") && out.endsWith("0")) out = out.substring(0, out.length() - 1);
        if (out.endsWith(".")) out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * Uses the same names that apply writes to the runtime alignment key.
     */
    private static String alignmentName(int state) {
        return switch (state) {
            case 1 -> "Divine";
            case 2 -> "Majin";
            default -> "None";
        };
    }
}
