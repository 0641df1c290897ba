/*
 * Decides whether and how a server player awakens as a Constellation or Demon King, and keeps that
 * state consistent afterwards. Requirements are gathered from the player's Story data and merged
 * with admin-set progress overrides; the awakening entry points check them, consume foreign
 * fragments and hand off to awaken, which writes alignment, modifier and grade data and then
 * evolves resistances, race and aura. All cosmic state lives in a copied PlayerPersisted compound
 * that each helper reads with persisted and writes back whole with save, so a later save
 * overwrites an earlier copy. tick, kill and death hooks advance grades, Demon King ranks, the
 * kill streak and bonus EP.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.race.CosmicPlayerRace;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.PlayerRaceStats;
import com.jz.jeremistensura.race.TranscendenceManager;
import com.jz.jeremistensura.race.TranscendentRace;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModRaces;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.story.GiantStoryDefinition;
import com.jz.jeremistensura.story.GiantStoryRegistry;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryCategory;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryGrade;
import com.jz.jeremistensura.story.StoryRegistry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Centralized rules for Constellation and Demon King awakenings. */
public final class CosmicAwakeningManager {
    /**
     * Keys inside the PlayerPersisted sub-compound, except EP_BONUS_GUARD, which
     * grantCosmicEpBonus stores directly on the root persistent data.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String ALIGNMENT = "JeremisCosmicAlignment";
    private static final String MODIFIER = "JeremisCosmicModifier";
    private static final String NOTICE_GRADE = "JeremisCosmicNoticeGrade";
    private static final String MYTHICAL_REROLL = "JeremisCosmicMythicalModifierReroll";
    private static final String DEMON_KILL_STREAK = "JeremisDemonKingFiveMillionKillStreak";
    private static final String COMPLETED_STORY_PROGRESS = "JeremisConstellationCompletedStoryProgress";
    private static final String LEGENDARY_STORY_PROGRESS = "JeremisConstellationLegendaryStoryProgress";
    private static final String MYTHICAL_STORY_PROGRESS = "JeremisConstellationMythicalStoryProgress";
    private static final String FOREIGN_FRAGMENT_PROGRESS = "JeremisCosmicForeignFragmentProgress";
    private static final String AWAKENED_FROM_PLAYER = "JeremisCosmicPlayerLineage";
    private static final String EP_BONUS_GUARD = "JeremisCosmicEpBonusGuard";

    /**
     * EP thresholds: DEMON_KING_EP gates Demon King awakening, while NARRATIVE_EP and MYTHICAL_EP
     * split awakened players into grades by max EP.
     */
    public static final double DEMON_KING_EP = 7_500_000.0D;
    public static final double NARRATIVE_EP = 50_000_000.0D;
    public static final double MYTHICAL_EP = 125_000_000.0D;
    public static final int CONSTELLATION_FRAGMENTS = 10;
    public static final int DEMON_KING_FRAGMENTS = 25;
    public static final int DEMON_KING_KILLS = 5;
    public static final double DEMON_KING_VICTIM_EP = 5_000_000.0D;

    /**
     * A story whose categories fall in both EVIL and GOOD counts toward both totals, so the two
     * counts can overlap.
     */
    private static final Set<StoryCategory> EVIL = EnumSet.of(
            StoryCategory.BETRAYAL,
            StoryCategory.DESTRUCTION,
            StoryCategory.MONSTER
    );
    private static final Set<StoryCategory> GOOD = EnumSet.of(
            StoryCategory.SACRIFICE,
            StoryCategory.LEADERSHIP,
            StoryCategory.DIVINITY,
            StoryCategory.MIRACLE,
            StoryCategory.LAW
    );

    /**
     * Each prefix is paired with a suffix by generateModifier, and the Demon King arrays are
     * chosen only for that alignment.
     */
    private static final String[] CONSTELLATION_PREFIX = {"Witness of", "Chronicler of", "Guardian of",
            "Reader of", "Architect of", "Pilgrim of"};
    private static final String[] CONSTELLATION_SUFFIX = {"the Unwritten Ending", "the Starlit Archive",
            "Tomorrow's Fable", "the Last Page", "the Azure Firmament", "the Unbroken Narrative"};
    private static final String[] DEMON_PREFIX = {"Tyrant of", "Devourer of", "Calamity of",
            "Sovereign of", "Executioner of", "Usurper of"};
    private static final String[] DEMON_SUFFIX = {"the Ruined Epilogue", "the Blackened Chronicle",
            "Fallen Stars", "the Final Scenario", "the Crimson Abyss", "the Broken Stream"};

    private CosmicAwakeningManager() {
    }

    /**
     * The constant name, not the display text, is what gets stored under ALIGNMENT and parsed back
     * by alignment().
     */
    public enum Alignment {
        NONE("Unawakened"),
        CONSTELLATION("Constellation"),
        DEMON_KING("Demon King");

        private final String display;

        Alignment(String display) {
            this.display = display;
        }

        public String display() {
            return this.display;
        }
    }

    /**
     * level orders the grades numerically so tick can compare the highest announced grade against
     * the current one.
     */
    public enum Grade {
        NONE(0, "Unranked"),
        HISTORICAL(1, "Historical-grade"),
        NARRATIVE(2, "Narrative-grade"),
        MYTHICAL(3, "Mythical-grade");

        private final int level;
        private final String display;

        Grade(int level, String display) {
            this.level = level;
            this.display = display;
        }

        public int level() {
            return this.level;
        }

        public String display() {
            return this.display;
        }
    }

