/*
 * Keeps a sponsor player's contract state in the player's persistent NBT: bound incarnation UUIDs,
 * a chosen incarnation, probability, faith, quest and scenario counters, unlocked titles and
 * once-per-day allowances. Nearly every value sits in one sub-tag read with data() and written
 * back with save(), so each mutator reads the sub-tag, edits it, then saves it. Probability is
 * different: when the player has a reader-like skill, the value lives on that skill, and any
 * amount left in NBT is moved over on the next read. Counter-changing methods finish by calling
 * evaluateTitles or unlockTitle, so titles unlock as soon as a threshold is crossed.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryTitleDefinition;
import com.jz.jeremistensura.story.StoryTitleRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder: the private constructor stops instances, and all state comes from the
 * ServerPlayer passed in.
 */
public final class ConstellationData {
    /**
     * Key of the sub-tag in the player's root persistent data that holds every PD_ key below.
     */
    public static final String PLAYER_PERSISTED = "PlayerPersisted";
    public static final String PD_INCARNATIONS = "JeremisConstellationIncarnations";
    public static final String PD_CHOSEN = "JeremisConstellationChosenIncarnation";
    public static final String PD_PROBABILITY = "JeremisConstellationProbability";
    public static final String PD_FAITH = "JeremisConstellationFaith";
    public static final String PD_COMPLETED_QUESTS = "JeremisConstellationCompletedQuests";
    public static final String PD_FAILED_QUESTS = "JeremisConstellationFailedQuests";
    public static final String PD_DOKKAEBI_HOSTED_SCENARIOS = "JeremisDokkaebiHostedScenarios";
    public static final String PD_DOKKAEBI_FAILED_HOSTED_SCENARIOS = "JeremisDokkaebiFailedHostedScenarios";
    /**
     * ROOT_ keys are written straight into the root persistent tag, beside the sub-tag rather than
     * inside it, so they keep a second copy of the scenario counters.
     */
    private static final String ROOT_DOKKAEBI_HOSTED_SCENARIOS = "JeremisDokkaebiHostedScenariosPermanent";
    private static final String ROOT_DOKKAEBI_FAILED_HOSTED_SCENARIOS = "JeremisDokkaebiFailedHostedScenariosPermanent";
    public static final String PD_REWARDED_EP = "JeremisConstellationRewardedEP";
    public static final String PD_TITLE_UNLOCKS = "JeremisConstellationTitles";
    public static final String PD_DISPLAY_TITLE = "JeremisConstellationDisplayTitle";
    public static final String PD_LAST_MESSAGE_TICK = "JeremisConstellationLastMessageTick";
    /**
     * The daily keys below store the game day plus one, and PD_DAILY_KILL_BONUS holds the amount
     * earned on that stored day.
     */
    public static final String PD_DAILY_BESTOWAL_DISCOUNT_DAY = "JeremisConstellationBestowalDiscountDay";
    public static final String PD_DAILY_FREE_INTERVENTION_DAY = "JeremisConstellationFreeInterventionDay";
    public static final String PD_DAILY_KILL_BONUS_DAY = "JeremisConstellationKillBonusDay";
    public static final String PD_DAILY_KILL_BONUS = "JeremisConstellationKillBonus";
    public static final String PD_CONTRACT_START_DAY = "JeremisConstellationContractStartDay";
    public static final String PD_LAST_HP_WARNING = "JeremisConstellationLastHPWarning";
    public static final String PD_FATAL_SURVIVALS = "JeremisConstellationFatalSurvivals";
    public static final String PD_MILLION_EP_INCARNATIONS = "JeremisConstellationMillionEPIncarnations";

    private ConstellationData() {}

