/*
 * Keeps each player's NPC constellation sponsorship in a PlayerPersisted compound inside the
 * player's persistent NBT. That data covers offer hands drawn at EP milestones, the accepted
 * contract, a clamped Favor score with threshold rewards, and at most one personal scenario. The
 * per-player tick does its work every 20 ticks. Without a sponsor it builds special and regular
 * offer hands; with one it restores granted abilities, schedules or advances the scenario and
 * sends reactions. Every handler reads the compound with data, edits it and writes it back with
 * save.
 */
package com.jz.jeremistensura.npc;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.ScenarioStatRewardHelper;
import com.jz.jeremistensura.scenario.WorldScenarioManager;
import com.jz.jeremistensura.skill.ReturnByDeathManager;
import com.jz.jeremistensura.starstream.NpcStarStreamManager;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Manages NPC constellation sponsors: the contract, offer hands, Favor,
 * server-time scenarios, and sponsor ability rewards.
 */
public final class NpcSponsorManager {
    /**
     * EP floors for the first, second and final offer hand in a normal selection.
     * maybeGenerateOfferHand picks one by the number of hands already refused. The decline hint
     * derives 200,000 and 400,000 as FIRST_HAND_EP times 2 and 4.
     */
    public static final double FIRST_HAND_EP = 100_000.0;
    public static final double SECOND_HAND_EP = 200_000.0;
    public static final double FINAL_HAND_EP = 400_000.0;
    /**
     * Max EP a player must recover after a character reset before tickScenario issues a
     * replacement scenario. The reset and status messages report the shortfall against this value.
     */
    public static final double POST_RESET_SCENARIO_MIN_EP = 100_000.0;
    /**
     * Returned by historicalThreshold for sponsored players; unsponsored players get 5,000,000
     * instead.
     */
    public static final double SPONSORED_HISTORICAL_EP = 7_500_000.0;
    /**
     * Bounds enforced by setFavor on write and by favor on read, so a stored value outside them
     * reports as the nearest bound.
     */
    public static final int MIN_FAVOR = -1_000;
    public static final int MAX_FAVOR = 1_000;
    /**
     * Game-tick gap between minor reactions in react: 6,000 ticks is five minutes at 20 ticks per
     * second. Major reactions ignore it.
     */
    public static final long REACTION_COOLDOWN = 6_000L;
    /**
     * 40 × 60 × 20 = 48,000 ticks, the same 2,400 seconds that resetScenarioCooldown restores.
     */
    public static final long DEFAULT_SCENARIO_COOLDOWN = 40L * 60L * 20L;
    /**
     * 3,600 ticks is three minutes, matching the 180 seconds that resetRequestCooldown applies.
     */
    public static final long DEFAULT_REQUEST_COOLDOWN = 3_600L;
    /**
     * One hour of game ticks: 60 × 60 × 20 = 72,000.
     */
    public static final long WORLD_SCENARIO_INTERVAL = 60L * 60L * 20L;

    // 18,000 / 36,000 / 72,000 ticks of active playtime for 5 / 4 / 3 offers.
    private static final int FIVE_OFFER_TIME = 15 * 60 * 20;
    private static final int FOUR_OFFER_TIME = 30 * 60 * 20;
    private static final int THREE_OFFER_TIME = 60 * 60 * 20;

    /**
     * Name of the sub-compound under the player's persistent data that holds every key below. data
     * creates it on first access.
     */
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String PD_SPONSOR = "JeremisNpcSponsor";
    /**
     * Number of hands refused so far. Three or more marks the selection exhausted.
     */
    private static final String PD_HAND = "JeremisNpcSponsorHand";
    /**
     * Semicolon-joined constellation ids of the current hand. pendingOffers drops ids that no
     * longer resolve.
     */
    private static final String PD_PENDING = "JeremisNpcSponsorPendingOffers";
    private static final String PD_SEEN = "JeremisNpcSponsorSeenOffers";
    /**
     * Set once three hands are refused or a draw comes back empty. After that only the one-time
     * Witch check can add an offer.
     */
    private static final String PD_EXHAUSTED = "JeremisNpcSponsorExhausted";
    /**
     * Set when the one-time 10% Witch roll has been made, whatever its result, and also when the
     * offer is forced.
     */
    private static final String PD_WITCH_ROLL_RESOLVED = "JeremisWitchSponsorRollResolved";
    /**
     * Marks the pending hand as the Witch special offer. Declining it then clears the hand without
     * advancing the hand counter.
     */
    private static final String PD_WITCH_SPECIAL_OFFER = "JeremisWitchSponsorSpecialOffer";
    /**
     * One-time flags written by appendSpecialOffer. clearSponsorData does not remove these two, so
     * they persist through an administrator reset or a severance.
     */
    private static final String PD_MAELSTROM_OFFERED = "JeremisMaelstromSpecialOffer";
    private static final String PD_EMPEROR_OFFERED = "JeremisEmperorSpecialOffer";
    /**
     * Game time and anchor position of a running Emperor trial. The trial data is removed whenever
     * the trial conditions lapse.
     */
    private static final String PD_EMPEROR_TRIAL_START = "JeremisEmperorTrialStart";
    private static final String PD_EMPEROR_TRIAL_X = "JeremisEmperorTrialX";
    private static final String PD_EMPEROR_TRIAL_Y = "JeremisEmperorTrialY";
    private static final String PD_EMPEROR_TRIAL_Z = "JeremisEmperorTrialZ";
    /**
     * Size of the hand last drawn. It comes from offerCountForElapsedPlaytime, or is forced to 3
     * when a severance starts.
     */
    private static final String PD_OFFER_COUNT = "JeremisNpcSponsorOfferCount";
    /**
     * PLAY_TIME statistic captured when a hand is refused or a severance starts. Elapsed playtime
     * since then sizes the next hand.
     */
    private static final String PD_HAND_START_PLAYTIME = "JeremisNpcSponsorHandStartPlaytime";
    private static final String PD_FAVOR = "JeremisNpcSponsorFavor";
    /**
     * Game time of the last sent reaction. react compares it against REACTION_COOLDOWN for minor
     * reactions.
     */
    private static final String PD_LAST_REACTION = "JeremisNpcSponsorLastReaction";
    /**
     * Game time at which tickScenario issues the next automatic scenario. A value of 0 or less
     * means nothing is scheduled yet.
     */
    private static final String PD_NEXT_SCENARIO = "JeremisNpcSponsorNextScenario";
    /**
     * Day-number key that scheduleNextScenarioData removes, so only the game-time deadline above
     * drives automatic scenarios.
     */
    private static final String PD_NEXT_SCENARIO_DAY = "JeremisNpcSponsorNextScenarioDay";
    /**
     * Game time and day number of the last manual request. Either the cooldown elapsing or a later
     * day unlocks the next request.
     */
    private static final String PD_LAST_REQUEST = "JeremisNpcSponsorLastRequest";
    private static final String PD_LAST_REQUEST_DAY = "JeremisNpcSponsorLastRequestDay";
    /**
     * Highest Favor reward tier reached: 1 at 500, 2 at 750, 3 at 1,000. processFavorUnlocks only
     * raises it.
     */
    private static final String PD_REWARD_STAGE = "JeremisNpcSponsorRewardStage";
    /**
     * Counter incremented for each new scenario. It gives each scenario an id, so a queued menu
     * callback can tell a stale scenario from the current one.
     */
    private static final String PD_SCENARIO_SERIAL = "JeremisNpcScenarioSerial";
    private static final String PD_SCENARIO = "JeremisNpcScenario";
    /**
     * Boolean latch that stops the low-HP reaction from repeating while health stays low.
     */
    private static final String PD_LOW_HP_LATCH = "JeremisNpcLowHpLatch";
    /**
     * Semicolon-joined ids of mastered skills already credited, so each mastery earns Favor only
     * once.
     */
    private static final String PD_MASTERED_SKILLS = "JeremisNpcMasteredSkills";
    /**
     * Bit mask of awakening states: 1 Demon Lord seed, 2 Hero egg, 4 true Demon Lord, 8 true Hero.
     */
    private static final String PD_AWAKENING_FLAGS = "JeremisNpcAwakeningFlags";
    private static final String PD_COMPLETED_SCENARIOS = "JeremisNpcCompletedScenarios";
    private static final String PD_COMPLETED_NARRATIVE = "JeremisNpcCompletedNarrativeScenarios";
    private static final String PD_COMPLETED_MYTHICAL = "JeremisNpcCompletedMythicalScenarios";
    /**
     * Last seen Tensura reset counter. An increase clears the scenario and arms the post-reset
     * wait.
     */
    private static final String PD_SEEN_RESET_COUNTER = "JeremisNpcSponsorSeenResetCounter";
    private static final String PD_POST_RESET_SCENARIO_WAIT = "JeremisNpcSponsorPostResetScenarioWait";
    /**
     * Set by resetWithSeveranceSeal. Hand thresholds then become offsets from the post-cost EP
     * stored in the baseline key.
     */
    private static final String PD_SEVERANCE_RESELECTION = "JeremisNpcSponsorSeveranceReselection";
    private static final String PD_SEVERANCE_BASE_EP = "JeremisNpcSponsorSeveranceBaseEP";
    /**
     * Path suffixes that randomGearId combines as tensura:<material>_<suffix> to find gift
     * candidates.
     */
    private static final List<String> SPONSOR_GIFT_GEAR_SUFFIXES = List.of(
            "helmet", "chestplate", "leggings", "boots",
            "sword", "short_sword", "long_sword", "great_sword", "katana",
            "kodachi", "odachi", "tachi", "scythe", "sickle", "spear",
            "axe", "pickaxe", "shovel", "hoe");
    /**
     * Per-server map whose keys are held weakly and wrapped for synchronized access. An entry goes
     * away once its server object is no longer referenced elsewhere.
     */
    private static final Map<MinecraftServer, Long> NEXT_WORLD_SCENARIO = Collections.synchronizedMap(new WeakHashMap<>());

    private NpcSponsorManager() {
    }

    /**
     * A scenario starts OFFERED with deadline 0. acceptScenario switches it to ACTIVE, which
     * stamps the deadline and the progress baselines.
     */
    public enum ScenarioState {
        OFFERED,
        ACTIVE
    }

    /**
     * Sets how progress grows. KILL and BOSS count kills in onKill, and GAIN_EP measures max EP
     * growth. SURVIVE and LOW_HP add one per 20-tick pass, and TRAVEL adds distance moved.
     */
    public enum Objective {
        KILL,
        BOSS,
        GAIN_EP,
        SURVIVE,
        LOW_HP,
        TRAVEL
    }

    /**
     * EP and MP raise maximum stats, ITEM gives rewardAmount copies of rewardId, and ABILITY
     * grants the skill named in rewardId.
     */
    public enum Reward {
        EP,
        MP,
        ITEM,
        ABILITY
    }

    /**
     * createScenario picks WEAKNESS for Historical scenarios and EP_LOSS or MP_LOSS for the
     * others. applyPenalty also handles COOLDOWN.
     */
    public enum Penalty {
        WEAKNESS,
        EP_LOSS,
        MP_LOSS,
        COOLDOWN
    }

    /**
     * level doubles as the grade index passed to HostingConfig lookups. display is the text stored
     * in NpcScenario.difficulty, which completeScenario matches by substring.
     */
    public enum ScenarioDifficulty {
        HISTORICAL(0, "Historical Scenario"),
        NARRATIVE(1, "Narrative Scenario"),
        MYTHICAL(2, "Mythical Scenario");

        private final int level;
        private final String display;

        ScenarioDifficulty(int level, String display) {
            this.level = level;
            this.display = display;
        }

        public int level() {
            return level;
        }

        public String display() {
            return display;
        }

