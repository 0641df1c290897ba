/*
 * Keeps one editable scenario draft per sponsor in a static map keyed by the sponsor's UUID, and
 * converts it into a Scenario on request. Public cycle, toggle and set methods each fetch the
 * draft through get(), which starts a fresh draft whenever the stored one belongs to a different
 * incarnation, and then change one setting. Index fields step through preset tables or live lists
 * with wrap-around, while the exact fields hold the values that build() reads. Target strings are
 * recomputed from the sponsor's surroundings, registries and online players each time a type or
 * objective changes. saveTemplate and loadTemplate round-trip the exact values through NBT, and
 * loadTemplate clamps every number it reads.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.command.RegressorCommand;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;

/**
 * Holds the server-side scenario drafts, one per sponsor, that are edited step by step
 * before a scenario is built for the selected incarnation.
 */
public final class ScenarioDrafts {
    /**
     * Draft values owned by one sponsor and tied to one selected incarnation.
     *
     * <p>Index fields track button cycling, while {@link #target}, amounts,
     * rewards, penalties, lives, locks, and boundary values contain the exact
     * selected values that {@link ScenarioDrafts#build} turns into a scenario.</p>
     */
    public static final class Draft {
        /**
         * Fixed for the draft's lifetime; get() compares it with the requested incarnation and
         * replaces the whole draft when they differ.
         */
        public final UUID incarnation;
        public Scenario.Type type = Scenario.Type.ELIMINATION;
        /**
         * Position in the OBJECTIVES list for the current type; objective() wraps it, so a stale
         * or negative value still resolves to an entry.
         */
        public int objectiveIndex;
        /**
         * Cursor into whichever live list cycleTarget builds for the current objective;
         * refreshTarget resets it to 0, or to 2 for low_hp.
         */
        public int targetIndex;
        public String target = "";
        /**
         * Starts at index 2 of AMOUNTS, which matches exactAmount's default of 10.
         */
        public int amountIndex = 2;
        /**
         * Starts at index 2 of TIMES, which matches exactTimeTicks's default of 12,000 ticks, or
         * ten minutes at 20 ticks per second.
         */
        public int timeIndex = 2;
        public double exactAmount = AMOUNTS[2];
        /**
         * Zero here means no time limit: build() then records timeLimitTicks as 0 and substitutes
         * 72,000 ticks for time-based objective amounts.
         */
        public long exactTimeTicks = TIMES[2];
        /**
         * Compared against the sponsor's grade cap only in cycleDifficulty and build(), so it can
         * briefly exceed that cap after a template load.
         */
        public int difficultyIndex;
        public boolean hidden;
        public boolean repeatable;
        public boolean party;
        /**
         * Always between 1 and 3 because cycleStages wraps and loadTemplate clamps; build() forces
         * it to 1 for duels.
         */
        public int stages = 1;
        public Scenario.RewardType rewardType = Scenario.RewardType.EP;
        public int rewardTargetIndex;
        public String rewardTarget = "";
        /**
         * Starts at index 1 of REWARD_AMOUNTS, so the default reward is 10,000. The item branch of
         * cycleRewardAmount reuses this field as an index into ITEM_REWARD_AMOUNTS.
         */
        public int rewardAmountIndex = 1;
        public double exactRewardAmount = REWARD_AMOUNTS[1];
        /**
         * Serialized item stack for ITEM rewards. An empty tag means no item has been chosen, and
         * readDraftReward then returns ItemStack.EMPTY.
         */
        public CompoundTag rewardItemStack = new CompoundTag();
        public Scenario.DurationType durationType = Scenario.DurationType.MINUTES_10;
        public Scenario.PenaltyType penaltyType = Scenario.PenaltyType.NONE;
        public int penaltyTargetIndex;
        public String penaltyTarget = "";
        public int penaltyAmountIndex;
        public double exactPenaltyAmount = PENALTY_AMOUNTS[0];
        public Scenario.CollectionDisposition collectionDisposition = Scenario.CollectionDisposition.KEEP;
        public boolean surviveAfterDeath;
        /**
         * Cycling keeps this between 1 and 10, while setExactNumbers and loadTemplate accept
         * values up to 100.
         */
        public int lives = 1;
        public int lockedAbilityIndex;
        /**
         * An empty string is the first choice in cycleLockedAbility and leaves no single ability
         * locked.
         */
        public String lockedAbility = "";
        public int lockedCategoryIndex;
        public String lockedCategory = "";
        public Scenario.BoundaryMode boundaryMode = Scenario.BoundaryMode.NONE;
        /**
         * Set by the first corner capture, and by the second only while still blank. hasBoundary()
         * requires it to be non-blank.
         */
        public String boundaryDimension = "";
        public boolean firstSet;
        public boolean secondSet;
        /**
         * Corner coordinates are whole block positions stored as doubles. build() orders them into
         * min and max values.
         */
        public double firstX;
        public double firstY;
        public double firstZ;
        public double secondX;
        public double secondY;
        public double secondZ;
        public int boundaryMobIndex;
        public String boundaryMob = "";
        /**
         * Stays between 0 and 16 because cycleBoundaryMobCount wraps modulo 17 and loadTemplate
         * clamps.
         */
        public int boundaryMobCount;

        /**
         * Private so that drafts are only created through start() and loadTemplate(), both of
         * which register the new draft in DRAFTS.
         */
        private Draft(UUID incarnation) {
            this.incarnation = incarnation;
        }

        /**
         * Looks up the type's list twice and wraps the index with floorMod; for example, index 13
         * on the 12 ELIMINATION entries yields index 1, "players".
         */
        public String objective() {
            return OBJECTIVES.get(type).get(Math.floorMod(objectiveIndex, OBJECTIVES.get(type).size()));
        }

        /**
         * A boundary counts only when both corners were captured and a dimension is recorded;
         * boundaryMode alone does not enable it.
         */
        public boolean hasBoundary() {
            return firstSet && secondSet && !boundaryDimension.isBlank();
        }