    /**
     * When the sub-tag is missing this returns a new detached tag, so edits to it persist only
     * once save() is called; every mutator here does that.
     */
    public static CompoundTag data(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED) ? root.getCompound(PLAYER_PERSISTED) : new CompoundTag();
    }

    /**
     * Replaces the whole sub-tag, so callers must pass the tag they got from data() with all its
     * existing keys.
     */
    public static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }


    /**
     * Parses the semicolon-joined UUID string in stored order, and silently drops entries that are
     * not valid UUIDs.
     */
    public static Set<UUID> incarnations(ServerPlayer sponsor) {
        Set<UUID> result = new LinkedHashSet<>();
        String raw = data(sponsor).getString(PD_INCARNATIONS);
        if (raw.isBlank()) return result;
        for (String s : raw.split(";")) {
            try {
                if (!s.isBlank()) result.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    /**
     * A duplicate UUID returns before anything is written; the contract start day (dayTime /
     * 24000) is set only if none exists, so adding later incarnations keeps the original start.
     */
    public static void addIncarnation(ServerPlayer sponsor, UUID incarnation) {
        Set<UUID> values = incarnations(sponsor);
        if (!values.add(incarnation)) return;
        CompoundTag data = data(sponsor);
        data.putString(PD_INCARNATIONS, join(values));
        if (!data.contains(PD_CONTRACT_START_DAY)) {
            data.putLong(PD_CONTRACT_START_DAY, sponsor.level().getDayTime() / 24000L);
        }
        save(sponsor, data);
    }

    /**
     * Also clears the chosen slot if it pointed at this UUID, and removes the start day once the
     * set is empty, so the next addIncarnation restarts the 100-day clock checked in
     * evaluateTitles.
     */
    public static void removeIncarnation(ServerPlayer sponsor, UUID incarnation) {
        Set<UUID> values = incarnations(sponsor);
        if (!values.remove(incarnation)) return;
        CompoundTag data = data(sponsor);
        data.putString(PD_INCARNATIONS, join(values));
        if (data.hasUUID(PD_CHOSEN) && incarnation.equals(data.getUUID(PD_CHOSEN))) {
            data.remove(PD_CHOSEN);
        }
        if (values.isEmpty()) {
            data.remove(PD_CONTRACT_START_DAY);
        }
        save(sponsor, data);
    }

    public static boolean isChosen(ServerPlayer sponsor, UUID incarnation) {
        CompoundTag data = data(sponsor);
        return data.hasUUID(PD_CHOSEN) && incarnation.equals(data.getUUID(PD_CHOSEN));
    }

    /**
     * Returns null when nothing has been chosen.
     */
    public static UUID chosen(ServerPlayer sponsor) {
        CompoundTag data = data(sponsor);
        return data.hasUUID(PD_CHOSEN) ? data.getUUID(PD_CHOSEN) : null;
    }

    /**
     * Overwrites the chosen slot with the given UUID without checking it against incarnations().
     */
    public static void choose(ServerPlayer sponsor, UUID incarnation) {
        CompoundTag data = data(sponsor);
        data.putUUID(PD_CHOSEN, incarnation);
        save(sponsor, data);
    }

    /**
     * Null sponsors read as 0; without a reader skill the NBT value is clamped to at least 0, with
     * NaN or infinity read as 0.
     */
    public static double probability(ServerPlayer sponsor) {
        if (sponsor == null) return 0.0;

        Optional<ManasSkillInstance> reader = ReaderSkill.getReaderLike(sponsor);

        if (reader.isPresent()) {
            // Moves any probability still kept in player data over to the reader skill.
            CompoundTag data = data(sponsor);
            // Example: a stored 250 with a reader present is added to the skill, the key is
            // removed, and the skill total is returned; a stored NaN is just deleted.
            double rawStored = data.getDouble(PD_PROBABILITY);
            double stored = Double.isFinite(rawStored)
                    ? Math.max(0.0, rawStored)
                    : 0.0;

            if (stored > 0.0) {
                ReaderSkill.addProbability(reader.get(), stored);
                data.remove(PD_PROBABILITY);
                save(sponsor, data);
            } else if (!Double.isFinite(rawStored)) {
                data.remove(PD_PROBABILITY);
                save(sponsor, data);
            }

            return ReaderSkill.getProbability(reader.get());
        }

        double value = data(sponsor).getDouble(PD_PROBABILITY);
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    /**
     * A non-finite value keeps the previous amount and a negative one becomes 0; previous is read
     * first, which also triggers the migration in probability().
     */
    public static void setProbability(ServerPlayer sponsor, double value) {
        if (sponsor == null) return;
        double previous = probability(sponsor);
        double safeValue = Double.isFinite(value) ? Math.max(0, value) : previous;
        Optional<ManasSkillInstance> reader = ReaderSkill.getReaderLike(sponsor);

        // With a reader, the skill becomes the only store, so the NBT key is deleted to keep a
        // later migration from adding the amount twice.
        if (reader.isPresent()) {
            ReaderSkill.setProbability(reader.get(), safeValue);

            CompoundTag data = data(sponsor);
            data.remove(PD_PROBABILITY);
            save(sponsor, data);
            fireProbabilitySpent(sponsor, previous, safeValue);
            return;
        }

        CompoundTag data = data(sponsor);
        data.putDouble(PD_PROBABILITY, safeValue);
        save(sponsor, data);
        fireProbabilitySpent(sponsor, previous, safeValue);
    }


    /**
     * Fires only on a decrease, with the amount spent as the value; e.g. 120 going to 80
     * dispatches PROBABILITY_SPENT with 40.
     */
    private static void fireProbabilitySpent(ServerPlayer sponsor, double previous, double value) {
        if (value < previous) {
            StoryEventDispatcher.dispatch(
                    StoryEventContext.builder(
                                    StoryEventType.PROBABILITY_SPENT,
                                    sponsor)
                            .value(previous - Math.max(0.0, value))
                            .build());
        }
    }

    /**
     * Gains are scaled by the race multiplier and costs by the story-effect multiplier; e.g. +100
     * with a 1.5 multiplier adds 150. The second finiteness check catches a product that
     * overflowed.
     */
    public static void addProbability(ServerPlayer sponsor, double value) {
        if (sponsor == null || !Double.isFinite(value)) return;

        if (value > 0.0) {
            value *= DokkaebiRace.probabilityGainMultiplier(sponsor);
        }
        if (value < 0.0) {
            value *= StoryEffectManager.probabilityCostMultiplier(sponsor);
        }

        if (!Double.isFinite(value)) return;
        setProbability(sponsor, probability(sponsor) + value);
    }

    /**
     * Same as addProbability but with neither multiplier applied.
     */
    public static void addProbabilityRaw(ServerPlayer sponsor, double value) {
        if (sponsor == null || !Double.isFinite(value)) return;
        setProbability(sponsor, probability(sponsor) + value);
    }

    public static double faith(ServerPlayer sponsor) {
        if (sponsor == null) return 0.0;
        double value = data(sponsor).getDouble(PD_FAITH);
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    /**
     * Faith is floored at 0, so 30 plus -50 stores 0; a sum that overflows keeps the current value
     * instead.
     */
    public static void addFaith(ServerPlayer sponsor, double value) {
        if (sponsor == null || !Double.isFinite(value)) return;
        CompoundTag data = data(sponsor);
        double current = data.getDouble(PD_FAITH);
        if (!Double.isFinite(current)) current = 0.0;
        double updated = current + value;
        data.putDouble(PD_FAITH, Double.isFinite(updated) ? Math.max(0.0, updated) : current);
        save(sponsor, data);
    }

    /**
     * Negative stored counts read as 0, and a null sponsor also reads as 0.
     */
    public static int completedQuests(ServerPlayer sponsor) {
        return sponsor == null ? 0 : Math.max(0, data(sponsor).getInt(PD_COMPLETED_QUESTS));
    }

    public static int failedQuests(ServerPlayer sponsor) {
        return sponsor == null ? 0 : Math.max(0, data(sponsor).getInt(PD_FAILED_QUESTS));
    }


    /**
     * Returns the larger of the sub-tag and root copies, and raises the root copy to match; e.g.
     * sub-tag 7 and root 4 returns 7 and writes 7 to root.
     */
    public static int dokkaebiHostedScenarios(ServerPlayer sponsor) {
        if (sponsor == null) return 0;
        int persisted = data(sponsor).getInt(PD_DOKKAEBI_HOSTED_SCENARIOS);
        int permanent = sponsor.getPersistentData().getInt(ROOT_DOKKAEBI_HOSTED_SCENARIOS);
        int value = Math.max(0, Math.max(persisted, permanent));
        if (permanent != value) {
            sponsor.getPersistentData().putInt(ROOT_DOKKAEBI_HOSTED_SCENARIOS, value);
        }
        return value;
    }

    public static int dokkaebiFailedHostedScenarios(ServerPlayer sponsor) {
        if (sponsor == null) return 0;
        int persisted = data(sponsor).getInt(PD_DOKKAEBI_FAILED_HOSTED_SCENARIOS);
        int permanent = sponsor.getPersistentData().getInt(ROOT_DOKKAEBI_FAILED_HOSTED_SCENARIOS);
        int value = Math.max(0, Math.max(persisted, permanent));
        if (permanent != value) {
            sponsor.getPersistentData().putInt(ROOT_DOKKAEBI_FAILED_HOSTED_SCENARIOS, value);
        }
        return value;
    }

    /**
     * Increments in long arithmetic and caps at Integer.MAX_VALUE, then writes both copies so they
     * agree.
     */
    public static void recordDokkaebiHostedCompletion(ServerPlayer sponsor) {
        if (sponsor == null) return;
        int next = (int) Math.min(Integer.MAX_VALUE, dokkaebiHostedScenarios(sponsor) + 1L);
        CompoundTag data = data(sponsor);
        data.putInt(PD_DOKKAEBI_HOSTED_SCENARIOS, next);
        sponsor.getPersistentData().putInt(ROOT_DOKKAEBI_HOSTED_SCENARIOS, next);
        save(sponsor, data);
    }

    /**
     * Same double write and cap as the completion counter, applied to the failure counter.
     */
    public static void recordDokkaebiHostedFailure(ServerPlayer sponsor) {
        if (sponsor == null) return;
        int next = (int) Math.min(Integer.MAX_VALUE, dokkaebiFailedHostedScenarios(sponsor) + 1L);
        CompoundTag data = data(sponsor);
        data.putInt(PD_DOKKAEBI_FAILED_HOSTED_SCENARIOS, next);
        sponsor.getPersistentData().putInt(ROOT_DOKKAEBI_FAILED_HOSTED_SCENARIOS, next);
        save(sponsor, data);
    }

    /**
     * Alias of dokkaebiHostedScenarios, so it also repairs the root copy.
     */
    public static int dokkaebiHostedProgress(ServerPlayer sponsor) {
        return dokkaebiHostedScenarios(sponsor);
    }

    public static int dokkaebiFailedHostedProgress(ServerPlayer sponsor) {
        return dokkaebiFailedHostedScenarios(sponsor);
    }

    /**
     * Both copies must be cleared here, since the max() read would otherwise bring back whichever
     * one was left; a separate root-level counter key is removed as well.
     */
    public static void resetDokkaebiProgress(ServerPlayer sponsor) {
        if (sponsor == null) return;
        CompoundTag data = data(sponsor);
        data.remove(PD_DOKKAEBI_HOSTED_SCENARIOS);
        data.remove(PD_DOKKAEBI_FAILED_HOSTED_SCENARIOS);
        save(sponsor, data);
        CompoundTag root = sponsor.getPersistentData();
        root.remove(ROOT_DOKKAEBI_HOSTED_SCENARIOS);
        root.remove(ROOT_DOKKAEBI_FAILED_HOSTED_SCENARIOS);
        root.remove("JeremisDokkaebiEggRawChickenCount");
    }

    /**
     * The counters are saved before addProbability and addFaith re-read the sub-tag, so their
     * writes do not overwrite the increment. A mythical quest gives 1000 probability (before
     * multipliers) and 1000 faith; any other quest gives 100 and 50.
     */
    public static void recordQuestCompletion(ServerPlayer sponsor, double rewardEp, boolean mythical) {
        if (sponsor == null) return;
        CompoundTag data = data(sponsor);
        data.putInt(PD_COMPLETED_QUESTS, saturatingIncrement(data.getInt(PD_COMPLETED_QUESTS)));
        addFiniteNonNegative(data, PD_REWARDED_EP, rewardEp);
        save(sponsor, data);

        addProbability(sponsor, mythical ? 1000.0 : 100.0);
        addFaith(sponsor, mythical ? 1000.0 : 50.0);
        // Runs last so title thresholds see the new counts.
        evaluateTitles(sponsor);
    }

    /**
     * Zero, negative or non-finite amounts are ignored without writing anything.
     */
    public static void recordRewardedEp(ServerPlayer sponsor, double amount) {
        if (sponsor == null || !Double.isFinite(amount) || amount <= 0.0) return;
        CompoundTag data = data(sponsor);
        addFiniteNonNegative(data, PD_REWARDED_EP, amount);
        save(sponsor, data);
        evaluateTitles(sponsor);
    }

    public static void recordQuestFailure(ServerPlayer sponsor) {
        if (sponsor == null) return;
        CompoundTag data = data(sponsor);
        data.putInt(PD_FAILED_QUESTS, saturatingIncrement(data.getInt(PD_FAILED_QUESTS)));
        save(sponsor, data);
        evaluateTitles(sponsor);
    }

    /**
     * The title unlocks at 100 survivals; later calls call unlockTitle again, which ignores
     * duplicates.
     */
    public static void recordFatalSurvival(ServerPlayer sponsor) {
        if (sponsor == null) return;
        CompoundTag data = data(sponsor);
        int value = saturatingIncrement(data.getInt(PD_FATAL_SURVIVALS));
        data.putInt(PD_FATAL_SURVIVALS, value);
        save(sponsor, data);
        if (value >= 100) unlockTitle(sponsor, "One Who Defied Death");
    }

    /**
     * Each distinct incarnation counts once, so a repeated UUID returns early, and the third
     * distinct one unlocks the title.
     */
    public static void recordMillionEpIncarnation(ServerPlayer sponsor, UUID incarnation) {
        CompoundTag data = data(sponsor);
        Set<UUID> values = parseUuidSet(data.getString(PD_MILLION_EP_INCARNATIONS));
        if (!values.add(incarnation)) return;
        data.putString(PD_MILLION_EP_INCARNATIONS, join(values));
        save(sponsor, data);
        if (values.size() >= 3) unlockTitle(sponsor, "Maker of Kings");
    }

    public static double rewardedEp(ServerPlayer sponsor) {
        if (sponsor == null) return 0.0;
        double value = data(sponsor).getDouble(PD_REWARDED_EP);
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    /**
     * Titles are stored as one semicolon-joined string, and the returned set keeps their unlock
     * order.
     */
    public static Set<String> titles(ServerPlayer sponsor) {
        Set<String> result = new LinkedHashSet<>();
        String raw = data(sponsor).getString(PD_TITLE_UNLOCKS);
        if (!raw.isBlank()) {
            for (String value : raw.split(";")) if (!value.isBlank()) result.add(value);
        }
        return result;
    }

    /**
     * Null, blank or already unlocked titles change nothing and skip the save.
     */
    public static void unlockTitle(ServerPlayer sponsor, String title) {
        if (title == null || title.isBlank()) return;
        Set<String> values = titles(sponsor);
        if (!values.add(title)) return;
        CompoundTag data = data(sponsor);
        data.putString(PD_TITLE_UNLOCKS, String.join(";", values));
        save(sponsor, data);
    }

    /**
     * Null, blank or "none" (in any case) clears the shown title and always returns true. Any
     * other title must match an unlocked one, ignoring case, and the stored spelling is the
     * unlocked one.
     */
    public static boolean displayTitle(ServerPlayer sponsor, String title) {
        if (title == null || title.isBlank() || title.equalsIgnoreCase("none")) {
            CompoundTag data = data(sponsor);
            data.remove(PD_DISPLAY_TITLE);
            save(sponsor, data);
            return true;
        }

        String canonical = titles(sponsor).stream()
                .filter(value -> value.equalsIgnoreCase(title))
                .findFirst()
                .orElse(null);

        if (canonical == null) return false;

        // The story-system title is cleared and its effects reapplied because displayedTitle
        // prefers that title; without this the constellation title would stay hidden.
        var storyData = PlayerStoryData.get(sponsor);
        storyData.setDisplayedTitle(null);
        storyData.save();
        StoryEffectManager.reapply(sponsor);

        CompoundTag data = data(sponsor);
        data.putString(PD_DISPLAY_TITLE, canonical);
        save(sponsor, data);
        return true;
    }

    /**
     * A title the story registry can resolve wins; otherwise the constellation title is returned,
     * which is the empty string when the key is absent.
     */
    public static String displayedTitle(ServerPlayer sponsor) {
        StoryTitleDefinition storyTitle = StoryTitleRegistry.get(
                PlayerStoryData.get(sponsor).displayedTitle()).orElse(null);
        if (storyTitle != null) return storyTitle.name();

        return data(sponsor).getString(PD_DISPLAY_TITLE);
    }

    /**
     * Negative input restarts from 0, so -5 gives 1, and Integer.MAX_VALUE stays at
     * Integer.MAX_VALUE.
     */
    private static int saturatingIncrement(int value) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, value) + 1L);
    }

    /**
     * Negative or non-finite stored values restart at 0, and a sum that overflows is pinned to
     * Double.MAX_VALUE.
     */
    private static void addFiniteNonNegative(CompoundTag data, String key, double amount) {
        if (data == null || key == null || !Double.isFinite(amount) || amount <= 0.0) return;
        double current = data.getDouble(key);
        if (!Double.isFinite(current) || current < 0.0) current = 0.0;
        double updated = current + amount;
        data.putDouble(key, Double.isFinite(updated) ? updated : Double.MAX_VALUE);
    }

    /**
     * Checks each threshold every time; unlockTitle ignores titles already held, so repeated calls
     * are harmless.
     */
    public static void evaluateTitles(ServerPlayer sponsor) {
        if (completedQuests(sponsor) >= 100) unlockTitle(sponsor, "Collector of Stories");
        if (failedQuests(sponsor) >= 50) unlockTitle(sponsor, "Cruel Constellation");
        if (rewardedEp(sponsor) >= 10_000_000.0) unlockTitle(sponsor, "Benevolent Constellation");
        CompoundTag data = data(sponsor);
        long start = data.getLong(PD_CONTRACT_START_DAY);
        long current = sponsor.level().getDayTime() / 24000L;
        // contains() is needed because getLong reads an absent start day as 0, which would count
        // every day from the world's start.
        if (data.contains(PD_CONTRACT_START_DAY) && current - start >= 100L) {
            unlockTitle(sponsor, "Watcher Beyond the Stars");
        }
    }

    /**
     * Example: alias "Star" with title "Maker of Kings" gives "Star: Maker of Kings"; a blank
     * alias gives the title alone.
     */
    public static String decorateAlias(ServerPlayer sponsor, String alias) {
        String title = displayedTitle(sponsor);
        if (title.isBlank()) return alias;
        if (alias == null || alias.isBlank()) return title;
        return alias + ": " + title;
    }

    /**
     * Returns true once per game day (dayTime / 24000) and records the day; e.g. dayTime 50000 is
     * day 2, stored as 3.
     */
    public static boolean consumeDailyBestowalDiscount(ServerPlayer sponsor) {
        long day = sponsor.level().getDayTime() / 24000L;
        CompoundTag data = data(sponsor);
        // Days are stored as day + 1 so the missing-tag default of 0 never matches day 0.
        if (data.getLong(PD_DAILY_BESTOWAL_DISCOUNT_DAY) == day + 1L) return false;
        data.putLong(PD_DAILY_BESTOWAL_DISCOUNT_DAY, day + 1L);
        save(sponsor, data);
        return true;
    }

    /**
     * Read-only check: true when the discount has not been used yet today.
     */
    public static boolean hasDailyBestowalDiscount(ServerPlayer sponsor) {
        long day = sponsor.level().getDayTime() / 24000L;
        return data(sponsor).getLong(PD_DAILY_BESTOWAL_DISCOUNT_DAY) != day + 1L;
    }

    /**
     * Same once-per-day scheme as the bestowal discount, using its own key.
     */
    public static boolean consumeFreeChosenIntervention(ServerPlayer sponsor) {
        long day = sponsor.level().getDayTime() / 24000L;
        CompoundTag data = data(sponsor);
        if (data.getLong(PD_DAILY_FREE_INTERVENTION_DAY) == day + 1L) return false;
        data.putLong(PD_DAILY_FREE_INTERVENTION_DAY, day + 1L);
        save(sponsor, data);
        return true;
    }

    /**
     * The first call on a new day resets the running total. Grants are capped at 50,000 per day,
     * so with 48,000 earned a request for 5,000 returns 2,000; negative requests return 0.
     */
    public static double grantKillShare(ServerPlayer sponsor, double amount) {
        long day = sponsor.level().getDayTime() / 24000L;
        CompoundTag data = data(sponsor);
        if (data.getLong(PD_DAILY_KILL_BONUS_DAY) != day + 1L) {
            data.putLong(PD_DAILY_KILL_BONUS_DAY, day + 1L);
            data.putDouble(PD_DAILY_KILL_BONUS, 0.0);
        }
        double earned = data.getDouble(PD_DAILY_KILL_BONUS);
        double accepted = Math.max(0.0, Math.min(amount, 50_000.0 - earned));
        if (accepted > 0.0) data.putDouble(PD_DAILY_KILL_BONUS, earned + accepted);
        save(sponsor, data);
        return accepted;
    }

    /**
     * Writes the set in iteration order with ';' between entries and none at the end, the format
     * incarnations() and parseUuidSet read back.
     */
    private static String join(Set<UUID> values) {
        StringBuilder builder = new StringBuilder();
        for (UUID value : values) {
            if (!builder.isEmpty()) builder.append(';');
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Parses the same way as incarnations() but from a given string; null or blank gives an empty
     * set, and malformed entries are dropped.
     */
    private static Set<UUID> parseUuidSet(String raw) {
        Set<UUID> result = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) return result;
        for (String value : raw.split(";")) {
            try {
                if (!value.isBlank()) result.add(UUID.fromString(value));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }
}