    /**
     * Snapshot of awakening progress built by requirements(); the booleans only read these fields
     * and store nothing.
     */
    public record Requirements(
            int completedStories,
            int legendaryStories,
            int mythicalStories,
            int foreignFragments,
            int demonKingKills,
            double ep,
            int goodStories,
            int evilStories
    ) {
        /**
         * Needs 10 completed stories plus either one Mythical or five Legendary; for example 10
         * completed, 0 Mythical and 5 Legendary passes, while 10 completed, 0 Mythical and 4
         * Legendary fails.
         */
        public boolean storyRequirement() {
            return this.completedStories >= 10 && (this.mythicalStories >= 1 || this.legendaryStories >= 5);
        }

        public boolean constellationReady() {
            return storyRequirement() && this.foreignFragments >= CONSTELLATION_FRAGMENTS;
        }

        /**
         * Includes the Constellation check, so the 25-fragment test supersedes the 10-fragment one
         * and the story conditions still apply.
         */
        public boolean demonKingReady() {
            return constellationReady() && this.foreignFragments >= DEMON_KING_FRAGMENTS
                    && this.ep >= DEMON_KING_EP && this.demonKingKills >= DEMON_KING_KILLS;
        }
    }

    /**
     * A null player, a missing key or any text that is not a constant name falls back to NONE
     * rather than throwing.
     */
    public static Alignment alignment(ServerPlayer player) {
        if (player == null) {
            return Alignment.NONE;
        }
        // The stored name is upper-cased with the root locale before valueOf, so lower-case stored
        // text still parses.
        String raw = persisted(player).getString(ALIGNMENT);
        try {
            return Alignment.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Alignment.NONE;
        }
    }

    public static boolean isAwakened(ServerPlayer player) {
        return alignment(player) != Alignment.NONE;
    }

    public static boolean isConstellation(ServerPlayer player) {
        return alignment(player) == Alignment.CONSTELLATION;
    }

    public static boolean isDemonKing(ServerPlayer player) {
        return alignment(player) == Alignment.DEMON_KING;
    }

    /**
     * Grade depends only on current max EP, so it can also drop if EP falls; for example
     * 60,000,000 EP gives NARRATIVE and 130,000,000 gives MYTHICAL.
     */
    public static Grade grade(ServerPlayer player) {
        if (!isAwakened(player)) {
            return Grade.NONE;
        }

        // Negative EP is clamped to zero, which lands in HISTORICAL for any awakened player.
        double ep = Math.max(0.0D, EnergyHelper.getMaxEP(player));
        if (ep >= MYTHICAL_EP) {
            return Grade.MYTHICAL;
        }
        if (ep >= NARRATIVE_EP) {
            return Grade.NARRATIVE;
        }
        return Grade.HISTORICAL;
    }

    public static String gradeName(ServerPlayer player) {
        return grade(player).display();
    }

    public static int gradeLevel(ServerPlayer player) {
        return grade(player).level();
    }

    /**
     * Demon Kings use a red-to-black scale and everyone else an aqua-to-gold scale; unawakened
     * players get GRAY either way because their grade is NONE.
     */
    public static ChatFormatting gradeColor(ServerPlayer player) {
        if (isDemonKing(player)) {
            return switch (grade(player)) {
                case HISTORICAL -> ChatFormatting.RED;
                case NARRATIVE -> ChatFormatting.DARK_RED;
                case MYTHICAL -> ChatFormatting.BLACK;
                case NONE -> ChatFormatting.GRAY;
            };
        }
        return switch (grade(player)) {
            case HISTORICAL -> ChatFormatting.AQUA;
            case NARRATIVE -> ChatFormatting.DARK_AQUA;
            case MYTHICAL -> ChatFormatting.GOLD;
            case NONE -> ChatFormatting.GRAY;
        };
    }

    public static String modifier(ServerPlayer player) {
        if (player == null) {
            return "Unknown Star";
        }
        String value = persisted(player).getString(MODIFIER);
        // A blank stored modifier falls back to the account name, so a freshly cleared player
        // still has a display name.
        return value.isBlank() ? player.getGameProfile().getName() : value;
    }

    /**
     * Returns 0 for anyone who is not a Demon King or has no server, which is also the value tick
     * treats as absent from the rank table.
     */
    public static int demonKingRank(ServerPlayer player) {
        return player != null && player.getServer() != null && isDemonKing(player)
                ? DemonKingRankData.get(player.getServer()).rank(player.getUUID()) : 0;
    }