        /**
         * Writes exact values rather than cycling indexes, except for ObjectiveIndex and
         * Difficulty. The target, amount and boundary cursors are therefore not saved, and a
         * loaded draft restarts them at their defaults. The reward item is written only when one
         * exists, and loadTemplate checks for it by compound type.
         */
        public CompoundTag saveTemplate() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Type", type.name());
            tag.putInt("ObjectiveIndex", objectiveIndex);
            tag.putString("Target", target);
            tag.putDouble("Amount", exactAmount);
            tag.putLong("Time", exactTimeTicks);
            tag.putInt("Difficulty", difficultyIndex);
            tag.putBoolean("Hidden", hidden);
            tag.putBoolean("Repeatable", repeatable);
            tag.putBoolean("Party", party);
            tag.putInt("Stages", stages);
            tag.putString("RewardType", rewardType.name());
            tag.putString("RewardTarget", rewardTarget);
            tag.putDouble("RewardAmount", exactRewardAmount);
            if (!rewardItemStack.isEmpty()) tag.put("RewardItem", rewardItemStack.copy());
            tag.putString("Duration", durationType.name());
            tag.putString("PenaltyType", penaltyType.name());
            tag.putString("PenaltyTarget", penaltyTarget);
            tag.putDouble("PenaltyAmount", exactPenaltyAmount);
            tag.putString("Collection", collectionDisposition.name());
            tag.putBoolean("SurviveAfterDeath", surviveAfterDeath);
            tag.putInt("Lives", lives);
            tag.putString("LockedAbility", lockedAbility);
            tag.putString("LockedCategory", lockedCategory);
            tag.putString("BoundaryMode", boundaryMode.name());
            tag.putString("BoundaryDimension", boundaryDimension);
            tag.putBoolean("FirstSet", firstSet);
            tag.putBoolean("SecondSet", secondSet);
            tag.putDouble("FirstX", firstX);
            tag.putDouble("FirstY", firstY);
            tag.putDouble("FirstZ", firstZ);
            tag.putDouble("SecondX", secondX);
            tag.putDouble("SecondY", secondY);
            tag.putDouble("SecondZ", secondZ);
            tag.putString("BoundaryMob", boundaryMob);
            tag.putInt("BoundaryMobCount", boundaryMobCount);
            return tag;
        }
    }

    /**
     * Holds at most one draft per sponsor UUID. start and loadTemplate overwrite an existing
     * entry, and clear removes it.
     */
    private static final Map<UUID, Draft> DRAFTS = new HashMap<>();
    /**
     * Preset objective amounts that cycleAmount steps through; setExactNumbers can store values
     * outside this table.
     */
    private static final double[] AMOUNTS = {1, 5, 10, 25, 50, 100, 250, 500, 1_000, 5_000};
    /**
     * Percentages offered as the low_hp target, stored as strings such as "20".
     */
    private static final int[] HP_PERCENTAGES = {5, 10, 20, 25, 50};
    /**
     * Preset time limits in ticks: 1, 5, 10, 30 and 60 minutes at 20 ticks per second, followed by
     * 0 for no limit.
     */
    private static final long[] TIMES = {1_200L, 6_000L, 12_000L, 36_000L, 72_000L, 0L};
    private static final double[] REWARD_AMOUNTS = {1_000, 10_000, 50_000, 250_000, 500_000, 1_000_000, 5_000_000, 10_000_000};
    /**
     * Item stack counts offered for ITEM rewards. cycleRewardAmount finds the current count here,
     * and setRewardItem updates the index only when a count matches an entry.
     */
    private static final int[] ITEM_REWARD_AMOUNTS = {1, 2, 4, 8, 16, 32, 64};
    /**
     * Penalty presets that cyclePenaltyAmount steps through in table order; build() copies the
     * chosen value as the penalty amount.
     */
    private static final double[] PENALTY_AMOUNTS = {0, 1_000, 10_000, 50_000, 200_000, 1_200, 12_000, 36_000};
    /**
     * List order sets both cycling order and the default objective, which is index 0 after a type
     * change. Every Scenario.Type reachable through cycleType needs an entry, because objective(),
     * cycleObjective and loadTemplate call size() on the looked-up list.
     */
    private static final Map<Scenario.Type, List<String>> OBJECTIVES = Map.of(
            Scenario.Type.ELIMINATION, List.of("monsters", "players", "humanoids", "undead", "majin", "demon_lord_seed", "bosses", "entity", "scenario_boss", "named_player", "race", "higher_ep_player"),
            Scenario.Type.SURVIVAL, List.of("stay_alive", "low_hp", "nearby_entity", "damage_taken", "disabled_skill"),
            Scenario.Type.GROWTH, List.of("gain_ep", "reach_ep", "master_skill", "gain_mastery", "learn_skill", "learn_magic", "learn_battlewill", "evolve_race", "demon_lord_seed", "true_demon_lord", "hero_egg", "true_hero"),
            Scenario.Type.EXPLORATION, List.of("distance", "biome", "dimension", "structure", "location", "block", "item"),
            Scenario.Type.COLLECTION, List.of("item", "souls"),
            Scenario.Type.SKILL_TRIAL, List.of("use_skill", "kill_with_skill", "no_skill", "magic_only"),
            Scenario.Type.PROTECTION, List.of("protect_block", "protect_entity", "protect_player"),
            Scenario.Type.DUEL, List.of("win", "survive", "damage", "no_heal", "no_ultimate", "lower_ep"),
            Scenario.Type.ASSASSINATION, List.of("target_player", "target_entity"));
    /**
     * The leading empty string is the default, meaning no category is locked.
     */
    private static final List<String> LOCK_CATEGORIES = List.of("", "skill", "magic", "battlewill", "resistance", "flight");

    private ScenarioDrafts() {
    }

    /**
     * Replaces any existing draft for this sponsor, then fills the objective, reward and penalty
     * targets from the current world state. This happens even if the old draft named the same
     * incarnation.
     */
    public static Draft start(ServerPlayer sponsor, ServerPlayer incarnation) {
        Draft draft = new Draft(incarnation.getUUID());
        DRAFTS.put(sponsor.getUUID(), draft);
        refreshTarget(sponsor, incarnation, draft);
        refreshRewardTarget(sponsor, draft);
        refreshPenaltyTarget(incarnation, draft);
        return draft;
    }

    /**
     * Returns the stored draft only when it was made for this incarnation. Otherwise it discards
     * the sponsor's draft and starts a new one for the online player with that UUID, so every edit
     * method silently resets a draft whose incarnation has changed.
     */
    public static Draft get(ServerPlayer sponsor, UUID incarnation) {
        Draft draft = DRAFTS.get(sponsor.getUUID());
        if (draft != null && draft.incarnation.equals(incarnation)) return draft;
        return start(sponsor, sponsor.getServer().getPlayerList().getPlayer(incarnation));
    }

    /**
     * Later calls to get() or build() for this sponsor start again from default values.
     */
    public static void clear(ServerPlayer sponsor) {
        DRAFTS.remove(sponsor.getUUID());
    }

    /**
     * Rebuilds a draft from a saved tag without consulting the world, so stored target strings are
     * kept exactly as written. Missing string keys read as "", and missing numbers read as 0,
     * before the clamps below are applied. The new draft replaces the sponsor's current one even
     * when that draft is for a different incarnation.
     */
    public static void loadTemplate(ServerPlayer sponsor, ServerPlayer incarnation, CompoundTag tag) {
        Draft draft = new Draft(incarnation.getUUID());
        // Parsing is case-insensitive, and an unknown or empty name falls back to ELIMINATION.
        draft.type = parse(Scenario.Type.class, tag.getString("Type"), Scenario.Type.ELIMINATION);
        // floorMod brings a stale or negative index into range for the parsed type; for example,
        // -1 on the two COLLECTION objectives becomes 1.
        draft.objectiveIndex = Math.floorMod(tag.getInt("ObjectiveIndex"), OBJECTIVES.get(draft.type).size());
        draft.target = tag.getString("Target");
        // A missing key or a non-finite value gives 10, and anything below 1 is raised to 1.
        draft.exactAmount = finiteClamp(tag.contains("Amount") ? tag.getDouble("Amount") : AMOUNTS[2], AMOUNTS[2], 1.0D, 1_000_000_000.0D);
        // 2,592,000 seconds at 20 ticks per second gives 51,840,000 ticks. This is the same
        // ceiling that setExactNumbers applies.
        long maximumTicks = 2_592_000L * 20L;
        draft.exactTimeTicks = Math.max(0L, Math.min(maximumTicks, tag.getLong("Time")));
        // Clamped only to the enum's range here; build() later caps it again by the sponsor's
        // grade.
        draft.difficultyIndex = Math.max(0, Math.min(Scenario.Difficulty.values().length - 1, tag.getInt("Difficulty")));
        draft.hidden = tag.getBoolean("Hidden");
        draft.repeatable = tag.getBoolean("Repeatable");
        draft.party = tag.getBoolean("Party");
        // A missing Stages key reads as 0 and becomes 1.
        draft.stages = Math.max(1, Math.min(3, tag.getInt("Stages")));
        draft.rewardType = parse(Scenario.RewardType.class, tag.getString("RewardType"), Scenario.RewardType.EP);
        draft.rewardTarget = tag.getString("RewardTarget");
        // Unlike Amount, a missing or non-finite reward falls back to 0 rather than to a preset.
        draft.exactRewardAmount = finiteClamp(tag.getDouble("RewardAmount"), 0.0D, 0.0D, 1_000_000_000_000.0D);
        // The type check skips a RewardItem key holding a non-compound tag, which leaves the empty
        // default in place.
        if (tag.contains("RewardItem", Tag.TAG_COMPOUND)) draft.rewardItemStack = tag.getCompound("RewardItem").copy();
        draft.durationType = parse(Scenario.DurationType.class, tag.getString("Duration"), Scenario.DurationType.MINUTES_10);
        draft.penaltyType = parse(Scenario.PenaltyType.class, tag.getString("PenaltyType"), Scenario.PenaltyType.NONE);
        draft.penaltyTarget = tag.getString("PenaltyTarget");
        draft.exactPenaltyAmount = finiteClamp(tag.getDouble("PenaltyAmount"), 0.0D, 0.0D, 1_000_000_000_000.0D);
        draft.collectionDisposition = parse(Scenario.CollectionDisposition.class, tag.getString("Collection"), Scenario.CollectionDisposition.KEEP);
        draft.surviveAfterDeath = tag.getBoolean("SurviveAfterDeath");
        // The contains check matters because a missing key would read as 0; either way, values
        // outside 1 to 100 are clamped.
        draft.lives = Math.max(1, Math.min(100, tag.contains("Lives") ? tag.getInt("Lives") : 1));
        draft.lockedAbility = tag.getString("LockedAbility");
        draft.lockedCategory = tag.getString("LockedCategory");
        draft.boundaryMode = parse(Scenario.BoundaryMode.class, tag.getString("BoundaryMode"), Scenario.BoundaryMode.NONE);
        draft.boundaryDimension = tag.getString("BoundaryDimension");
        draft.firstSet = tag.getBoolean("FirstSet");
        draft.secondSet = tag.getBoolean("SecondSet");
        // Horizontal coordinates are clamped to ±30,000,000 and vertical ones to ±2,048.
        // Non-finite values become 0.
        draft.firstX = finiteClamp(tag.getDouble("FirstX"), 0.0D, -30_000_000.0D, 30_000_000.0D);
        draft.firstY = finiteClamp(tag.getDouble("FirstY"), 0.0D, -2_048.0D, 2_048.0D);
        draft.firstZ = finiteClamp(tag.getDouble("FirstZ"), 0.0D, -30_000_000.0D, 30_000_000.0D);
        draft.secondX = finiteClamp(tag.getDouble("SecondX"), 0.0D, -30_000_000.0D, 30_000_000.0D);
        draft.secondY = finiteClamp(tag.getDouble("SecondY"), 0.0D, -2_048.0D, 2_048.0D);
        draft.secondZ = finiteClamp(tag.getDouble("SecondZ"), 0.0D, -30_000_000.0D, 30_000_000.0D);
        draft.boundaryMob = tag.getString("BoundaryMob");
        draft.boundaryMobCount = Math.max(0, Math.min(16, tag.getInt("BoundaryMobCount")));
        DRAFTS.put(sponsor.getUUID(), draft);
    }

    /**
     * Reads the draft through get(), so building for an incarnation the draft was not made for
     * first replaces the draft with defaults. Exact values are copied, normalized and capped while
     * this runs. The draft itself is left unchanged.
     */
    public static Scenario build(ServerPlayer sponsor, ServerPlayer incarnation) {
        Draft draft = get(sponsor, incarnation.getUUID());
        Scenario scenario = new Scenario();
        scenario.incarnation = incarnation.getUUID();
        scenario.type = draft.type;
        scenario.objective = draft.objective();
        scenario.target = draft.target;
        // Non-time objectives always get a count of at least 1, even when the draft holds a
        // smaller value.
        scenario.amount = Math.max(1, draft.exactAmount);
        // For these time-based objectives the amount becomes a tick count. For example, SURVIVAL
        // stay_alive with a 6,000-tick limit gets an amount of 6,000. With no limit (0), it gets
        // 72,000.
        if (scenario.type == Scenario.Type.SURVIVAL && (scenario.objective.equals("stay_alive")
                || scenario.objective.equals("low_hp") || scenario.objective.equals("nearby_entity")
                || scenario.objective.equals("disabled_skill"))
                || scenario.type == Scenario.Type.DUEL && scenario.objective.equals("survive")
                || scenario.type == Scenario.Type.EXPLORATION && scenario.objective.equals("location"))
            scenario.amount = draft.exactTimeTicks == 0L ? 72_000L : draft.exactTimeTicks;
        // Zero is kept as "no limit" and is treated that way by the reward duration switch below.
        scenario.timeLimitTicks = Math.max(0L, draft.exactTimeTicks);
        // The sponsor's grade caps the choice. With grade 1, a draft index above HISTORICAL's
        // ordinal is reduced to HISTORICAL.
        scenario.difficulty = Scenario.Difficulty.values()[Math.min(draft.difficultyIndex, maximumDifficultyOrdinal(RegressorCommand.constellationGrade(sponsor)))];
        scenario.hidden = draft.hidden;
        scenario.repeatable = draft.repeatable;
        // Duels never run as party scenarios and always have exactly one stage, whatever the draft
        // says.
        scenario.party = draft.party && scenario.type != Scenario.Type.DUEL;
        scenario.totalStages = draft.stages;
        if (scenario.type == Scenario.Type.DUEL) scenario.totalStages = 1;
        scenario.rewardType = draft.rewardType;
        scenario.rewardAmount = Math.max(0.0D, draft.exactRewardAmount);
        // ITEM rewards take their id and stack from the stored item rather than from rewardTarget.
        if (scenario.rewardType == Scenario.RewardType.ITEM) {
            ItemStack held = readDraftReward(sponsor, draft.rewardItemStack);
            if (!held.isEmpty()) {
                scenario.rewardId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
                // Rounds to the nearest whole count and keeps it between 1 and Integer.MAX_VALUE.
                // For example, 16.4 becomes 16 and 0 becomes 1.
                scenario.rewardAmount = Math.max(1.0D, Math.min(Integer.MAX_VALUE, Math.rint(draft.exactRewardAmount)));
                try {
                    // The stack is saved with a count of 1, so the quantity is carried only by
                    // rewardAmount.
                    Tag serialized = held.copyWithCount(1).save(sponsor.registryAccess());
                    if (serialized instanceof CompoundTag c) scenario.rewardItemStack = c.copy();
                } catch (RuntimeException ignored) {
                    // If serialization fails, the id and amount are kept but the stack tag is
                    // empty.
                    scenario.rewardItemStack = new CompoundTag();
                }
            } else scenario.rewardAmount = 1.0D;
        }
        // These reward types are granted once, so any chosen amount is replaced by 1.
        if (scenario.rewardType == Scenario.RewardType.BUFF
                || scenario.rewardType == Scenario.RewardType.COOLDOWN_RESET
                || scenario.rewardType == Scenario.RewardType.HEAL
                || scenario.rewardType == Scenario.RewardType.BARRIER
                || scenario.rewardType == Scenario.RewardType.TEMP_ABILITY
                || scenario.rewardType == Scenario.RewardType.TEMP_RESISTANCE
                || scenario.rewardType == Scenario.RewardType.PERMANENT_ABILITY)
            scenario.rewardAmount = 1.0D;
        if (scenario.rewardType != Scenario.RewardType.ITEM) scenario.rewardId = draft.rewardTarget;
        scenario.rewardDurationType = draft.durationType;
        // Converts the duration choice into ticks. A switch expression over the enum without a
        // default must name every DurationType constant, so adding a constant requires a new case
        // here. For example, UNTIL_COMPLETION with a 6,000-tick limit gives 6,000, a 10-tick limit
        // gives 20, and no limit gives Integer.MAX_VALUE / 4.
        scenario.rewardDurationTicks = switch (draft.durationType) {
            case MINUTES_10 -> 12_000;
            case MINUTES_30 -> 36_000;
            case HOUR_1 -> 72_000;
            case UNTIL_DEATH -> Integer.MAX_VALUE / 4;
            case UNTIL_COMPLETION, UNTIL_SCENARIO_END ->
                    scenario.timeLimitTicks <= 0L ? Integer.MAX_VALUE / 4 : (int) Math.min(Integer.MAX_VALUE / 4L, Math.max(20L, scenario.timeLimitTicks));
        };
        scenario.penaltyType = draft.penaltyType;
        scenario.penaltyAmount = Math.max(0.0D, draft.exactPenaltyAmount);
        scenario.penaltyId = draft.penaltyTarget;
        scenario.collectionDisposition = draft.collectionDisposition;
        scenario.surviveAfterDeath = draft.surviveAfterDeath;
        scenario.maximumLives = Math.max(1, draft.lives);
        scenario.remainingLives = scenario.maximumLives;
        // The null checks cover drafts whose string fields were assigned null directly, since the
        // fields are public.
        scenario.lockedAbilities = draft.lockedAbility == null ? "" : draft.lockedAbility;
        scenario.lockedCategories = draft.lockedCategory == null ? "" : draft.lockedCategory;
        scenario.boundaryMode = draft.boundaryMode;
        // Without a complete boundary, boundaryMode is still copied but the dimension and box are
        // left at Scenario's own values.
        if (draft.hasBoundary()) {
            scenario.boundaryDimension = draft.boundaryDimension;
            // Corners are sorted per axis and the max side is extended to cover whole blocks. Y
            // gets two extra blocks above the higher corner. For example, corners (10,64,5) and
            // (3,70,9) give a min of (3,64,5) and a max of (11,72,10).
            scenario.boundaryMinX = Math.min(draft.firstX, draft.secondX);
            scenario.boundaryMinY = Math.min(draft.firstY, draft.secondY);
            scenario.boundaryMinZ = Math.min(draft.firstZ, draft.secondZ);
            scenario.boundaryMaxX = Math.max(draft.firstX, draft.secondX) + 1;
            scenario.boundaryMaxY = Math.max(draft.firstY, draft.secondY) + 2;
            scenario.boundaryMaxZ = Math.max(draft.firstZ, draft.secondZ) + 1;
        }
        scenario.boundaryMob = draft.boundaryMob == null ? "" : draft.boundaryMob;
        scenario.boundaryMobCount = Math.max(0, draft.boundaryMobCount);
        // The duel partner is resolved by matching the target string against online player names.
        // If nobody matches, duelPartner is left unset.
        if (scenario.type == Scenario.Type.DUEL) {
            ServerPlayer partner = sponsor.getServer() == null ? null : sponsor.getServer().getPlayerList().getPlayerByName(scenario.target);
            if (partner != null) scenario.duelPartner = partner.getUUID();
        }
        return scenario;
    }

    /**
     * Converts the stored tag back into a stack. A null tag, an empty tag or a parse exception all
     * give ItemStack.EMPTY, so callers only need to check isEmpty().
     */
    private static ItemStack readDraftReward(ServerPlayer sponsor, CompoundTag stored) {
        if (stored == null || stored.isEmpty()) return ItemStack.EMPTY;
        try {
            return ItemStack.parseOptional(sponsor.registryAccess(), stored);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Resets the objective to the first entry of the new type's list before refreshing the target,
     * because the old index may not fit the new list.
     */
    public static void cycleType(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.type = cycle(Scenario.Type.values(), draft.type, direction);
        draft.objectiveIndex = 0;
        refreshTarget(sponsor, incarnation, draft);
    }

    /**
     * Wraps in both directions; for example, index 0 with direction -1 on a list of 5 gives 4.
     */
    public static void cycleObjective(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        int size = OBJECTIVES.get(draft.type).size();
        draft.objectiveIndex = Math.floorMod(draft.objectiveIndex + direction, size);
        refreshTarget(sponsor, incarnation, draft);
    }

    /**
     * Steps the target through a list that matches the objective. Lists are rebuilt on each call,
     * so targetIndex is re-wrapped against the current size. The checks run in order: low_hp
     * first, then any DUEL objective or player target, then skills, entity types, structures,
     * races and named players. Objectives not listed here, such as biome or item, re-sample the
     * world through refreshTarget.
     */
    public static void cycleTarget(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        String objective = draft.objective();
        if (objective.equals("low_hp")) {
            draft.targetIndex = cycleIndex(draft.targetIndex, direction, HP_PERCENTAGES.length);
            draft.target = Integer.toString(HP_PERCENTAGES[draft.targetIndex]);
        } else if (draft.type == Scenario.Type.DUEL || objective.equals("target_player")
                || objective.equals("protect_player")) {
            List<String> targets = duelTargets(sponsor, incarnation);
            draft.targetIndex = cycleIndex(draft.targetIndex, direction, targets.size());
            // With no other players online, the target becomes empty.
            draft.target = targets.isEmpty() ? "" : targets.get(draft.targetIndex);
        } else if (needsSkill(objective)) {
            List<ResourceLocation> skills = incarnationSkills(incarnation);
            draft.targetIndex = cycleIndex(draft.targetIndex, direction, skills.size());
            draft.target = skills.isEmpty() ? "" : skills.get(draft.targetIndex).toString();
        } else if (objective.equals("entity") || objective.equals("nearby_entity") || objective.equals("scenario_boss") || objective.equals("target_entity") || objective.equals("protect_entity")) {
            List<ResourceLocation> entities = nearbyEntityTypes(sponsor);
            draft.targetIndex = cycleIndex(draft.targetIndex, direction, entities.size());
            // Falls back to "minecraft:zombie" only when no entity types pass the namespace
            // filter.
            draft.target = entities.isEmpty() ? "minecraft:zombie" : entities.get(draft.targetIndex).toString();
        } else if (objective.equals("structure")) {
            // Structure keys come from the sponsor's registry access and are sorted by full id, so
            // cycling order is stable across calls.
            List<ResourceLocation> structures = sponsor.registryAccess().registryOrThrow(Registries.STRUCTURE).keySet().stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
            draft.targetIndex = cycleIndex(draft.targetIndex, direction, structures.size());
            draft.target = structures.isEmpty() ? "minecraft:fortress" : structures.get(draft.targetIndex).toString();
        } else if (objective.equals("race")) {
            List<ResourceLocation> races = RaceAPI.getRaceRegistry().getIds().stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
            draft.targetIndex = cycleIndex(draft.targetIndex, direction, races.size());
            draft.target = races.isEmpty() ? "" : races.get(draft.targetIndex).toString();
        } else if (objective.equals("named_player")) {
            List<ServerPlayer> players = nearbyPlayers(sponsor, incarnation);
            draft.targetIndex = cycleIndex(draft.targetIndex, direction, players.size());
            // When no other players are online, the incarnation's own name is used.
            draft.target = players.isEmpty() ? incarnation.getGameProfile().getName() : players.get(draft.targetIndex).getGameProfile().getName();
        } else refreshTarget(sponsor, incarnation, draft);
    }

    /**
     * Selecting a preset overwrites any exact amount that setExactNumbers stored.
     */
    public static void cycleAmount(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.amountIndex = cycleIndex(draft.amountIndex, direction, AMOUNTS.length);
        draft.exactAmount = AMOUNTS[draft.amountIndex];
    }

    public static void cycleTime(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.timeIndex = cycleIndex(draft.timeIndex, direction, TIMES.length);
        draft.exactTimeTicks = TIMES[draft.timeIndex];
    }

    /**
     * Cycles only within 0 and the grade's maximum ordinal, so an index above the cap from a
     * loaded template wraps back into range.
     */
    public static void cycleDifficulty(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        int max = maximumDifficultyOrdinal(RegressorCommand.constellationGrade(sponsor));
        draft.difficultyIndex = Math.floorMod(draft.difficultyIndex + direction, max + 1);
    }

    /**
     * If the current reward type is not in the allowed list, indexOf gives -1 and max raises it to
     * 0 before stepping. For example, a TEMP_RESISTANCE draft whose sponsor has dropped below
     * grade 2 moves to MP with direction +1.
     */
    public static void cycleRewardType(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        List<Scenario.RewardType> allowed = allowedRewards(sponsor);
        int index = Math.max(0, allowed.indexOf(draft.rewardType));
        draft.rewardType = allowed.get(Math.floorMod(index + direction, allowed.size()));
        refreshRewardTarget(sponsor, draft);
    }

    public static void cycleRewardTarget(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        // Item rewards are not cycled; the label simply shows the stored item's id, or a prompt
        // when no item is stored.
        if (draft.rewardType == Scenario.RewardType.ITEM) {
            ItemStack selected = readDraftReward(sponsor, draft.rewardItemStack);
            draft.rewardTarget = selected.isEmpty() ? "Open Reward Container" : BuiltInRegistries.ITEM.getKey(selected.getItem()).toString();
        } else if (draft.rewardType == Scenario.RewardType.BUFF) {
            List<ResourceLocation> effects = effectIds(true);
            draft.rewardTargetIndex = cycleIndex(draft.rewardTargetIndex, direction, effects.size());
            draft.rewardTarget = effects.isEmpty() ? "minecraft:strength" : effects.get(draft.rewardTargetIndex).toString();
        } else if (draft.rewardType == Scenario.RewardType.PERMANENT_ABILITY) {
            // Only sponsor abilities that pass canBestowPermanentReward are offered.
            List<ResourceLocation> abilities = RegressorCommand.ownedSponsorAbilities(sponsor, false, false)
                    .stream().filter(id -> RegressorCommand.canBestowPermanentReward(sponsor, id)).toList();
            draft.rewardTargetIndex = cycleIndex(draft.rewardTargetIndex, direction, abilities.size());
            draft.rewardTarget = abilities.isEmpty() ? "" : abilities.get(draft.rewardTargetIndex).toString();
        } else if (draft.rewardType == Scenario.RewardType.TEMP_ABILITY || draft.rewardType == Scenario.RewardType.TEMP_RESISTANCE) {
            // The sponsor's tier flags widen the candidate abilities. TEMP_RESISTANCE then keeps
            // only those that isResistanceAbility accepts.
            List<ResourceLocation> abilities = RegressorCommand.ownedSponsorAbilities(sponsor,
                            RegressorCommand.isNarrativeOrHigher(sponsor), RegressorCommand.isMythical(sponsor))
                    .stream()
                    .filter(id -> RegressorCommand.canGrantTemporary(sponsor, id))
                    .filter(id -> draft.rewardType == Scenario.RewardType.TEMP_ABILITY
                            || RegressorCommand.isResistanceAbility(id))
                    .toList();
            draft.rewardTargetIndex = cycleIndex(draft.rewardTargetIndex, direction, abilities.size());
            draft.rewardTarget = abilities.isEmpty() ? "" : abilities.get(draft.rewardTargetIndex).toString();
        } else {
            refreshRewardTarget(sponsor, draft);
        }
    }

    public static void cycleRewardAmount(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        // Finds the preset that equals the rounded current count and steps from there. A count
        // with no preset is treated as index 0; for example, 3 with direction +1 becomes 2.
        if (draft.rewardType == Scenario.RewardType.ITEM) {
            int current = 0;
            int selected = Math.max(1, (int) Math.min(Integer.MAX_VALUE, Math.round(draft.exactRewardAmount)));
            for (int i = 0; i < ITEM_REWARD_AMOUNTS.length; i++)
                if (ITEM_REWARD_AMOUNTS[i] == selected) current = i;
            draft.rewardAmountIndex = cycleIndex(current, direction, ITEM_REWARD_AMOUNTS.length);
            draft.exactRewardAmount = ITEM_REWARD_AMOUNTS[draft.rewardAmountIndex];
        } else {
            // Non-item rewards step from the stored index and ignore any exact amount set in
            // between.
            draft.rewardAmountIndex = cycleIndex(draft.rewardAmountIndex, direction, REWARD_AMOUNTS.length);
            draft.exactRewardAmount = REWARD_AMOUNTS[draft.rewardAmountIndex];
        }
    }

    public static void cycleDuration(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.durationType = cycle(Scenario.DurationType.values(), draft.durationType, direction);
    }

    /**
     * Refreshes the penalty target so that it matches the new penalty kind.
     */
    public static void cyclePenaltyType(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.penaltyType = cycle(Scenario.PenaltyType.values(), draft.penaltyType, direction);
        refreshPenaltyTarget(incarnation, draft);
    }

    public static void cyclePenaltyTarget(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        // DEBUFF offers non-beneficial effects. Every other penalty type, including NONE, cycles
        // through the incarnation's learned skills.
        if (draft.penaltyType == Scenario.PenaltyType.DEBUFF) {
            List<ResourceLocation> effects = effectIds(false);
            draft.penaltyTargetIndex = cycleIndex(draft.penaltyTargetIndex, direction, effects.size());
            draft.penaltyTarget = effects.isEmpty() ? "minecraft:weakness" : effects.get(draft.penaltyTargetIndex).toString();
        } else {
            List<ResourceLocation> skills = incarnationSkills(incarnation);
            draft.penaltyTargetIndex = cycleIndex(draft.penaltyTargetIndex, direction, skills.size());
            draft.penaltyTarget = skills.isEmpty() ? "" : skills.get(draft.penaltyTargetIndex).toString();
        }
    }

    public static void cyclePenaltyAmount(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.penaltyAmountIndex = cycleIndex(draft.penaltyAmountIndex, direction, PENALTY_AMOUNTS.length);
        draft.exactPenaltyAmount = PENALTY_AMOUNTS[draft.penaltyAmountIndex];
    }

    /**
     * The toggles below flip one flag without validation. build() may still override party for
     * duels.
     */
    public static void toggleHidden(ServerPlayer sponsor, ServerPlayer incarnation) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.hidden = !draft.hidden;
    }

    public static void toggleRepeatable(ServerPlayer sponsor, ServerPlayer incarnation) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.repeatable = !draft.repeatable;
    }

    public static void toggleParty(ServerPlayer sponsor, ServerPlayer incarnation) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.party = !draft.party;
    }

    public static void toggleSurviveAfterDeath(ServerPlayer sponsor, ServerPlayer incarnation) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.surviveAfterDeath = !draft.surviveAfterDeath;
    }

    public static void cycleLives(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        // Keeps lives between 1 and 10. For example, 10 with +1 gives 1 and 1 with -1 gives 10; a
        // value of 50 from a template becomes 1 on +1.
        draft.lives = Math.floorMod(draft.lives - 1 + direction, 10) + 1;
    }

    public static void cycleBoundaryMode(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.boundaryMode = cycle(Scenario.BoundaryMode.values(), draft.boundaryMode, direction);
    }

    /**
     * Records the sponsor's block position as one corner. The first corner always sets the
     * dimension. The second corner sets it only when none is recorded, so a second corner taken in
     * another dimension keeps the first corner's dimension.
     */
    public static void captureBoundaryCorner(ServerPlayer sponsor, ServerPlayer incarnation, boolean second) {
        Draft draft = get(sponsor, incarnation.getUUID());
        if (!second) {
            draft.firstX = sponsor.blockPosition().getX();
            draft.firstY = sponsor.blockPosition().getY();
            draft.firstZ = sponsor.blockPosition().getZ();
            draft.firstSet = true;
            draft.boundaryDimension = sponsor.level().dimension().location().toString();
        } else {
            draft.secondX = sponsor.blockPosition().getX();
            draft.secondY = sponsor.blockPosition().getY();
            draft.secondZ = sponsor.blockPosition().getZ();
            draft.secondSet = true;
            if (draft.boundaryDimension.isBlank()) draft.boundaryDimension = sponsor.level().dimension().location().toString();
        }
    }

    /**
     * Adds an empty choice in front of the incarnation's sorted skill ids so that cycling can
     * return to no lock.
     */
    public static void cycleLockedAbility(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        List<ResourceLocation> skills = incarnationSkills(incarnation);
        List<String> values = new ArrayList<>();
        values.add("");
        skills.stream().map(ResourceLocation::toString).forEach(values::add);
        draft.lockedAbilityIndex = cycleIndex(draft.lockedAbilityIndex, direction, values.size());
        draft.lockedAbility = values.get(draft.lockedAbilityIndex);
    }

    /**
     * Walks LOCK_CATEGORIES in order and wraps after "flight" back to the empty entry.
     */
    public static void cycleLockedCategory(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.lockedCategoryIndex = cycleIndex(draft.lockedCategoryIndex, direction, LOCK_CATEGORIES.size());
        draft.lockedCategory = LOCK_CATEGORIES.get(draft.lockedCategoryIndex);
    }

    /**
     * Like the locked ability list, this puts an empty entry meaning no mob ahead of the same
     * entity-type list that entity targets use.
     */
    public static void cycleBoundaryMob(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        List<ResourceLocation> entities = nearbyEntityTypes(sponsor);
        List<String> values = new ArrayList<>();
        values.add("");
        entities.stream().map(ResourceLocation::toString).forEach(values::add);
        draft.boundaryMobIndex = cycleIndex(draft.boundaryMobIndex, direction, values.size());
        draft.boundaryMob = values.get(draft.boundaryMobIndex);
    }

    /**
     * Wraps modulo 17, so the count runs from 0 to 16; 16 with +1 gives 0.
     */
    public static void cycleBoundaryMobCount(ServerPlayer sponsor, ServerPlayer incarnation, int direction) { Draft draft=get(sponsor,incarnation.getUUID()); draft.boundaryMobCount=Math.floorMod(draft.boundaryMobCount+direction,17); }

    /**
     * Stores typed-in values directly and bypasses the preset tables; the cycling indexes are not
     * updated. A non-finite amount becomes 10, and any amount below 1 becomes 1.
     */
    public static void setExactNumbers(ServerPlayer sponsor, ServerPlayer incarnation, double amount, long seconds, double reward, double penalty, int lives) {
        Draft draft=get(sponsor,incarnation.getUUID());
        draft.exactAmount=finiteClamp(amount,AMOUNTS[2],1.0D,1_000_000_000.0D);
        long maximumTicks=2_592_000L*20L;
        // Seconds become ticks, capped at 2,592,000 seconds. For example, 90 gives 1,800 ticks,
        // and zero or a negative value gives 0 for no limit.
        draft.exactTimeTicks=seconds<=0L?0L:Math.min(seconds,maximumTicks/20L)*20L;
        draft.exactRewardAmount=finiteClamp(reward,0.0D,0.0D,1_000_000_000_000.0D);
        draft.exactPenaltyAmount=finiteClamp(penalty,0.0D,0.0D,1_000_000_000_000.0D);
        draft.lives=Math.max(1,Math.min(100,lives));
    }

    /**
     * Stores the full stack, count included, and sets the reward label and amount from it. The
     * reward type is not changed. A null or empty stack clears the item back to the prompt label.
     */
    public static void setRewardItem(ServerPlayer sponsor, ServerPlayer incarnation, ItemStack stack) {
        Draft draft=get(sponsor,incarnation.getUUID());
        if(stack==null||stack.isEmpty()){draft.rewardItemStack=new CompoundTag();draft.rewardTarget="Open Reward Container";return;}
        // The index changes only when the count matches a preset, for example 16 to index 4. A
        // failed save clears the stored item and keeps the previous amount.
        try{Tag serialized=stack.copyWithCount(stack.getCount()).save(sponsor.registryAccess());draft.rewardItemStack=serialized instanceof CompoundTag c?c.copy():new CompoundTag();draft.rewardTarget=BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();draft.exactRewardAmount=stack.getCount();for(int i=0;i<ITEM_REWARD_AMOUNTS.length;i++)if(ITEM_REWARD_AMOUNTS[i]==stack.getCount())draft.rewardAmountIndex=i;}catch(RuntimeException ignored){draft.rewardItemStack=new CompoundTag();draft.rewardTarget="Open Reward Container";}
    }

    public static void cycleCollectionDisposition(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.collectionDisposition = cycle(Scenario.CollectionDisposition.values(), draft.collectionDisposition, direction);
    }

    /**
     * Keeps stages between 1 and 3 with wrap-around; 3 with +1 gives 1.
     */
    public static void cycleStages(ServerPlayer sponsor, ServerPlayer incarnation, int direction) {
        Draft draft = get(sponsor, incarnation.getUUID());
        draft.stages = Math.floorMod(draft.stages - 1 + direction, 3) + 1;
    }

    /**
     * Replaces NaN or infinity with the fallback before clamping. For example, (NaN, 10, 1, 1e9)
     * gives 10 and (-5, 10, 1, 1e9) gives 1.
     */
    private static double finiteClamp(double value, double fallback, double minimum, double maximum) {
        if (!Double.isFinite(value)) value = fallback;
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * These accessors expose the exact values build() will use, including ones entered through
     * setExactNumbers.
     */
    public static double selectedAmount(Draft draft) { return draft.exactAmount; }

    public static long selectedTime(Draft draft) { return draft.exactTimeTicks; }

    public static double selectedRewardAmount(Draft draft) { return draft.exactRewardAmount; }

    public static double selectedPenaltyAmount(Draft draft) { return draft.exactPenaltyAmount; }

    /**
     * Chooses a default target for the current objective from the sponsor's position, held item,
     * registries or online players, and resets the cursor. low_hp gets index 2, which matches
     * HP_PERCENTAGES[2], "20". Objectives without a case get an empty target.
     */
    private static void refreshTarget(ServerPlayer sponsor, ServerPlayer incarnation, Draft draft) {
        String objective = draft.objective();
        draft.targetIndex = 0;
        if (objective.equals("low_hp")) { draft.targetIndex = 2; draft.target = "20"; }
        else if (objective.equals("dimension")) draft.target = sponsor.level().dimension().location().toString();
        else if (objective.equals("biome")) draft.target = sponsor.level().getBiome(sponsor.blockPosition()).unwrapKey().map(value -> value.location().toString()).orElse("minecraft:plains");
        else if (objective.equals("structure")) { List<ResourceLocation> structures = sponsor.registryAccess().registryOrThrow(Registries.STRUCTURE).keySet().stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList(); draft.target = structures.isEmpty() ? "minecraft:fortress" : structures.getFirst().toString(); }
        else if (objective.equals("location")) draft.target = Math.round(sponsor.getX()) + "," + Math.round(sponsor.getY()) + "," + Math.round(sponsor.getZ()) + ",8";
        else if (objective.equals("block")) draft.target = BuiltInRegistries.BLOCK.getKey(sponsor.level().getBlockState(sponsor.blockPosition().below()).getBlock()).toString();
        else if (objective.equals("item")) { ItemStack held = sponsor.getMainHandItem(); draft.target = held.isEmpty() ? "minecraft:diamond" : BuiltInRegistries.ITEM.getKey(held.getItem()).toString(); }
        else if (objective.equals("race")) { List<ResourceLocation> races = RaceAPI.getRaceRegistry().getIds().stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList(); draft.target = races.isEmpty() ? RaceAPI.getRaceFrom(incarnation).getRace().map(value -> value.getRaceId().toString()).orElse("") : races.getFirst().toString(); }
        else if (needsSkill(objective)) { List<ResourceLocation> skills = incarnationSkills(incarnation); draft.target = skills.isEmpty() ? "" : skills.getFirst().toString(); }
        else if (objective.equals("entity") || objective.equals("nearby_entity") || objective.equals("scenario_boss") || objective.equals("target_entity") || objective.equals("protect_entity")) { List<ResourceLocation> entities = nearbyEntityTypes(sponsor); draft.target = entities.isEmpty() ? "minecraft:zombie" : entities.getFirst().toString(); }
        else if (draft.type == Scenario.Type.DUEL || objective.equals("target_player") || objective.equals("protect_player")) { List<String> targets = duelTargets(sponsor, incarnation); draft.target = targets.isEmpty() ? "" : targets.getFirst(); }
        else if (objective.equals("named_player")) { List<ServerPlayer> players = nearbyPlayers(sponsor, incarnation); draft.target = players.isEmpty() ? incarnation.getGameProfile().getName() : players.getFirst().getGameProfile().getName(); }
        else if (objective.equals("protect_block")) { BlockPos pos = sponsor.blockPosition().below(); draft.target = pos.getX() + "," + pos.getY() + "," + pos.getZ() + "|" + BuiltInRegistries.BLOCK.getKey(sponsor.level().getBlockState(pos).getBlock()); }
        else draft.target = "";
    }

    /**
     * Picks the first valid reward target for the current reward type and resets its cursor. Types
     * without a case get an empty target.
     */
    private static void refreshRewardTarget(ServerPlayer sponsor, Draft draft) {
        draft.rewardTargetIndex = 0;
        if (draft.rewardType == Scenario.RewardType.ITEM) { ItemStack selected = readDraftReward(sponsor, draft.rewardItemStack); draft.rewardTarget = selected.isEmpty() ? "Open Reward Container" : BuiltInRegistries.ITEM.getKey(selected.getItem()).toString(); }
        else if (draft.rewardType == Scenario.RewardType.BUFF) { List<ResourceLocation> ids = effectIds(true); draft.rewardTarget = ids.isEmpty() ? "minecraft:strength" : ids.getFirst().toString(); }
        else if (draft.rewardType == Scenario.RewardType.PERMANENT_ABILITY) { List<ResourceLocation> ids = RegressorCommand.ownedSponsorAbilities(sponsor, false, false).stream().filter(id -> RegressorCommand.canBestowPermanentReward(sponsor, id)).toList(); draft.rewardTarget = ids.isEmpty() ? "" : ids.getFirst().toString(); }
        else if (draft.rewardType == Scenario.RewardType.TEMP_ABILITY || draft.rewardType == Scenario.RewardType.TEMP_RESISTANCE) { List<ResourceLocation> ids = RegressorCommand.ownedSponsorAbilities(sponsor, RegressorCommand.isNarrativeOrHigher(sponsor), RegressorCommand.isMythical(sponsor)).stream().filter(id -> RegressorCommand.canGrantTemporary(sponsor, id)).filter(id -> draft.rewardType == Scenario.RewardType.TEMP_ABILITY || RegressorCommand.isResistanceAbility(id)).toList(); draft.rewardTarget = ids.isEmpty() ? "" : ids.getFirst().toString(); }
        else draft.rewardTarget = "";
    }

    /**
     * Uses the first non-beneficial effect for DEBUFF and otherwise the incarnation's first
     * learned skill, falling back to an empty string.
     */
    private static void refreshPenaltyTarget(ServerPlayer incarnation, Draft draft) {
        draft.penaltyTargetIndex = 0;
        if (draft.penaltyType == Scenario.PenaltyType.DEBUFF) { List<ResourceLocation> ids = effectIds(false); draft.penaltyTarget = ids.isEmpty() ? "minecraft:weakness" : ids.getFirst().toString(); }
        else { List<ResourceLocation> skills = incarnationSkills(incarnation); draft.penaltyTarget = skills.isEmpty() ? "" : skills.getFirst().toString(); }
    }

    /**
     * Lists the objectives whose target is one of the incarnation's learned skills.
     */
    private static boolean needsSkill(String objective) { return objective.equals("master_skill") || objective.equals("disabled_skill") || objective.equals("use_skill") || objective.equals("kill_with_skill") || objective.equals("no_skill"); }

    /**
     * Collects the incarnation's learned skill ids, skips null ids, and sorts them by full id so
     * that cycling order is stable.
     */
    private static List<ResourceLocation> incarnationSkills(ServerPlayer incarnation) {
        List<ResourceLocation> result = new ArrayList<>();
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(incarnation).getLearnedSkills()) if (skill.getSkillId() != null) result.add(skill.getSkillId());
        result.sort(Comparator.comparing(ResourceLocation::toString));
        return result;
    }

    /**
     * Reads the global entity-type registry rather than entities in the world, sorted by full id.
     */
    private static List<ResourceLocation> nearbyEntityTypes(ServerPlayer sponsor) {
        // Only entity types from these namespaces are offered; players are excluded.
        Set<String> namespaces = Set.of("minecraft", "tensura", "tensura_neb");
        return BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> namespaces.contains(id.getNamespace()))
                .filter(id -> !id.getPath().equals("player"))
                .sorted(Comparator.comparing(ResourceLocation::toString)).toList();
    }

    /**
     * Returns player names in the same nearest-first order as nearbyPlayers.
     */
    private static List<String> duelTargets(ServerPlayer sponsor, ServerPlayer incarnation) { List<String> result=new ArrayList<>(); for(ServerPlayer player:nearbyPlayers(sponsor,incarnation)) result.add(player.getGameProfile().getName()); return result; }

    /**
     * Splits registered effects by isBeneficial. With false, any effect that is not beneficial
     * qualifies.
     */
    private static List<ResourceLocation> effectIds(boolean beneficial) { return BuiltInRegistries.MOB_EFFECT.keySet().stream().filter(id -> { MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(id); return effect != null && effect.isBeneficial() == beneficial; }).sorted(Comparator.comparing(ResourceLocation::toString)).toList(); }

    /**
     * Lists online players other than the sponsor and the incarnation, nearest to the sponsor
     * first by squared distance.
     */
    private static List<ServerPlayer> nearbyPlayers(ServerPlayer sponsor, ServerPlayer incarnation) { return sponsor.getServer().getPlayerList().getPlayers().stream().filter(player -> !player.getUUID().equals(sponsor.getUUID()) && !player.getUUID().equals(incarnation.getUUID())).sorted(Comparator.comparingDouble(sponsor::distanceToSqr)).toList(); }

    /**
     * Builds a fresh mutable list on each call. TEMP_RESISTANCE is appended only for grade 2 or
     * higher.
     */
    private static List<Scenario.RewardType> allowedRewards(ServerPlayer sponsor) { List<Scenario.RewardType> values=new ArrayList<>(List.of(Scenario.RewardType.EP,Scenario.RewardType.MP,Scenario.RewardType.ITEM,Scenario.RewardType.EXPERIENCE,Scenario.RewardType.BUFF,Scenario.RewardType.COOLDOWN_RESET,Scenario.RewardType.HEAL,Scenario.RewardType.BARRIER,Scenario.RewardType.TEMP_ABILITY,Scenario.RewardType.PERMANENT_ABILITY)); if(RegressorCommand.constellationGrade(sponsor)>=2)values.add(Scenario.RewardType.TEMP_RESISTANCE); return values; }

    /**
     * Grade 3 or higher allows up to MYTHICAL, grade 2 up to NARRATIVE, and anything lower up to
     * HISTORICAL.
     */
    private static int maximumDifficultyOrdinal(int grade) { return grade>=3?Scenario.Difficulty.MYTHICAL.ordinal():grade>=2?Scenario.Difficulty.NARRATIVE.ordinal():Scenario.Difficulty.HISTORICAL.ordinal(); }

    /**
     * An empty list always gives 0, so callers must check isEmpty() before using the index.
     * Otherwise floorMod wraps, so 0 with -1 on size 5 gives 4.
     */
    private static int cycleIndex(int current, int direction, int size) { return size <= 0 ? 0 : Math.floorMod(current + direction, size); }

    /**
     * Steps through the enum's declaration order with wrap-around in either direction.
     */
    private static <E extends Enum<E>> E cycle(E[] values, E current, int direction) { return values[Math.floorMod(current.ordinal() + direction, values.length)]; }

    /**
     * Matching ignores case because the name is upper-cased with Locale.ROOT. An empty, unknown or
     * null name is caught and gives the fallback.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String raw, E fallback) {
        try { return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT)); } catch (RuntimeException ignored) { return fallback; }
    }
}