        /**
         * Returns empty for null, blank or auto, and also for unrecognized text. requestScenario
         * tells auto apart from an invalid value by checking the raw string itself.
         */
        public static Optional<ScenarioDifficulty> parse(String raw) {
            if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("auto")) return Optional.empty();
            return switch (NpcConstellation.normalize(raw)) {
                case "historical", "historical_scenario" -> Optional.of(HISTORICAL);
                case "narrative", "narrative_scenario" -> Optional.of(NARRATIVE);
                case "myth", "mythical", "myth_grade", "mythical_scenario" -> Optional.of(MYTHICAL);
                default -> Optional.empty();
            };
        }
    }

    /**
     * Immutable snapshot of one personal scenario. deadline stays 0 while OFFERED. startingEp and
     * lastX/Y/Z are the baselines for GAIN_EP and TRAVEL progress. requested marks scenarios
     * created from a player request.
     */
    public record NpcScenario(int id, ScenarioState state, String title, String difficulty,
                              Objective objective, double target, double progress, long deadline,
                              long duration, double startingEp, double lastX, double lastY,
                              double lastZ, Reward reward, double rewardAmount, String rewardId,
                              Penalty penalty, double penaltyAmount, boolean requested) {

        /**
         * Writes every component under a fixed key. A null rewardId is stored as an empty string.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", id);
            tag.putString("State", state.name());
            tag.putString("Title", title);
            tag.putString("Difficulty", difficulty);
            tag.putString("Objective", objective.name());
            tag.putDouble("Target", target);
            tag.putDouble("Progress", progress);
            tag.putLong("Deadline", deadline);
            tag.putLong("Duration", duration);
            tag.putDouble("StartingEP", startingEp);
            tag.putDouble("LastX", lastX);
            tag.putDouble("LastY", lastY);
            tag.putDouble("LastZ", lastZ);
            tag.putString("Reward", reward.name());
            tag.putDouble("RewardAmount", rewardAmount);
            tag.putString("RewardId", rewardId == null ? "" : rewardId);
            tag.putString("Penalty", penalty.name());
            tag.putDouble("PenaltyAmount", penaltyAmount);
            tag.putBoolean("Requested", requested);
            return tag;
        }

        /**
         * Reads enum names back with valueOf. A missing key reads as an empty string, and an empty
         * or unknown name throws IllegalArgumentException, which becomes null here. The caller
         * then sees no scenario at all. Missing numeric keys read as zero.
         */
        static NpcScenario load(CompoundTag tag) {
            try {
                return new NpcScenario(tag.getInt("Id"), ScenarioState.valueOf(tag.getString("State")),
                        tag.getString("Title"), tag.getString("Difficulty"),
                        Objective.valueOf(tag.getString("Objective")), tag.getDouble("Target"),
                        tag.getDouble("Progress"), tag.getLong("Deadline"), tag.getLong("Duration"),
                        tag.getDouble("StartingEP"), tag.getDouble("LastX"), tag.getDouble("LastY"),
                        tag.getDouble("LastZ"), Reward.valueOf(tag.getString("Reward")),
                        tag.getDouble("RewardAmount"), tag.getString("RewardId"),
                        Penalty.valueOf(tag.getString("Penalty")), tag.getDouble("PenaltyAmount"),
                        tag.getBoolean("Requested"));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        /**
         * Used on acceptance. It sets the deadline to now plus duration and re-captures current
         * max EP and position, so growth or movement while the offer waited does not count.
         * Example: now 100,000 with duration 36,000 gives deadline 136,000.
         */
        NpcScenario withState(ScenarioState value, ServerPlayer player, long now) {
            return new NpcScenario(id, value, title, difficulty, objective, target, progress,
                    now + duration, duration, EnergyHelper.getMaxEP(player), player.getX(),
                    player.getY(), player.getZ(), reward, rewardAmount, rewardId, penalty,
                    penaltyAmount, requested);
        }

        /**
         * Keeps the deadline and starting EP but moves the stored position to the player's current
         * spot. TRAVEL therefore measures only the distance since the previous update.
         */
        NpcScenario withProgress(double value, ServerPlayer player) {
            return new NpcScenario(id, state, title, difficulty, objective, target, value,
                    deadline, duration, startingEp, player.getX(), player.getY(), player.getZ(),
                    reward, rewardAmount, rewardId, penalty, penaltyAmount, requested);
        }
    }

    /**
     * Returns the PlayerPersisted sub-compound, attaching an empty one the first time. Callers
     * edit it and finish with save.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData();
        if (!persisted.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) persisted.put(PLAYER_PERSISTED, new CompoundTag());
        return persisted.getCompound(PLAYER_PERSISTED);
    }

    /**
     * Puts the compound back under PlayerPersisted. Every mutation path in this class ends with
     * this call.
     */
    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().put(PLAYER_PERSISTED, data);
    }

    /**
     * A sponsor counts only when the feature is enabled, ReturnerManager is not suspending
     * benefits, and a non-blank id is stored. rawHasSponsor skips the first two checks for
     * selection bookkeeping.
     */
    public static boolean hasSponsor(ServerPlayer player) {
        return FeatureConfig.npcSponsorsEnabled()
                && !ReturnerManager.sponsorBenefitsSuspended(player)
                && rawHasSponsor(player);
    }

    /**
     * Same gates as hasSponsor, but resolves the stored id. An id that no longer resolves yields
     * empty even while rawHasSponsor is true.
     */
    public static Optional<NpcConstellation> sponsor(ServerPlayer player) {
        return FeatureConfig.npcSponsorsEnabled()
                && !ReturnerManager.sponsorBenefitsSuspended(player)
                ? storedSponsor(player)
                : Optional.empty();
    }

    private static boolean rawHasSponsor(ServerPlayer player) {
        return !data(player).getString(PD_SPONSOR).isBlank();
    }

    private static Optional<NpcConstellation> storedSponsor(ServerPlayer player) {
        return NpcConstellation.byIdOrName(data(player).getString(PD_SPONSOR));
    }

    /**
     * Clamps on read, so a hand-edited 5,000 reports as 1,000. A missing key reads as 0.
     */
    public static int favor(ServerPlayer player) {
        return Math.max(MIN_FAVOR, Math.min(MAX_FAVOR, data(player).getInt(PD_FAVOR)));
    }

    /**
     * Negative stored counts report as 0.
     */
    public static int completedScenarios(ServerPlayer player) {
        return Math.max(0, data(player).getInt(PD_COMPLETED_SCENARIOS));
    }

    public static int completedNarrativeScenarios(ServerPlayer player) {
        return Math.max(0, data(player).getInt(PD_COMPLETED_NARRATIVE));
    }

    public static int completedMythicalScenarios(ServerPlayer player) {
        return Math.max(0, data(player).getInt(PD_COMPLETED_MYTHICAL));
    }

    /**
     * Cooldowns are stored per server in SponsorSettings. The tick getters feed scheduling, and
     * the seconds getters feed commands.
     */
    public static long scenarioCooldownTicks(ServerPlayer player) {
        return SponsorSettings.scenarioCooldownTicks(player.getServer());
    }

    public static int scenarioCooldownSeconds(MinecraftServer server) {
        return SponsorSettings.scenarioCooldownSeconds(server);
    }

    public static long requestCooldownTicks(ServerPlayer player) {
        return SponsorSettings.requestCooldownTicks(player.getServer());
    }

    public static int requestCooldownSeconds(MinecraftServer server) {
        return SponsorSettings.requestCooldownSeconds(server);
    }

    /**
     * Stores the new cooldown, then reschedules every online sponsored player who holds no
     * scenario, counting from the current overworld time. Example: 600 seconds becomes 12,000
     * ticks, so the next scenario lands at now + 12,000. Players with an offered or active
     * scenario keep their timing until it ends. With a null server only the setting is stored.
     */
    public static int setScenarioCooldown(MinecraftServer server, int seconds) {
        int updated = SponsorSettings.setScenarioCooldownSeconds(server, seconds);
        if (server != null) {
            long now = server.overworld().getGameTime();
            // Converts the seconds value returned by SponsorSettings, not the raw argument.
            long ticks = updated * 20L;
            for (ServerPlayer target : server.getPlayerList().getPlayers()) {
                if (!hasSponsor(target) || scenario(target) != null) continue;
                CompoundTag data = data(target);
                scheduleNextScenarioData(target, data, now, ticks);
                save(target, data);
                target.sendSystemMessage(Component.literal(
                        "The NPC Sponsor scenario cooldown is now " + formatTicks(ticks) + ".")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
        return updated;
    }

    public static int resetScenarioCooldown(MinecraftServer server) {
        return setScenarioCooldown(server, 40 * 60);
    }

    public static int setRequestCooldown(MinecraftServer server, int seconds) {
        return SponsorSettings.setRequestCooldownSeconds(server, seconds);
    }

    public static int resetRequestCooldown(MinecraftServer server) {
        return setRequestCooldown(server, 3 * 60);
    }

    /**
     * Maps the type through normalizeScenarioCounter. Anything that does not start with narrative
     * or myth reads the total count.
     */
    public static int scenarioCount(ServerPlayer player, String type) {
        return switch (normalizeScenarioCounter(type)) {
            case "narrative" -> completedNarrativeScenarios(player);
            case "mythical" -> completedMythicalScenarios(player);
            default -> completedScenarios(player);
        };
    }

    /**
     * With add the value is an increment, otherwise an absolute value. The result is floored at 0,
     * so adding -5 to a count of 3 stores 0. The target is told the new count.
     */
    public static int setScenarioCount(ServerPlayer target, String type, int value, boolean add) {
        String normalized = normalizeScenarioCounter(type);
        String key = switch (normalized) {
            case "narrative" -> PD_COMPLETED_NARRATIVE;
            case "mythical" -> PD_COMPLETED_MYTHICAL;
            default -> PD_COMPLETED_SCENARIOS;
        };
        CompoundTag data = data(target);
        int updated = add ? data.getInt(key) + value : value;
        updated = Math.max(0, updated);
        data.putInt(key, updated);
        save(target, data);
        target.sendSystemMessage(Component.literal("Your completed "
                + normalized + " Constellation scenario count is now " + updated + ".")
                .withStyle(ChatFormatting.YELLOW));
        return updated;
    }

    /**
     * Collapses any narrative… or myth… spelling to the canonical counter name. Everything else
     * becomes total.
     */
    private static String normalizeScenarioCounter(String type) {
        String normalized = NpcConstellation.normalize(type);
        if (normalized.startsWith("narrative")) return "narrative";
        if (normalized.startsWith("myth")) return "mythical";
        return "total";
    }

    /**
     * Clamps into [-1000, 1000], stores and optionally announces the change. It then runs
     * processFavorUnlocks and dispatches a gain or loss event carrying the absolute change and the
     * new total. Example: 980 plus 50 clamps to 1,000, so the event value is 20. No event is sent
     * when clamping leaves Favor unchanged. Does nothing while sponsors are disabled.
     */
    public static void setFavor(ServerPlayer player, int value, boolean announce) {
        if (!FeatureConfig.npcSponsorsEnabled()) return;
        int old = favor(player);
        int clamped = Math.max(MIN_FAVOR, Math.min(MAX_FAVOR, value));
        CompoundTag data = data(player);
        data.putInt(PD_FAVOR, clamped);
        save(player, data);
        if (announce && old != clamped) {
            player.sendSystemMessage(Component.literal("Sponsor Favor: " + old + " -> " + clamped)
                    .withStyle(clamped >= old ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        // Runs even when the value is unchanged; processFavorUnlocks returns early unless Favor
        // rose.
        processFavorUnlocks(player, old, clamped);
        if (clamped != old) {
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            clamped > old ? StoryEventType.SPONSOR_FAVOR_GAINED
                                    : StoryEventType.SPONSOR_FAVOR_LOST, player)
                    .value(Math.abs(clamped - old))
                    .secondaryValue(clamped)
                    .build());
        }
    }

    /**
     * Only gains are scaled by the story multiplier and rounded; losses pass through as given.
     * Example: +10 with a 1.5 multiplier adds 15, while -10 stays -10.
     */
    public static void addFavor(ServerPlayer player, int amount, boolean announce) {
        int adjusted = amount > 0 ? (int) Math.round(amount * StoryEffectManager.sponsorFavorMultiplier(player)) : amount;
        setFavor(player, favor(player) + adjusted, announce);
    }

    public static double historicalThreshold(ServerPlayer player) {
        return hasSponsor(player) ? SPONSORED_HISTORICAL_EP : 5_000_000.0;
    }

    /**
     * Main per-player hook, active only while the paid service is active. Reset reconciliation
     * runs first, so a reset clears a stale scenario before anything reads it. With the feature
     * disabled, any scenario is dropped and manifestations are suspended. Without a sponsor,
     * special offers are checked before the regular hand, letting a special offer join a pending
     * hand that the regular pass then canonicalizes.
     */
    public static void tick(ServerPlayer player) {
        if (!PaidServiceManager.isActive(player)) return;
        // Work happens one pass per 20 ticks, which is why SURVIVE and LOW_HP add 1.0 per pass and
        // their targets are read as seconds.
        if (player.tickCount % 20 != 0) return;
        reconcileCharacterReset(player);
        if (!FeatureConfig.npcSponsorsEnabled()) {
            if (scenario(player) != null) clearScenario(player);
            ManifestationManager.suspendForConfig(player);
            return;
        }
        if (!hasSponsor(player)) {
            maybeGenerateSpecialOffers(player);
            maybeGenerateOfferHand(player);
            return;
        }
        ensureInitialAbilities(player, false);
        ensureUnlockedFavorRewards(player);
        tickScenario(player);
        tickProgressReactions(player);
        tickReactions(player);
        ManifestationManager.tick(player);
    }

    /**
     * Compares the Tensura reset counter with the last value seen. On first observation the value
     * is only recorded. If it is already above 0 and a sponsored player still holds a scenario,
     * that scenario is cleared quietly and the wait is armed. Later only an increase matters, e.g.
     * seen 2 and current 3. Sponsored players then get the announced wait, while others just lose
     * scheduling keys.
     */
    private static void reconcileCharacterReset(ServerPlayer player) {
        CompoundTag data = data(player);
        int current = Math.max(0, TensuraStorages.getPlayerDataFrom(player).getResetCounter());
        boolean initialized = data.contains(PD_SEEN_RESET_COUNTER, Tag.TAG_INT);
        int previous = initialized ? Math.max(0, data.getInt(PD_SEEN_RESET_COUNTER)) : current;
        if (!initialized) {
            data.putInt(PD_SEEN_RESET_COUNTER, current);
            if (current > 0 && rawHasSponsor(player) && scenario(player) != null) {
                armPostResetScenarioRecovery(player, data, false);
            }
            save(player, data);
            return;
        }
        if (current <= previous) return;

        data.putInt(PD_SEEN_RESET_COUNTER, current);
        if (rawHasSponsor(player)) {
            armPostResetScenarioRecovery(player, data, true);
        } else {
            clearScenarioScheduling(data);
        }
        save(player, data);
    }

    /**
     * Wipes scenario and schedule keys and sets the wait flag, so tickScenario withholds scenarios
     * until max EP reaches 100,000. The message reports the shortfall: 62,500 max EP reports
     * 37,500 missing.
     */
    private static void armPostResetScenarioRecovery(ServerPlayer player, CompoundTag data, boolean announce) {
        clearScenarioScheduling(data);
        data.putBoolean(PD_POST_RESET_SCENARIO_WAIT, true);
        if (announce) {
            long missing = Math.max(0L, Math.round(POST_RESET_SCENARIO_MIN_EP - EnergyHelper.getMaxEP(player)));
            String suffix = missing > 0L
                    ? " Recover " + missing + " more EP to reach the 100,000 EP safety floor."
                    : " You already meet the 100,000 EP safety floor, so a replacement scenario will be issued shortly.";
            player.sendSystemMessage(Component.literal("Character reset cleared the previous incarnation's Sponsor scenario." + suffix)
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * Removes the scenario, the low-HP latch, and both the automatic and manual-request timers.
     * Favor and completion counters are left intact.
     */
    private static void clearScenarioScheduling(CompoundTag data) {
        data.remove(PD_SCENARIO);
        data.remove(PD_LOW_HP_LATCH);
        data.remove(PD_NEXT_SCENARIO);
        data.remove(PD_NEXT_SCENARIO_DAY);
        data.remove(PD_LAST_REQUEST);
        data.remove(PD_LAST_REQUEST_DAY);
    }

    /**
     * Runs only while no contract exists. An existing pending hand is revalidated, rewritten in
     * canonical form and blocks new draws. Otherwise the method handles exhaustion, checks the EP
     * threshold for the next hand, sizes the hand by playtime and draws it.
     */
    private static void maybeGenerateOfferHand(ServerPlayer player) {
        CompoundTag data = data(player);
        // A player-constellation sponsor recorded by RegressorCommand also blocks NPC hands.
        if (rawHasSponsor(player) || RegressorCommand.hasPermanentSponsorRecord(player)) return;
        String pendingRaw = data.getString(PD_PENDING);
        if (!pendingRaw.isBlank()) {
            List<NpcConstellation> validPending = pendingOffers(player);
            // Every stored id failed to resolve, so the hand is discarded and a fresh one may be
            // drawn on a later pass.
            if (validPending.isEmpty()) {
                data.remove(PD_PENDING);
                save(player, data);
            } else {
                // Rejoins the resolved ids with semicolons, so entries that no longer resolve are
                // dropped from storage. Example: a;bogus;b becomes a;b when bogus does not
                // resolve.
                String canonical = validPending.stream()
                        .map(NpcConstellation::id)
                        .reduce((left, right) -> left + ";" + right)
                        .orElse("");
                if (!canonical.equals(pendingRaw)) {
                    data.putString(PD_PENDING, canonical);
                    save(player, data);
                }
                return;
            }
        }

        int hand = Math.max(0, data.getInt(PD_HAND));
        // Exhaustion with fewer than three refused hands is lifted here so drawing can resume.
        if (data.getBoolean(PD_EXHAUSTED) && hand < 3) {
            data.remove(PD_EXHAUSTED);
            save(player, data);
        }
        // An exhausted selection only gets the one-time Witch check.
        if (data.getBoolean(PD_EXHAUSTED)) {
            maybeGenerateWitchOffer(player, data);
            return;
        }
        // Three or more refused hands mark the selection exhausted and stop further draws.
        if (hand >= 3) {
            data.putBoolean(PD_EXHAUSTED, true);
            save(player, data);
            return;
        }

        double ep = EnergyHelper.getMaxEP(player);
        double threshold;
        // After a Severance Seal the thresholds are offsets from the post-cost EP: baseline,
        // baseline + 100,000, then baseline + 300,000 (200,000 × 1.5). Example: baseline 950,000
        // gives 950,000, 1,050,000 and 1,250,000. Otherwise the fixed 100,000, 200,000 and 400,000
        // apply.
        if (data.getBoolean(PD_SEVERANCE_RESELECTION)) {
            double baseline = Math.max(0.0, data.getDouble(PD_SEVERANCE_BASE_EP));
            threshold = hand == 0 ? baseline
                    : hand == 1 ? baseline + FIRST_HAND_EP
                    : baseline + SECOND_HAND_EP * 1.5;
        } else {
            threshold = hand == 0 ? FIRST_HAND_EP : hand == 1 ? SECOND_HAND_EP : FINAL_HAND_EP;
        }
        // Max EP is compared, and the check repeats each pass, so the hand appears on the first
        // pass at or above the threshold.
        if (ep < threshold) return;

        int count;
        // The first hand after a severance always has three offers. Other hands shrink with active
        // playtime since the last refusal, from five down to two.
        if (data.getBoolean(PD_SEVERANCE_RESELECTION) && hand == 0) {
            count = 3;
        } else {
            int playTime = currentPlayTime(player);
            // Before any refusal the start key is absent and reads 0, so elapsed time becomes
            // total playtime. Example: a refusal at PLAY_TIME 50,000 and the threshold reached at
            // 80,000 gives 30,000 ticks, which means four offers.
            int startedAt = Math.max(0, data.getInt(PD_HAND_START_PLAYTIME));
            int elapsed = Math.max(0, playTime - startedAt);
            count = offerCountForElapsedPlaytime(elapsed);
        }
        data.putInt(PD_OFFER_COUNT, count);

        // No exclusions are passed, so any weighted constellation may reappear in a later hand.
        List<NpcConstellation> offers = drawOffers(player, count, new LinkedHashSet<>());
        // An empty draw marks the selection exhausted.
        if (offers.isEmpty()) {
            data.putBoolean(PD_EXHAUSTED, true);
            save(player, data);
            return;
        }
        String joined = offers.stream().map(NpcConstellation::id).reduce((left, right) -> left + ";" + right).orElse("");
        data.putString(PD_PENDING, joined);
        save(player, data);
        notifyNewSponsorHand(player);
    }

    /** Checks hidden entry conditions that are not natural final sponsor hands. */
    private static void maybeGenerateSpecialOffers(ServerPlayer player) {
        // Sponsored players and holders of a player-constellation record are skipped.
        if (rawHasSponsor(player) || RegressorCommand.hasPermanentSponsorRecord(player)) return;
        CompoundTag data = data(player);

        // The Maelstrom offer needs all five listed water skills mastered and at least one raid
        // win. Its flag allows it only once.
        if (!data.getBoolean(PD_MAELSTROM_OFFERED)
                && masteredWaterCanon(player)
                && player.getStats().getValue(Stats.CUSTOM, Stats.RAID_WIN) > 0) {
            appendSpecialOffer(player, data, NpcConstellation.CEASELESS_MAELSTROM, PD_MAELSTROM_OFFERED,
                    "Every mastered current answers at once. The Ceaseless Maelstrom has offered sponsorship.");
        }

        // Once the Emperor has offered, trial tracking below is skipped for good.
        if (data.getBoolean(PD_EMPEROR_OFFERED)) return;
        long now = player.level().getGameTime();
        // Counts living mobs within 20 blocks of the player's bounding box that are currently
        // targeting this player.
        List<Mob> attackers = player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(20.0D),
                mob -> mob.isAlive() && mob.getTarget() == player);
        // Trial condition: awake, at or below 20% health, and targeted by ten or more mobs. Any
        // pass where it fails resets the timer, so the 20 seconds must be continuous.
        boolean trial = !player.isSleeping()
                && player.getHealth() <= player.getMaxHealth() * 0.2f
                && attackers.size() >= 10;
        if (!trial) {
            data.remove(PD_EMPEROR_TRIAL_START);
            save(player, data);
            return;
        }
        // The first qualifying pass only records the start time and anchor position.
        if (!data.contains(PD_EMPEROR_TRIAL_START, Tag.TAG_LONG)) {
            data.putLong(PD_EMPEROR_TRIAL_START, now);
            data.putDouble(PD_EMPEROR_TRIAL_X, player.getX());
            data.putDouble(PD_EMPEROR_TRIAL_Y, player.getY());
            data.putDouble(PD_EMPEROR_TRIAL_Z, player.getZ());
            save(player, data);
            return;
        }
        Vec3 origin = new Vec3(data.getDouble(PD_EMPEROR_TRIAL_X),
                data.getDouble(PD_EMPEROR_TRIAL_Y), data.getDouble(PD_EMPEROR_TRIAL_Z));
        // Moving more than 6 blocks from the anchor (squared distance above 36) restarts the
        // trial.
        if (player.position().distanceToSqr(origin) > 36.0D) {
            data.remove(PD_EMPEROR_TRIAL_START);
            save(player, data);
            return;
        }
        // 20 × 20 = 400 game ticks, i.e. 20 seconds held at the anchor. Checks run every 20 ticks,
        // so the offer arrives on the first pass at or after start + 400.
        if (now - data.getLong(PD_EMPEROR_TRIAL_START) >= 20L * 20L) {
            appendSpecialOffer(player, data, NpcConstellation.EMPEROR_OF_HEROES, PD_EMPEROR_OFFERED,
                    "You held the line at death's edge. The Emperor of Heroes has offered sponsorship.");
        }
    }

    /**
     * Fails on the first listed skill that is missing or not mastered, so all five must be
     * mastered.
     */
    private static boolean masteredWaterCanon(ServerPlayer player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (String raw : List.of("tensura:water", "tensura:water_cutter",
                "tensura:acid_rain", "tensura:blizzard", "tensura:megiddo")) {
            ResourceLocation id = ResourceLocation.parse(raw);
            Optional<ManasSkillInstance> learned = storage.getSkill(id);
            if (learned.isEmpty() || !learned.get().isMastered(player)) return false;
        }
        return true;
    }

    /**
     * Adds the constellation to the existing hand as an ordered set, so it follows any current
     * offers and is never duplicated. Example: pending a;b becomes a;b;<its id>. It then sets the
     * one-time flag and clears any running Emperor trial.
     */
    private static void appendSpecialOffer(ServerPlayer player, CompoundTag data,
                                           NpcConstellation constellation, String flag,
                                           String message) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (NpcConstellation offer : pendingOffers(player)) ids.add(offer.id());
        ids.add(constellation.id());
        data.putString(PD_PENDING, String.join(";", ids));
        data.putBoolean(flag, true);
        data.remove(PD_EMPEROR_TRIAL_START);
        save(player, data);
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.LIGHT_PURPLE));
        notifyNewSponsorHand(player);
    }

    /** Forces the Witch's special offer for a player who has no Sponsor yet. */
    public static int forceWitchOffer(ServerPlayer player) {
        if (!PaidServiceManager.requireActive(player, "Satella's Sponsor offer")) return 0;
        if (player == null) return 0;
        if (!FeatureConfig.npcSponsorsEnabled()) {
            player.sendSystemMessage(Component.literal("NPC Sponsors are disabled by server config.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Both an NPC contract and a permanent player-constellation sponsor count as already
        // sponsored.
        if (rawHasSponsor(player) || RegressorCommand.permanentSponsorOf(player).isPresent()) {
            player.sendSystemMessage(Component.literal("That player already has a Sponsor.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // The Witch offer requires that no other existence owns Return by Death authority for this
        // player.
        if (!ReturnByDeathManager.isAuthorityAvailableFor(player)) {
            player.sendSystemMessage(Component.literal("Return by Death is currently owned by another existence in this world.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Marks the random roll as used and replaces any pending hand with the Witch alone. The
        // special-offer flag makes a decline end it without consuming a hand.
        CompoundTag data = data(player);
        data.putBoolean(PD_WITCH_ROLL_RESOLVED, true);
        data.putString(PD_PENDING, NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD.id());
        data.putBoolean(PD_WITCH_SPECIAL_OFFER, true);
        save(player, data);
        notifyNewSponsorHand(player);
        return 1;
    }

    /**
     * One-time roll after three refused hands once max EP reaches 1,000,000 (400,000 × 2.5). The
     * resolved flag is written before rolling, so a failed 10% roll is final for this selection.
     * On success the pending hand becomes the Witch alone.
     */
    private static void maybeGenerateWitchOffer(ServerPlayer player, CompoundTag data) {
        if (data.getInt(PD_HAND) < 3 || data.getBoolean(PD_WITCH_ROLL_RESOLVED)) return;
        if (EnergyHelper.getMaxEP(player) < FINAL_HAND_EP * 2.5) return;
        if (rawHasSponsor(player) || RegressorCommand.permanentSponsorOf(player).isPresent()
                || !ReturnByDeathManager.isAuthorityAvailableFor(player)) return;
        data.putBoolean(PD_WITCH_ROLL_RESOLVED, true);
        if (player.getRandom().nextDouble() < 0.10D) {
            data.putString(PD_PENDING, NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD.id());
            data.putBoolean(PD_WITCH_SPECIAL_OFFER, true);
            save(player, data);
            notifyNewSponsorHand(player);
        } else {
            save(player, data);
            player.sendSystemMessage(Component.literal("For a moment, something beyond the sponsor selection watched you. Then the presence vanished.")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Vanilla PLAY_TIME statistic in game ticks, floored at 0.
     */
    private static int currentPlayTime(ServerPlayer player) {
        return Math.max(0, player.getStats().getValue(Stats.CUSTOM, Stats.PLAY_TIME));
    }

    /**
     * Example: 18,000 elapsed ticks still gives 5, 18,001 gives 4, and anything above 72,000 gives
     * 2.
     */
    private static int offerCountForElapsedPlaytime(int elapsedTicks) {
        if (elapsedTicks <= FIVE_OFFER_TIME) return 5;
        if (elapsedTicks <= FOUR_OFFER_TIME) return 4;
        if (elapsedTicks <= THREE_OFFER_TIME) return 3;
        return 2;
    }

    /**
     * Weighted sampling without replacement. Each round sums weight × sponsorAffinity over the
     * remaining pool, rolls in [0, total) and subtracts each candidate's share until the roll
     * reaches 0 or below. The winner is then removed from the pool. Example: shares 3 and 1 with
     * roll 3.5 select the second. The last entry is the fallback if rounding leaves the roll
     * positive. Fewer than count are returned when the pool runs out.
     */
    private static List<NpcConstellation> drawOffers(ServerPlayer player, int count, Set<String> excluded) {
        List<NpcConstellation> pool = new ArrayList<>();
        for (NpcConstellation value : NpcConstellation.values()) {
            // Zero-weight constellations and excluded ids never enter the pool.
            if (value.weight() > 0.0 && !excluded.contains(value.id())) pool.add(value);
        }
        List<NpcConstellation> result = new ArrayList<>();
        while (!pool.isEmpty() && result.size() < count) {
            double total = 0.0;
            for (NpcConstellation option : pool) {
                total += option.weight() * NpcStarStreamManager.sponsorAffinity(player, option);
            }
            double roll = player.getRandom().nextDouble() * total;
            NpcConstellation selected = pool.get(pool.size() - 1);
            for (NpcConstellation candidate : pool) {
                roll -= candidate.weight() * NpcStarStreamManager.sponsorAffinity(player, candidate);
                if (roll <= 0.0) { selected = candidate; break; }
            }
            result.add(selected);
            pool.remove(selected);
        }
        return result;
    }

    /** Tells the player that a new Sponsor hand is available. */
    public static void notifyNewSponsorHand(ServerPlayer player) {
        if (player == null) return;
        player.sendSystemMessage(Component.literal("A new Sponsor hand has appeared. Open Sponsors & Constellations to view it.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Returns the pending offer count, or 0 via fail. An empty hand explains the selection state.
     * Exhausted with the Witch check still open shows the EP left to reach 1,000,000. Exhausted
     * after the check says only an administrator can reset it.
     */
    public static int listOffers(ServerPlayer player) {
        if (!FeatureConfig.npcSponsorsEnabled())
            return fail(player, "NPC Sponsors are disabled by server config.");
        List<NpcConstellation> offers = pendingOffers(player);
        if (offers.isEmpty()) {
            CompoundTag data = data(player);
            if (data.getBoolean(PD_EXHAUSTED) && !data.getBoolean(PD_WITCH_ROLL_RESOLVED)) {
                // 1,000,000 equals FINAL_HAND_EP × 2.5, the Witch gate. Example: 850,000 max EP
                // reports 150,000 remaining.
                long remaining = Math.max(0L, 1_000_000L - Math.round(EnergyHelper.getMaxEP(player)));
                return fail(player, remaining > 0L
                        ? "All three sponsor hands were refused. Reach 1,000,000 EP for the final one-time 10% Myth-grade offer check (" + remaining + " EP remaining)."
                        : "All three sponsor hands were refused. The final one-time 10% Myth-grade offer check is being resolved.");
            }
            return fail(player, data.getBoolean(PD_EXHAUSTED)
                    ? "Your final sponsor hand and its one-time Myth-grade check have passed. Only an administrator can reset them."
                    : "You currently have no NPC Sponsor offers.");
        }
        player.sendSystemMessage(Component.literal("You have " + offers.size()
                        + " Sponsor offer(s). Open Sponsors & Constellations to view them.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return offers.size();
    }

    /**
     * Matches the argument either as the normalized id or as the display name ignoring case;
     * acceptOffer and declineOffer use the same rule.
     */
    public static int viewOffer(ServerPlayer player, String raw) {
        if (!FeatureConfig.npcSponsorsEnabled())
            return fail(player, "NPC Sponsors are disabled by server config.");
        Optional<NpcConstellation> offer = pendingOffers(player).stream()
                .filter(value -> value.id().equals(NpcConstellation.normalize(raw))
                        || value.displayName().equalsIgnoreCase(raw))
                .findFirst();
        if (offer.isEmpty()) return fail(player, "That constellation is not in your current sponsor hand.");
        player.sendSystemMessage(Component.literal("That offer is available in Sponsors & Constellations.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Writes the sponsor id, clears selection and severance bookkeeping, and resets Favor and
     * reward stage to 0. It also schedules the first automatic scenario one cooldown ahead. The
     * save comes before baselines and initial abilities, because those read the new contract
     * through data and sponsor.
     */
    public static int acceptOffer(ServerPlayer player, String raw) {
        if (!FeatureConfig.npcSponsorsEnabled())
            return fail(player, "NPC Sponsors are disabled by server config.");
        if (rawHasSponsor(player))
            return fail(player, "Your NPC Sponsor contract is already permanent.");
        if (RegressorCommand.hasPermanentSponsorRecord(player))
            return fail(player, "You already have a player constellation Sponsor.");
        Optional<NpcConstellation> selected = pendingOffers(player).stream()
                .filter(value -> value.id().equals(NpcConstellation.normalize(raw))
                        || value.displayName().equalsIgnoreCase(raw))
                .findFirst();
        if (selected.isEmpty()) return fail(player, "That constellation is not in your current sponsor hand.");
        NpcConstellation constellation = selected.get();
        // Re-checked at acceptance, since Return by Death authority can be claimed by another
        // existence after the offer appeared.
        if (constellation == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD
                && !ReturnByDeathManager.isAuthorityAvailableFor(player)) {
            return fail(player, "Return by Death was claimed by another existence before this contract could be accepted.");
        }

        CompoundTag data = data(player);
        data.putString(PD_SPONSOR, constellation.id());
        data.remove(PD_PENDING);
        data.remove(PD_SEVERANCE_RESELECTION);
        data.remove(PD_SEVERANCE_BASE_EP);
        data.remove(PD_HAND_START_PLAYTIME);
        data.remove(PD_OFFER_COUNT);
        data.remove(PD_WITCH_SPECIAL_OFFER);
        data.putInt(PD_FAVOR, 0);
        data.putInt(PD_REWARD_STAGE, 0);
        scheduleNextScenarioData(player, data, player.level().getGameTime(), scenarioCooldownTicks(player));
        save(player, data);
        // Records already mastered skills and current awakening bits, so tickProgressReactions
        // does not reward what existed before the contract.
        initializeProgressBaselines(player);
        ensureInitialAbilities(player, true);
        player.sendSystemMessage(Component.literal("Your permanent contract with the "
                        + constellation.grade().display() + " constellation '"
                        + constellation.displayName() + "' has been established.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(Component.literal("Your natural Historical-grade ascension threshold is now 7,500,000 EP.")
                .withStyle(ChatFormatting.DARK_AQUA));
        react(player, Reaction.GENERAL, true);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.CONTRACT_ACCEPTED, player)
                .unique(constellation.id())
                .text("sponsor", constellation.id())
                .build());
        StarStreamManager.recordSponsorBreach(player);
        return 1;
    }

    /**
     * Removes the chosen constellation from the hand. Declining a flagged Witch offer wipes the
     * hand without advancing the hand count. Otherwise the rest is saved back. When the last offer
     * goes, the hand count rises and the playtime clock restarts, then either exhaustion is set at
     * three or a hint gives the next threshold.
     */
    public static int declineOffer(ServerPlayer player, String raw) {
        if (!FeatureConfig.npcSponsorsEnabled())
            return fail(player, "NPC Sponsors are disabled by server config.");
        List<NpcConstellation> offers = pendingOffers(player);
        Optional<NpcConstellation> selected = offers.stream()
                .filter(value -> value.id().equals(NpcConstellation.normalize(raw))
                        || value.displayName().equalsIgnoreCase(raw))
                .findFirst();
        if (selected.isEmpty()) return fail(player, "That constellation is not in your current sponsor hand.");
        // pendingOffers built a fresh list, so this removal reaches storage only through the put
        // below.
        offers.remove(selected.get());
        CompoundTag data = data(player);
        if (selected.get() == NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD
                && data.getBoolean(PD_WITCH_SPECIAL_OFFER)) {
            data.remove(PD_PENDING);
            data.remove(PD_WITCH_SPECIAL_OFFER);
            save(player, data);
            player.sendSystemMessage(Component.literal("You refused the Witch Who Consumed Half the World. Her hand will not return in this life.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.SPONSOR_REJECTED, player)
                    .unique(selected.get().id())
                    .text("sponsor", selected.get().id())
                    .build());
            return 1;
        }
        data.putString(PD_PENDING, offers.stream().map(NpcConstellation::id)
                .reduce((left, right) -> left + ";" + right).orElse(""));
        player.sendSystemMessage(Component.literal("You declined "
                        + selected.get().displayName() + "'s offer.")
                .withStyle(ChatFormatting.GRAY));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(
                        StoryEventType.SPONSOR_REJECTED, player)
                .unique(selected.get().id())
                .text("sponsor", selected.get().id())
                .build());
        if (offers.isEmpty()) {
            int nextHand = data.getInt(PD_HAND) + 1;
            data.putInt(PD_HAND, nextHand);
            data.remove(PD_OFFER_COUNT);
            data.putInt(PD_HAND_START_PLAYTIME, currentPlayTime(player));
            if (nextHand >= 3) {
                data.putBoolean(PD_EXHAUSTED, true);
                StoryEventDispatcher.dispatch(StoryEventContext.builder(
                                StoryEventType.SPONSOR_REJECTED, player)
                        .unique("all_three_hands")
                        .flag("all_three_hands", true)
                        .build());
            } else if (data.getBoolean(PD_SEVERANCE_RESELECTION)) {
                // Severance hints give the increase over the previous threshold: 100,000 before
                // the second hand, and 200,000 before the third.
                long needed = nextHand == 1 ? 100_000L : 200_000L;
                player.sendSystemMessage(Component.literal("Gain another "
                        + needed + " EP for the next replacement hand. Reaching it within 15 active minutes gives the maximum five offers.")
                        .withStyle(ChatFormatting.YELLOW));
            } else {
                // FIRST_HAND_EP × 2 and × 4 equal SECOND_HAND_EP and FINAL_HAND_EP.
                double next = nextHand == 1 ? FIRST_HAND_EP * 2.0 : FIRST_HAND_EP * 4.0;
                player.sendSystemMessage(Component.literal("A new sponsor hand may appear when you reach "
                        + Math.round(next) + " EP. Reaching it within 15 active minutes gives the maximum five offers.")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
        save(player, data);
        // Runs after save so the draw sees the advanced hand count; it returns early if EP is
        // still short.
        if (offers.isEmpty() && !data.getBoolean(PD_EXHAUSTED)) maybeGenerateOfferHand(player);
        return 1;
    }

    /**
     * Wipes selection and contract keys through clearSponsorData and leaves skills already granted
     * in place.
     */
    public static int reset(ServerPlayer target) {
        clearSponsorData(target);
        target.sendSystemMessage(Component.literal("Your NPC Sponsor selection and contract data were reset by an administrator. Previously granted abilities were not removed.")
                .withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Severs the current NPC Sponsor contract for 5% of current EP and starts a
     * reselection whose first hand of three offers is drawn at the reduced EP.
     */
    public static boolean resetWithSeveranceSeal(ServerPlayer target) {
        CompoundTag current = data(target);
        Optional<NpcConstellation> severedSponsor = storedSponsor(target);
        // Any contract, refused hand, exhaustion or pending hand qualifies. A player with none of
        // these is refused with false.
        boolean hasSelection = rawHasSponsor(target) || current.getInt(PD_HAND) > 0
                || current.getBoolean(PD_EXHAUSTED) || !current.getString(PD_PENDING).isBlank();
        if (!hasSelection) {
            target.sendSystemMessage(Component.literal("You have no NPC Sponsor contract or exhausted Sponsor selection to reset.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // The character's Magicule reservoir is emptied; the EP cost is 5% of current EP.
        var existence = TensuraStorages.getExistenceFrom(target);
        // The cost is 5% of EP before the seal. Example: 1,000,000 EP costs 50,000 and leaves a
        // 950,000 baseline for the new hand thresholds.
        double epBefore = Math.max(0.0D, existence.getEP());
        double epCost = epBefore * 0.05D;
        existence.setMagicule(0.0D);
        existence.markDirty();

        // Benefits are revoked while the old id is still stored, since
        // revokeCurrentSponsorBenefits reads it. clearSponsorData then erases it, and the
        // CONTRACT_BROKEN event uses the id captured at the start.
        revokeCurrentSponsorBenefits(target);
        clearSponsorData(target);
        severedSponsor.ifPresent(value -> StoryEventDispatcher.dispatch(
                StoryEventContext.builder(StoryEventType.CONTRACT_BROKEN, target)
                        .unique(value.id())
                        .text("sponsor", value.id())
                        .build()));

        double epAfter = Math.max(0.0D, epBefore - epCost);
        existence.setEP(epAfter);
        existence.markDirty();

        // Fresh read after clearSponsorData saved its own state. The reselection is seeded with
        // hand 0, a forced three-offer count and the current playtime.
        CompoundTag resetTag = data(target);
        resetTag.putBoolean(PD_SEVERANCE_RESELECTION, true);
        resetTag.putDouble(PD_SEVERANCE_BASE_EP, epAfter);
        resetTag.putInt(PD_HAND, 0);
        resetTag.putInt(PD_OFFER_COUNT, 3);
        resetTag.putInt(PD_HAND_START_PLAYTIME, currentPlayTime(target));
        resetTag.remove(PD_EXHAUSTED);
        resetTag.remove(PD_PENDING);
        save(target, resetTag);

        // Clears Magicule Poison, Insanity and Magicule Regeneration, then applies
        // a brief maximum-amplifier Magicule Regeneration effect.
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION));
        // 20 ticks (one second) at amplifier 255, not ambient, with particles hidden and the icon
        // shown.
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_REGENERATION),
                20, 255, false, false, true));
        existence.setMagicule(0.0D);
        existence.markDirty();

        target.sendSystemMessage(Component.literal("The Sponsor Severance Seal erased your NPC Sponsor bond and offer history at a cost of "
                        + Math.round(epCost) + " EP. A fresh three-Constellation hand is being drawn now; "
                        + "gain another 100,000 EP for the second hand and another 200,000 EP for the final hand. "
                        + "Later hand sizes depend on active time: five offers at 15 minutes or faster.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        // The first replacement hand uses the post-cost EP as its threshold, compared against max
        // EP, and is drawn here if met.
        maybeGenerateOfferHand(target);
        return true;
    }

    /**
     * Manifestations are cleared first, while the sponsor identity still exists. The listed keys
     * include completion counters and the Witch roll, but not the Maelstrom and Emperor offer
     * flags or the seen reset counter.
     */
    private static void clearSponsorData(ServerPlayer target) {
        // Clear manifestations before the old sponsor identity is erased.
        ManifestationManager.clearForReset(target);
        CompoundTag data = data(target);
        for (String key : List.of(PD_SPONSOR, PD_HAND, PD_PENDING, PD_SEEN, PD_EXHAUSTED,
                PD_OFFER_COUNT, PD_HAND_START_PLAYTIME, PD_FAVOR, PD_LAST_REACTION, PD_NEXT_SCENARIO,
                PD_NEXT_SCENARIO_DAY, PD_LAST_REQUEST, PD_LAST_REQUEST_DAY, PD_REWARD_STAGE,
                PD_SCENARIO_SERIAL, PD_SCENARIO, PD_LOW_HP_LATCH, PD_MASTERED_SKILLS,
                PD_AWAKENING_FLAGS, PD_COMPLETED_SCENARIOS, PD_COMPLETED_NARRATIVE,
                PD_COMPLETED_MYTHICAL, PD_SEVERANCE_RESELECTION, PD_SEVERANCE_BASE_EP,
                PD_WITCH_ROLL_RESOLVED, PD_WITCH_SPECIAL_OFFER, PD_POST_RESET_SCENARIO_WAIT)) {
            data.remove(key);
        }
        save(target, data);
    }

    /**
     * Forgets the current sponsor's initial abilities, later Favor rewards and
     * Stigmas that the player still holds.
     */
    private static void revokeCurrentSponsorBenefits(ServerPlayer target) {
        Optional<NpcConstellation> currentSponsor = storedSponsor(target);
        if (currentSponsor.isEmpty()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(target);
        // Merges initial abilities, later rewards and Stigmas into one ordered set, so a shared id
        // is forgotten once. Storage is marked dirty only if something was actually forgotten.
        LinkedHashSet<String> rewards = new LinkedHashSet<>();
        rewards.addAll(currentSponsor.get().initialAbilities());
        rewards.addAll(currentSponsor.get().laterRewards());
        rewards.addAll(stigmaIds(currentSponsor.get()));

        boolean changed = false;
        for (String reward : rewards) {
            Optional<ResourceLocation> id = resolveAbility(reward);
            if (id.isPresent() && storage.getSkill(id.get()).isPresent()) {
                storage.forgetSkill(id.get());
                changed = true;
            }
        }
        if (changed) storage.markDirty();
    }

    /**
     * Parses the stored list and keeps ids that resolve through byIdOrName, in stored order;
     * unresolvable entries are silently dropped. The returned list is new, so callers may modify
     * it.
     */
    public static List<NpcConstellation> pendingOffers(ServerPlayer player) {
        List<NpcConstellation> result = new ArrayList<>();
        for (String id : parseSet(data(player).getString(PD_PENDING))) {
            NpcConstellation.byIdOrName(id).ifPresent(result::add);
        }
        return result;
    }

    /**
     * Suggests each pending id with its display name as the tooltip.
     */
    public static CompletableFuture<Suggestions> suggestPending(ServerPlayer player, SuggestionsBuilder builder) {
        for (NpcConstellation offer : pendingOffers(player)) {
            builder.suggest(offer.id(), Component.literal(offer.displayName()));
        }
        return builder.buildFuture();
    }

    /**
     * Completion for a reward argument. After item: it lists registry items other than air that
     * are whitelisted and whose full form starts with the typed text, only while the item-request
     * gamerule is on. After skill: it lists skills permitted by the request gamerules. Otherwise
     * it offers ep, mp, skill: and, when allowed, item:.
     */
    public static CompletableFuture<Suggestions> suggestRewards(ServerPlayer player, SuggestionsBuilder builder) {
        if (!hasSponsor(player)) return builder.buildFuture();
        String remaining = builder.getRemainingLowerCase();
        if (remaining.startsWith("item:")) {
            if (!player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)) return builder.buildFuture();
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item == null || item == BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"))) continue;
                if (!ConstellationItemWhitelist.isAllowed(id)) continue;
                String suggestion = "item:" + id;
                if (suggestion.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(suggestion);
            }
            return builder.buildFuture();
        }
        if (remaining.startsWith("skill:")) {
            for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
                ManasSkill ability = SkillAPI.getSkillRegistry().get(id);
                if (ability == null || !requestRuleAllows(player, ability)) continue;
                String suggestion = "skill:" + id;
                if (suggestion.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(suggestion);
            }
            return builder.buildFuture();
        }
        for (String suggestion : List.of("ep", "mp", "skill:")) {
            if (suggestion.startsWith(remaining)) builder.suggest(suggestion);
        }
        if (player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS) && "item:".startsWith(remaining)) {
            builder.suggest("item:");
        }
        return builder.buildFuture();
    }

    private static void initializeProgressBaselines(ServerPlayer player) {
        Set<String> mastered = new LinkedHashSet<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkillId() != null && instance.isMastered(player))
                mastered.add(instance.getSkillId().toString());
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Example: a Demon Lord seed who is also a true Demon Lord stores 1 | 4 = 5.
        int flags = (existence.isDemonLordSeed() ? 1 : 0) | (existence.isHeroEgg() ? 2 : 0)
                | (existence.isTrueDemonLord() ? 4 : 0) | (existence.isTrueHero() ? 8 : 0);
        CompoundTag data = data(player);
        data.putString(PD_MASTERED_SKILLS, String.join(";", mastered));
        data.putInt(PD_AWAKENING_FLAGS, flags);
        save(player, data);
    }

    /**
     * Runs with notifications at acceptance and silently on every tick pass. It re-grants any
     * initial ability the player no longer holds, since grantAbilityByQuery skips held ones.
     */
    private static void ensureInitialAbilities(ServerPlayer player, boolean notifyMissing) {
        Optional<NpcConstellation> sponsor = sponsor(player);
        if (sponsor.isEmpty()) return;
        for (String ability : sponsor.get().initialAbilities()) {
            grantAbilityByQuery(player, ability,
                    notifyMissing ? "NPC Sponsor Contract" : "NPC Sponsor Contract Restore",
                    notifyMissing);
        }
    }

    /**
     * Overload that reports unresolved ids to the player.
     */
    private static boolean grantAbilityByQuery(ServerPlayer player, String query, String source) {
        return grantAbilityByQuery(player, query, source, true);
    }

    /**
     * Returns true only when a new skill was learned. An unresolvable query optionally warns; an
     * already held or unregistered skill returns false quietly.
     */
    private static boolean grantAbilityByQuery(ServerPlayer player, String query, String source,
                                               boolean notifyMissing) {
        Optional<ResourceLocation> id = resolveAbility(query);
        if (id.isEmpty()) {
            if (notifyMissing) {
                player.sendSystemMessage(Component.literal("Your Sponsor attempted to bestow '"
                                + query + "', but that exact namespaced ability could not be found in the installed Tensura version.")
                        .withStyle(ChatFormatting.RED));
            }
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(id.get()).isPresent()) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id.get());
        if (skill == null) return false;
        boolean learned = SponsorAbilityGrantHelper.grantPermanent(player, id.get());
        if (learned) {
            player.sendSystemMessage(Component.literal("Your Sponsor bestowed " + skill.getName().getString())
                    .withStyle(ChatFormatting.AQUA));
        }
        return learned;
    }

    public static Optional<ResourceLocation> resolveAbility(String query) {
        return SponsorAbilityGrantHelper.resolve(query);
    }

    /**
     * Acts only on increases while a sponsor is active. Every tier is tested against the stage
     * read before any update, so a single jump from 0 to 1,000 passes all three. That gives the
     * first later reward at 500, the request notice at 750, and final rewards plus Stigmas at
     * 1,000. Dropping below a threshold never lowers the stage.
     */
    private static void processFavorUnlocks(ServerPlayer player, int oldFavor, int newFavor) {
        if (!hasSponsor(player) || newFavor <= oldFavor) return;
        CompoundTag data = data(player);
        int stage = data.getInt(PD_REWARD_STAGE);
        if (newFavor >= 500 && stage < 1) {
            grantLaterReward(player, 0);
            data.putInt(PD_REWARD_STAGE, 1);
            save(player, data);
        }
        if (newFavor >= 750 && stage < 2) {
            player.sendSystemMessage(Component.literal("Your Favor reached 750. Sponsor intervention requests are now available.")
                    .withStyle(ChatFormatting.GOLD));
            data.putInt(PD_REWARD_STAGE, 2);
            save(player, data);
        }
        if (newFavor >= 1000 && stage < 3) {
            Optional<NpcConstellation> npc = sponsor(player);
            if (npc.isPresent() && !npc.get().laterRewards().isEmpty()) {
                // The Maelstrom receives every later reward after the first; other sponsors
                // receive only the last one.
                if (npc.get() == NpcConstellation.CEASELESS_MAELSTROM) {
                    for (int i = 1; i < npc.get().laterRewards().size(); i++) grantLaterReward(player, i);
                } else {
                    grantLaterReward(player, npc.get().laterRewards().size() - 1);
                }
            }
            grantStigmas(player, true);
            if (npc.orElse(null) == NpcConstellation.EMPEROR_OF_HEROES) {
                grantEmperorsSword(player);
            }
            data.putInt(PD_REWARD_STAGE, 3);
            save(player, data);
        }
    }

    /**
     * Clamps the index into range, so a too-large index grants the last reward. It announces only
     * when something new was learned.
     */
    private static void grantLaterReward(ServerPlayer player, int index) {
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty() || npc.get().laterRewards().isEmpty()) return;
        int safe = Math.max(0, Math.min(index, npc.get().laterRewards().size() - 1));
        String reward = npc.get().laterRewards().get(safe);
        if (grantAbilityByQuery(player, reward, "NPC Sponsor Favor Reward")) {
            player.sendSystemMessage(Component.literal("Your Sponsor's Favor has manifested as a new ability reward.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** Re-grants already earned Favor rewards that the player does not currently hold. */
    private static void ensureUnlockedFavorRewards(ServerPlayer player) {
        CompoundTag data = data(player);
        int stage = data.getInt(PD_REWARD_STAGE);
        int currentFavor = favor(player);
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return;

        // Stage or current Favor qualifies, so a reward the player has lost is granted again on
        // the next pass.
        if ((stage >= 1 || currentFavor >= 500) && !npc.get().laterRewards().isEmpty()) {
            grantAbilityByQuery(player, npc.get().laterRewards().get(0),
                    "NPC Sponsor Favor Reward Restore", false);
        }
        if (stage >= 3 || currentFavor >= 1_000) {
            if (!npc.get().laterRewards().isEmpty()) {
                int first = npc.get() == NpcConstellation.CEASELESS_MAELSTROM
                        ? 1 : npc.get().laterRewards().size() - 1;
                for (int i = first; i < npc.get().laterRewards().size(); i++) {
                    grantAbilityByQuery(player, npc.get().laterRewards().get(i),
                            "NPC Sponsor Final Reward Restore", false);
                }
            }
            grantStigmas(player, false);
            // Only the Emperor branch raises the stage to 3 here, for a player whose Favor already
            // reached 1,000 while the stage lagged.
            if (npc.get() == NpcConstellation.EMPEROR_OF_HEROES && stage < 3) {
                grantEmperorsSword(player);
                data.putInt(PD_REWARD_STAGE, 3);
                save(player, data);
            }
        }
    }

    /**
     * Skips when the inventory already holds a matching stack; otherwise the sword is added or
     * dropped at the player when the inventory is full.
     */
    private static void grantEmperorsSword(ServerPlayer player) {
        if (player.getInventory().contains(new ItemStack(ModItems.HIS_SWORD.get()))) return;
        ItemStack sword = new ItemStack(ModItems.HIS_SWORD.get());
        if (!player.getInventory().add(sword)) player.drop(sword, false);
        player.sendSystemMessage(Component.literal("The Emperor of Heroes bestowed His Sword.")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Tries each Stigma silently. With announce it reports an awakening if any Stigma was new, or
     * that all are held; a sponsor without Stigmas gets no message.
     */
    private static void grantStigmas(ServerPlayer player, boolean announce) {
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return;
        boolean granted = false;
        for (String id : stigmaIds(npc.get())) {
            granted |= grantAbilityByQuery(player, id, "NPC Sponsor Stigma", false);
        }
        if (announce) {
            if (granted) player.sendSystemMessage(Component.literal("Your Sponsor's Stigma has awakened.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            else if (!stigmaIds(npc.get()).isEmpty())
                player.sendSystemMessage(Component.literal("You already possess every Stigma your Sponsor can bestow.")
                        .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Fixed per-sponsor table; unlisted sponsors return an empty list.
     */
    private static List<String> stigmaIds(NpcConstellation constellation) {
        return switch (constellation) {
            case GUAM_DIVINE_DOCTOR -> List.of("jeremis_tensura:stigma_thousand_spirits_poison");
            case DEFENSE_MASTER -> List.of("jeremis_tensura:stigma_armed_zone");
            case GORYEOS_FIRST_SWORD -> List.of("jeremis_tensura:stigma_combat_record");
            case MASS_PRODUCTION_MAKER -> List.of("jeremis_tensura:stigma_industrial_replication");
            case QUEEN_OF_THE_DARKEST_SPRING -> List.of("jeremis_tensura:stigma_authority_of_the_underworld");
            case DEMON_LIKE_JUDGE_OF_FIRE -> List.of("jeremis_tensura:stigma_flames_of_judgment");
            case ABYSSAL_BLACK_FLAME_DRAGON -> List.of("jeremis_tensura:stigma_abyssal_dragon_flame");
            case SUPREME_GOD_OF_LIGHT -> List.of("jeremis_tensura:stigma_divine_radiance");
            case PRISONER_OF_THE_GOLDEN_HEADBAND -> List.of("jeremis_tensura:stigma_unrestrained_heaven");
            case FATHER_OF_THE_RICH_NIGHT -> List.of("jeremis_tensura:stigma_soul_tithe",
                    "jeremis_tensura:stigma_treasury_beneath_the_night");
            case SCRIBE_OF_HEAVEN -> List.of("jeremis_tensura:stigma_celestial_annotation",
                    "jeremis_tensura:stigma_recorded_weakness");
            case LIGHTNING_THRONE -> List.of("jeremis_tensura:stigma_storm_crown",
                    "jeremis_tensura:stigma_thunderous_decree");
            case MOST_ANCIENT_LIBERATOR -> List.of("jeremis_tensura:stigma_broken_shackles",
                    "jeremis_tensura:stigma_heaven_defying_body");
            case CEASELESS_MAELSTROM -> List.of("jeremis_tensura:endless_maelstrom", "jeremis_tensura:fragmented_megiddo");
            default -> List.of();
        };
    }

    /**
     * Falls back to listOffers when no usable sponsor is present. Otherwise it prints sponsor,
     * grade, Favor, counters, cooldowns, any post-reset gate and preferences, and opens the
     * scenario card when one exists.
     */
    public static int status(ServerPlayer player) {
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return listOffers(player);
        player.sendSystemMessage(Component.literal("NPC Sponsor: " + npc.get().displayName())
                .withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("Sponsor grade: " + npc.get().grade().display()));
        player.sendSystemMessage(Component.literal("Favor: " + favor(player) + " / 1000"));
        player.sendSystemMessage(Component.literal("Completed scenarios: "
                + completedScenarios(player) + " total, "
                + completedNarrativeScenarios(player) + " Narrative, "
                + completedMythicalScenarios(player) + " Mythical."));
        long automaticTicks = scenarioCooldownTicks(player);
        player.sendSystemMessage(Component.literal("Automatic scenario interval: "
                + formatTicks(automaticTicks) + ". Sleeping does not skip this server-time timer."));
        CompoundTag sponsorData = data(player);
        if (sponsorData.getBoolean(PD_POST_RESET_SCENARIO_WAIT)) {
            long missing = Math.max(0L, Math.round(POST_RESET_SCENARIO_MIN_EP - EnergyHelper.getMaxEP(player)));
            player.sendSystemMessage(Component.literal(missing > 0L
                            ? "Post-reset safety gate: recover " + missing + " more EP (100,000 EP required)."
                            : "Post-reset safety gate: READY — the replacement scenario is being issued.")
                    .withStyle(missing > 0L ? ChatFormatting.YELLOW : ChatFormatting.GREEN));
        }
        player.sendSystemMessage(Component.literal("Manual request cooldown: "
                + formatTicks(requestCooldownTicks(player))
                + " or until the next Minecraft day."));
        player.sendSystemMessage(Component.literal("Preferences: "
                        + String.join(", ", npc.get().preferences()))
                .withStyle(ChatFormatting.GRAY));
        NpcScenario scenario = scenario(player);
        if (scenario != null) openScenarioCard(player, scenario);
        return 1;
    }

    public static int requestScenario(ServerPlayer player, String requestedReward) {
        return requestScenario(player, "auto", requestedReward);
    }

    /**
     * Manual request path. The request cooldown passes when enough game time has elapsed or the
     * day number (day time / 24,000) has increased. Example: a 3,600 cooldown with last request at
     * 10,000 allows another at 13,600, or earlier once the day advances. Difficulty, sponsor
     * grade, EP and reward fit are all checked before the timestamps are saved.
     */
    public static int requestScenario(ServerPlayer player, String rawDifficulty, String requestedReward) {
        if (!FeatureConfig.npcSponsorsEnabled() || !FeatureConfig.personalScenariosEnabled())
            return fail(player, "NPC Sponsor scenarios are disabled by server config.");
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return fail(player, "You do not have an NPC Sponsor.");
        if (scenario(player) != null)
            return fail(player, "You already have an offered or active Sponsor scenario.");
        long now = player.level().getGameTime();
        long currentDay = Math.floorDiv(player.level().getDayTime(), 24_000L);
        CompoundTag requestData = data(player);
        long last = requestData.getLong(PD_LAST_REQUEST);
        // A missing day key falls back to today, so until a day is recorded only elapsed time or a
        // first request (last ≤ 0) can pass.
        long lastDay = requestData.contains(PD_LAST_REQUEST_DAY) ? requestData.getLong(PD_LAST_REQUEST_DAY) : currentDay;
        long cooldown = requestCooldownTicks(player);
        boolean timeReady = last <= 0L || now - last >= cooldown;
        boolean newDay = last <= 0L || currentDay > lastDay;
        if (!timeReady && !newDay) {
            return fail(player, "Your next Sponsor scenario request is available in "
                    + formatTicks(cooldown - (now - last)) + " or after sleeping into the next Minecraft day.");
        }
        Optional<ScenarioDifficulty> parsed = ScenarioDifficulty.parse(rawDifficulty);
        if (!rawDifficulty.equalsIgnoreCase("auto") && parsed.isEmpty()) {
            return fail(player, "Choose historical, narrative, or mythical difficulty.");
        }
        // Only the literal auto reaches this default, because blank or unknown text failed the
        // check above.
        ScenarioDifficulty difficulty = parsed.orElse(ScenarioDifficulty.HISTORICAL);
        if (!canReceiveDifficulty(player, npc.get(), difficulty)) {
            return fail(player, difficulty.display() + " is not available for your Sponsor grade or current EP.");
        }
        String normalized = requestedReward == null ? "" : requestedReward.trim();
        // A rejected reward first triggers a failure reaction. The message then names the reason
        // by prefix: item gamerule, item validity, skill gamerule tier, unknown skill, or theme
        // mismatch.
        if (!normalized.isBlank() && !rewardFitsSponsor(player, npc.get(), normalized)) {
            react(player, Reaction.FAILURE, true);
            String lower = normalized.toLowerCase(Locale.ROOT);
            if (lower.startsWith("item:")
                    && !player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)) {
                return fail(player, "Exact Sponsor item requests are disabled by /gamerule sponsorItemRequests false.");
            }
            if (lower.startsWith("item:")) {
                return fail(player, "That item does not exist, is blocked by config/constellation_item_whitelist.toml, or your Favor is below 0.");
            }
            if (lower.startsWith("skill:")) {
                Optional<ResourceLocation> requestedSkill = resolveAbility(normalized.substring("skill:".length()));
                if (requestedSkill.isPresent() && !requestRuleAllows(player,
                        SkillAPI.getSkillRegistry().get(requestedSkill.get()))) {
                    ManasSkill requested = SkillAPI.getSkillRegistry().get(requestedSkill.get());
                    String tier = isUltimate(requested) ? "Ultimate" : "Unique";
                    String rule = isUltimate(requested) ? "sponsorUltimateSkillRequests" : "sponsorUniqueSkillRequests";
                    return fail(player, tier + " Sponsor skill requests are disabled. An admin can enable /gamerule "
                            + rule + " true.");
                }
                return fail(player, "That Skill is not registered or your Favor is below 0.");
            }
            return fail(player, "Your Sponsor rejected that reward because it does not fit their theme, grade, or your current Favor.");
        }
        CompoundTag tag = data(player);
        tag.putLong(PD_LAST_REQUEST, now);
        tag.putLong(PD_LAST_REQUEST_DAY, currentDay);
        save(player, tag);
        createScenario(player, normalized, true, difficulty, false);
        return 1;
    }

    /**
     * Administrator path that skips the request cooldown and reward choice. Blank or normal means
     * Historical, and the reward is rolled.
     */
    public static int giveScenario(ServerPlayer target, String rawDifficulty) {
        if (!FeatureConfig.npcSponsorsEnabled() || !FeatureConfig.personalScenariosEnabled())
            return fail(target, "NPC Sponsor scenarios are disabled by server config.");
        Optional<NpcConstellation> npc = sponsor(target);
        if (npc.isEmpty()) return fail(target, "You do not have an NPC Sponsor.");
        if (scenario(target) != null)
            return fail(target, "You already have an offered or active Sponsor scenario.");
        String requested = rawDifficulty != null && !rawDifficulty.isBlank()
                && !rawDifficulty.equalsIgnoreCase("normal") ? rawDifficulty : "historical";
        Optional<ScenarioDifficulty> parsed = ScenarioDifficulty.parse(requested);
        if (parsed.isEmpty())
            return fail(target, "Choose normal, historical, narrative, or mythical difficulty.");
        if (!canReceiveDifficulty(target, npc.get(), parsed.get())) {
            return fail(target, parsed.get().display()
                    + " is not available for your Sponsor grade or current EP.");
        }
        createScenario(target, "", false, parsed.get(), false);
        return 1;
    }

    /**
     * ep, mp, item: and skill: requests all need Favor ≥ 0. item: also needs the gamerule and a
     * registered, non-air, whitelisted item. skill: also needs a registered skill the gamerules
     * permit. Any other text must match a later reward after normalization, and its position sets
     * the Favor needed: first 500, last 1,000, middle 750. Example: three rewards need 500, 750
     * and 1,000, while a single reward needs 500.
     */
    private static boolean rewardFitsSponsor(ServerPlayer player, NpcConstellation npc, String reward) {
        if (reward == null || reward.isBlank()) return true;
        String trimmed = reward.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.equals("ep") || lower.equals("mp")) return favor(player) >= 0;
        if (lower.startsWith("item:")) {
            if (!player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ITEM_REQUESTS)) return false;
            ResourceLocation id = ResourceLocation.tryParse(trimmed.substring(5).trim().toLowerCase(Locale.ROOT));
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return false;
            Item item = BuiltInRegistries.ITEM.get(id);
            return favor(player) >= 0 && item != null
                    && item != BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"))
                    && ConstellationItemWhitelist.isAllowed(id);
        }
        if (lower.startsWith("skill:")) {
            Optional<ResourceLocation> id = resolveAbility(trimmed.substring(6));
            if (id.isEmpty()) return false;
            ManasSkill ability = SkillAPI.getSkillRegistry().get(id.get());
            if (ability == null) return false;
            if (!requestRuleAllows(player, ability)) return false;
            return favor(player) >= 0;
        }

        String normalized = NpcConstellation.normalize(trimmed);
        int index = -1;
        for (int i = 0; i < npc.laterRewards().size(); i++) {
            if (NpcConstellation.normalize(npc.laterRewards().get(i)).equals(normalized)) {
                index = i;
                break;
            }
        }
        if (index < 0) return false;
        Optional<ResourceLocation> id = resolveAbility(trimmed);
        if (id.isPresent()) {
            ManasSkill ability = SkillAPI.getSkillRegistry().get(id.get());
            if (!requestRuleAllows(player, ability)) return false;
        }
        int neededFavor = index == 0 ? 500 : index == npc.laterRewards().size() - 1 ? 1_000 : 750;
        return favor(player) >= neededFavor;
    }

    /**
     * True for Tensura Skill instances of Unique or Ultimate type; any other ManasSkill returns
     * false.
     */
    private static boolean isUniqueOrUltimate(ManasSkill ability) {
        if (ability instanceof Skill skill) {
            return skill.getType() == Skill.SkillType.UNIQUE
                    || skill.getType() == Skill.SkillType.ULTIMATE;
        }
        return false;
    }

    private static boolean isUltimate(ManasSkill ability) {
        return ability instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE;
    }

    /**
     * Unique and Ultimate skills each follow their own gamerule. Every other type, including
     * non-Tensura skills, is allowed.
     */
    private static boolean requestRuleAllows(ServerPlayer player, ManasSkill ability) {
        if (ability instanceof Skill skill) {
            if (skill.getType() == Skill.SkillType.UNIQUE) {
                return player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_UNIQUE_SKILL_REQUESTS);
            }
            if (skill.getType() == Skill.SkillType.ULTIMATE) {
                return player.level().getGameRules().getBoolean(ModGameRules.SPONSOR_ULTIMATE_SKILL_REQUESTS);
            }
        }
        return true;
    }

    /**
     * Dispatches Favor services by keyword, where null means status. A gift is rolled before Favor
     * is charged, so a failed roll costs nothing. secondary, intervention and stigma need 500, 750
     * and 1,000 Favor but do not spend it.
     */
    public static int requestFavor(ServerPlayer player, String request) {
        if (!hasSponsor(player)) return fail(player, "You do not have an NPC Sponsor.");
        String value = request == null ? "status" : request.toLowerCase(Locale.ROOT);
        return switch (value) {
            case "status" -> status(player);
            case "message" -> {
                react(player, Reaction.GENERAL, true);
                yield 1;
            }
            case "gift" -> {
                int favorCost = HostingConfig.giftFavorCost();
                if (favor(player) < favorCost) {
                    yield fail(player, "A gift request requires " + favorCost + " Favor.");
                }
                ItemStack gift = rollSponsorGift(player);
                if (gift.isEmpty()) {
                    yield fail(player, "Your Sponsor could not prepare a valid gift. No Favor was consumed.");
                }
                addFavor(player, -favorCost, true);
                // A copy is delivered because Inventory.add can empty the stack it receives, while
                // the original keeps its name for the message.
                ItemStack delivered = gift.copy();
                if (!player.getInventory().add(delivered)) player.drop(delivered, false);
                player.sendSystemMessage(Component.literal("Your Sponsor gifted you ").append(gift.getHoverName())
                        .append(Component.literal(". The request consumed " + favorCost + " Favor."))
                        .withStyle(ChatFormatting.GOLD));
                react(player, Reaction.VICTORY, true);
                yield 1;
            }
            case "secondary" -> {
                if (favor(player) < 500) yield fail(player, "A secondary ability request requires 500 Favor.");
                grantLaterReward(player, 0);
                yield 1;
            }
            case "intervention" -> {
                if (favor(player) < 750) yield fail(player, "Sponsor intervention requires 750 Favor.");
                player.heal(player.getMaxHealth());
                var existence = TensuraStorages.getExistenceFrom(player);
                existence.setMagicule(EnergyHelper.getMaxMagicule(player));
                existence.markDirty();
                react(player, Reaction.VICTORY, true);
                yield 1;
            }
            case "stigma" -> {
                if (favor(player) < 1_000) yield fail(player, "The final Stigma requires 1000 Favor.");
                Optional<NpcConstellation> npc = sponsor(player);
                if (npc.isPresent() && !npc.get().laterRewards().isEmpty())
                    grantLaterReward(player, npc.get().laterRewards().size() - 1);
                grantStigmas(player, true);
                yield 1;
            }
            default -> fail(player, "Choose status, message, gift, secondary, intervention, or stigma.");
        };
    }

    /**
     * Automatic and post-reset scenarios always use Historical difficulty, are not worldwide, and
     * use a rolled reward when requestedReward is blank.
     */
    private static void createScenario(ServerPlayer player, String requestedReward, boolean requested) {
        NpcConstellation npc = sponsor(player).orElseThrow();
        createScenario(player, requestedReward, requested, ScenarioDifficulty.HISTORICAL, false);
    }

    /**
     * Builds and stores an OFFERED scenario, then queues its card. Objective, target and duration
     * come from sponsor preferences and config by grade. A requested reward is parsed by prefix;
     * otherwise its type is rolled by configured weights. Item and ability rewards are then
     * validated, with an EP fallback. orElseThrow requires a sponsor.
     */
    private static void createScenario(ServerPlayer player, String requestedReward, boolean requested,
                                       ScenarioDifficulty difficultyChoice, boolean worldwide) {
        NpcConstellation npc = sponsor(player).orElseThrow();
        int challengeGrade = difficultyChoice.level();
        int grade = challengeGrade; // 0 historical, 1 narrative, 2 myth grade
        Objective objective = pickObjective(player, npc);
        double target = HostingConfig.npcObjectiveTarget(objective, challengeGrade);
        long duration = HostingConfig.npcTimeLimitTicks(grade);
        String difficulty = difficultyChoice.display();
        String title = (worldwide ? "World Scenario: " : "") + scenarioTitle(npc, objective);

        Reward reward;
        double rewardAmount;
        String rewardId = "";
        if (requestedReward != null && !requestedReward.isBlank()) {
            String normalized = requestedReward.trim();
            if (normalized.equalsIgnoreCase("ep")) {
                reward = Reward.EP;
                rewardAmount = HostingConfig.npcRewardAmount("ep", grade, true);
            } else if (normalized.equalsIgnoreCase("mp")) {
                reward = Reward.MP;
                rewardAmount = HostingConfig.npcRewardAmount("mp", grade, true);
            } else if (normalized.regionMatches(true, 0, "item:", 0, 5)) {
                reward = Reward.ITEM;
                rewardAmount = HostingConfig.npcRewardAmount("item", grade, true);
                rewardId = normalized.substring(5).trim();
            } else if (normalized.regionMatches(true, 0, "skill:", 0, 6)) {
                reward = Reward.ABILITY;
                rewardAmount = 1.0;
                String skillQuery = normalized.substring(6).trim();
                rewardId = resolveAbility(skillQuery).map(ResourceLocation::toString).orElse(skillQuery);
            } else {
                // Any other request names one of the Sponsor's own ability rewards.
                reward = Reward.ABILITY;
                rewardAmount = 1.0;
                rewardId = resolveAbility(normalized).map(ResourceLocation::toString).orElse(normalized);
            }
        } else {
            int epWeight = HostingConfig.npcRewardWeight("ep");
            int mpWeight = HostingConfig.npcRewardWeight("mp");
            int itemWeight = HostingConfig.npcRewardWeight("item");
            int abilityWeight = npc.laterRewards().isEmpty()
                    ? 0 : HostingConfig.npcRewardWeight("ability");
            // Below 500 Favor the ability weight moves to items, so the total stays the same.
            // Example: weights 40/30/20/10 at Favor 200 become 40/30/30/0.
            if (favor(player) < 500) itemWeight += abilityWeight;
            int eligibleAbilityWeight = favor(player) >= 500 ? abilityWeight : 0;
            int totalWeight = epWeight + mpWeight + itemWeight + eligibleAbilityWeight;
            if (totalWeight <= 0) {
                reward = Reward.EP;
                rewardAmount = HostingConfig.npcRewardAmount("ep", grade, false);
            } else {
                // Rolls in [0, total) and walks the bands by subtracting each weight. Example with
                // 40/30/20/10: roll 75 minus 40 is 35, which is not below 30. Minus 30 leaves 5,
                // which is below 20, so the reward is ITEM.
                int roll = player.getRandom().nextInt(totalWeight);
                if (roll < epWeight) {
                    reward = Reward.EP;
                    rewardAmount = HostingConfig.npcRewardAmount("ep", grade, false);
                } else if ((roll -= epWeight) < mpWeight) {
                    reward = Reward.MP;
                    rewardAmount = HostingConfig.npcRewardAmount("mp", grade, false);
                } else if ((roll -= mpWeight) < itemWeight) {
                    reward = Reward.ITEM;
                    rewardAmount = HostingConfig.npcRewardAmount("item", grade, false);
                    rewardId = HostingConfig.npcItemRewardId();
                } else if (!npc.laterRewards().isEmpty()) {
                    reward = Reward.ABILITY;
                    rewardAmount = 1.0;
                    // A rolled ability is the first later reward, or the last once Favor reaches
                    // 1,000.
                    rewardId = npc.laterRewards().get(favor(player) >= 1_000 ? npc.laterRewards().size() - 1 : 0);
                } else {
                    reward = Reward.EP;
                    rewardAmount = HostingConfig.npcRewardAmount("ep", grade, false);
                }
            }
        }
        if (reward == Reward.ITEM) {
            ResourceLocation configuredItem = ResourceLocation.tryParse(rewardId);
            if (configuredItem == null || !BuiltInRegistries.ITEM.containsKey(configuredItem)
                    || !ConstellationItemWhitelist.isAllowed(configuredItem)) {
                player.sendSystemMessage(Component.literal("The configured item reward '"
                                + rewardId + "' is invalid or blocked by constellation_item_whitelist.toml; this scenario will reward EP instead.")
                        .withStyle(ChatFormatting.YELLOW));
                reward = Reward.EP;
                // The fallback amount keeps the requested flag, so requested scenarios use the
                // requested-reward EP amount.
                rewardAmount = HostingConfig.npcRewardAmount("ep", grade, requested);
                rewardId = "";
            } else {
                rewardId = configuredItem.toString();
            }
        } else if (reward == Reward.ABILITY) {
            Optional<ResourceLocation> exactAbility = resolveAbility(rewardId);
            if (exactAbility.isEmpty()) {
                player.sendSystemMessage(Component.literal("The configured Sponsor ability reward '"
                                + rewardId + "' could not be resolved exactly; this scenario will reward EP instead.")
                        .withStyle(ChatFormatting.YELLOW));
                reward = Reward.EP;
                rewardAmount = HostingConfig.npcRewardAmount("ep", grade, requested);
                rewardId = "";
            } else {
                rewardId = exactAbility.get().toString();
            }
        }
        // Historical failures give Weakness for 12,000 ticks (10 minutes). Narrative and Mythical
        // failures randomly cost EP or Magicule: 50,000 or 200,000.
        Penalty penalty = grade == 0 ? Penalty.WEAKNESS
                : player.getRandom().nextBoolean() ? Penalty.EP_LOSS : Penalty.MP_LOSS;
        double penaltyAmount = grade == 0 ? 12_000.0 : grade == 1 ? 50_000.0 : 200_000.0;

        CompoundTag tag = data(player);
        // The serial is incremented before use, so the first scenario gets id 1.
        int id = tag.getInt(PD_SCENARIO_SERIAL) + 1;
        tag.putInt(PD_SCENARIO_SERIAL, id);
        NpcScenario scenario = new NpcScenario(id, ScenarioState.OFFERED, title, difficulty,
                objective, target, 0.0, 0L, duration, EnergyHelper.getMaxEP(player), player.getX(),
                player.getY(), player.getZ(), reward, rewardAmount, rewardId, penalty, penaltyAmount, requested);
        tag.put(PD_SCENARIO, scenario.save());
        save(player, tag);
        sendScenarioOffer(player, scenario);
    }

    /**
     * Historical is always allowed. Narrative needs a Narrative or Myth sponsor, and Mythical
     * needs a Myth sponsor plus 10,000,000 max EP.
     */
    private static boolean canReceiveDifficulty(ServerPlayer player, NpcConstellation npc,
                                                ScenarioDifficulty difficulty) {
        return switch (difficulty) {
            case HISTORICAL -> true;
            case NARRATIVE -> npc.grade() == NpcConstellation.Grade.NARRATIVE
                    || npc.grade() == NpcConstellation.Grade.MYTH;
            case MYTHICAL -> npc.grade() == NpcConstellation.Grade.MYTH
                    && EnergyHelper.getMaxEP(player) >= 10_000_000.0;
        };
    }

    /**
     * Blank or auto lets WorldScenarioManager choose; any other text is passed on as the requested
     * difficulty. Returns 0 when disabled or without a server.
     */
    public static int triggerWorldwideScenarios(MinecraftServer server, String rawDifficulty) {
        if (!FeatureConfig.npcSponsorsEnabled() || !FeatureConfig.worldScenariosEnabled()) return 0;
        if (server == null) return 0;
        if (rawDifficulty == null || rawDifficulty.isBlank() || rawDifficulty.equalsIgnoreCase("auto")) {
            return WorldScenarioManager.startAutomatic(server);
        }
        return WorldScenarioManager.start(server, rawDifficulty);
    }

    /**
     * Keeps whichever of the sponsor's three preferred objectives are enabled in config and picks
     * one uniformly. If none of them is enabled, any enabled objective may be chosen.
     */
    private static Objective pickObjective(ServerPlayer player, NpcConstellation npc) {
        Objective[] preferred = switch (npc) {
            case GUAM_DIVINE_DOCTOR, DEFENSE_MASTER, SLEEPING_LADY_OF_THE_BROCADE ->
                    new Objective[]{Objective.SURVIVE, Objective.LOW_HP, Objective.TRAVEL};
            case GORYEOS_FIRST_SWORD, DEMON_LIKE_JUDGE_OF_FIRE, ABYSSAL_BLACK_FLAME_DRAGON,
                 FATHER_OF_THE_RICH_NIGHT, LIGHTNING_THRONE, MOST_ANCIENT_LIBERATOR,
                 WITCH_WHO_CONSUMED_HALF_THE_WORLD, SECRETIVE_PLOTTER,
                 EMPEROR_OF_HEROES ->
                    new Objective[]{Objective.KILL, Objective.BOSS, Objective.LOW_HP};
            case MASS_PRODUCTION_MAKER, SCRIBE_OF_HEAVEN ->
                    new Objective[]{Objective.GAIN_EP, Objective.TRAVEL, Objective.SURVIVE};
            case QUEEN_OF_THE_DARKEST_SPRING, SUPREME_GOD_OF_LIGHT, BALD_GENERAL_OF_JUSTICE,
                 DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES ->
                    new Objective[]{Objective.KILL, Objective.SURVIVE, Objective.BOSS};
            case PRISONER_OF_THE_GOLDEN_HEADBAND ->
                    new Objective[]{Objective.TRAVEL, Objective.BOSS, Objective.KILL};
            case CEASELESS_MAELSTROM ->
                    new Objective[]{Objective.BOSS, Objective.SURVIVE, Objective.TRAVEL};
        };
        Set<Objective> enabled = HostingConfig.enabledNpcObjectives();
        List<Objective> allowed = Arrays.stream(preferred).filter(enabled::contains).toList();
        if (allowed.isEmpty()) allowed = new ArrayList<>(enabled);
        return allowed.get(player.getRandom().nextInt(allowed.size()));
    }

    /**
     * Three sponsors replace the objective-based suffix with fixed text.
     */
    private static String scenarioTitle(NpcConstellation npc, Objective objective) {
        String suffix = switch (objective) {
            case KILL -> "Trial of Conquest";
            case BOSS -> "A Worthy Adversary";
            case GAIN_EP -> "Growth of the Incarnation";
            case SURVIVE -> "Endure the Gaze";
            case LOW_HP -> "At Death's Threshold";
            case TRAVEL -> "Path Beyond the Horizon";
        };
        if (npc == NpcConstellation.DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES)
            suffix = "Loyalty in the Flames";
        if (npc == NpcConstellation.MOST_ANCIENT_LIBERATOR)
            suffix = "Shatter Every Restraint";
        if (npc == NpcConstellation.SCRIBE_OF_HEAVEN)
            suffix = "A Chapter Worth Recording";
        return suffix;
    }

    /**
     * Opening is deferred. The queued callback re-reads storage and opens the card only if the
     * same scenario id is still current, so a scenario cleared or replaced meanwhile is not shown.
     */
    private static void sendScenarioOffer(ServerPlayer player, NpcScenario scenario) {
        ScenarioTensuraMenus.queueOpen(player, current -> {
            NpcScenario live = scenario(current);
            if (live != null && live.id == scenario.id) openScenarioCard(current, live);
        });
    }

    public static int viewScenario(ServerPlayer player) {
        NpcScenario scenario = scenario(player);
        if (scenario == null) return fail(player, "You have no offered or active NPC Sponsor scenario.");
        openScenarioCard(player, scenario);
        return 1;
    }

    /**
     * Info rows carry a noop action, followed by ACCEPT and DECLINE while the scenario is offered,
     * or RETURN once it is active. Time is duration / 1,200 ticks in minutes, at least 1; 36,000
     * ticks shows 30m.
     */
    private static void openScenarioCard(ServerPlayer player, NpcScenario scenario) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        entries.add(scenarioInfo("Category", "Sponsor"));
        entries.add(scenarioInfo("Sponsor", sponsor(player).map(NpcConstellation::displayName).orElse("Unknown")));
        entries.add(scenarioInfo("Requirement", objectiveDescription(scenario)));
        entries.add(scenarioInfo("Time", Math.max(1, scenario.duration / 1_200) + "m"));
        entries.add(scenarioInfo("Reward", rewardDescription(scenario)));
        entries.add(scenarioInfo("Failure", penaltyDescription(scenario)));
        entries.add(scenarioInfo("Progress", Math.round(scenario.progress) + " / " + Math.round(scenario.target)));
        if (scenario.state == ScenarioState.OFFERED) {
            entries.add(new TensuraListMenu.Entry("ACCEPT", "", "npc_scenario_accept", "minecraft:lime_dye"));
            entries.add(new TensuraListMenu.Entry("DECLINE", "", "npc_scenario_decline", "minecraft:red_dye"));
        } else {
            entries.add(new TensuraListMenu.Entry("RETURN", "", "hub|sponsor_menu", "minecraft:arrow"));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
                scenario.title + " - " + scenario.difficulty, "", "npc_sponsor_scenario", entries);
    }

    private static TensuraListMenu.Entry scenarioInfo(String label, String value) {
        return new TensuraListMenu.Entry(label, value, "noop", "minecraft:paper");
    }

    /**
     * Only an OFFERED scenario can be accepted. withState starts the deadline and resets the EP
     * and position baselines at this moment.
     */
    public static int acceptScenario(ServerPlayer player) {
        NpcScenario scenario = scenario(player);
        if (scenario == null || scenario.state != ScenarioState.OFFERED)
            return fail(player, "You have no offered scenario to accept.");
        long now = player.level().getGameTime();
        NpcScenario active = scenario.withState(ScenarioState.ACTIVE, player, now);
        saveScenario(player, active);
        react(player, Reaction.GENERAL, true);
        return 1;
    }

    /**
     * Clears the offer, costs 5 Favor, schedules the next automatic scenario one cooldown ahead
     * and reacts with failure.
     */
    public static int declineScenario(ServerPlayer player) {
        NpcScenario scenario = scenario(player);
        if (scenario == null || scenario.state != ScenarioState.OFFERED)
            return fail(player, "You have no offered scenario to decline.");
        clearScenario(player);
        addFavor(player, -5, true);
        scheduleNextScenario(player);
        react(player, Reaction.FAILURE, true);
        return 1;
    }

    /**
     * With no scenario stored it handles scheduling; with an ACTIVE one it checks the deadline and
     * advances time-based objectives. An OFFERED scenario waits without expiring.
     */
    private static void tickScenario(ServerPlayer player) {
        long now = player.level().getGameTime();
        NpcScenario scenario = scenario(player);
        if (scenario == null) {
            CompoundTag scheduleData = data(player);
            // While the post-reset wait is set, scheduling stops until max EP reaches 100,000. The
            // wait and stale timers are then cleared and a Historical scenario is issued at once.
            if (scheduleData.getBoolean(PD_POST_RESET_SCENARIO_WAIT)) {
                double ep = EnergyHelper.getMaxEP(player);
                if (ep < POST_RESET_SCENARIO_MIN_EP) return;
                scheduleData.remove(PD_POST_RESET_SCENARIO_WAIT);
                clearScenarioScheduling(scheduleData);
                save(player, scheduleData);
                createScenario(player, "", false);
                return;
            }
            long next = scheduleData.getLong(PD_NEXT_SCENARIO);
            long cooldown = scenarioCooldownTicks(player);
            // A missing time (0) schedules one cooldown from now instead of issuing a scenario
            // immediately.
            if (next <= 0L) {
                scheduleNextScenario(player);
                return;
            }
            // A stored wait longer than the current cooldown is shortened to it.
            if (next - now > cooldown) {
                // Example: the cooldown lowered to 12,000 while 40,000 ticks remained moves the
                // issue time to now + 12,000.
                scheduleNextScenarioData(player, scheduleData, now, cooldown);
                next = scheduleData.getLong(PD_NEXT_SCENARIO);
                save(player, scheduleData);
            }
            if (now >= next) createScenario(player, "", false);
            return;
        }

        if (scenario.state != ScenarioState.ACTIVE) return;
        // Failure waits for the deadline plus a story-granted grace given in seconds. Example:
        // deadline 136,000 with 30 seconds of grace fails at 136,600.
        if (now >= scenario.deadline + StoryEffectManager.scenarioFailureGraceSeconds(player) * 20L) {
            failScenario(player, scenario);
            return;
        }

        double progress = scenario.progress;
        switch (scenario.objective) {
            // Recomputed from the acceptance baseline on every pass, so losing max EP lowers
            // progress, never below 0.
            case GAIN_EP -> progress = Math.max(0.0, EnergyHelper.getMaxEP(player) - scenario.startingEp);
            case SURVIVE -> progress += 1.0;
            case LOW_HP -> {
                if (player.getHealth() <= player.getMaxHealth() * 0.2f) progress += 1.0;
            }
            case TRAVEL -> {
                Vec3 previous = new Vec3(scenario.lastX, scenario.lastY, scenario.lastZ);
                // Each pass adds at most 100 blocks, so a teleport counts for no more than 100.
                progress += Math.min(100.0, previous.distanceTo(player.position()));
            }
            default -> {
            }
        }
        // TRAVEL always saves, even without movement, so withProgress refreshes the stored
        // position for the next distance.
        if (progress != scenario.progress || scenario.objective == Objective.TRAVEL) {
            scenario = scenario.withProgress(progress, player);
            saveScenario(player, scenario);
        }
        // KILL and BOSS progress only changes in onKill, which also completes them.
        if (progress >= scenario.target) completeScenario(player, scenario);
    }

    /**
     * Any kill counts for KILL, and only bosses count for BOSS. Killing a player adds 10 Favor and
     * a boss adds 5, both scaled by addFavor. A boss triggers a major victory reaction, and other
     * kills have a 1-in-100 chance of a minor combat reaction that the reaction cooldown can still
     * suppress.
     */
    public static void onKill(ServerPlayer player, LivingEntity victim) {
        if (!FeatureConfig.npcSponsorsEnabled()) return;
        if (!hasSponsor(player)) return;
        NpcScenario scenario = scenario(player);
        if (scenario != null && scenario.state == ScenarioState.ACTIVE) {
            boolean counts = scenario.objective == Objective.KILL
                    || scenario.objective == Objective.BOSS && isBoss(victim);
            if (counts) {
                NpcScenario updated = scenario.withProgress(scenario.progress + 1.0, player);
                saveScenario(player, updated);
                if (updated.progress >= updated.target) completeScenario(player, updated);
            }
        }
        if (victim instanceof ServerPlayer) addFavor(player, 10, false);
        if (isBoss(victim)) {
            addFavor(player, 5, false);
            react(player, Reaction.VICTORY, true);
        } else if (player.getRandom().nextInt(100) == 0) {
            react(player, Reaction.COMBAT, false);
        }
    }

    /** Fails the active Sponsor scenario when the player dies. */
    public static void onDeath(ServerPlayer player) {
        if (!FeatureConfig.npcSponsorsEnabled()) return;
        // Only an ACTIVE scenario fails; an OFFERED one survives death.
        NpcScenario scenario = scenario(player);
        if (scenario != null && scenario.state == ScenarioState.ACTIVE) failScenario(player, scenario);
    }

    /**
     * Ender dragons, withers and anything with at least 200 max health count as bosses.
     */
    private static boolean isBoss(LivingEntity entity) {
        return entity instanceof EnderDragon || entity instanceof WitherBoss
                || entity.getMaxHealth() >= 200.0f;
    }

    /**
     * Counters rise by substring of the difficulty text, so Narrative adds to narrative and total.
     * It then records the completion, adds Probability by sponsor grade, grants the reward and
     * fully restores the player. A Favor gain is rolled, the result queued and the event
     * dispatched before clearing and rescheduling. Favor example: min 20, max 40 gives 20 to 40
     * inclusive.
     */
    private static void completeScenario(ServerPlayer player, NpcScenario scenario) {
        CompoundTag progressTag = data(player);
        progressTag.putInt(PD_COMPLETED_SCENARIOS,
                progressTag.getInt(PD_COMPLETED_SCENARIOS) + 1);
        String difficulty = scenario.difficulty == null
                ? "" : scenario.difficulty.toLowerCase(Locale.ROOT);
        if (difficulty.contains("narrative"))
            progressTag.putInt(PD_COMPLETED_NARRATIVE,
                    progressTag.getInt(PD_COMPLETED_NARRATIVE) + 1);
        if (difficulty.contains("myth"))
            progressTag.putInt(PD_COMPLETED_MYTHICAL,
                    progressTag.getInt(PD_COMPLETED_MYTHICAL) + 1);
        save(player, progressTag);
        String grade = ScenarioDifficulty.parse(scenario.difficulty).map(Enum::name).orElse("");
        DomainManager.recordWorldScenarioCompletion(player, grade);
        int sponsorGrade = sponsor(player)
                .map(value -> switch (value.grade()) {
                    case HISTORICAL -> 0;
                    case NARRATIVE -> 1;
                    case MYTH -> 2;
                }).orElse(0);
        int probabilityReward = HostingConfig.npcProbabilityReward(sponsorGrade);
        ConstellationData.addProbability(player, probabilityReward);

        grantReward(player, scenario);
        NebulaManager.onScenarioCompleted(player, grade, true);
        fullyRestoreAfterScenario(player);
        int favorMin = HostingConfig.npcFavorGainMin(sponsorGrade);
        // The maximum is raised to the minimum when configured lower, keeping the nextInt bound at
        // least 1.
        int favorMax = Math.max(favorMin, HostingConfig.npcFavorGainMax(sponsorGrade));
        int favorGain = favorMin + player.getRandom().nextInt(favorMax - favorMin + 1);
        addFavor(player, favorGain, true);
        ScenarioTensuraMenus.queueResult(player, true, scenario.title, scenario.difficulty,
                objectiveDescription(scenario),
                Math.round(scenario.progress) + " / " + Math.round(scenario.target),
                rewardDescription(scenario) + " + " + probabilityReward + " Probability",
                penaltyDescription(scenario));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(
                        StoryEventType.SCENARIO_COMPLETED, player)
                .related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                        "npc_scenario/" + scenario.id))
                .grade(scenario.difficulty)
                .unique("npc:" + scenario.id)
                .flag("above_grade",
                        StoryManager.isTwoGradesAboveNormal(player, scenario.difficulty))
                .flag("sponsor_scenario", true)
                .build());
        // Clearing happens last, so every step above still sees the stored scenario; the next one
        // is scheduled one cooldown ahead.
        clearScenario(player);
        scheduleNextScenario(player);
        react(player, Reaction.VICTORY, true);
    }

    /**
     * Applies the penalty, then a Favor loss rolled between configured bounds the same way gains
     * are. addFavor leaves negative amounts unscaled.
     */
    private static void failScenario(ServerPlayer player, NpcScenario scenario) {
        applyPenalty(player, scenario);
        int sponsorGrade = sponsor(player).map(value -> switch (value.grade()) {
            case HISTORICAL -> 0; case NARRATIVE -> 1; case MYTH -> 2;
        }).orElse(0);
        int lossMin = HostingConfig.npcFavorLossMin(sponsorGrade);
        int lossMax = Math.max(lossMin, HostingConfig.npcFavorLossMax(sponsorGrade));
        int loss = lossMin + player.getRandom().nextInt(lossMax - lossMin + 1);
        addFavor(player, -loss, true);
        ScenarioTensuraMenus.queueResult(player, false, scenario.title, scenario.difficulty,
                objectiveDescription(scenario),
                Math.round(scenario.progress) + " / " + Math.round(scenario.target),
                rewardDescription(scenario), penaltyDescription(scenario));
        StoryEventDispatcher.dispatch(StoryEventContext.builder(
                        StoryEventType.SCENARIO_FAILED, player)
                .related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
                        "npc_scenario/" + scenario.id))
                .grade(scenario.difficulty)
                .unique("npc:" + scenario.id)
                .flag("sponsor_scenario", true)
                .build());
        clearScenario(player);
        scheduleNextScenario(player);
        react(player, Reaction.FAILURE, true);
    }

    /**
     * Amounts are scaled by the story reward multiplier. EP and MP go through
     * ScenarioStatRewardHelper, and items come to ceil(amount × scale), at least one. Example: 3
     * items at 1.2 become ceil(3.6) = 4. An ability is granted permanently, with a notice if it
     * cannot be found.
     */
    private static void grantReward(ServerPlayer player, NpcScenario scenario) {
        TensuraStorages.getExistenceFrom(player);
        double storyScale = StoryEffectManager.scenarioRewardMultiplier(player);
        switch (scenario.reward) {
            case EP -> {
                if (!ScenarioStatRewardHelper.addExistencePoints(player,
                        Math.max(0.0, scenario.rewardAmount * storyScale))) {
                    player.sendSystemMessage(Component.literal(
                                    "Couldn't apply the EP reward. Please report this.")
                            .withStyle(ChatFormatting.RED));
                }
            }
            case MP -> {
                ScenarioStatRewardHelper.addToMaximum(player, "magicule",
                        Math.max(0.0, scenario.rewardAmount * storyScale));
            }
            case ITEM -> {
                ResourceLocation id = ResourceLocation.tryParse(scenario.rewardId);
                Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
                if (item != null) giveItem(player, item,
                        Math.max(1, (int) Math.ceil(scenario.rewardAmount * storyScale)));
            }
            case ABILITY -> {
                grantAbilityByQuery(player, scenario.rewardId, "NPC Sponsor Scenario Reward");
            }
        }
    }

    /** Restores health, Magicule and Aura and removes Magicule Poison. */
    private static void fullyRestoreAfterScenario(ServerPlayer player) {
        player.setHealth(player.getMaxHealth());
        var existence = TensuraStorages.getExistenceFrom(player);
        existence.setMagicule(EnergyHelper.getMaxMagicule(player));
        existence.setAura(EnergyHelper.getMaxAura(player));
        existence.markDirty();
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
    }

    /**
     * WEAKNESS uses penaltyAmount as a duration in ticks at amplifier 1, which is level II. EP and
     * Magicule losses stop at 0. COOLDOWN sets every learned skill's cooldown to the amount.
     */
    private static void applyPenalty(ServerPlayer player, NpcScenario scenario) {
        var existence = TensuraStorages.getExistenceFrom(player);
        switch (scenario.penalty) {
            case WEAKNESS -> player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    (int) scenario.penaltyAmount, 1));
            case EP_LOSS -> {
                existence.setEP(Math.max(0.0, existence.getEP() - scenario.penaltyAmount));
                existence.markDirty();
            }
            case MP_LOSS -> {
                existence.setMagicule(Math.max(0.0, existence.getMagicule() - scenario.penaltyAmount));
                existence.markDirty();
            }
            case COOLDOWN -> {
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                    instance.setCoolDowns((int) scenario.penaltyAmount);
                }
                SkillAPI.getSkillsFrom(player).markDirty();
            }
        }
    }

    /**
     * SURVIVE and LOW_HP targets are seconds, one unit per 20-tick pass, shown as minutes; 600
     * shows 10.
     */
    private static String objectiveDescription(NpcScenario scenario) {
        return switch (scenario.objective) {
            case KILL -> "Defeat " + Math.round(scenario.target) + " entities.";
            case BOSS -> "Defeat a boss or an entity with at least 200 maximum health.";
            case GAIN_EP -> "Gain " + Math.round(scenario.target) + " EP.";
            case SURVIVE -> "Remain alive for " + Math.round(scenario.target / 60.0) + " minutes.";
            case LOW_HP -> "Remain below 20% HP for a total of " + Math.round(scenario.target / 60.0)
                    + " minutes without dying.";
            case TRAVEL -> "Travel " + Math.round(scenario.target) + " blocks.";
        };
    }

    private static String rewardDescription(NpcScenario scenario) {
        return switch (scenario.reward) {
            case EP -> Math.round(scenario.rewardAmount) + " EP";
            case MP -> Math.round(scenario.rewardAmount) + " maximum MP";
            case ITEM -> Math.round(scenario.rewardAmount) + "x " + scenario.rewardId;
            case ABILITY -> "the ability " + scenario.rewardId;
        };
    }

    /**
     * Weakness ticks divided by 1,200 give minutes, so 12,000 shows 10.
     */
    private static String penaltyDescription(NpcScenario scenario) {
        return switch (scenario.penalty) {
            case WEAKNESS -> "Weakness II for "
                    + Math.round(scenario.penaltyAmount / (1_200.0)) + " minutes";
            case EP_LOSS -> Math.round(scenario.penaltyAmount) + " EP loss";
            case MP_LOSS -> Math.round(scenario.penaltyAmount) + " MP loss";
            case COOLDOWN -> "all abilities placed on a long cooldown";
        };
    }

    public static boolean hasScenario(ServerPlayer player) {
        return scenario(player) != null;
    }

    /**
     * Returns null when nothing is stored or when the stored compound fails to load because of a
     * bad enum name.
     */
    private static NpcScenario scenario(ServerPlayer player) {
        CompoundTag tag = data(player);
        if (!tag.contains(PD_SCENARIO, Tag.TAG_COMPOUND)) return null;
        return NpcScenario.load(tag.getCompound(PD_SCENARIO));
    }

    private static void saveScenario(ServerPlayer player, NpcScenario scenario) {
        CompoundTag tag = data(player);
        tag.put(PD_SCENARIO, scenario.save());
        save(player, tag);
    }

    private static void clearScenario(ServerPlayer player) {
        CompoundTag tag = data(player);
        tag.remove(PD_SCENARIO);
        save(player, tag);
    }

    private static void scheduleNextScenario(ServerPlayer player) {
        CompoundTag tag = data(player);
        scheduleNextScenarioData(player, tag, player.level().getGameTime(), scenarioCooldownTicks(player));
        save(player, tag);
    }

    /** Uses elapsed server game time, not the sleep-advanced Minecraft day clock. */
    private static void scheduleNextScenarioData(ServerPlayer player, CompoundTag tag, long now, long cooldownTicks) {
        // A cooldown of 0 or less still schedules one tick ahead.
        long clampedCooldown = Math.max(1L, cooldownTicks);
        tag.putLong(PD_NEXT_SCENARIO, now + clampedCooldown);
        // Drop the day-number schedule key; only the game-time deadline is used.
        tag.remove(PD_NEXT_SCENARIO_DAY);
    }

    /**
     * Rounds up to whole seconds, minimum 1. Example: 48,000 ticks shows 40 minutes. 1,250 ticks
     * becomes (1,250 + 19) / 20 = 63 seconds, shown as 1m 3s, and 30 ticks shows 2 seconds.
     */
    private static String formatTicks(long ticks) {
        long totalSeconds = Math.max(1L, (ticks + 19L) / 20L);
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        if (minutes <= 0L) return seconds + " seconds";
        if (seconds == 0L) return minutes + (minutes == 1L ? " minute" : " minutes");
        return minutes + "m " + seconds + "s";
    }

    /**
     * Selects the message list in react. Callers here send GENERAL, VICTORY and FAILURE as major
     * reactions, and COMBAT and LOW_HP as minor ones.
     */
    public enum Reaction {GENERAL, COMBAT, LOW_HP, VICTORY, FAILURE}

    /**
     * Credits each newly mastered skill once: +10 Favor with SCRIBE_OF_HEAVEN, +3 otherwise, plus
     * a victory reaction each. Awakening is compared as a bit mask. Newly set bits give +10 Favor
     * and a reaction, while lost bits are only recorded. orElseThrow relies on tick calling this
     * only for sponsored players.
     */
    private static void tickProgressReactions(ServerPlayer player) {
        CompoundTag tag = data(player);
        Set<String> mastered = parseSet(tag.getString(PD_MASTERED_SKILLS));
        boolean changed = false;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkillId() != null && instance.isMastered(player)
                    && mastered.add(instance.getSkillId().toString())) {
                changed = true;
                addFavor(player, sponsor(player).orElseThrow()
                        == NpcConstellation.SCRIBE_OF_HEAVEN ? 10 : 3, false);
                react(player, Reaction.VICTORY, true);
            }
        }
        if (changed) {
            // Re-reads the compound after addFavor and react have saved their own writes, then
            // stores the updated mastered list.
            tag = data(player);
            tag.putString(PD_MASTERED_SKILLS, String.join(";", mastered));
            save(player, tag);
        }
        var existence = TensuraStorages.getExistenceFrom(player);
        int flags = (existence.isDemonLordSeed() ? 1 : 0) | (existence.isHeroEgg() ? 2 : 0)
                | (existence.isTrueDemonLord() ? 4 : 0) | (existence.isTrueHero() ? 8 : 0);
        int oldFlags = data(player).getInt(PD_AWAKENING_FLAGS);
        if (flags != oldFlags) {
            CompoundTag updated = data(player);
            updated.putInt(PD_AWAKENING_FLAGS, flags);
            save(player, updated);
            // flags & ~oldFlags isolates newly set bits. Example: old 1 and new 5 leave 4 and earn
            // Favor, while old 5 and new 1 leave 0.
            if ((flags & ~oldFlags) != 0) {
                addFavor(player, 10, false);
                react(player, Reaction.VICTORY, true);
            }
        }
    }

    /**
     * Hysteresis latch. A minor low-HP reaction fires once when health drops to 20% or less, and
     * re-arms only above 35%, so hovering near 20% does not repeat it.
     */
    private static void tickReactions(ServerPlayer player) {
        CompoundTag tag = data(player);
        boolean low = player.getHealth() <= player.getMaxHealth() * 0.2f;
        boolean latched = tag.getBoolean(PD_LOW_HP_LATCH);
        if (low && !latched) {
            tag.putBoolean(PD_LOW_HP_LATCH, true);
            save(player, tag);
            react(player, Reaction.LOW_HP, false);
        } else if (!low && latched && player.getHealth() > player.getMaxHealth() * 0.35f) {
            tag.putBoolean(PD_LOW_HP_LATCH, false);
            save(player, tag);
        }
    }

    /**
     * Minor reactions are skipped within 6,000 ticks of the last one, while major ones always
     * send. Both update the timestamp, so a major reaction also delays the next minor one. A
     * sponsor with no messages for the type sends nothing and leaves the timestamp unchanged.
     */
    public static void react(ServerPlayer player, Reaction reaction, boolean major) {
        if (!FeatureConfig.npcSponsorsEnabled()) return;
        Optional<NpcConstellation> npc = sponsor(player);
        if (npc.isEmpty()) return;
        long now = player.level().getGameTime();
        CompoundTag tag = data(player);
        long last = tag.getLong(PD_LAST_REACTION);
        if (!major && now - last < REACTION_COOLDOWN) return;
        List<String> options = switch (reaction) {
            case GENERAL -> npc.get().messages().general();
            case COMBAT -> npc.get().messages().combat();
            case LOW_HP -> npc.get().messages().lowHp();
            case VICTORY -> npc.get().messages().victory();
            case FAILURE -> npc.get().messages().failure();
        };
        if (options.isEmpty()) return;
        String message = options.get(player.getRandom().nextInt(options.size()));
        player.sendSystemMessage(Component.literal("The constellation '" + npc.get().displayName()
                + "' " + message).withStyle(ChatFormatting.LIGHT_PURPLE));
        tag.putLong(PD_LAST_REACTION, now);
        save(player, tag);
    }

    /** Rolls a weighted material tier and picks one valid gear item of that material. */
    private static ItemStack rollSponsorGift(ServerPlayer player) {
        int low = HostingConfig.giftWeight("low_magisteel");
        int high = HostingConfig.giftWeight("high_magisteel");
        int mithril = HostingConfig.giftWeight("mithril");
        int orichalcum = HostingConfig.giftWeight("orichalcum");
        int total = low + high + mithril + orichalcum;
        if (total <= 0) return ItemStack.EMPTY;

        // Walks weight bands like the reward roll. Example with 5/3/2/0: roll 6 minus 5 is 1,
        // below 3, so high_magisteel. orichalcum is the final fallback.
        int roll = player.getRandom().nextInt(total);
        String material;
        if (roll < low) material = "low_magisteel";
        else if ((roll -= low) < high) material = "high_magisteel";
        else if ((roll -= high) < mithril) material = "mithril";
        else material = "orichalcum";

        // A tier with no valid gear returns empty, so the gift request fails without charging
        // Favor.
        ResourceLocation id = randomGearId(player, material);
        if (id == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null
                || item == BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air")))
            return ItemStack.EMPTY;
        return new ItemStack(item);
    }

    /**
     * Picks uniformly among the registered, whitelisted Tensura gear items of the
     * given material, built from the fixed suffix list.
     */
    private static ResourceLocation randomGearId(ServerPlayer player, String material) {
        List<ResourceLocation> valid = new ArrayList<>();
        for (String suffix : SPONSOR_GIFT_GEAR_SUFFIXES) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tensura",
                    material + "_" + suffix);
            Item item = BuiltInRegistries.ITEM.get(id);
            if (BuiltInRegistries.ITEM.containsKey(id) && item != null
                    && item != BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air"))
                    && ConstellationItemWhitelist.isAllowed(id)) valid.add(id);
        }
        if (valid.isEmpty()) return null;
        return valid.get(player.getRandom().nextInt(valid.size()));
    }

    /**
     * Splits the count into stacks of the item's default maximum and drops what does not fit.
     * Example: 100 of a 64-stack item arrives as 64 then 36.
     */
    private static void giveItem(ServerPlayer player, Item item, int count) {
        if (item == null) return;
        int remaining = count;
        while (remaining > 0) {
            ItemStack stack = new ItemStack(item, Math.min(item.getDefaultMaxStackSize(), remaining));
            remaining -= stack.getCount();
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    /**
     * Splits on semicolons, skips blanks and duplicates and keeps first-seen order. Null or blank
     * input gives an empty set.
     */
    private static Set<String> parseSet(String raw) {
        Set<String> result = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) return result;
        for (String value : raw.split(";")) if (!value.isBlank()) result.add(value);
        return result;
    }

    /**
     * Sends the message in red and returns 0, so handlers can return it directly as their failure
     * result.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