    /**
     * Counts only stories that still resolve in the registries, then raises each count to its
     * stored override; overrides can lift a value but never lower the counted one.
     */
    public static Requirements requirements(ServerPlayer player) {
        if (player == null) {
            return new Requirements(0, 0, 0, 0, 0, 0.0D, 0, 0);
        }

        PlayerStoryData data = PlayerStoryData.get(player);
        int completed = 0;
        int legendary = 0;
        int mythical = 0;
        int good = 0;
        int evil = 0;

        // Completed stories feed the completed, grade and morality totals, while awakened Giant
        // Stories below add to grade and morality counts but not to completed.
        for (ResourceLocation id : data.completedStories()) {
            StoryDefinition story = StoryRegistry.get(id).orElse(null);
            if (story == null) {
                continue;
            }
            completed++;
            if (story.grade() == StoryGrade.LEGENDARY) {
                legendary++;
            }
            if (story.grade() == StoryGrade.MYTHICAL) {
                mythical++;
            }
            if (story.categories().stream().anyMatch(GOOD::contains)) {
                good++;
            }
            if (story.categories().stream().anyMatch(EVIL::contains)) {
                evil++;
            }
        }

        for (ResourceLocation id : data.awakenedGiantStories()) {
            GiantStoryDefinition giant = GiantStoryRegistry.get(id).orElse(null);
            if (giant == null) {
                continue;
            }
            if (giant.originGrade().storyGrade() == StoryGrade.LEGENDARY) {
                legendary++;
            }
            if (giant.originGrade().storyGrade() == StoryGrade.MYTHICAL) {
                mythical++;
            }
            if (giant.categories().stream().anyMatch(GOOD::contains)) {
                good++;
            }
            if (giant.categories().stream().anyMatch(EVIL::contains)) {
                evil++;
            }
        }

        // Fragments whose original owner is this player are excluded, so only Story fragments from
        // others count as foreign.
        int fragments = data.fragmentRecords().stream()
                .filter(value -> !player.getUUID().equals(value.originalOwner()))
                .mapToInt(PlayerStoryData.FragmentRecord::count)
                .sum();
        CompoundTag progress = persisted(player);
        // Negative override values are clamped to zero before the max, so a corrupted negative
        // entry cannot reduce progress.
        completed = Math.max(completed, Math.max(0, progress.getInt(COMPLETED_STORY_PROGRESS)));
        legendary = Math.max(legendary, Math.max(0, progress.getInt(LEGENDARY_STORY_PROGRESS)));
        mythical = Math.max(mythical, Math.max(0, progress.getInt(MYTHICAL_STORY_PROGRESS)));
        fragments = Math.max(fragments, Math.max(0, progress.getInt(FOREIGN_FRAGMENT_PROGRESS)));

        return new Requirements(
                completed,
                legendary,
                mythical,
                fragments,
                Math.max(0, progress.getInt(DEMON_KILL_STREAK)),
                Math.max(0.0D, EnergyHelper.getMaxEP(player)),
                good,
                evil
        );
    }

    /**
     * Returns 1 on success and 0 on any refusal, with the reason shown to the player; fragments
     * are consumed only after every check passes.
     */
    public static int awakenConstellation(ServerPlayer player) {
        if (!baseAwakeningAllowed(player)) {
            return 0;
        }

        Requirements requirements = requirements(player);
        if (!requirements.constellationReady()) {
            return fail(player, "Constellation awakening requires 10 Stories, one Mythical or five Legendary Stories, and 10 foreign Story fragments.");
        }
        // Consumption can still fail after the readiness check, for example when a fragment
        // removal is refused, so its result is checked separately.
        if (!consumeForeignFragments(player, CONSTELLATION_FRAGMENTS)) {
            return fail(player, "The required foreign Story fragments could not be consumed.");
        }
        return awaken(player, Alignment.CONSTELLATION);
    }

    public static int awakenDemonKing(ServerPlayer player) {
        if (!baseAwakeningAllowed(player)) {
            return 0;
        }

        Requirements requirements = requirements(player);
        if (!requirements.demonKingReady()) {
            return fail(player, "Demon King awakening requires all Constellation conditions, 7,500,000 EP, 25 foreign fragments, and five uninterrupted kills of entities with at least 5,000,000 EP.");
        }
        if (!consumeForeignFragments(player, DEMON_KING_FRAGMENTS)) {
            return fail(player, "The required foreign Story fragments could not be consumed.");
        }
        return awaken(player, Alignment.DEMON_KING);
    }

    /**
     * Skips the Paid Service, True Hero and requirement checks and consumes no fragments, but
     * still honours the game rule, Dokkaebi and Transcendence blocks.
     */
    public static int forceAwaken(ServerPlayer player, Alignment next) {
        if (player == null || next == null || next == Alignment.NONE) {
            return 0;
        }
        if (!awakeningSystemEnabled(player)) {
            return fail(player, "Awakenings are disabled in this world.");
        }
        if (DokkaebiRace.currentStage(player) != null) {
            return fail(player, "Dokkaebis are part of the Bureau and may not awaken as Constellations or Demon Kings.");
        }
        if (!TranscendenceManager.canChooseCosmicRace(player)) {
            return fail(player, "A 7th-stage Transcendent has passed beyond Constellation and Demon King awakening.");
        }
        // Clearing first removes the player from the rank table and drops both auras before awaken
        // writes the new side.
        if (isAwakened(player)) {
            clearAwakening(player);
        }
        clearBaseAwakeningPaths(player);
        return awaken(player, next);
    }

    /**
     * Returns the value written, or the unchanged current value when nothing is written; because
     * requirements() takes the max of counted and stored values, setting a value below the counted
     * one has no visible effect.
     */
    public static int editProgress(ServerPlayer player, Alignment alignment, String metric,
                                   boolean add, int amount) {
        if (player == null || alignment == null || alignment == Alignment.NONE || metric == null) {
            return 0;
        }
        Requirements current = requirements(player);
        int currentValue = switch (metric) {
            case "completedStories" -> current.completedStories();
            case "legendaryStories" -> current.legendaryStories();
            case "mythicalStories" -> current.mythicalStories();
            case "foreignFragments" -> current.foreignFragments();
            case "fiveMillionKills" -> current.demonKingKills();
            default -> 0;
        };
        // The sum is done in long so adding to a large value cannot overflow; for example 999,999
        // plus 5 clamps to 1,000,000 and a negative request clamps to 0.
        long requested = add ? (long) currentValue + amount : amount;
        int next = (int) Math.max(0, Math.min(1_000_000, requested));
        CompoundTag data = persisted(player);
        switch (metric) {
            case "completedStories" -> data.putInt(COMPLETED_STORY_PROGRESS, next);
            case "legendaryStories" -> data.putInt(LEGENDARY_STORY_PROGRESS, next);
            case "mythicalStories" -> data.putInt(MYTHICAL_STORY_PROGRESS, next);
            case "foreignFragments" -> data.putInt(FOREIGN_FRAGMENT_PROGRESS, next);
            // Kill-streak edits apply only when the Demon King alignment is named; otherwise the
            // current value is returned and nothing is saved.
            case "fiveMillionKills" -> {
                if (alignment != Alignment.DEMON_KING) {
                    return currentValue;
                }
                data.putInt(DEMON_KILL_STREAK, next);
            }
            default -> {
                return currentValue;
            }
        }
        save(player, data);
        // The message goes to the action bar via the overlay flag, not to chat.
        player.displayClientMessage(Component.literal(alignment.display() + " " + metric + ": " + next)
                .withStyle(ChatFormatting.AQUA), true);
        return next;
    }

    /**
     * Granting delegates to forceAwaken; removing returns 1 only when the target side was actually
     * active and cleared.
     */
    public static int setAwakened(ServerPlayer player, Alignment target, boolean awakened) {
        if (player == null || target == null || target == Alignment.NONE) {
            return 0;
        }
        if (awakened) {
            return forceAwaken(player, target);
        }

        // Removing only one side must never erase a different active cosmic path.
        if (alignment(player) != target) {
            return 0;
        }
        clearAwakening(player);
        return 1;
    }

    public static boolean awakeningSystemEnabled(ServerPlayer player) {
        return player != null
                && player.level().getGameRules().getBoolean(ModGameRules.AWAKENINGS_ENABLED);
    }

    /**
     * Gate for the True Hero and True Demon Lord paths; returns false and strips the requested
     * branch when awakenings are off or the player is already cosmic, and otherwise closes only
     * the opposite branch.
     */
    public static boolean allowBaseAwakening(ServerPlayer player, boolean heroBranch) {
        if (player == null) {
            // A null player is allowed through, since there is no existence data to change.
            return true;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (!awakeningSystemEnabled(player) || isAwakened(player)) {
            // Disabled awakenings or a completed cosmic awakening block these world paths.
            if (heroBranch) {
                existence.setTrueHero(false);
            } else {
                existence.setTrueDemonLord(false);
            }
            existence.markDirty();
            // The failure message is shown for its side effect only; this method reports the
            // outcome through its own boolean.
            fail(player, !awakeningSystemEnabled(player)
                    ? "Awakenings are disabled in this world."
                    : "Your cosmic awakening permanently blocks True Hero and True Demon Lord awakening.");
            return false;
        }

        // Close the opposite branch.
        if (heroBranch) {
            existence.setDemonLordSeed(false);
            existence.setTrueDemonLord(false);
        } else {
            existence.setHeroEgg(false);
            existence.setTrueHero(false);
        }
        existence.markDirty();
        return true;
    }

    /**
     * Checks run in a fixed order and the first failing one supplies the message, so a disabled
     * world is reported before Paid Service, race or prior-awakening problems.
     */
    private static boolean baseAwakeningAllowed(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        if (!awakeningSystemEnabled(player)) {
            fail(player, "Awakenings are disabled in this world.");
            return false;
        }
        if (!PaidServiceManager.isActive(player)) {
            fail(player, "Cosmic awakening is unavailable until Paid Service begins.");
            return false;
        }
        if (DokkaebiRace.currentStage(player) != null) {
            fail(player, "Dokkaebis are part of the Bureau and may not awaken as Constellations or Demon Kings.");
            return false;
        }
        if (!TranscendenceManager.canChooseCosmicRace(player)) {
            fail(player, "A 7th-stage Transcendent has passed beyond Constellation and Demon King awakening.");
            return false;
        }
        if (isAwakened(player)) {
            fail(player, "You have already completed a cosmic awakening. Use the Fruit of Good and Evil to change sides.");
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Either completed True path blocks cosmic awakening, the mirror of the block applied in
        // allowBaseAwakening.
        if (existence.isTrueHero() || existence.isTrueDemonLord()) {
            fail(player, "True Hero and True Demon Lord awakenings permanently block cosmic awakening.");
            return false;
        }
        return true;
    }

    /**
     * Writes all cosmic keys in one save before the follow-up steps, because evolveSpecialRace,
     * reconcileAura and syncLegacyConstellationData read the alignment back from persisted data.
     */
    private static int awaken(ServerPlayer player, Alignment next) {
        clearBaseAwakeningPaths(player);

        CompoundTag data = persisted(player);
        // Progress overrides and the kill streak are used up by the awakening and removed so they
        // cannot carry over.
        clearProgressOverrides(data);
        data.putString(ALIGNMENT, next.name());
        data.putString(MODIFIER, generateModifier(player, next));
        // Starting the announced grade at HISTORICAL makes tick announce only later rises to
        // Narrative or Mythical.
        data.putInt(NOTICE_GRADE, Grade.HISTORICAL.level());
        data.putBoolean(AWAKENED_FROM_PLAYER, PlayerRaceStats.isPlayerRace(player));
        data.remove(MYTHICAL_REROLL);
        save(player, data);

        // Joining the rank table before the message lets demonKingRank report the new rank in it.
        if (next == Alignment.DEMON_KING && player.getServer() != null) {
            DemonKingRankData.get(player.getServer()).join(player.getUUID());
        }
        evolveResistances(player);
        evolveSpecialRace(player, next);
        reconcileAura(player);
        syncLegacyConstellationData(player);

        player.sendSystemMessage(Component.literal("The Star Stream recognizes " + modifier(player)
                        + " as a " + (next == Alignment.CONSTELLATION
                        ? "Historical-grade Constellation."
                        : "Historical-grade Demon King, rank #" + demonKingRank(player) + "."))
                .withStyle(gradeColor(player)));
        return 1;
    }

    /**
     * Requires strictly more evil than good stories; for example 3 evil against 3 good fails,
     * while 4 against 3 switches to Demon King.
     */
    public static int convertByMorality(ServerPlayer player) {
        if (!isConstellation(player)) {
            return fail(player, "Only a Constellation can fall through accumulated evil Stories.");
        }
        Requirements requirements = requirements(player);
        if (requirements.evilStories() <= requirements.goodStories()) {
            return fail(player, "Evil Stories must outnumber good Stories before the Star Stream recognizes a fall.");
        }
        return switchAlignment(player, Alignment.DEMON_KING, false);
    }

    /**
     * The held stack shrinks only outside creative mode and only when it really is the fruit, and
     * only after the switch succeeded.
     */
    public static boolean consumeFruit(ServerPlayer player, InteractionHand hand) {
        if (player == null || !isAwakened(player)) {
            return false;
        }
        Alignment next = isConstellation(player) ? Alignment.DEMON_KING : Alignment.CONSTELLATION;
        if (switchAlignment(player, next, true) == 0) {
            return false;
        }
        ItemStack held = player.getItemInHand(hand);
        if (!player.getAbilities().instabuild && held.is(ModItems.FRUIT_OF_GOOD_AND_EVIL.get())) {
            held.shrink(1);
        }
        return true;
    }

    /**
     * Returns 0 for an unawakened player or a switch to the current side; rank membership is moved
     * before the alignment is saved.
     */
    private static int switchAlignment(ServerPlayer player, Alignment next, boolean fruit) {
        Alignment old = alignment(player);
        if (old == Alignment.NONE || old == next) {
            return 0;
        }
        if (player.getServer() != null) {
            DemonKingRankData ranks = DemonKingRankData.get(player.getServer());
            if (old == Alignment.DEMON_KING) {
                ranks.leave(player.getUUID());
            }
            if (next == Alignment.DEMON_KING) {
                ranks.join(player.getUUID());
            }
        }

        CompoundTag data = persisted(player);
        data.putString(ALIGNMENT, next.name());
        data.putString(MODIFIER, generateModifier(player, next));
        save(player, data);
        // Runs after the save, because the lineage check and race switch look at the new side.
        preparePlayerLineageForManualEvolution(player, next);
        reconcileAura(player);
        syncLegacyConstellationData(player);
        player.sendSystemMessage(Component.literal((fruit ? "The Fruit of Good and Evil" : "Your evil Stories")
                        + " rewrote your modifier: " + modifier(player) + ". You are now a " + next.display() + ".")
                .withStyle(gradeColor(player)));
        return 1;
    }

    public static int rerollMythicalModifier(ServerPlayer player) {
        return fail(player, "Mythical-grade beings choose their modifier directly from the Cosmic Awakening menu.");
    }

    /**
     * The grade check comes first and the one-time MYTHICAL_REROLL flag second, so an unused
     * change stays available below Mythical grade.
     */
    public static int chooseMythicalModifier(ServerPlayer player, String requested) {
        if (!isAwakened(player) || grade(player) != Grade.MYTHICAL) {
            return fail(player, "A custom modifier unlocks at Mythical grade.");
        }
        CompoundTag data = persisted(player);
        if (data.getBoolean(MYTHICAL_REROLL)) {
            return fail(player, "You already used your one Mythical-grade modifier change.");
        }
        // Trimming and collapsing whitespace happen before the length check; for example "  Star
        // of  Dawn " becomes "Star of Dawn", 12 characters.
        String next = requested == null ? "" : requested.trim().replaceAll("\\s+", " ");
        if (next.length() < 3 || next.length() > 48) {
            return fail(player, "Modifiers must be between 3 and 48 characters.");
        }
        // Rejects the section sign used by Minecraft formatting codes as well as any ISO control
        // character.
        if (next.indexOf('\u00a7') >= 0 || next.codePoints().anyMatch(Character::isISOControl)) {
            return fail(player, "Modifiers may not contain formatting codes or control characters.");
        }
        data.putString(MODIFIER, next);
        data.putBoolean(MYTHICAL_REROLL, true);
        save(player, data);
        syncLegacyConstellationData(player);
        player.sendSystemMessage(Component.literal("The Star Stream recognizes your chosen modifier: "
                        + next + ".")
                .withStyle(gradeColor(player)));
        return 1;
    }

    /**
     * Dokkaebi status wins over awakening and strips it; for awakened players it re-applies aura
     * and legacy data, then announces a grade rise once.
     */
    public static void tick(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (DokkaebiRace.currentStage(player) != null && isAwakened(player)) {
            clearAwakening(player);
            return;
        }
        if (!isAwakened(player)) {
            return;
        }
        reconcileAura(player);
        syncLegacyConstellationData(player);
        Grade reached = grade(player);
        // The compound is read after syncLegacyConstellationData saved, so saving it here keeps
        // those writes instead of overwriting them with an older copy.
        CompoundTag data = persisted(player);
        int old = Math.max(0, data.getInt(NOTICE_GRADE));
        // NOTICE_GRADE only ever rises here, so losing EP and regaining it does not repeat an
        // announcement.
        if (reached.level() > old) {
            data.putInt(NOTICE_GRADE, reached.level());
            save(player, data);
            player.sendSystemMessage(Component.literal("Your cosmic grade advanced to "
                            + reached.display() + ".")
                    .withStyle(gradeColor(player)));
        }
        // Re-adds a Demon King missing from the rank table, where rank 0 means absent.
        if (isDemonKing(player) && player.getServer() != null
                && DemonKingRankData.get(player.getServer()).rank(player.getUUID()) == 0) {
            DemonKingRankData.get(player.getServer()).join(player.getUUID());
        }
    }

    /**
     * Removes only the awakening keys; progress overrides and the kill streak remain unless
     * onCharacterReset also clears them.
     */
    private static void clearAwakening(ServerPlayer player) {
        CompoundTag data = persisted(player);
        if (player.getServer() != null) {
            DemonKingRankData.get(player.getServer()).leave(player.getUUID());
        }
        data.remove(ALIGNMENT);
        data.remove(MODIFIER);
        data.remove(NOTICE_GRADE);
        data.remove(MYTHICAL_REROLL);
        data.remove(AWAKENED_FROM_PLAYER);
        save(player, data);
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        skills.forgetSkill(ModSkills.CONSTELLATION_AURA.get().getRegistryName());
        skills.forgetSkill(ModSkills.DEMON_KING_AURA.get().getRegistryName());
        skills.markDirty();
    }

    /**
     * clearAwakening saves first, so the fresh copy read next already lacks the awakening keys and
     * the second save does not restore them.
     */
    public static void onCharacterReset(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clearAwakening(player);
        CompoundTag data = persisted(player);
        clearProgressOverrides(data);
        data.remove(EP_BONUS_GUARD);
        save(player, data);
    }

    /**
     * Handles three separate effects in order: the pre-awakening kill streak, Demon King rank
     * duels, and the awakened EP bonus.
     */
    public static void recordEligibleKill(ServerPlayer killer, LivingEntity victim) {
        if (killer == null || victim == null || killer == victim || !PaidServiceManager.isActive(killer)) {
            return;
        }
        // Only unawakened players build the streak, capped at DEMON_KING_KILLS; for example 4
        // becomes 5 and 5 stays 5.
        if (!isAwakened(killer) && EnergyHelper.getMaxEP(victim) >= DEMON_KING_VICTIM_EP) {
            CompoundTag data = persisted(killer);
            data.putInt(DEMON_KILL_STREAK, Math.min(DEMON_KING_KILLS,
                    Math.max(0, data.getInt(DEMON_KILL_STREAK)) + 1));
            save(killer, data);
        }
        if (isDemonKing(killer) && victim instanceof ServerPlayer defeated && isDemonKing(defeated)
                && killer.getServer() != null) {
            DemonKingRankData ranks = DemonKingRankData.get(killer.getServer());
            // The old rank is read before recordVictory so the message can show both ranks.
            int before = ranks.rank(killer.getUUID());
            if (ranks.recordVictory(killer.getUUID(), defeated.getUUID())) {
                killer.sendSystemMessage(Component.literal("You rose from Demon King rank #"
                                + before + " to #" + ranks.rank(killer.getUUID()) + ".")
                        .withStyle(ChatFormatting.DARK_RED));
                defeated.sendSystemMessage(Component.literal("Your Demon King rank fell to #"
                                + ranks.rank(defeated.getUUID()) + ".")
                        .withStyle(ChatFormatting.RED));
            }
        }
        grantCosmicEpBonus(killer, victim);
    }

    /**
     * Death resets the streak to zero, which is what makes the five kills uninterrupted; awakened
     * players are skipped because they no longer build a streak.
     */
    public static void onActualDeath(ServerPlayer player) {
        if (player == null || isAwakened(player)) {
            return;
        }
        CompoundTag data = persisted(player);
        if (data.getInt(DEMON_KILL_STREAK) != 0) {
            data.putInt(DEMON_KILL_STREAK, 0);
            save(player, data);
        }
    }

    @SuppressWarnings("deprecation")
    private static void grantCosmicEpBonus(ServerPlayer killer, LivingEntity victim) {
        // The guard flag makes a nested call return early while increaseMaxEP is running, so the
        // bonus cannot trigger itself again.
        if (!isAwakened(killer) || killer.getPersistentData().getBoolean(EP_BONUS_GUARD)) {
            return;
        }

        double ordinary;
        try {
            ordinary = Math.max(0.0D, EnergyHelper.getEPGain(victim, killer));
        } catch (RuntimeException ignored) {
            // A failing EP gain lookup skips the bonus.
            return;
        }
        // NaN, infinite and non-positive gains are skipped so no bad value reaches increaseMaxEP.
        if (!Double.isFinite(ordinary) || ordinary <= 0.0D) {
            return;
        }

        // The game rule is clamped to 1..100 and a value of 1 adds nothing.
        int multiplier = Math.max(1, Math.min(100,
                killer.level().getGameRules().getInt(ModGameRules.COSMIC_AWAKENING_EP_MULTIPLIER)));
        if (multiplier <= 1) {
            return;
        }

        // Only the part above one times the gain is added here; for example an ordinary gain of
        // 1,000 with multiplier 3 adds 2,000 more max EP.
        double extra = ordinary * (multiplier - 1.0D);
        killer.getPersistentData().putBoolean(EP_BONUS_GUARD, true);
        try {
            EnergyHelper.increaseMaxEP(killer, extra);
        } finally {
            killer.getPersistentData().remove(EP_BONUS_GUARD);
        }
    }

    /**
     * True only for the scribe_of_heaven manifestation when either scenario manager marks it as a
     * boss.
     */
    public static boolean dropsFruit(LivingEntity victim) {
        return victim instanceof ConstellationManifestationEntity constellation
                && "scribe_of_heaven".equals(constellation.getConstellationId())
                && (ScenarioManager.isScenarioBoss(victim) || WorldScenarioManager.isScenarioBoss(victim));
    }

    /**
     * Uses physical foreign fragments first, lowest grade power first with story id and owner as
     * tie-breaks, and charges any shortfall to the credited override.
     */
    private static boolean consumeForeignFragments(ServerPlayer player, int amount) {
        PlayerStoryData data = PlayerStoryData.get(player);
        List<PlayerStoryData.FragmentRecord> records = new ArrayList<>(data.fragmentRecords());
        records.sort(Comparator.comparing((PlayerStoryData.FragmentRecord value) -> value.grade().power())
                .thenComparing(value -> value.story().toString())
                .thenComparing(value -> value.originalOwner().toString()));

        int physical = records.stream().filter(fragment -> !player.getUUID().equals(fragment.originalOwner())).mapToInt(PlayerStoryData.FragmentRecord::count).sum();
        CompoundTag progress = persisted(player);
        int credited = Math.max(0, progress.getInt(FOREIGN_FRAGMENT_PROGRESS));
        // Enough is judged against the larger source alone, matching requirements(); for example 4
        // physical and 8 credited against 10 fails.
        if (Math.max(physical, credited) < amount) {
            return false;
        }

        // With 4 physical, 12 credited and 10 needed, all 4 physical fragments are removed,
        // creditedCost becomes 6 and the credit drops to 6.
        int remaining = Math.min(amount, physical);
        for (PlayerStoryData.FragmentRecord record : records) {
            if (remaining <= 0) {
                break;
            }
            if (player.getUUID().equals(record.originalOwner())) {
                continue;
            }
            int take = Math.min(remaining, record.count());
            if (take > 0 && data.removeStoryFragments(record.story(), record.originalOwner(), take, true)) {
                remaining -= take;
            }
        }
        int consumedPhysical = Math.min(amount, physical) - remaining;
        int creditedCost = amount - consumedPhysical;
        // A refused removal leaves remaining above zero, and the method then returns false before
        // data.save() is reached.
        if (remaining > 0 || creditedCost > credited) {
            return false;
        }

        data.save();
        if (creditedCost > 0) {
            progress.putInt(FOREIGN_FRAGMENT_PROGRESS, Math.max(0, credited - creditedCost));
            save(player, progress);
        }
        return true;
    }

    /**
     * Covers every override that requirements() merges plus the kill streak.
     */
    private static void clearProgressOverrides(CompoundTag data) {
        data.remove(COMPLETED_STORY_PROGRESS);
        data.remove(LEGENDARY_STORY_PROGRESS);
        data.remove(MYTHICAL_STORY_PROGRESS);
        data.remove(FOREIGN_FRAGMENT_PROGRESS);
        data.remove(DEMON_KILL_STREAK);
    }

    /**
     * Iterates over a snapshot of learned skills so changes made by evolveToNullification do not
     * affect the loop; only plain RESISTANCE skills are evolved.
     */
    private static void evolveResistances(ServerPlayer player) {
        List<ManasSkillInstance> owned = new ArrayList<>();
        SkillAPI.getSkillsFrom(player).getLearnedSkills().forEach(owned::add);
        for (ManasSkillInstance instance : owned) {
            if (!(instance.getSkill() instanceof ResistSkill resistance)
                    || resistance.getResistType() != ResistSkill.ResistType.RESISTANCE) {
                continue;
            }
            try {
                resistance.evolveToNullification(instance, player);
            } catch (RuntimeException ignored) {
                // A failing evolution must not abort the awakening.
            }
        }
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /**
     * Transcendents below stage 7 and Player-race players switch to the cosmic race of the chosen
     * side and are marked as Player lineage; other races evolve only when their id path matches
     * one of three cases.
     */
    private static void evolveSpecialRace(ServerPlayer player, Alignment next) {
        ManasRaceInstance current = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (current == null) {
            return;
        }
        ResourceLocation id = current.getRaceId();
        if (current.getRace() instanceof TranscendentRace transcendent) {
            if (transcendent.stage().number() >= 7) {
                return;
            }
            CompoundTag data = persisted(player);
            data.putBoolean(AWAKENED_FROM_PLAYER, true);
            save(player, data);
            setRace(player, next == Alignment.CONSTELLATION
                    ? ModRaces.CONSTELLATION.get() : ModRaces.DEMON_KING.get(),
                    "Cosmic awakening ended further Transcendence and changed your Player-race branch.");
            return;
        }
        if (PlayerRaceStats.isPlayerRace(player)) {
            CompoundTag data = persisted(player);
            data.putBoolean(AWAKENED_FROM_PLAYER, true);
            save(player, data);
            setRace(player, next == Alignment.CONSTELLATION
                    ? ModRaces.CONSTELLATION.get() : ModRaces.DEMON_KING.get(),
                    "Cosmic awakening changed your Player-race branch.");
            return;
        }
        // Only the path of the race id is matched, so the namespace is ignored, and a null id or
        // any other path leaves the race unchanged.
        ManasRace race = switch (id == null ? "" : id.getPath()) {
            case "human" -> TensuraRaces.HUMAN_SAINT.get();
            case "vampire" -> TensuraRaces.VAMPIRE_LORD.get();
            case "lizardman" -> TensuraRaces.TRUE_DRAGONEWT.get();
            default -> null;
        };
        if (race != null) {
            setRace(player, race, "Cosmic awakening evolved your race.");
        }
    }

    /**
     * Runs on a side switch; the lineage flag or a current Player race qualifies, and the race
     * changes only when the current cosmic race is of the other kind.
     */
    private static void preparePlayerLineageForManualEvolution(ServerPlayer player, Alignment next) {
        CompoundTag data = persisted(player);
        boolean lineage = data.getBoolean(AWAKENED_FROM_PLAYER) || PlayerRaceStats.isPlayerRace(player);
        if (!lineage) {
            // Only Player-race lineages switch cosmic race branches.
            return;
        }
        data.putBoolean(AWAKENED_FROM_PLAYER, true);
        save(player, data);
        ManasRaceInstance current = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (current != null && current.getRace() instanceof CosmicPlayerRace cosmic
                && ((next == Alignment.CONSTELLATION && cosmic.kind() != CosmicPlayerRace.Kind.CONSTELLATION)
                || (next == Alignment.DEMON_KING && cosmic.kind() != CosmicPlayerRace.Kind.DEMON_KING))) {
            setRace(player, next == Alignment.CONSTELLATION
                    ? ModRaces.CONSTELLATION.get() : ModRaces.DEMON_KING.get(),
                    "The Fruit of Good and Evil changed your cosmic Player-race branch.");
        }
    }

    /**
     * Clears seed, egg and both True flags together, so no base path survives a cosmic awakening.
     */
    private static void clearBaseAwakeningPaths(ServerPlayer player) {
        // Cosmic awakenings exclude the True Hero and True Demon Lord paths.
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setDemonLordSeed(false);
        existence.setTrueDemonLord(false);
        existence.setHeroEgg(false);
        existence.setTrueHero(false);
        existence.markDirty();
    }

    /**
     * markDirty runs only when setRace reports a change, and a thrown runtime exception leaves the
     * race as it was without stopping the caller.
     */
    private static void setRace(ServerPlayer player, ManasRace race, String reason) {
        if (race == null) {
            return;
        }
        try {
            if (RaceAPI.getRaceFrom(player).setRace(race, false, Component.literal(reason))) {
                RaceAPI.getRaceFrom(player).markDirty();
            }
        } catch (RuntimeException ignored) {
            // Race change failures are ignored.
        }
    }

    /**
     * An awakened player who is not a Demon King gets the Constellation aura; the other aura is
     * forgotten first so only one remains.
     */
    private static void reconcileAura(ServerPlayer player) {
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        ResourceLocation desired = (isDemonKing(player)
                ? ModSkills.DEMON_KING_AURA : ModSkills.CONSTELLATION_AURA).get().getRegistryName();
        ResourceLocation other = (isDemonKing(player)
                ? ModSkills.CONSTELLATION_AURA : ModSkills.DEMON_KING_AURA).get().getRegistryName();
        if (skills.getSkill(other).isPresent()) {
            skills.forgetSkill(other);
        }
        if (skills.getSkill(desired).isEmpty()) {
            skills.learnSkill(SkillAPI.getSkillRegistry().get(desired));
        }
        skills.markDirty();
    }

    /**
     * Mirrors the current grade and modifier into the older Constellation keys on every call,
     * overwriting whatever they held.
     */
    private static void syncLegacyConstellationData(ServerPlayer player) {
        CompoundTag data = persisted(player);
        int grade = gradeLevel(player);
        data.putInt("JeremisConstellationUnlockedRank", grade);
        data.putInt("JeremisConstellationNoticeRank", grade);
        data.putString("JeremisConstellationDisplayRank", switch (grade(player)) {
            case HISTORICAL -> "historical-grade";
            case NARRATIVE -> "narrative-grade";
            case MYTHICAL -> "mythical-grade";
            case NONE -> "none";
        });
        data.putString("JeremisConstellationNickname", modifier(player));
        data.putInt("JeremisConstellationNicknameRank", Integer.MAX_VALUE);
        save(player, data);
    }

    /**
     * Mixes randomness, the UUID and game time into one salt; the low 32 bits pick the prefix, the
     * high 32 bits the suffix.
     */
    private static String generateModifier(ServerPlayer player, Alignment alignment) {
        long salt = player.getRandom().nextLong()
                ^ player.getUUID().getMostSignificantBits()
                ^ player.level().getGameTime();
        String[] prefix = alignment == Alignment.DEMON_KING ? DEMON_PREFIX : CONSTELLATION_PREFIX;
        String[] suffix = alignment == Alignment.DEMON_KING ? DEMON_SUFFIX : CONSTELLATION_SUFFIX;
        int first = Math.floorMod((int) salt, prefix.length);
        int second = Math.floorMod((int) (salt >>> 32), suffix.length);
        // floorMod keeps the sigil in 0..9999 even for negative hashes, and it is zero-padded; for
        // example 42 yields "Witness of the Last Page [0042]".
        int sigil = Math.floorMod(player.getUUID().hashCode() ^ (int) salt, 10_000);
        return prefix[first] + " " + suffix[second] + " [" + String.format(Locale.ROOT, "%04d", sigil) + "]";
    }

    /**
     * Returns a copy, or a new empty compound, so changes take effect only once passed to save.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        return root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)
                ? root.getCompound(PLAYER_PERSISTED).copy()
                : new CompoundTag();
    }

    /**
     * Replaces the whole sub-compound, so whichever copy is saved last wins.
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }

    /**
     * Always returns 0 so callers can use it directly as a failed command result; the message goes
     * to the action bar.
     */
    private static int fail(ServerPlayer player, String message) {
        if (player != null) {
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        }
        return 0;
    }
}
