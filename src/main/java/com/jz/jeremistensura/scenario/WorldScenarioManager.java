/*
 * Runs at most one server-wide World Scenario per MinecraftServer. A card is offered to every
 * survival player, acceptance starts a countdown, and the scenario then runs as a timed challenge
 * that ends in completion, failure or cancellation. Three weak maps keyed by server hold the
 * running ActiveScenario, the tick of the next automatic start and the last processed tick. tick
 * drives the OFFERING → COUNTDOWN → ACTIVE lifecycle and the periodic checks, while onKill,
 * onEntityDeath and onPlayerDeath feed in progress and deaths. Bosses are tracked by UUID with a
 * BossWatch snapshot, so defeats are confirmed after grace periods and lost bosses can be swapped
 * for matching replacements. complete, failScenario and finish all run beginEnding, then
 * cleanupBosses, then restoreParticipants, and only then remove the scenario, so players are
 * returned and rewarded while it is still marked as ending.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.WorldScenarioRewardConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.incarnation.NpcIncarnationData;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.incarnation.NpcIncarnationManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.npc.ConstellationBossCombat;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.ManifestationManager;
import com.jz.jeremistensura.npc.NpcConstellation;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.starstream.PaidServiceManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.util.ConstellationDamageHelper;
import com.jz.jeremistensura.util.ConstellationDefenseHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-global World Scenarios. */
public final class WorldScenarioManager {
	/**
	 * Persistent-data flag that marks an entity as a World Scenario boss. isScenarioBoss reads
	 * only this flag, so it is true for bosses of any scenario, including ones that have ended.
	 * allowScenarioArenaMob and replaceTrackedBoss set it when they adopt an entity.
	 */
	public static final String TAG_WORLD_SCENARIO_BOSS = "JeremisWorldScenarioBoss";
	/**
	 * Stores ActiveScenario.id on each boss. onEntityDeath, belongsToActiveScenario and
	 * matchesReplacementCandidate compare it against the running scenario, so entities left over
	 * from an earlier scenario are not counted.
	 */
	private static final String TAG_WORLD_SCENARIO_ID = "JeremisWorldScenarioId";
	/**
	 * Marks a boss as a constellation. BossWatch copies this flag, replaceTrackedBoss carries it
	 * over, and tickBossTargets only lets flagged bosses make the scripted melee strike.
	 */
	private static final String TAG_CONSTELLATION = "JeremisWorldScenarioConstellation";
	/**
	 * Set by cleanupBosses just before it kills or discards a boss, so that onEntityDeath ignores
	 * deaths the cleanup itself causes.
	 */
	private static final String TAG_CLEANUP = "JeremisWorldScenarioCleanup";
	/**
	 * Name of a compound inside the player's persistent data. persisted creates it on demand, and
	 * it holds the pending return point under RETURN_TAG.
	 */
	private static final String PLAYER_PERSISTED = "PlayerPersisted";
	/**
	 * Key of the saved return point. It is written when a participant is relocated and cleared
	 * once they are teleported back, so restorePendingReturn can still move them back after the
	 * in-memory ActiveScenario is gone.
	 */
	private static final String RETURN_TAG = "JeremisWorldScenarioReturn";
	/**
	 * Dedicated arena dimension. resolveArenaTarget uses it when the WORLD_SCENARIO_DIMENSION
	 * gamerule is on, and allowScenarioArenaMob filters which mobs may exist inside it.
	 */
	public static final ResourceKey<Level> WORLD_SCENARIO_ARENA = ResourceKey.create(Registries.DIMENSION,
			ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "world_scenario_arena"));

	/**
	 * Game ticks between automatic starts; at 20 ticks per second, 30,000 ticks is 25 minutes.
	 * Every ending and every manual start also push NEXT_AUTO this far ahead.
	 */
	private static final long AUTO_INTERVAL = 30_000L;
	/**
	 * An offer stays open for 1200 ticks (60 seconds) before tick removes it for lack of
	 * acceptances.
	 */
	private static final long OFFER_DURATION = 1200L;
	/**
	 * 100 ticks is 5 seconds, which matches the "starts in 5 seconds" broadcast in beginCountdown.
	 */
	private static final long COUNTDOWN = 100L;
	/**
	 * Counted in tickBossTargets runs, not in game ticks. That method runs every 4 ticks, so 40
	 * counts is about 160 ticks (8 s) of a boss being absent from a loaded area.
	 */
	private static final int MISSING_BOSS_GRACE_TICKS = 40;
	/**
	 * Grace period for a boss that is present but dead or dying. 60 counts × 4 ticks is about 240
	 * ticks (12 s), during which a replacement can still be adopted before the defeat is recorded.
	 */
	private static final int DEAD_BOSS_GRACE_TICKS = 60;
	/**
	 * At most one scenario per server. Weak keys let a stopped server be released, and the
	 * synchronized wrapper makes each single get, put and remove atomic.
	 */
	private static final Map<MinecraftServer, ActiveScenario> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Game time at which the next automatic start is due. tick only reads it while no scenario is
	 * active.
	 */
	private static final Map<MinecraftServer, Long> NEXT_AUTO = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Last overworld game time tick processed, so a second tick call within the same game tick
	 * returns early.
	 */
	private static final Map<MinecraftServer, Long> LAST_TICK = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * The six Historical constellations. S_HISTORICAL spawns one at random, HISTORICAL_DUEL two
	 * distinct ones, and NARRATIVE_ALL_HISTORICAL all six, whose target of 6 relies on this list
	 * having exactly six entries.
	 */
	private static final List<NpcConstellation> HISTORICAL_CONSTELLATIONS = List.of(
			NpcConstellation.SLEEPING_LADY_OF_THE_BROCADE,
			NpcConstellation.BALD_GENERAL_OF_JUSTICE,
			NpcConstellation.DOG_WHO_THREW_HIMSELF_INTO_THE_FLAMES,
			NpcConstellation.GUAM_DIVINE_DOCTOR,
			NpcConstellation.DEFENSE_MASTER,
			NpcConstellation.GORYEOS_FIRST_SWORD);
	/**
	 * NARRATIVE_DUEL picks one of these at random. MYTHICAL_TWO_NARRATIVE shuffles the list and
	 * takes the first two, so its pair is always distinct.
	 */
	private static final List<NpcConstellation> NARRATIVE_CONSTELLATIONS = List.of(
			NpcConstellation.MASS_PRODUCTION_MAKER,
			NpcConstellation.QUEEN_OF_THE_DARKEST_SPRING,
			NpcConstellation.DEMON_LIKE_JUDGE_OF_FIRE,
			NpcConstellation.ABYSSAL_BLACK_FLAME_DRAGON,
			NpcConstellation.SUPREME_GOD_OF_LIGHT,
			NpcConstellation.PRISONER_OF_THE_GOLDEN_HEADBAND);
	/**
	 * Only read through chooseMythicalConstellation, which weights SECRETIVE_PLOTTER separately
	 * from the other five.
	 */
	private static final List<NpcConstellation> MYTHICAL_CONSTELLATIONS = List.of(
			NpcConstellation.FATHER_OF_THE_RICH_NIGHT,
			NpcConstellation.SCRIBE_OF_HEAVEN,
			NpcConstellation.LIGHTNING_THRONE,
			NpcConstellation.MOST_ANCIENT_LIBERATOR,
			NpcConstellation.WITCH_WHO_CONSUMED_HALF_THE_WORLD,
			NpcConstellation.SECRETIVE_PLOTTER);

	/** Mythical has a 1-in-3 Secretive Plotter roll; the other five Mythicals share the remaining chance. */
	private static NpcConstellation chooseMythicalConstellation(ServerPlayer player) {
		// nextInt(3) == 0 succeeds one time in three. Otherwise one of the five others is drawn
		// uniformly, so each has 2/3 × 1/5 = 2/15 chance.
		if (player.getRandom().nextInt(3) == 0) {
			return NpcConstellation.SECRETIVE_PLOTTER;
		}
		// SECRETIVE_PLOTTER is filtered out here, so its total chance stays exactly 1/3 rather
		// than gaining a further share from this draw.
		List<NpcConstellation> ordinary = MYTHICAL_CONSTELLATIONS.stream()
				.filter(value -> value != NpcConstellation.SECRETIVE_PLOTTER)
				.toList();
		return ordinary.get(player.getRandom().nextInt(ordinary.size()));
	}

	/**
	 * Full entity ids. spawnRandomOtherworlders keeps only the ones registered in this game, and
	 * matchesReplacementCandidate compares the whole id string against this list.
	 */
	private static final List<String> OTHERWORLDER_IDS = List.of(
			"tensura:kirara_mizutani",
			"tensura:kyoya_tachibana",
			"tensura:mai_furuki",
			"tensura:mark_lauren",
			"tensura:shinji_tanimura",
			"tensura:shin_ryusei",
			"tensura:shogo_taguchi");

	/**
	 * Holds only static state and methods, so the class is never instantiated.
	 */
	private WorldScenarioManager() {
	}

	/**
	 * Constant order is load-bearing: raidGrade, interveneDifficulty's one-step shifts and the
	 * "ordinal >= S/NARRATIVE" checks all compare ordinals. Inserting a constant would shift every
	 * such comparison.
	 */
	public enum Grade {
		F,
		D,
		C,
		B,
		A,
		S,
		HISTORICAL,
		NARRATIVE,
		MYTHICAL;

		/**
		 * True only for HISTORICAL, NARRATIVE and MYTHICAL. This selects the tighter 192-block
		 * escape radius and makes resolveArenaTarget relocate players to world spawn when no other
		 * arena applies.
		 */
		public boolean raidGrade() {
			return ordinal() >= HISTORICAL.ordinal();
		}

		/**
		 * Letter grades get a suffix, e.g. S gives "S-Grade", while the three raid grades show a
		 * plain word such as "Historical".
		 */
		public String display() {
			return switch (this) {
				case HISTORICAL -> "Historical";
				case NARRATIVE -> "Narrative";
				case MYTHICAL -> "Mythical";
				default -> name() + "-Grade";
			};
		}

		/**
		 * Case-insensitive. Hyphens and spaces become underscores before matching, and
		 * "history"/"myth" are accepted as aliases. Input is not trimmed, so " s" becomes "_s" and
		 * returns empty, as do null and any unknown text; there is no E grade.
		 */
		public static Optional<Grade> parse(String raw) {
			if (raw == null) {
				return Optional.empty();
			}
			String value = raw.toLowerCase(Locale.ROOT)
					.replace('-', '_')
					.replace(' ', '_');
			return switch (value) {
				case "f" -> Optional.of(F);
				case "d" -> Optional.of(D);
				case "c" -> Optional.of(C);
				case "b" -> Optional.of(B);
				case "a" -> Optional.of(A);
				case "s" -> Optional.of(S);
				case "historical", "history" -> Optional.of(HISTORICAL);
				case "narrative" -> Optional.of(NARRATIVE);
				case "mythical", "myth" -> Optional.of(MYTHICAL);
				default -> Optional.empty();
			};
		}
	}

	/**
	 * Each challenge carries its card text, a numeric target and a duration in ticks. For example,
	 * 20 * 15 * 60 = 18,000 ticks is 15 minutes. For the two survival challenges the target is in
	 * seconds (900), because tick sets progress to the elapsed seconds.
	 */
	private enum Challenge {
		F_KILL_50("Eliminate 50 entities", 50, 20 * 15 * 60L),
		F_SKILLLESS_SURVIVAL("Survive for 15 minutes without any skills", 15 * 60, 20 * 15 * 60L),
		F_PVP("Defeat one player", 1, 20 * 15 * 60L),
		D_LOW_HEALTH("Survive for 15 minutes at 10% health without healing", 15 * 60, 20 * 15 * 60L),
		D_ORC_LORD("Defeat the Orc Lord", 1, 20 * 20 * 60L),
		D_KILL_100("Eliminate 100 entities", 100, 20 * 20 * 60L),
		D_ELEMENTAL("Defeat the Elemental Colossus", 1, 20 * 20 * 60L),
		D_PVP("Defeat two players", 2, 20 * 20 * 60L),
		C_ORC_LORD("Defeat the Orc Lord", 1, 20 * 20 * 60L),
		C_OTHERWORLDERS("Defeat two Otherworlders", 2, 20 * 20 * 60L),
		C_PVP("Defeat a player with at least 500,000 EP", 1, 20 * 20 * 60L),
		B_RIMURU("Defeat Rimuru", 1, 20 * 25 * 60L),
		B_ORC_DISASTERS("Defeat two Orc Disasters", 2, 20 * 25 * 60L),
		B_PVP("Defeat a player with at least 1,000,000 EP", 1, 20 * 25 * 60L),
		A_CARRION("Defeat Carrion", 1, 20 * 30 * 60L),
		A_HINATA("Defeat Hinata Sakaguchi", 1, 20 * 30 * 60L),
		A_FIVE_RIMURU("Defeat five Rimuru challengers", 5, 20 * 30 * 60L),
		A_PVP("Defeat three players with at least 1,000,000 EP", 3, 20 * 30 * 60L),
		S_LUMINOUS("Defeat Luminous Valentine", 1, 20 * 35 * 60L),
		S_HISTORICAL("Defeat a Historical-grade Constellation", 1, 20 * 35 * 60L),
		S_THREE_HINATA("Defeat three Hinata challengers", 3, 20 * 35 * 60L),
		S_PVP("Defeat five players with at least 1,000,000 EP", 5, 20 * 35 * 60L),
		/**
		 * A target of 2 matches the two distinct Historical bosses that spawnChallenge creates for
		 * this duel.
		 */
		HISTORICAL_DUEL("Defeat two Historical-grade Constellations without Ultimate Skills; damage cannot be healed", 2, 20 * 40 * 60L),
		HISTORICAL_LUMINOUS("Defeat Luminous with Ultimates, Resistances and Nullifications sealed", 1, 20 * 40 * 60L),
		/**
		 * A target of 6 equals the size of HISTORICAL_CONSTELLATIONS, all of which spawn at once.
		 */
		NARRATIVE_ALL_HISTORICAL("Defeat all Historical-grade Constellations at once", 6, 20 * 45 * 60L),
		NARRATIVE_DUEL("Defeat one Narrative-grade Constellation", 1, 20 * 45 * 60L),
		MYTHICAL_DUEL("Defeat one Myth-grade Constellation", 1, 20 * 60 * 60L),
		MYTHICAL_TWO_NARRATIVE("Defeat two Narrative-grade Constellations while one Ultimate is sealed, MP is halved and damage cannot be healed", 2, 20 * 60 * 60L);

		final String description;
		final int target;
		final long duration;

		Challenge(String description, int target, long duration) {
			this.description = description;
			this.target = target;
			this.duration = duration;
		}

		/**
		 * Survival challenges have no enemies to defeat: reaching the deadline completes them
		 * instead of failing them.
		 */
		boolean survival() {
			return this == F_SKILLLESS_SURVIVAL || this == D_LOW_HEALTH;
		}

		/**
		 * Matches the six constants whose names end in "_PVP". A new constant named that way would
		 * automatically become a PvP challenge.
		 */
		boolean pvp() {
			return name().endsWith("_PVP");
		}

		/**
		 * Everything except survival, PvP and the two kill-count challenges. resolveArenaTarget
		 * only moves players to the arena dimension or the custom area for these.
		 */
		boolean bossEncounter() {
			return !survival() && !pvp() && this != F_KILL_50 && this != D_KILL_100;
		}
	}

	/**
	 * Used both for returnPoints (where a relocated player goes back to) and activationPoints (the
	 * centre of the escape check).
	 */
	private record ReturnPoint(ResourceKey<Level> dimension, double x, double y, double z, float yaw, float pitch) {
	}

	/**
	 * When relocatePlayers is false, level and center are null and participants fight where they
	 * stand.
	 */
	private record ArenaTarget(ServerLevel level, BlockPos center, boolean relocatePlayers) {
	}

	/**
	 * Only ever moves forward: OFFERING to COUNTDOWN in beginCountdown, COUNTDOWN to ACTIVE in
	 * activate. An ending removes the scenario from ACTIVE instead of adding a further state.
	 */
	private enum State {
		OFFERING,
		COUNTDOWN,
		ACTIVE
	}

	/**
	 * Last observed state of a boss, kept instead of the Entity itself. It lets the tracker reason
	 * about a boss whose chunk is unloaded and gives replacement searches a position, type and
	 * name to match.
	 */
	private static final class BossWatch {
		ResourceKey<Level> dimension;
		BlockPos position;
		ResourceLocation typeId;
		String customName = "";
		boolean constellation;
		int missingTicks;
		long nextAttackTick;

		BossWatch(LivingEntity entity) {
			update(entity);
		}

		/**
		 * Seeing the boss alive resets missingTicks to 0, so absences must be consecutive to count
		 * as a defeat.
		 */
		void update(LivingEntity entity) {
			dimension = entity.level().dimension();
			position = entity.blockPosition();
			typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
			// An unnamed boss is stored as "", which matchesReplacementCandidate treats as blank
			// and therefore never matches by name.
			customName = entity.getCustomName() == null ? "" : entity.getCustomName().getString();
			constellation = entity.getPersistentData().getBoolean(TAG_CONSTELLATION);
			missingTicks = 0;
		}

		/**
		 * Consumes the cooldown only when it returns true. With now = 100 and cooldown 14,
		 * nextAttackTick becomes 114. Because tickBossTargets runs every 4 ticks, the next true
		 * comes at 116, so the effective gap rounds up to a multiple of 4 (14 → 16, 8 → 8);
		 * Math.max(1, …) keeps a zero or negative cooldown from firing every call.
		 */
		boolean actionReady(long now, int cooldownTicks) {
			if (now < nextAttackTick) {
				return false;
			}
			nextAttackTick = now + Math.max(1, cooldownTicks);
			return true;
		}
	}

	/**
	 * All mutable state of one scenario. It is reached only through ACTIVE, and identity
	 * comparisons against ACTIVE.get(server) detect whether it is still the running scenario.
	 */
	private static final class ActiveScenario {
		/**
		 * Random id stamped into boss persistent data, passed to the incarnation manager, and used
		 * as the unique key of story events.
		 */
		final UUID id = UUID.randomUUID();
		/**
		 * Not final: interveneDifficulty moves it one grade at a time while the scenario runs.
		 * That changes reward, escape radius, boss targeting and the mythical effects, but not the
		 * already spawned bosses.
		 */
		Grade grade;
		final Challenge challenge;
		/**
		 * Always 1 as set by start, so the first acceptance starts the countdown.
		 */
		final int requiredPlayers;
		/**
		 * Insertion order matters: the first online non-creative entry becomes the anchor, and
		 * survivors earlier in this order receive the leftover Probability points.
		 */
		final Set<UUID> accepted = new LinkedHashSet<>();
		/**
		 * Also holds players disqualified for switching gamemode or leaving the area, not only
		 * those who died. Entries are never removed, so a disqualification is final.
		 */
		final Set<UUID> deadParticipants = new LinkedHashSet<>();
		/**
		 * UUIDs of bosses still to be defeated. recordBossDefeat removes an id on defeat, and
		 * replaceTrackedBoss swaps an old id for a new one without touching progress.
		 */
		final Set<UUID> trackedBosses = new LinkedHashSet<>();
		// Store observable boss state instead of retaining Entity objects across unload/reload ticks.
		final Map<UUID, BossWatch> bossWatches = new LinkedHashMap<>();
		/**
		 * Filled only when resolveArenaTarget relocates players. restoreParticipants and
		 * disqualifyEscapedParticipants teleport back only players who have an entry here.
		 */
		final Map<UUID, ReturnPoint> returnPoints = new LinkedHashMap<>();
		/**
		 * Recorded after any teleport, so the escape radius is measured from where each player
		 * stood in the arena or area.
		 */
		final Map<UUID, ReturnPoint> activationPoints = new LinkedHashMap<>();
		/**
		 * Per-player minimum health used by the no-healing rule in enforceRestrictions.
		 */
		final Map<UUID, Float> lowestHealth = new HashMap<>();
		/**
		 * Skill id string of the one Ultimate sealed for each player in MYTHICAL_TWO_NARRATIVE. It
		 * is missing for players with no Ultimate.
		 */
		final Map<UUID, String> lockedUltimate = new HashMap<>();
		/**
		 * Cooldown lists of the sealed skills, captured at activation. restoreParticipants writes
		 * them back at the end, so the repeated 40-cooldown seals do not outlast the scenario.
		 */
		final Map<UUID, Map<String, List<Integer>>> cooldownSnapshots = new HashMap<>();
		State state = State.OFFERING;
		long offerEnds;
		long countdownEnds;
		long deadline;
		/**
		 * Starts at -1 so the first countdown second (3) is always announced.
		 */
		long lastCountdownSecond = -1L;
		/**
		 * Starting at 0 means the first mythical tick fires both pulses at once, since now - 0
		 * already exceeds both intervals.
		 */
		long lastWorldPulse;
		long lastCataclysmPulse;
		/**
		 * The three baseline fields record the overworld time and weather before the mythical
		 * effects overwrite them; restoreWorldEndingBaseline puts them back.
		 */
		long worldBaselineDayTime;
		boolean worldBaselineRaining;
		boolean worldBaselineThundering;
		/**
		 * Guards a single capture per scenario. It is reset to false after restoring, so a second
		 * restore does nothing.
		 */
		boolean worldBaselineCaptured;
		/**
		 * Set once by beginEnding. Every later ending path, event hook and tick step checks it so
		 * that cleanup and rewards run only once.
		 */
		boolean ending;
		/**
		 * For boss challenges it is capped at target by recordBossDefeat. Kill and PvP challenges
		 * increment it in onKill, and survival challenges overwrite it every tick.
		 */
		int progress;
		/**
		 * UUID of the first participant at activation, reported as contributor in the story
		 * events.
		 */
		UUID anchor;
		/**
		 * Hidden modifier string, rolled once at creation and replayed every tick by
		 * tickHiddenWorldModifiers.
		 */
		final String modifiers;

		ActiveScenario(Grade grade, Challenge challenge, int requiredPlayers, long now) {
			this.grade = grade;
			this.challenge = challenge;
			this.requiredPlayers = requiredPlayers;
			this.offerEnds = now + OFFER_DURATION;
			// A throwaway Scenario carries only the matching difficulty so that
			// ScenarioModifier.assignHiddenModifiers can be reused. Only the resulting modifiers
			// string is kept; the Grade to Difficulty mapping is one to one.
			Scenario probe = new Scenario();
			probe.difficulty = switch (grade) {
				case F -> Scenario.Difficulty.F;
				case D -> Scenario.Difficulty.D;
				case C -> Scenario.Difficulty.C;
				case B -> Scenario.Difficulty.B;
				case A -> Scenario.Difficulty.A;
				case S -> Scenario.Difficulty.S;
				case HISTORICAL -> Scenario.Difficulty.HISTORICAL;
				case NARRATIVE -> Scenario.Difficulty.NARRATIVE;
				case MYTHICAL -> Scenario.Difficulty.MYTHICAL;
			};
			// RandomSource.create() is a fresh source independent of the world random, so modifier
			// rolls do not consume world randomness.
			ScenarioModifier.assignHiddenModifiers(probe, RandomSource.create());
			this.modifiers = probe.modifiers;
		}
	}

	/**
	 * Checks the gamerule and the config before delegating with "random". The delegate repeats
	 * both checks and adds the paid-service check, so a disabled feature always gets the same
	 * message.
	 */
	public static int start(MinecraftServer server, String rawGrade, net.minecraft.server.level.ServerPlayer source) {
		if (!ScenarioRules.enabled(server)) {
			return fail(source, "Scenarios are disabled by the scenariosEnabled gamerule.");
		}
		if (!FeatureConfig.worldScenariosEnabled()) {
			return fail(source, "World scenarios are disabled by server config.");
		}
		return start(server, rawGrade, "random", source);
	}

	/**
	 * Check order: gamerule, paid service, config, grade parse. Without a paid service and with a
	 * null source it returns 0 silently, since requireActive needs a player to message.
	 */
	public static int start(MinecraftServer server, String rawGrade, String rawChallenge,
							net.minecraft.server.level.ServerPlayer source) {
		if (!ScenarioRules.enabled(server)) {
			return fail(source, "Scenarios are disabled by the scenariosEnabled gamerule.");
		}
		if (!PaidServiceManager.isActive(server)) {
			if (source != null) {
				PaidServiceManager.requireActive(source, "World Scenarios");
			}
			return 0;
		}
		if (!FeatureConfig.worldScenariosEnabled()) {
			return fail(source, "World scenarios are disabled by server config.");
		}
		Optional<Grade> parsed = Grade.parse(rawGrade);
		if (parsed.isEmpty()) {
			return fail(source, "Choose f, d, c, b, a, s, historical, narrative, or mythical.");
		}
		return start(server, parsed.get(), rawChallenge, source, false);
	}

	/**
	 * Variant for callers without a player: every failed check returns 0 without any message.
	 */
	public static int start(MinecraftServer server, String rawGrade) {
		if (!ScenarioRules.enabled(server)) {
			return 0;
		}
		if (!PaidServiceManager.isActive(server)) {
			return 0;
		}
		if (!FeatureConfig.worldScenariosEnabled()) {
			return 0;
		}
		Optional<Grade> parsed = Grade.parse(rawGrade);
		if (parsed.isEmpty()) {
			return 0;
		}
		return start(server, parsed.get(), "random", null, false);
	}

	/**
	 * Returns 0 when a scenario already exists. Otherwise it picks S, Historical, Narrative or
	 * Mythical with 1/4 chance each, so automatic scenarios never use grades F to A.
	 */
	public static int startAutomatic(MinecraftServer server) {
		if (!ScenarioRules.enabled(server)) {
			return 0;
		}
		if (!PaidServiceManager.isActive(server)) {
			return 0;
		}
		if (!FeatureConfig.worldScenariosEnabled()) {
			return 0;
		}
		if (server == null || ACTIVE.containsKey(server)) {
			return 0;
		}
		Grade[] pool = {Grade.S, Grade.HISTORICAL, Grade.NARRATIVE, Grade.MYTHICAL};
		Grade grade = pool[server.overworld().getRandom().nextInt(pool.length)];
		return start(server, grade, "random", null, true);
	}

	/**
	 * Builds preview text without starting anything. For "random" it actually rolls a challenge
	 * with the overworld random, so the text shown may differ from the challenge a later start
	 * picks.
	 */
	public static String describeChallenge(net.minecraft.server.MinecraftServer server, String rawGrade, String rawChallenge) {
		Optional<Grade> parsed = Grade.parse(rawGrade);
		if (parsed.isEmpty()) {
			// An unparseable grade echoes the challenge text, or "Regional Scenario" when it is
			// blank.
			return rawChallenge == null || rawChallenge.isBlank() ? "Regional Scenario" : rawChallenge;
		}
		String selection = rawChallenge == null || rawChallenge.isBlank() ? "random" : rawChallenge;
		// More than one survival player online adds the grade's PvP challenge to the choices,
		// exactly as in start.
		boolean multiplayer = server != null && survivalPlayers(server).size() > 1;
		Optional<Challenge> selected = server == null
				? Optional.empty()
				: selectChallenge(server, parsed.get(), selection, multiplayer);
		if (selected.isPresent()) {
			return selected.get().description;
		}
		// No match: "random" yields e.g. "S-Grade Regional Scenario", and anything else is echoed
		// with underscores turned into spaces.
		return selection.equalsIgnoreCase("random")
				? parsed.get().display() + " Regional Scenario"
				: selection.replace('_', ' ');
	}

	/**
	 * Category words come first, then the grade's exact ids in lowercase. multiplayer is forced to
	 * true so PvP ids are always listed, and the LinkedHashSet keeps order while removing
	 * duplicates. For "f" the list is random, boss, kill_entities, survival, pvp, f_kill_50,
	 * f_skillless_survival, f_pvp.
	 */
	public static List<String> challengeNames(String rawGrade) {
		Optional<Grade> parsed = Grade.parse(rawGrade);
		if (parsed.isEmpty()) {
			return List.of("random");
		}
		LinkedHashSet<String> names = new LinkedHashSet<>();
		names.add("random");
		names.add("boss");
		names.add("kill_entities");
		names.add("survival");
		names.add("pvp");
		for (Challenge challenge : choicesFor(parsed.get(), true)) {
			names.add(challenge.name().toLowerCase(Locale.ROOT));
		}
		return List.copyOf(names);
	}

	/**
	 * Shared by every public start path. Offering cards to players is its only side effect besides
	 * the map writes, and players in Creative or Spectator get no card.
	 */
	private static int start(MinecraftServer server, Grade grade, String rawChallenge,
							 net.minecraft.server.level.ServerPlayer source, boolean automatic) {
		if (server == null || !ScenarioRules.enabled(server)) {
			return 0;
		}
		// One scenario per server: the existing scenario blocks any new start until it ends.
		ActiveScenario existing = ACTIVE.get(server);
		if (existing != null) {
			return fail(source, "A global scenario is already active: " + existing.grade.display() + ".");
		}
		// Counts survival players online now, so the PvP option depends on who is connected at the
		// moment of starting.
		boolean multiplayer = survivalPlayers(server).size() > 1;
		Optional<Challenge> selected = selectChallenge(server, grade, rawChallenge, multiplayer);
		if (selected.isEmpty()) {
			return fail(source, "No " + grade.display() + " World Scenario matches '" + rawChallenge
					+ "'. Use random, boss, kill_entities, survival, pvp, or an exact challenge ID.");
		}
		Challenge challenge = selected.get();
		// A single acceptance is enough to start a global scenario; the card opens for every survival player.
		int required = 1;
		// The overworld game time is the clock for every deadline in this class, whatever
		// dimension the players are in.
		ActiveScenario scenario = new ActiveScenario(grade, challenge, required, server.overworld().getGameTime());
		ACTIVE.put(server, scenario);
		// Restarts the automatic timer. Every ending sets it again to a full interval after the
		// end.
		NEXT_AUTO.put(server, server.overworld().getGameTime() + AUTO_INTERVAL);
		for (net.minecraft.server.level.ServerPlayer player : survivalPlayers(server)) {
			// The card is queued rather than opened at once. The callback checks that this exact
			// scenario is still the server's current one, so a card queued for an ended scenario
			// opens nothing.
			ScenarioTensuraMenus.queueOpen(player, current -> {
				if (current.getServer() != null && ACTIVE.get(current.getServer()) == scenario) {
					openScenarioCard(current, scenario);
				}
			});
		}
		return 1;
	}

	/**
	 * Only works during OFFERING. With requiredPlayers at 1 the first accept moves the scenario to
	 * COUNTDOWN, after which further accepts fail the OFFERING check.
	 */
	public static int accept(net.minecraft.server.level.ServerPlayer player) {
		if (!ScenarioRules.requireEnabled(player)) {
			return 0;
		}
		if (!PaidServiceManager.requireActive(player, "World Scenarios")) {
			return 0;
		}
		if (!FeatureConfig.worldScenariosEnabled()) {
			return fail(player, "World scenarios are disabled by server config.");
		}
		ActiveScenario scenario = ACTIVE.get(player.getServer());
		if (scenario == null || scenario.state != State.OFFERING) {
			return fail(player, "There is no global scenario accepting participants.");
		}
		if (player.isCreative() || player.isSpectator()) {
			return fail(player, "Creative and spectator players cannot join a World Scenario.");
		}
		// Set.add returns false for a repeat acceptance, which is reported instead of being
		// counted twice.
		if (!scenario.accepted.add(player.getUUID())) {
			return fail(player, "You already accepted this global scenario.");
		}
		if (scenario.accepted.size() >= scenario.requiredPlayers) {
			beginCountdown(player.getServer(), scenario);
		}
		return 1;
	}

	/**
	 * No gamerule or paid-service checks, and removing a player who never accepted is harmless and
	 * still returns 1.
	 */
	public static int decline(net.minecraft.server.level.ServerPlayer player) {
		ActiveScenario scenario = ACTIVE.get(player.getServer());
		if (scenario == null || scenario.state != State.OFFERING) {
			return fail(player, "There is no global scenario awaiting your answer.");
		}
		scenario.accepted.remove(player.getUUID());
		return 1;
	}

	/**
	 * Returns 0 when the player, their server or an active scenario is missing; the card itself is
	 * built by the private overload.
	 */
	public static int openScenarioCard(net.minecraft.server.level.ServerPlayer player) {
		ActiveScenario scenario = player == null || player.getServer() == null
				? null : ACTIVE.get(player.getServer());
		if (scenario == null) {
			return 0;
		}
		openScenarioCard(player, scenario);
		return 1;
	}

	/**
	 * The card's values come from live state. Reward is the whole pool with Probability at a
	 * tenth, e.g. a pool of 1,000,000 shows "1000000 EP + 100000 Probability". ACCEPT/DECLINE
	 * appear only while offering, RETURN otherwise.
	 */
	private static void openScenarioCard(net.minecraft.server.level.ServerPlayer player, ActiveScenario scenario) {
		List<TensuraListMenu.Entry> entries = new ArrayList<>();
		entries.add(scenarioInfo("Category", "World"));
		entries.add(scenarioInfo("Grade", scenario.grade.display()));
		entries.add(scenarioInfo("Requirement", scenario.challenge.description));
		entries.add(scenarioInfo("Time", formatScenarioTime(player, scenario)));
		double rewardPool = worldRewardPool(scenario.grade);
		entries.add(scenarioInfo("Reward", Math.round(rewardPool) + " EP + "
				+ Math.round(rewardPool / 10D) + " Probability (split between survivors)"));
		entries.add(scenarioInfo("Failure", "Death or leaving the area forfeits your reward"));
		entries.add(scenarioInfo("Progress", scenario.progress + " / " + scenario.challenge.target));
		if (scenario.state == State.OFFERING) {
			entries.add(new TensuraListMenu.Entry("ACCEPT", "", "world_accept", "minecraft:lime_dye"));
			entries.add(new TensuraListMenu.Entry("DECLINE", "", "world_decline", "minecraft:red_dye"));
		} else {
			entries.add(new TensuraListMenu.Entry("RETURN", "", "hub|scenario_menu", "minecraft:arrow"));
		}
		TensuraListMenu.open(player, TensuraListMenu.Kind.SCENARIO_POPUP,
				scenario.grade.display() + " World Scenario", "", "world_scenario", entries);
	}

	private static TensuraListMenu.Entry scenarioInfo(String label, String value) {
		return new TensuraListMenu.Entry(label, value, "noop", "minecraft:paper");
	}

	/**
	 * While offering it shows the full challenge duration; during countdown and active it shows
	 * the ticks left, never below 0. The +19 rounds up, so 21 ticks shows "2s", 18,000 ticks "15m
	 * 0s" and 1,180 ticks "59s".
	 */
	private static String formatScenarioTime(net.minecraft.server.level.ServerPlayer player, ActiveScenario scenario) {
		long ticks = scenario.state == State.OFFERING
				? scenario.challenge.duration
				: scenario.state == State.COUNTDOWN
				? Math.max(0L, scenario.countdownEnds - player.level().getGameTime())
				: Math.max(0L, scenario.deadline - player.level().getGameTime());
		long seconds = Math.max(0L, (ticks + 19L) / 20L);
		return seconds >= 60L ? (seconds / 60L) + "m " + (seconds % 60L) + "s" : seconds + "s";
	}

	public static boolean isOffering(net.minecraft.server.MinecraftServer server) {
		ActiveScenario scenario = server == null ? null : ACTIVE.get(server);
		return scenario != null && scenario.state == State.OFFERING;
	}

	/**
	 * -1 means no scenario; otherwise it uses difficultyLevel's scale, where F is 0 and D is 2.
	 */
	public static int currentDifficultyLevel(net.minecraft.server.MinecraftServer server) {
		ActiveScenario scenario = server == null ? null : ACTIVE.get(server);
		return scenario == null ? -1 : difficultyLevel(scenario.grade);
	}

	/**
	 * Level of the grade one step up or down, without changing anything. S harder gives HISTORICAL
	 * (7), F easier gives -1, and MYTHICAL harder gives -1.
	 */
	public static int interventionDifficultyLevel(net.minecraft.server.MinecraftServer server, boolean harder) {
		ActiveScenario scenario = server == null ? null : ACTIVE.get(server);
		if (scenario == null) {
			return -1;
		}
		int ordinal = scenario.grade.ordinal() + (harder ? 1 : -1);
		return ordinal < 0 || ordinal >= Grade.values().length ? -1 : difficultyLevel(Grade.values()[ordinal]);
	}

	/**
	 * Only an ACTIVE scenario that is not ending can shift, and only within the enum bounds.
	 * Already spawned bosses keep their stats; later reward, targeting, escape radius and mythical
	 * effects read the new grade.
	 */
	public static boolean interveneDifficulty(net.minecraft.server.MinecraftServer server, boolean harder) {
		ActiveScenario scenario = server == null ? null : ACTIVE.get(server);
		if (scenario == null || scenario.state != State.ACTIVE || scenario.ending) {
			return false;
		}
		int ordinal = scenario.grade.ordinal() + (harder ? 1 : -1);
		if (ordinal < 0 || ordinal >= Grade.values().length) {
			return false;
		}
		scenario.grade = Grade.values()[ordinal];
		Component message = Component.literal("The Star Stream shifted the World Scenario to "
				+ scenario.grade.display() + ".").withStyle(harder ? ChatFormatting.RED : ChatFormatting.GREEN);
		for (net.minecraft.server.level.ServerPlayer participant : participants(server, scenario)) {
			participant.displayClientMessage(message, true);
		}
		return true;
	}

	/**
	 * Maps a difficulty level to a config key. Level 1 maps to "e", which difficultyLevel never
	 * returns for a Grade, and levels outside 0–9 pass "" to WorldScenarioRewardConfig.
	 */
	public static double configuredRewardPool(int difficultyLevel) {
		String key = switch (difficultyLevel) {
			case 0 -> "f";
			case 1 -> "e";
			case 2 -> "d";
			case 3 -> "c";
			case 4 -> "b";
			case 5 -> "a";
			case 6 -> "s";
			case 7 -> "historical";
			case 8 -> "narrative";
			case 9 -> "mythical";
			default -> "";
		};
		return WorldScenarioRewardConfig.rewardPool(key);
	}

	/**
	 * D maps to 2, not 1, so the scale leaves a gap at 1 that matches the "e" key in
	 * configuredRewardPool.
	 */
	private static int difficultyLevel(Grade grade) {
		if (grade == null) {
			return -1;
		}
		return switch (grade) {
			case F -> 0;
			case D -> 2;
			case C -> 3;
			case B -> 4;
			case A -> 5;
			case S -> 6;
			case HISTORICAL -> 7;
			case NARRATIVE -> 8;
			case MYTHICAL -> 9;
		};
	}

	/**
	 * Prints a chat summary. The survivor count uses survivingParticipants, so players who are
	 * dead, disqualified, offline or in Creative are excluded.
	 */
	public static int status(net.minecraft.server.level.ServerPlayer player) {
		ActiveScenario scenario = ACTIVE.get(player.getServer());
		if (scenario == null) {
			return fail(player, "No global scenario is currently active.");
		}
		player.sendSystemMessage(Component.literal("[World Scenario] " + scenario.grade.display())
				.withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
		player.sendSystemMessage(Component.literal("Objective: " + scenario.challenge.description));
		player.sendSystemMessage(Component.literal("State: " + scenario.state
				+ " | Participants: " + scenario.accepted.size() + "/" + scenario.requiredPlayers
				+ " | Survivors: " + survivingParticipants(player.getServer(), scenario).size()
				+ " | Progress: " + scenario.progress + "/" + scenario.challenge.target
				+ " | Active challengers: " + scenario.trackedBosses.size()));
		if (scenario.state == State.ACTIVE) {
			// Adds 19 before dividing by 20 so partial seconds round up, the same rounding as the
			// card and the action-bar timer.
			long seconds = Math.max(0L, scenario.deadline - player.level().getGameTime() + 19) / 20L;
			player.sendSystemMessage(Component.literal("Time remaining: " + (seconds / 60L) + "m " + (seconds % 60L) + "s")
					.withStyle(ChatFormatting.AQUA));
		}
		player.sendSystemMessage(Component.literal("Reward pool: " + Math.round(worldRewardPool(scenario.grade))
				+ " EP, split evenly between surviving participants."));
		return 1;
	}

	/**
	 * The message echoes the bounds read back from WorldScenarioArenaData after setArea, not the
	 * raw arguments.
	 */
	public static int setWorldBossArea(net.minecraft.server.level.ServerPlayer source, int x1, int z1, int x2, int z2) {
		if (source == null || source.getServer() == null) {
			return 0;
		}
		WorldScenarioArenaData data = WorldScenarioArenaData.get(source.getServer());
		data.setArea(x1, z1, x2, z2);
		source.sendSystemMessage(Component.literal("World Scenario boss area set: "
				+ data.minX() + ", " + data.minZ() + " to " + data.maxX() + ", " + data.maxZ())
				.withStyle(ChatFormatting.GREEN));
		return 1;
	}

	public static int clearWorldBossArea(net.minecraft.server.level.ServerPlayer source) {
		if (source == null || source.getServer() == null) {
			return 0;
		}
		WorldScenarioArenaData.get(source.getServer()).clearArea();
		source.sendSystemMessage(Component.literal("World Scenario boss area cleared.")
				.withStyle(ChatFormatting.YELLOW));
		return 1;
	}

	/**
	 * Reports the dimension gamerule first because resolveArenaTarget checks it before the custom
	 * area; when it is on, the area is not consulted.
	 */
	public static int worldBossAreaStatus(net.minecraft.server.level.ServerPlayer source) {
		if (source == null || source.getServer() == null) {
			return 0;
		}
		if (source.getServer().getGameRules().getBoolean(ModGameRules.WORLD_SCENARIO_DIMENSION)) {
			source.sendSystemMessage(Component.literal("World Scenario bosses use jeremis_tensura:world_scenario_arena.")
					.withStyle(ChatFormatting.AQUA));
			return 1;
		}
		var data = WorldScenarioArenaData.get(source.getServer());
		if (!data.hasArea()) {
			source.sendSystemMessage(Component.literal("No custom World Scenario boss area is set. Raid-grade scenarios use world spawn.")
					.withStyle(ChatFormatting.GRAY));
			return 1;
		}
		source.sendSystemMessage(Component.literal("World Scenario boss area: "
				+ data.minX() + ", " + data.minZ() + " to " + data.maxX() + ", " + data.maxZ())
				.withStyle(ChatFormatting.AQUA));
		return 1;
	}

	/**
	 * True in every state, including OFFERING and COUNTDOWN, as long as the config feature is on.
	 */
	public static boolean hasActive(MinecraftServer server) {
		if (!FeatureConfig.worldScenariosEnabled()) {
			return false;
		}
		return server != null && ACTIVE.containsKey(server);
	}

	/**
	 * Only a live participant of a running scenario counts: the state must be ACTIVE, not ending,
	 * the player must have accepted, and they must not be dead or disqualified.
	 */
	public static boolean isActiveParticipant(net.minecraft.server.level.ServerPlayer player) {
		if (!FeatureConfig.worldScenariosEnabled()) {
			return false;
		}
		if (player == null || player.getServer() == null) {
			return false;
		}
		ActiveScenario scenario = ACTIVE.get(player.getServer());
		return scenario != null && scenario.state == State.ACTIVE && !scenario.ending
				&& scenario.accepted.contains(player.getUUID())
				&& !scenario.deadParticipants.contains(player.getUUID());
	}

	public static int cancel(net.minecraft.server.MinecraftServer server, net.minecraft.server.level.ServerPlayer source) {
		return cancel(server, "all", "all", source);
	}

	/**
	 * A blank or "all" grade matches any grade. A valid but different grade, or a challenge that
	 * does not match rawSelection, returns 0 without a message, and only an unparseable grade is
	 * reported.
	 */
	public static int cancel(net.minecraft.server.MinecraftServer server, String rawGrade,
							 String rawSelection, net.minecraft.server.level.ServerPlayer source) {
		ActiveScenario scenario = ACTIVE.get(server);
		if (scenario == null) {
			return 0;
		}
		if (rawGrade != null && !rawGrade.isBlank() && !rawGrade.equalsIgnoreCase("all")) {
			Optional<Grade> grade = Grade.parse(rawGrade);
			if (grade.isEmpty()) {
				return fail(source, "Choose all, f, d, c, b, a, s, historical, narrative, or mythical.");
			}
			if (scenario.grade != grade.get()) {
				return 0;
			}
		}
		if (!challengeMatches(scenario.challenge, rawSelection)) {
			return 0;
		}
		finish(server, scenario, false, "The World Scenario was cancelled by an administrator.");
		return 1;
	}

	/**
	 * Processes at most once per game tick, keyed on overworld time. It schedules automatic starts
	 * when idle, expires offers, runs the countdown, and while ACTIVE runs periodic checks on 10-,
	 * 5- and 4-tick boundaries before the per-tick effects and the deadline check.
	 */
	public static void tick(MinecraftServer server) {
		if (server == null) {
			return;
		}
		if (!PaidServiceManager.isActive(server)) {
			return;
		}
		// Ending here passes recordFailure = false, so no SCENARIO_FAILED story event fires.
		// Clearing NEXT_AUTO makes the automatic timer start fresh when scenarios are re-enabled.
		if (!FeatureConfig.worldScenariosEnabled() || !ScenarioRules.enabled(server)) {
			ActiveScenario disabled = ACTIVE.get(server);
			if (disabled != null) {
				finish(server, disabled, false,
						"The World Scenario ended because scenarios were disabled.", false);
			}
			NEXT_AUTO.remove(server);
			return;
		}
		long now = server.overworld().getGameTime();
		// put returns the previous value, so one call both records this tick and detects a repeat
		// within the same game tick.
		Long previous = LAST_TICK.put(server, now);
		if (previous != null && previous == now) {
			return;
		}
		ActiveScenario scenario = ACTIVE.get(server);
		if (scenario == null) {
			// The first idle tick only schedules a start one interval ahead, so a server never
			// starts a scenario on its very first tick.
			long next = NEXT_AUTO.computeIfAbsent(server, ignored -> now + AUTO_INTERVAL);
			if (now >= next) {
				// The next slot is reserved before trying, so a start refused by startAutomatic
				// waits a full interval instead of retrying every tick.
				NEXT_AUTO.put(server, now + AUTO_INTERVAL);
				startAutomatic(server);
			}
			return;
		}
		if (scenario.state == State.OFFERING) {
			if (now >= scenario.offerEnds) {
				finish(server, scenario, false,
						"The World Scenario vanished because too few players accepted it.");
			}
			return;
		}
		if (scenario.state == State.COUNTDOWN) {
			long remaining = scenario.countdownEnds - now;
			// Counts whole seconds left, rounded up: remaining 60 gives 3, 41 gives 3, 40 gives 2.
			// The <= 3 check skips seconds 5 and 4, and lastCountdownSecond makes each of 3, 2, 1
			// broadcast only once.
			long second = (remaining + 19L) / 20L;
			if (second <= 3 && second > 0 && second != scenario.lastCountdownSecond) {
				scenario.lastCountdownSecond = second;
				broadcast(server, "Enemies descend in " + second + "...", ChatFormatting.RED);
			}
			if (remaining <= 0L) {
				activate(server, scenario);
			}
			return;
		}

		// Every half second, drop participants who switched gamemode or left the scenario area.
		if (now % 10L == 0L) {
			// Gamemode changes are checked before the escape check and both before the survivor
			// check, so a player disqualified here can immediately end the scenario.
			disqualifyInvalidParticipants(server, scenario);
			disqualifyEscapedParticipants(server, scenario);
			if (survivingParticipants(server, scenario).isEmpty()) {
				failScenario(server, scenario, "No surviving participants remain.");
				// failScenario has already removed the scenario, so the remaining steps must not
				// run.
				return;
			}
		}
		if (now % 5L == 0L) {
			// Restrictions run every 5 ticks, and each pass re-applies seals and the health clamp
			// to every surviving participant.
			enforceRestrictions(server, scenario);
		}
		if (now % 4L == 0L) {
			tickBossTargets(server, scenario);
		}
		// A boss defeat in tickBossTargets or a failure above may have ended this scenario; the
		// identity check also catches a different scenario having taken its place.
		if (scenario.ending || ACTIVE.get(server) != scenario) {
			return;
		}
		if (scenario.grade == Grade.MYTHICAL) {
			tickWorldEndingEffects(server, scenario, now);
		}
		tickHiddenWorldModifiers(server, scenario);
		displayScenarioTimer(server, scenario, now);
		if (scenario.challenge.survival()) {
			// Elapsed ticks are duration minus ticks left. With duration 18,000 and 12,000 ticks
			// left, that is 6,000 ticks or 300 seconds, giving progress 300/900; the value is
			// capped at target.
			scenario.progress = (int) Math.min(scenario.challenge.target,
					Math.max(0L, scenario.challenge.duration - (scenario.deadline - now)) / 20L);
		}
		if (now >= scenario.deadline) {
			// At the deadline survival challenges succeed, while every other challenge fails
			// because its enemies or kills were not finished in time.
			if (scenario.challenge.survival()) {
				complete(server, scenario);
			} else {
				failScenario(server, scenario, "Time expired before the challengers were defeated.");
			}
		}
	}

	private static void beginCountdown(MinecraftServer server, ActiveScenario scenario) {
		// Acceptances stop once the state leaves OFFERING, so the participant set is fixed from
		// here on.
		scenario.state = State.COUNTDOWN;
		scenario.countdownEnds = server.overworld().getGameTime() + COUNTDOWN;
		broadcast(server, "World Scenario starts in 5 seconds.", ChatFormatting.GOLD);
	}

	private static void activate(MinecraftServer server, ActiveScenario scenario) {
		// Re-filters at activation: players who went offline or switched to Creative/Spectator
		// during the countdown are left out, although they stay in accepted.
		List<ServerPlayer> participants = participants(server, scenario).stream()
				.filter(participant -> !participant.isCreative() && !participant.isSpectator())
				.toList();
		if (participants.size() < scenario.requiredPlayers) {
			finish(server, scenario, false, "The World Scenario ended because only "
					+ participants.size() + "/" + scenario.requiredPlayers
					+ " required participants remained online.");
			return;
		}
		scenario.state = State.ACTIVE;
		scenario.deadline = server.overworld().getGameTime() + scenario.challenge.duration;
		// The first accepted player who is still eligible becomes the anchor. Bosses spawn around
		// them and target them first, and the global incarnation spawns next to them when no arena
		// applies.
		scenario.anchor = participants.get(0).getUUID();
		// Participants move to the arena when one applies; the global incarnation spawns there,
		// or next to the first participant otherwise.
		BlockPos globalNpcSpawnCenter = null;
		ServerLevel globalNpcSpawnLevel = null;
		ArenaTarget arenaTarget = resolveArenaTarget(server, scenario);
		if (arenaTarget.relocatePlayers()) {
			ServerLevel arena = arenaTarget.level();
			BlockPos spawn = arenaTarget.center();
			globalNpcSpawnCenter = spawn;
			globalNpcSpawnLevel = arena;
			int index = 0;
			for (ServerPlayer player : participants) {
				ReturnPoint returnPoint = new ReturnPoint(player.level().dimension(),
						player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
				scenario.returnPoints.put(player.getUUID(), returnPoint);
				// Written to the player's persistent data as well as to memory, so the return
				// point remains available to restorePendingReturn after this scenario is gone.
				savePendingReturn(player, returnPoint);
				// Lays players out in rows of three, 3 blocks apart: dx is -3, 0 or 3 and dz grows
				// by 3 per row. For example index 4 gives dx 0, dz 3.
				int dx = (index % 3) * 3 - 3;
				int dz = (index / 3) * 3;
				player.teleportTo(arena, spawn.getX() + 0.5 + dx, spawn.getY(), spawn.getZ() + 0.5 + dz,
						Set.of(), player.getYRot(), 0.0F);
				index++;
			}
		}
		// Runs after the teleports, so activation points and the escape radius are centred on the
		// arena positions.
		for (ServerPlayer player : participants) {
			scenario.activationPoints.put(player.getUUID(), new ReturnPoint(player.level().dimension(),
					player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
			// The Ultimate lock is chosen before the snapshot because snapshotBlockedCooldowns
			// reads lockedUltimate to decide which cooldowns to record.
			if (scenario.challenge == Challenge.MYTHICAL_TWO_NARRATIVE) {
				chooseLockedUltimate(player, scenario);
			}
			snapshotBlockedCooldowns(player, scenario);
			scenario.lowestHealth.put(player.getUUID(), player.getHealth());
			if (scenario.challenge == Challenge.D_LOW_HEALTH) {
				// Sets health to 10 % of max with a floor of 1, e.g. 20 max health gives 2.0. The
				// recorded lowest health follows, so the no-healing clamp holds it there.
				player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.10F));
				scenario.lowestHealth.put(player.getUUID(), player.getHealth());
			}
		}
		ServerPlayer anchor = participants.get(0);
		// Without relocation the incarnation spawns at the anchor's current block in the anchor's
		// level.
		if (globalNpcSpawnLevel == null && anchor.level() instanceof ServerLevel anchorLevel) {
			globalNpcSpawnLevel = anchorLevel;
			globalNpcSpawnCenter = anchor.blockPosition();
		}
		if (globalNpcSpawnLevel != null && globalNpcSpawnCenter != null) {
			NpcIncarnationManager.spawnForGlobalScenario(server, scenario.id, scenario.grade,
					globalNpcSpawnLevel, globalNpcSpawnCenter);
		}
		// spawnChallenge may already fail the scenario when too few bosses spawn, which is why the
		// start broadcast is skipped when the scenario is ending or replaced.
		spawnChallenge(server, scenario, anchor);
		if (scenario.ending || ACTIVE.get(server) != scenario) {
			return;
		}
		broadcast(server, "[WORLD SCENARIO START] " + scenario.challenge.description, ChatFormatting.DARK_RED);
	}

	/**
	 * Returns a fresh mutable list. The PvP variant is appended only in multiplayer and only for
	 * grades F to S, so raid grades never offer PvP.
	 */
	private static List<Challenge> choicesFor(Grade grade, boolean multiplayer) {
		List<Challenge> choices = switch (grade) {
			case F -> new ArrayList<>(List.of(Challenge.F_KILL_50, Challenge.F_SKILLLESS_SURVIVAL));
			case D -> new ArrayList<>(List.of(Challenge.D_LOW_HEALTH, Challenge.D_ORC_LORD,
					Challenge.D_KILL_100, Challenge.D_ELEMENTAL));
			case C -> new ArrayList<>(List.of(Challenge.C_ORC_LORD, Challenge.C_OTHERWORLDERS));
			case B -> new ArrayList<>(List.of(Challenge.B_RIMURU, Challenge.B_ORC_DISASTERS));
			case A -> new ArrayList<>(List.of(Challenge.A_CARRION, Challenge.A_HINATA, Challenge.A_FIVE_RIMURU));
			case S -> new ArrayList<>(List.of(Challenge.S_LUMINOUS, Challenge.S_HISTORICAL, Challenge.S_THREE_HINATA));
			case HISTORICAL -> new ArrayList<>(List.of(Challenge.HISTORICAL_DUEL, Challenge.HISTORICAL_LUMINOUS));
			case NARRATIVE -> new ArrayList<>(List.of(Challenge.NARRATIVE_ALL_HISTORICAL, Challenge.NARRATIVE_DUEL));
			case MYTHICAL -> new ArrayList<>(List.of(Challenge.MYTHICAL_DUEL, Challenge.MYTHICAL_TWO_NARRATIVE));
		};
		if (multiplayer) {
			switch (grade) {
				case F -> choices.add(Challenge.F_PVP);
				case D -> choices.add(Challenge.D_PVP);
				case C -> choices.add(Challenge.C_PVP);
				case B -> choices.add(Challenge.B_PVP);
				case A -> choices.add(Challenge.A_PVP);
				case S -> choices.add(Challenge.S_PVP);
				default -> {
				}
			}
		}
		return choices;
	}

	private static Challenge chooseChallenge(MinecraftServer server, Grade grade, boolean multiplayer) {
		List<Challenge> choices = choicesFor(grade, multiplayer);
		// Uniform over the choices: e.g. a multiplayer D-grade roll picks each of its five
		// challenges with chance 1/5.
		return choices.get(server.overworld().getRandom().nextInt(choices.size()));
	}

	private static Optional<Challenge> selectChallenge(MinecraftServer server, Grade grade,
													   String raw, boolean multiplayer) {
		// Normalises to trimmed lowercase with hyphens as underscores, so "D-Orc-Lord" matches
		// D_ORC_LORD; blank or null means random.
		String selection = raw == null || raw.isBlank()
				? "random"
				: raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
		List<Challenge> available = choicesFor(grade, multiplayer);
		if (selection.equals("random")) {
			// Random draws its own uniform pick over the grade's choices, ignoring category
			// filters.
			return Optional.of(chooseChallenge(server, grade, multiplayer));
		}
		// An exact challenge id wins only if it belongs to this grade's current choices. "f_pvp"
		// in single-player, or a D id at grade C, returns empty.
		for (Challenge challenge : available) {
			if (challenge.name().equalsIgnoreCase(selection)) {
				return Optional.of(challenge);
			}
		}
		List<Challenge> filtered = new ArrayList<>();
		for (Challenge challenge : available) {
			if (challengeMatches(challenge, selection)) {
				filtered.add(challenge);
			}
		}
		// A category word falls back to a random pick among matching challenges. For example
		// "boss" at grade D chooses between D_ORC_LORD and D_ELEMENTAL, and an empty result makes
		// start report the failure.
		if (filtered.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(filtered.get(server.overworld().getRandom().nextInt(filtered.size())));
	}

	private static boolean challengeMatches(Challenge challenge, String rawSelection) {
		if (challenge == null) {
			return false;
		}
		// A blank selection defaults to "all" here, whereas selectChallenge defaults to "random";
		// both match every challenge.
		String selection = rawSelection == null || rawSelection.isBlank()
				? "all"
				: rawSelection.trim().toLowerCase(Locale.ROOT).replace('-', '_');
		if (selection.equals("all") || selection.equals("random")) {
			return true;
		}
		if (challenge.name().equalsIgnoreCase(selection)) {
			return true;
		}
		return switch (selection) {
			case "pvp", "players" -> challenge.pvp();
			case "survival", "survive" -> challenge.survival();
			// Kill challenges are found by the "_KILL_" name fragment, which matches F_KILL_50 and
			// D_KILL_100.
			case "kill", "kill_entities", "entities" -> challenge.name().contains("_KILL_");
			// "boss" is the complement of the other three categories, the same set as
			// Challenge.bossEncounter.
			case "boss", "bosses" -> !challenge.pvp()
					&& !challenge.survival()
					&& !challenge.name().contains("_KILL_");
			default -> false;
		};
	}

	/**
	 * Each boss is spawned at a distinct index so prepareBoss spreads them on a ring around the
	 * anchor. Challenges without enemies (kill counts, survival, PvP) spawn nothing.
	 */
	private static void spawnChallenge(MinecraftServer server, ActiveScenario scenario, ServerPlayer anchor) {
		switch (scenario.challenge) {
			case D_ORC_LORD, C_ORC_LORD -> spawnRegistered(anchor, scenario, "tensura:orc_lord", "Orc Lord", 0);
			case D_ELEMENTAL -> spawnRegistered(anchor, scenario,
					"tensura:elemental_colossus", "Elemental Colossus", 0);
			case C_OTHERWORLDERS -> spawnRandomOtherworlders(anchor, scenario, 2);
			case B_RIMURU -> spawnRegisteredOrFallback(anchor, scenario,
					"tensura_neb:rimuru_ogre_fight", "Rimuru", 0);
			case B_ORC_DISASTERS -> spawnMany(anchor, scenario, "tensura:orc_disaster", "Orc Disaster", 2);
			case A_CARRION -> spawnRegisteredOrFallback(anchor, scenario, "tensura_neb:carrion", "Carrion", 0);
			case A_HINATA -> spawnRegistered(anchor, scenario, "tensura:hinata_sakaguchi", "Hinata Sakaguchi", 0);
			case A_FIVE_RIMURU -> spawnManyRegisteredOrFallback(anchor, scenario,
					"tensura_neb:rimuru_ogre_fight", "Rimuru", 5);
			case S_LUMINOUS, HISTORICAL_LUMINOUS -> spawnLuminous(anchor, scenario, 0);
			case S_HISTORICAL -> spawnHistoricalConstellation(anchor, scenario,
					HISTORICAL_CONSTELLATIONS.get(anchor.getRandom().nextInt(HISTORICAL_CONSTELLATIONS.size())), 0);
			case S_THREE_HINATA -> spawnMany(anchor, scenario, "tensura:hinata_sakaguchi", "Hinata Sakaguchi", 3);
			case HISTORICAL_DUEL -> {
				List<NpcConstellation> shuffled = new ArrayList<>(HISTORICAL_CONSTELLATIONS);
				// Collections.shuffle without a Random argument uses its own source, not the world
				// random. Taking the first two guarantees two different constellations.
				Collections.shuffle(shuffled);
				spawnHistoricalConstellation(anchor, scenario, shuffled.get(0), 0);
				spawnHistoricalConstellation(anchor, scenario, shuffled.get(1), 1);
			}
			case NARRATIVE_ALL_HISTORICAL -> {
				for (int i = 0; i < HISTORICAL_CONSTELLATIONS.size(); i++) {
					// The loop index doubles as the spawn index, so all six Historical bosses land
					// on separate points of the ring.
					spawnHistoricalConstellation(anchor, scenario, HISTORICAL_CONSTELLATIONS.get(i), i);
				}
			}
			case NARRATIVE_DUEL -> spawnConstellation(anchor, scenario,
					NARRATIVE_CONSTELLATIONS.get(anchor.getRandom().nextInt(NARRATIVE_CONSTELLATIONS.size())), false, 0);
			case MYTHICAL_DUEL -> spawnConstellation(anchor, scenario,
					chooseMythicalConstellation(anchor), true, 0);
			case MYTHICAL_TWO_NARRATIVE -> {
				List<NpcConstellation> shuffled = new ArrayList<>(NARRATIVE_CONSTELLATIONS);
				Collections.shuffle(shuffled);
				spawnConstellation(anchor, scenario, shuffled.get(0), false, 0);
				spawnConstellation(anchor, scenario, shuffled.get(1), false, 1);
			}
			default -> {
			}
		}
		boolean bossObjective = !scenario.challenge.survival() && !scenario.challenge.pvp()
				&& scenario.challenge != Challenge.F_KILL_50 && scenario.challenge != Challenge.D_KILL_100;
		// Fails the scenario at once when fewer bosses are tracked than the target. For example,
		// C_OTHERWORLDERS needs 2, so a game with only one registered Otherworlder id fails here.
		if (bossObjective && scenario.trackedBosses.size() < scenario.challenge.target) {
			failScenario(server, scenario, "Only " + scenario.trackedBosses.size()
					+ "/" + scenario.challenge.target + " required boss entities could spawn. The mod tried every registered fallback for this boss.");
		}
	}

	/**
	 * Tries the listed ids in order and stops at the first one that ends up tracked. If none
	 * spawns, an Iron Golem named Luminous Valentine is built with fixed high stats and permanent
	 * Resistance III and Regeneration II.
	 */
	private static void spawnLuminous(ServerPlayer anchor, ActiveScenario scenario, int index) {
		if (spawnFirstRegistered(anchor, scenario, List.of("tensura_neb:luminous_valentine",
				"tensura:luminous_valentine", "tensura:luminous", "tensura_neb:luminous"),
				"Luminous Valentine", index)) {
			return;
		}
		IronGolem fallback = EntityType.IRON_GOLEM.create(anchor.serverLevel());
		if (fallback == null) {
			return;
		}
		prepareBoss(anchor, scenario, fallback, "Luminous Valentine", index, false);
		setAttribute(fallback, Attributes.MAX_HEALTH, 1200.0D);
		setAttribute(fallback, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 2400.0D);
		setAttribute(fallback, Attributes.ATTACK_DAMAGE, 180.0D);
		setAttribute(fallback, Attributes.ARMOR, 30.0D);
		setAttribute(fallback, Attributes.ARMOR_TOUGHNESS, 18.0D);
		setAttribute(fallback, Attributes.MOVEMENT_SPEED, 0.42D);
		setAttribute(fallback, Attributes.FOLLOW_RANGE, 160.0D);
		setAttribute(fallback, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
		fallback.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 2));
		fallback.addEffect(new MobEffectInstance(MobEffects.REGENERATION, Integer.MAX_VALUE, 1));
		// Raising the maximum does not raise current health, so health is set to the new maximum
		// here, after all attributes.
		fallback.setHealth(fallback.getMaxHealth());
		// Existence settings and tracking happen only when the level accepts the entity; a
		// rejected golem is never tracked and so counts toward the spawn shortfall.
		if (anchor.serverLevel().addFreshEntity(fallback)) {
			configureExistence(fallback);
			IExistence existence = TensuraStorages.getExistenceFrom(fallback);
			existence.setSpiritualHealth(2400.0D);
			existence.markDirty();
			trackBoss(scenario, fallback);
		}
	}

	/**
	 * Success is detected by the tracked set growing, because spawnRegistered reports nothing
	 * itself.
	 */
	private static boolean spawnFirstRegistered(ServerPlayer anchor, ActiveScenario scenario,
												List<String> ids, String name, int index) {
		for (String raw : ids) {
			int before = scenario.trackedBosses.size();
			spawnRegistered(anchor, scenario, raw, name, index);
			if (scenario.trackedBosses.size() > before) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Names are numbered from 1 ("Orc Disaster 1", "Orc Disaster 2") while indexes start at 0, so
	 * the first boss sits at the ring centre.
	 */
	private static void spawnMany(ServerPlayer anchor, ActiveScenario scenario, String id, String name, int amount) {
		for (int i = 0; i < amount; i++) {
			spawnRegistered(anchor, scenario, id, name + " " + (i + 1), i);
		}
	}

	private static void spawnRandomOtherworlders(ServerPlayer anchor, ActiveScenario scenario, int amount) {
		// Only ids registered in this game are candidates. After shuffling, min(amount, available)
		// are spawned, so fewer than two registered ids leaves the challenge short.
		List<String> choices = new ArrayList<>(OTHERWORLDER_IDS.stream()
				.filter(raw -> {
					ResourceLocation parsedId = ResourceLocation.tryParse(raw);
					return parsedId != null && BuiltInRegistries.ENTITY_TYPE.containsKey(parsedId);
				})
				.toList());
		Collections.shuffle(choices);
		for (int i = 0; i < Math.min(amount, choices.size()); i++) {
			String id = choices.get(i);
			// Builds the name from the id path, e.g. "tensura:mai_furuki" becomes "mai furuki" and
			// then "Otherworlder: Mai Furuki".
			String name = id.substring(id.indexOf(':') + 1).replace('_', ' ');
			spawnRegistered(anchor, scenario, id, "Otherworlder: " + titleCase(name), i);
		}
	}

	/**
	 * Uppercases only the first letter of each space-separated word and leaves the rest unchanged.
	 * Blank pieces from repeated spaces are skipped, so words end up separated by exactly one
	 * space.
	 */
	private static String titleCase(String raw) {
		StringBuilder result = new StringBuilder();
		for (String part : raw.split(" ")) {
			if (part.isBlank()) {
				continue;
			}
			if (!result.isEmpty()) {
				result.append(' ');
			}
			result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return result.toString();
	}

	/**
	 * Returns silently for an unparseable or unregistered id and for types that are not living
	 * entities; callers detect the result only through trackedBosses.
	 */
	private static void spawnRegistered(ServerPlayer anchor, ActiveScenario scenario,
										String rawId, String name, int index) {
		ResourceLocation id = ResourceLocation.tryParse(rawId);
		if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
			return;
		}
		Entity created = BuiltInRegistries.ENTITY_TYPE.get(id).create(anchor.serverLevel());
		if (!(created instanceof LivingEntity living)) {
			return;
		}
		prepareBoss(anchor, scenario, living, name, index, false);
		if (anchor.serverLevel().addFreshEntity(living)) {
			configureExistence(living);
			trackBoss(scenario, living);
		}
	}

	/**
	 * Falls back only for the ids listed in isKnownOptionalBoss. For any other id a failed spawn
	 * is left for spawnChallenge's shortfall check.
	 */
	private static void spawnRegisteredOrFallback(ServerPlayer anchor, ActiveScenario scenario,
												  String rawId, String name, int index) {
		int before = scenario.trackedBosses.size();
		spawnRegistered(anchor, scenario, rawId, name, index);
		if (scenario.trackedBosses.size() > before) {
			return;
		}
		// Only known optional addon bosses get a stand-in when their entity could not be spawned.
		if (!isKnownOptionalBoss(rawId)) {
			return;
		}
		spawnFallbackBoss(anchor, scenario, name, index);
	}

	private static void spawnManyRegisteredOrFallback(ServerPlayer anchor, ActiveScenario scenario,
													  String id, String name, int amount) {
		for (int i = 0; i < amount; i++) {
			spawnRegisteredOrFallback(anchor, scenario, id, name + " " + (i + 1), i);
		}
	}

	private static boolean isKnownOptionalBoss(String rawId) {
		return rawId != null && (rawId.equals("tensura_neb:rimuru_ogre_fight")
				|| rawId.equals("tensura_neb:carrion")
				|| rawId.equals("tensura_neb:luminous_valentine")
				|| rawId.equals("tensura_neb:luminous"));
	}

	/**
	 * Iron Golem boss sized by the current grade: A gets 1000 health, S and HISTORICAL 1200,
	 * anything else 800. Spiritual health is double that, and attack is 170 from S upward and 125
	 * below.
	 */
	private static void spawnFallbackBoss(ServerPlayer anchor, ActiveScenario scenario,
										  String name, int index) {
		IronGolem fallback = EntityType.IRON_GOLEM.create(anchor.serverLevel());
		if (fallback == null) {
			return;
		}
		prepareBoss(anchor, scenario, fallback, name + " [Fallback]", index, false);
		double hp = switch (scenario.grade) {
			case A -> 1000.0D;
			case S, HISTORICAL -> 1200.0D;
			default -> 800.0D;
		};
		setAttribute(fallback, Attributes.MAX_HEALTH, hp);
		setAttribute(fallback, TensuraAttributes.MAX_SPIRITUAL_HEALTH, hp * 2.0D);
		setAttribute(fallback, Attributes.ATTACK_DAMAGE,
				scenario.grade.ordinal() >= Grade.S.ordinal() ? 170.0D : 125.0D);
		setAttribute(fallback, Attributes.ARMOR, 28.0D);
		setAttribute(fallback, Attributes.ARMOR_TOUGHNESS, 18.0D);
		setAttribute(fallback, Attributes.MOVEMENT_SPEED, 0.42D);
		setAttribute(fallback, Attributes.FOLLOW_RANGE, 160.0D);
		setAttribute(fallback, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
		fallback.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 1));
		fallback.setHealth(fallback.getMaxHealth());
		if (anchor.serverLevel().addFreshEntity(fallback)) {
			configureExistence(fallback);
			IExistence existence = TensuraStorages.getExistenceFrom(fallback);
			existence.setSpiritualHealth(hp * 2.0D);
			existence.markDirty();
			trackBoss(scenario, fallback);
		}
	}

	/**
	 * An Iron Golem with fixed stats. The constellation only supplies its name, while passing true
	 * for the constellation flag gives it the scripted strike in tickBossTargets.
	 */
	private static void spawnHistoricalConstellation(ServerPlayer anchor, ActiveScenario scenario,
													 NpcConstellation constellation, int index) {
		IronGolem golem = EntityType.IRON_GOLEM.create(anchor.serverLevel());
		if (golem == null) {
			return;
		}
		prepareBoss(anchor, scenario, golem, "Historical Constellation: "
				+ constellation.displayName(), index, true);
		setAttribute(golem, Attributes.MAX_HEALTH, 2000.0D);
		setAttribute(golem, TensuraAttributes.MAX_SPIRITUAL_HEALTH, 5000.0D);
		setAttribute(golem, Attributes.ATTACK_DAMAGE, 120.0D);
		setAttribute(golem, Attributes.ARMOR, 26.0D);
		setAttribute(golem, Attributes.ARMOR_TOUGHNESS, 16.0D);
		setAttribute(golem, Attributes.MOVEMENT_SPEED, 0.38D);
		setAttribute(golem, Attributes.FOLLOW_RANGE, 128.0D);
		setAttribute(golem, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
		golem.setHealth(golem.getMaxHealth());
		if (anchor.serverLevel().addFreshEntity(golem)) {
			configureExistence(golem);
			IExistence existence = TensuraStorages.getExistenceFrom(golem);
			existence.setSpiritualHealth(5000.0D);
			existence.markDirty();
			trackBoss(scenario, golem);
		}
	}

	/**
	 * Stats by kind: the Secretive Plotter gets 50,000 health and 75,000 spiritual health, other
	 * Mythicals 10,000/15,000, Narratives 4,000/7,500. The attack attribute is 1; the damage this
	 * boss deals comes from ConstellationBossCombat or from the strike in tickBossTargets.
	 */
	private static void spawnConstellation(ServerPlayer anchor, ActiveScenario scenario,
										   NpcConstellation constellation, boolean mythical, int index) {
		ConstellationManifestationEntity entity =
				ModEntities.CONSTELLATION_MANIFESTATION.get().create(anchor.serverLevel());
		if (entity == null) {
			return;
		}
		entity.setConstellationId(constellation.id());
		prepareBoss(anchor, scenario, entity, (mythical ? "Myth-grade Constellation: "
				: "Narrative Constellation: ") + constellation.displayName(), index, true);
		boolean plotter = constellation == NpcConstellation.SECRETIVE_PLOTTER;
		double constellationHp = plotter ? 50_000.0D : (mythical ? 10_000.0D : 4_000.0D);
		double spiritualHp = plotter ? 75_000.0D : (mythical ? 15_000.0D : 7_500.0D);
		setAttribute(entity, Attributes.MAX_HEALTH, constellationHp);
		setAttribute(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, spiritualHp);
		setAttribute(entity, Attributes.ATTACK_DAMAGE, 1.0D);
		setAttribute(entity, Attributes.ARMOR, mythical ? 30.0D : 26.0D);
		setAttribute(entity, Attributes.ARMOR_TOUGHNESS, mythical ? 20.0D : 14.0D);
		setAttribute(entity, Attributes.MOVEMENT_SPEED, mythical ? 0.48D : 0.42D);
		setAttribute(entity, Attributes.FOLLOW_RANGE, 160.0D);
		setAttribute(entity, Attributes.KNOCKBACK_RESISTANCE, 1.0D);
		entity.setHealth(entity.getMaxHealth());
		entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE,
				mythical ? 3 : 2));
		entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, Integer.MAX_VALUE,
				mythical ? 2 : 1));
		// Grade defence, energy pools and combat setup are applied only after the level has
		// accepted the entity; a rejected entity is simply not tracked.
		if (!anchor.serverLevel().addFreshEntity(entity)) {
			return;
		}
		ConstellationDefenseHelper.applyGradeSpiritualDefense(entity,
				mythical ? NpcConstellation.Grade.MYTH : NpcConstellation.Grade.NARRATIVE);
		// Energy pools scale with grade; the Secretive Plotter gets the largest EP pool.
		double ep = plotter ? 1_000_000_000.0D : (mythical ? 250_000_000.0D : 50_000_000.0D);
		EnergyHelper.setBaseMaxEP(entity, ep);
		EnergyHelper.setMaxMagicule(entity, mythical ? 500_000_000.0D : 100_000_000.0D);
		EnergyHelper.setMaxAura(entity, mythical ? 250_000_000.0D : 50_000_000.0D);
		IExistence existence = TensuraStorages.getExistenceFrom(entity);
		existence.setEP(ep);
		existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
		existence.setAura(EnergyHelper.getMaxAura(entity));
		existence.setSpiritualHealth(spiritualHp);
		existence.setSkippingEPDrop(true);
		existence.setSpawnType(MobSpawnType.EVENT);
		existence.markDirty();
		entity.setHealth(entity.getMaxHealth());
		ConstellationBossCombat.prepare(entity, constellation);
		trackBoss(scenario, entity);
	}

	/**
	 * The angle divides a full turn by the challenge target, and the radius is 0 for index 0, 6
	 * for odd and 4 for even indexes. For HISTORICAL_DUEL (target 2), index 1 sits at angle π, 6
	 * blocks toward negative X; every boss starts 5 blocks above the anchor.
	 */
	private static void prepareBoss(ServerPlayer anchor, ActiveScenario scenario, LivingEntity entity,
									String name, int index, boolean constellation) {
		double angle = Math.PI * 2.0D * index / Math.max(1, scenario.challenge.target);
		double radius = index == 0 ? 0.0D : 4.0D + (index % 2) * 2.0D;
		entity.moveTo(anchor.getX() + Math.cos(angle) * radius,
				anchor.getY() + 5.0D,
				anchor.getZ() + Math.sin(angle) * radius,
				anchor.getYRot(), 0.0F);
		entity.setCustomName(Component.literal(name)
				.withStyle(constellation ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.RED));
		entity.setCustomNameVisible(true);
		// These three tags must be written before the entity is added, since replacement matching
		// and isScenarioBoss rely on them from the first tick.
		entity.getPersistentData().putBoolean(TAG_WORLD_SCENARIO_BOSS, true);
		entity.getPersistentData().putUUID(TAG_WORLD_SCENARIO_ID, scenario.id);
		entity.getPersistentData().putBoolean(TAG_CONSTELLATION, constellation);
		if (entity instanceof Mob mob) {
			// Persistence keeps the mob from despawning, and the anchor is its first target until
			// tickBossTargets picks the nearest valid player.
			mob.setPersistenceRequired();
			mob.setTarget(anchor);
		}
	}

	/**
	 * Marks the entity as an event spawn that drops no EP on death; every spawn and adoption path
	 * in this class calls it.
	 */
	private static void configureExistence(LivingEntity entity) {
		IExistence existence = TensuraStorages.getExistenceFrom(entity);
		existence.setSkippingEPDrop(true);
		existence.setSpawnType(MobSpawnType.EVENT);
		existence.markDirty();
	}

	/**
	 * A boss exists for the tracker only once both the id set and its BossWatch are filled; a
	 * tracked id is what turns into progress on defeat.
	 */
	private static void trackBoss(ActiveScenario scenario, LivingEntity entity) {
		UUID id = entity.getUUID();
		scenario.trackedBosses.add(id);
		scenario.bossWatches.put(id, new BossWatch(entity));
	}

	/**
	 * Counts only kills by a live, accepted participant during ACTIVE. Scenario bosses are
	 * skipped, and for kill challenges any other living victim, players included, adds one.
	 */
	public static void onKill(net.minecraft.server.level.ServerPlayer killer, LivingEntity victim) {
		if (!FeatureConfig.worldScenariosEnabled()) {
			return;
		}
		ActiveScenario scenario = ACTIVE.get(killer.getServer());
		if (scenario == null || scenario.state != State.ACTIVE
				|| !scenario.accepted.contains(killer.getUUID())
				|| scenario.deadParticipants.contains(killer.getUUID())) {
			return;
		}
		if (isScenarioBoss(victim)) {
			// Boss defeats are counted by the boss tracker, not here.
			return;
		}
		switch (scenario.challenge) {
			case F_KILL_50, D_KILL_100 -> {
				scenario.progress++;
				if (scenario.progress >= scenario.challenge.target) {
					complete(killer.getServer(), scenario);
				}
			}
			case F_PVP, D_PVP, C_PVP, B_PVP, A_PVP, S_PVP -> {
				if (victim instanceof ServerPlayer defeated) {
					// EP thresholds per challenge: 0 for F and D so any player counts, 500,000 for
					// C, 1,000,000 for B, A and S. The victim need not be a participant.
					double requiredEp = switch (scenario.challenge) {
						case C_PVP -> 500_000.0D;
						case B_PVP, A_PVP, S_PVP -> 1_000_000.0D;
						default -> 0.0D;
					};
					if (EnergyHelper.getMaxEP(defeated) < requiredEp) {
						return;
					}
					scenario.progress++;
					broadcast(killer.getServer(), "World Scenario PvP progress: "
							+ scenario.progress + "/" + scenario.challenge.target, ChatFormatting.RED);
					if (scenario.progress >= scenario.challenge.target) {
						complete(killer.getServer(), scenario);
					}
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Deaths caused by cleanup, bosses of other scenarios and deaths outside ACTIVE are ignored.
	 * Otherwise the boss is only marked missing, and tickBossTargets records the defeat after
	 * DEAD_BOSS_GRACE_TICKS unless a replacement is found first.
	 */
	public static void onEntityDeath(LivingEntity entity) {
		if (!FeatureConfig.worldScenariosEnabled()) {
			return;
		}
		if (!isScenarioBoss(entity) || entity.getPersistentData().getBoolean(TAG_CLEANUP)
				|| entity.getServer() == null) {
			return;
		}
		ActiveScenario scenario = ACTIVE.get(entity.getServer());
		if (scenario == null || scenario.state != State.ACTIVE
				|| !entity.getPersistentData().hasUUID(TAG_WORLD_SCENARIO_ID)
				|| !scenario.id.equals(entity.getPersistentData().getUUID(TAG_WORLD_SCENARIO_ID))) {
			return;
		}
		BossWatch watch = scenario.bossWatches.computeIfAbsent(entity.getUUID(), ignored -> new BossWatch(entity));
		// Only mark the boss as missing; the boss tracker confirms the defeat after its grace period.
		watch.missingTicks = Math.max(1, watch.missingTicks);
	}

	/**
	 * A repeat death is ignored because deadParticipants.add returns false. The survivor check is
	 * deferred with server.execute and runs only if this scenario is still the server's current
	 * one by then.
	 */
	public static void onPlayerDeath(net.minecraft.server.level.ServerPlayer player) {
		if (!FeatureConfig.worldScenariosEnabled()) {
			return;
		}
		MinecraftServer server = player.getServer();
		ActiveScenario scenario = ACTIVE.get(server);
		if (scenario == null || scenario.state != State.ACTIVE
				|| !scenario.accepted.contains(player.getUUID()) || scenario.ending) {
			return;
		}
		if (!scenario.deadParticipants.add(player.getUUID())) {
			return;
		}
		broadcast(server, player.getGameProfile().getName() + " died and lost the World Scenario reward.",
				ChatFormatting.RED);
		server.execute(() -> {
			if (ACTIVE.get(server) != scenario) {
				return;
			}
			if (survivingParticipants(server, scenario).isEmpty()) {
				failScenario(server, scenario, "Every participant died during the World Scenario.");
			}
		});
	}

	public static boolean isScenarioBoss(Entity entity) {
		return entity != null
				&& entity.getPersistentData().getBoolean(TAG_WORLD_SCENARIO_BOSS);
	}

	/**
	 * Outside the arena dimension everything is allowed. Inside it, global incarnations of the
	 * running scenario and tagged bosses pass, and other living entities pass only if they carry
	 * an active scenario's id or can replace a missing arena boss, in which case they are tagged
	 * and adopted here.
	 */
	public static boolean allowScenarioArenaMob(Entity entity) {
		if (entity == null) {
			return true;
		}
		// Outside the arena every mob is allowed; inside it only entities of an active scenario are.
		boolean arena = entity.level().dimension().equals(WORLD_SCENARIO_ARENA);
		if (!arena) {
			return true;
		}
		if (belongsToActiveGlobalScenario(entity)) {
			return true;
		}
		if (isScenarioBoss(entity)) {
			return true;
		}
		if (!(entity instanceof LivingEntity living) || entity.level().getServer() == null) {
			return false;
		}
		CompoundTag tag = entity.getPersistentData();
		// Only ACTIVE scenarios can adopt an entity, and the first match wins.
		for (ActiveScenario scenario : ACTIVE.values()) {
			if (scenario.state != State.ACTIVE) {
				continue;
			}
			if (tag.hasUUID(TAG_WORLD_SCENARIO_ID)
					&& scenario.id.equals(tag.getUUID(TAG_WORLD_SCENARIO_ID))) {
				tag.putBoolean(TAG_WORLD_SCENARIO_BOSS, true);
				return true;
			}
			for (var entry : scenario.bossWatches.entrySet()) {
				BossWatch watch = entry.getValue();
				if (watch == null
						|| !WORLD_SCENARIO_ARENA.equals(watch.dimension)
						|| watch.position == null) {
					continue;
				}
				// A boss that is still alive does not need a replacement, so its watch is skipped.
				Entity tracked = findEntity(entity.level().getServer(), entry.getKey());
				if (tracked instanceof LivingEntity trackedLiving
						&& trackedLiving.isAlive() && !trackedLiving.isDeadOrDying()) {
					continue;
				}
				// Adoption needs the entity within 18 blocks (324 squared) of the missing boss's
				// last position and passing the same rules as findReplacementBoss.
				if (living.distanceToSqr(Vec3.atCenterOf(watch.position)) > 18.0D * 18.0D
						|| !matchesReplacementCandidate(living, scenario, watch)) {
					continue;
				}
				tag.putBoolean(TAG_WORLD_SCENARIO_BOSS, true);
				tag.putUUID(TAG_WORLD_SCENARIO_ID, scenario.id);
				return true;
			}
		}
		return false;
	}

	/**
	 * Players who are offline are skipped rather than disqualified. A player found in Creative or
	 * Spectator joins deadParticipants and so loses the reward for good.
	 */
	private static void disqualifyInvalidParticipants(MinecraftServer server, ActiveScenario scenario) {
		for (UUID id : scenario.accepted) {
			if (scenario.deadParticipants.contains(id)) {
				continue;
			}
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player == null || (!player.isCreative() && !player.isSpectator())) {
				continue;
			}
			scenario.deadParticipants.add(id);
			broadcast(server, player.getGameProfile().getName()
					+ " became Creative/Spectator and was disqualified from the World Scenario reward.",
					ChatFormatting.RED);
		}
	}

	/**
	 * Leaving the activation dimension or going more than 192 blocks (raid grades) or 512 blocks
	 * (others) from the activation point forfeits the reward.
	 */
	private static void disqualifyEscapedParticipants(MinecraftServer server, ActiveScenario scenario) {
		// Raid-grade scenarios hold participants within a tighter radius than the other grades.
		double maximumDistance = scenario.grade.raidGrade() ? 192.0D : 512.0D;
		double maximumDistanceSq = maximumDistance * maximumDistance;
		for (UUID id : scenario.accepted) {
			if (scenario.deadParticipants.contains(id)) {
				continue;
			}
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			ReturnPoint anchor = scenario.activationPoints.get(id);
			if (player == null || anchor == null) {
				continue;
			}
			boolean escaped = !player.level().dimension().equals(anchor.dimension())
					|| player.distanceToSqr(anchor.x(), anchor.y(), anchor.z()) > maximumDistanceSq;
			if (!escaped) {
				continue;
			}
			scenario.deadParticipants.add(id);
			// Penalties: Weakness III for 60 seconds, Slowness II for 30 seconds, and magic damage
			// of at least 4 or a quarter of max health, e.g. 5 for a 20-health player.
			player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20 * 60, 2));
			player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 30, 1));
			player.hurt(player.damageSources().magic(), Math.max(4.0F,
					player.getMaxHealth() * 0.25F));
			ScenarioTensuraMenus.queueResult(player, false,
					scenario.grade.display() + " World Scenario", scenario.grade.display(),
					scenario.challenge.description,
					scenario.progress + " / " + scenario.challenge.target,
					"Forfeited", "You left the World Scenario area");
			for (ServerPlayer observer : server.getPlayerList().getPlayers()) {
				if (!observer.getUUID().equals(player.getUUID())) {
					observer.sendSystemMessage(Component.literal(player.getGameProfile().getName()
							+ " abandoned the World Scenario and forfeited their reward.")
							.withStyle(ChatFormatting.RED));
				}
			}
			// Only relocated players have a return point; a living one is sent back at once and
			// their saved pending return is cleared.
			ReturnPoint returnPoint = scenario.returnPoints.get(id);
			if (returnPoint != null && player.isAlive()) {
				ServerLevel returnLevel = server.getLevel(returnPoint.dimension());
				if (returnLevel != null) {
					player.teleportTo(returnLevel, returnPoint.x(), returnPoint.y(), returnPoint.z(),
							Set.of(), returnPoint.yaw(), returnPoint.pitch());
					clearPendingReturn(player);
				}
			}
		}
	}

	/**
	 * Runs on whole-second ticks and shows minutes and zero-padded seconds with progress, e.g.
	 * "WORLD SCENARIO • 12:05 • 3/6" on surviving participants' action bars.
	 */
	private static void displayScenarioTimer(MinecraftServer server, ActiveScenario scenario, long now) {
		if (now % 20L != 0L) {
			return;
		}
		long seconds = Math.max(0L, scenario.deadline - now + 19L) / 20L;
		Component line = Component.literal("WORLD SCENARIO • " + seconds / 60L + ":"
				+ String.format(Locale.ROOT, "%02d", seconds % 60L)
				+ " • " + scenario.progress + "/" + scenario.challenge.target)
				.withStyle(ChatFormatting.DARK_PURPLE);
		for (ServerPlayer player : survivingParticipants(server, scenario)) {
			player.displayClientMessage(line, true);
		}
	}

	private static void enforceRestrictions(MinecraftServer server, ActiveScenario scenario) {
		for (ServerPlayer player : survivingParticipants(server, scenario)) {
			// Health can never rise above the lowest value seen since activation. If it fell to 6
			// and regenerates to 7, the next pass sets it back to 6; Regeneration and Absorption
			// are removed on every pass.
			boolean noHealing = EnumSet.of(Challenge.D_LOW_HEALTH, Challenge.HISTORICAL_DUEL,
					Challenge.MYTHICAL_TWO_NARRATIVE).contains(scenario.challenge);
			if (noHealing) {
				float lowest = Math.min(scenario.lowestHealth.getOrDefault(player.getUUID(), player.getHealth()),
						player.getHealth());
				scenario.lowestHealth.put(player.getUUID(), lowest);
				if (player.getHealth() > lowest) {
					player.setHealth(Math.max(1.0F, lowest));
				}
				player.removeEffect(MobEffects.REGENERATION);
				player.removeEffect(MobEffects.ABSORPTION);
			}
			// Sealing rules by challenge: skillless survival seals every skill; low health seals
			// resistances; the Historical duel seals all Ultimates; Historical Luminous seals
			// Ultimates and resistances; the two-Narrative challenge seals one chosen Ultimate and
			// caps MP.
			if (scenario.challenge == Challenge.F_SKILLLESS_SURVIVAL) {
				sealSkills(player, scenario, true, true, null);
			}
			if (scenario.challenge == Challenge.D_LOW_HEALTH) {
				sealSkills(player, scenario, false, true, null);
			}
			if (scenario.challenge == Challenge.HISTORICAL_DUEL) {
				sealSkills(player, scenario, false, false, "all_ultimates");
			}
			if (scenario.challenge == Challenge.HISTORICAL_LUMINOUS) {
				sealSkills(player, scenario, false, true, "all_ultimates");
			}
			if (scenario.challenge == Challenge.MYTHICAL_TWO_NARRATIVE) {
				sealSkills(player, scenario, false, false, scenario.lockedUltimate.get(player.getUUID()));
				IExistence existence = TensuraStorages.getExistenceFrom(player);
				// Magicule is clamped to half of its maximum on every pass, so any regained MP
				// above that is removed again.
				double cap = EnergyHelper.getMaxMagicule(player) * 0.50D;
				if (existence.getMagicule() > cap) {
					existence.setMagicule(cap);
					existence.markDirty();
				}
			}
		}
	}

	/**
	 * Toggled skills are switched off first, and a RuntimeException from onToggleOff is swallowed
	 * so one skill cannot stop the loop. The cooldown of 40 is re-applied on every enforcement
	 * pass.
	 */
	private static void sealSkills(ServerPlayer player, ActiveScenario scenario,
								   boolean all, boolean resistances, String ultimateRule) {
		SkillStorage storage = SkillAPI.getSkillsFrom(player);
		boolean changed = false;
		for (ManasSkillInstance instance : storage.getLearnedSkills()) {
			if (!shouldBlock(instance, all, resistances, ultimateRule)) {
				continue;
			}
			if (instance.isToggled()) {
				try {
					instance.onToggleOff(player);
				} catch (RuntimeException ignored) {
				}
				instance.setToggled(false);
			}
			instance.setCoolDowns(40);
			instance.markDirty();
			changed = true;
		}
		if (changed) {
			storage.markDirty();
		}
	}

	/**
	 * Checked in order: all blocks everything; then resistance skills when resistances is set;
	 * then Ultimates, either every one ("all_ultimates") or only the one whose id equals
	 * ultimateRule.
	 */
	private static boolean shouldBlock(ManasSkillInstance instance, boolean all,
									   boolean resistances, String ultimateRule) {
		if (all) {
			return true;
		}
		if (resistances && instance.getSkill() instanceof ResistSkill) {
			return true;
		}
		ResourceLocation id = instance.getSkillId();
		return ultimateRule != null && id != null
				&& RegressorCommand.isUltimateAbility(id)
				&& (ultimateRule.equals("all_ultimates") || id.toString().equals(ultimateRule));
	}

	private static void snapshotBlockedCooldowns(ServerPlayer player, ActiveScenario scenario) {
		// Uses the same flags per challenge as enforceRestrictions, so exactly the skills that
		// will be sealed get their cooldowns recorded. Both must be changed together.
		boolean all = scenario.challenge == Challenge.F_SKILLLESS_SURVIVAL;
		boolean resistances = scenario.challenge == Challenge.F_SKILLLESS_SURVIVAL
				|| scenario.challenge == Challenge.D_LOW_HEALTH
				|| scenario.challenge == Challenge.HISTORICAL_LUMINOUS;
		String ultimateRule = switch (scenario.challenge) {
			case HISTORICAL_DUEL, HISTORICAL_LUMINOUS -> "all_ultimates";
			case MYTHICAL_TWO_NARRATIVE -> scenario.lockedUltimate.get(player.getUUID());
			default -> null;
		};
		Map<String, List<Integer>> snapshot = new LinkedHashMap<>();
		for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
			ResourceLocation id = instance.getSkillId();
			if (id == null || !shouldBlock(instance, all, resistances, ultimateRule)) {
				continue;
			}
			// The list is copied so the later seals do not alter the saved values.
			snapshot.put(id.toString(), new ArrayList<>(instance.getCooldownList()));
		}
		scenario.cooldownSnapshots.put(player.getUUID(), snapshot);
	}

	/**
	 * A player without any Ultimate gets no entry, so the rule is null and no Ultimate of theirs
	 * is sealed. Otherwise one is picked uniformly and announced with underscores shown as spaces.
	 */
	private static void chooseLockedUltimate(ServerPlayer player, ActiveScenario scenario) {
		List<ResourceLocation> ultimates = new ArrayList<>();
		for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
			ResourceLocation id = instance.getSkillId();
			if (id != null && RegressorCommand.isUltimateAbility(id)) {
				ultimates.add(id);
			}
		}
		if (ultimates.isEmpty()) {
			return;
		}
		ResourceLocation locked = ultimates.get(player.getRandom().nextInt(ultimates.size()));
		scenario.lockedUltimate.put(player.getUUID(), locked.toString());
		player.sendSystemMessage(Component.literal("Ultimate Skill sealed: "
				+ locked.getPath().replace('_', ' ')).withStyle(ChatFormatting.RED));
	}

	private static void restoreParticipants(MinecraftServer server, ActiveScenario scenario,
											boolean completed, String failureReason) {
		restoreParticipants(server, scenario, completed, failureReason, true);
	}

	/**
	 * Splits the pool evenly among survivors, and only on completion. With a pool of 1000 and 3
	 * survivors each gets 333.33 EP, and Probability is floor(1000/10) = 100, shared as 34, 33,
	 * 33, the extra point going to survivors earliest in accepted order.
	 */
	private static void restoreParticipants(MinecraftServer server, ActiveScenario scenario,
											boolean completed, String failureReason,
											boolean recordFailure) {
		List<ServerPlayer> livingAtEnd = survivingParticipants(server, scenario);
		List<ServerPlayer> survivors = completed ? livingAtEnd : List.of();
		// The reward pool is distributed across survivors, not multiplied by survivors.
		double totalReward = worldRewardPool(scenario.grade);
		double rewardShare = survivors.isEmpty() ? 0.0D : totalReward / survivors.size();
		int totalProbability = (int) Math.min(Integer.MAX_VALUE, Math.floor(totalReward / 10.0D));
		int baseProbabilityShare = survivors.isEmpty() ? 0 : totalProbability / survivors.size();
		int probabilityRemainder = survivors.isEmpty() ? 0 : totalProbability % survivors.size();
		Map<UUID, Integer> probabilityShares = new HashMap<>();
		for (int index = 0; index < survivors.size(); index++) {
			probabilityShares.put(survivors.get(index).getUUID(),
					baseProbabilityShare + (index < probabilityRemainder ? 1 : 0));
		}
		// Covers every online participant, including dead and disqualified ones, so everyone gets
		// cooldowns restored and a result card.
		for (ServerPlayer player : participants(server, scenario)) {
			Map<String, List<Integer>> snapshot = scenario.cooldownSnapshots.get(player.getUUID());
			if (snapshot != null) {
				SkillStorage storage = SkillAPI.getSkillsFrom(player);
				for (Map.Entry<String, List<Integer>> entry : snapshot.entrySet()) {
					ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
					if (id == null) {
						continue;
					}
					ManasSkillInstance instance = storage.getSkill(id).orElse(null);
					if (instance == null) {
						continue;
					}
					instance.setCoolDownList(new ArrayList<>(entry.getValue()));
					instance.markDirty();
				}
				storage.markDirty();
			}
			// Dead players are not teleported, so their saved pending return stays in place for
			// restorePendingReturn.
			boolean alive = player.isAlive() && !player.isDeadOrDying();
			ReturnPoint point = scenario.returnPoints.get(player.getUUID());
			if (point != null && alive) {
				ServerLevel level = server.getLevel(point.dimension());
				if (level != null) {
					player.teleportTo(level, point.x(), point.y(), point.z(),
							Set.of(), point.yaw(), point.pitch());
					clearPendingReturn(player);
				}
			}
			boolean eligible = completed && survivors.contains(player);
			double storyScale = StoryEffectManager.scenarioRewardMultiplier(player);
			// The displayed EP and Probability use the same story multiplier that grantWorldReward
			// applies, so the card shows what the player actually receives.
			double resultEp = Math.max(0.0D, rewardShare * storyScale);
			int resultProbability = Math.max(0, (int) Math.ceil(
					probabilityShares.getOrDefault(player.getUUID(), 0) * storyScale));
			String resultReward = eligible
					? Math.round(resultEp) + " EP + " + resultProbability + " Probability"
					: "Forfeited";
			String resultFailure = completed
					? (eligible ? "Death or leaving the area would forfeit the reward"
					: "You did not survive the World Scenario")
					: (failureReason == null || failureReason.isBlank()
					? "World Scenario failed" : failureReason);
			ScenarioTensuraMenus.queueResult(player, eligible,
					scenario.grade.display() + " World Scenario", scenario.grade.display(),
					scenario.challenge.description,
					scenario.progress + " / " + scenario.challenge.target,
					resultReward, resultFailure);
			// Players who are dead at the end get the result card but no reward, story events or
			// restoration.
			if (!alive) {
				continue;
			}
			if (eligible) {
				grantWorldReward(player, rewardShare,
						probabilityShares.getOrDefault(player.getUUID(), 0));
				NebulaManager.onScenarioCompleted(player, scenario.grade.name(), true);
				DomainManager.recordWorldScenarioCompletion(player, scenario.grade.name());
				StoryEventDispatcher.dispatch(StoryEventContext
						.builder(StoryEventType.SCENARIO_COMPLETED, player)
						.related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
								"world_scenario/" + scenario.id.toString().toLowerCase(Locale.ROOT)))
						.grade(scenario.grade.name())
						.unique(scenario.id.toString())
						.flag("above_grade", StoryManager.isTwoGradesAboveNormal(player, scenario.grade.name()))
						.flag("last_alive", survivors.size() == 1)
						.flag("hidden_modifier", scenario.modifiers != null && !scenario.modifiers.isBlank())
						.flag("global", true)
						.contributor(scenario.anchor)
						.build());
				StoryManager.onGlobalScenarioCompletion(player, scenario.grade.name());
			} else if (!completed && recordFailure) {
				StoryEventDispatcher.dispatch(StoryEventContext
						.builder(StoryEventType.SCENARIO_FAILED, player)
						.related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura",
								"world_scenario/" + scenario.id.toString().toLowerCase(Locale.ROOT)))
						.grade(scenario.grade.name())
						.unique(scenario.id.toString())
						.flag("global", true)
						.flag("stayed_behind", livingAtEnd.size() == 1 && livingAtEnd.contains(player))
						.contributor(scenario.anchor)
						.build());
			}
			// Every living participant is fully healed, with MP and aura refilled and the
			// scenario's debuffs removed, whether the scenario succeeded or failed.
			player.setHealth(player.getMaxHealth());
			IExistence existence = TensuraStorages.getExistenceFrom(player);
			existence.setMagicule(EnergyHelper.getMaxMagicule(player));
			existence.setAura(EnergyHelper.getMaxAura(player));
			existence.markDirty();
			player.removeEffect(MobEffects.WEAKNESS);
			player.removeEffect(MobEffects.DARKNESS);
			player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		}
	}

	/**
	 * The config is keyed by the enum name, e.g. "HISTORICAL"; a null grade passes "".
	 */
	private static double worldRewardPool(Grade grade) {
		return WorldScenarioRewardConfig.rewardPool(
				grade == null ? "" : grade.name());
	}

	/**
	 * EP of zero or less grants nothing, not even Probability. If the EP helper reports failure,
	 * the player is told and no Probability is granted either.
	 */
	private static void grantWorldReward(net.minecraft.server.level.ServerPlayer player,
										 double epShare, int probabilityShare) {
		double storyScale = StoryEffectManager.scenarioRewardMultiplier(player);
		double ep = Math.max(0.0D, epShare * storyScale);
		if (ep <= 0.0D) {
			return;
		}
		boolean applied = ScenarioStatRewardHelper.addExistencePoints(player, ep);
		if (!applied) {
			player.sendSystemMessage(Component.literal(
					"Couldn't apply the World Scenario EP reward. Please report this.")
					.withStyle(ChatFormatting.RED));
			return;
		}
		int probability = Math.max(0, (int) Math.ceil(probabilityShare * storyScale));
		ConstellationData.addProbability(player, probability);
	}

	/**
	 * Runs every 4 ticks. For each tracked boss it either confirms a defeat, swaps in a
	 * replacement, or steers and attacks. Collected defeats are recorded afterwards, stopping at
	 * the first one that completes the scenario.
	 */
	private static void tickBossTargets(MinecraftServer server, ActiveScenario scenario) {
		if (scenario.ending || ACTIVE.get(server) != scenario) {
			return;
		}
		long now = server.overworld().getGameTime();
		List<UUID> defeated = new ArrayList<>();
		// Iterates over a copy because replaceTrackedBoss changes trackedBosses during the loop.
		for (UUID id : new ArrayList<>(scenario.trackedBosses)) {
			Entity found = findEntity(server, id);
			BossWatch watch = scenario.bossWatches.get(id);
			if (found instanceof LivingEntity entity) {
				if (watch == null) {
					watch = new BossWatch(entity);
					scenario.bossWatches.put(id, watch);
				}
				// A dead or dying boss may still be replaced; otherwise it counts as defeated after a grace period.
				if (!entity.isAlive() || entity.isDeadOrDying()) {
					LivingEntity replacement = findReplacementBoss(server, scenario, id, watch);
					if (replacement != null) {
						replaceTrackedBoss(server, scenario, id, replacement);
						continue;
					}
					watch.missingTicks++;
					if (watch.missingTicks >= DEAD_BOSS_GRACE_TICKS) {
						defeated.add(id);
					}
					continue;
				}
				watch.update(entity);
				if (!(entity instanceof Mob mob)) {
					continue;
				}
				// Keep the constellation's presentation in sync with its boss entity.
				if (entity instanceof ConstellationManifestationEntity constellationEntity) {
					ManifestationManager.tickExternalConstellationPresentation(constellationEntity,
							constellationEntity.getConstellationId());
				}
				// Narrative and Mythical bosses hunt every survival player; lower grades only participants.
				List<ServerPlayer> possible = scenario.grade.ordinal() >= Grade.NARRATIVE.ordinal()
						? survivalPlayers(server) : survivingParticipants(server, scenario);
				// Picks the nearest valid player in the boss's own level, so players in other
				// dimensions are never chosen.
				ServerPlayer target = possible.stream()
						.filter(player -> validScenarioTarget(entity, player))
						.min(Comparator.comparingDouble(entity::distanceToSqr))
						.orElse(null);
				if (target == null) {
					continue;
				}
				mob.setTarget(target);
				// 12.25 is 3.5 blocks squared; beyond that the boss is given an explicit path at
				// 1.45 speed for Mythical and 1.25 otherwise.
				if (entity.distanceToSqr(target) > 12.25D) {
					// Mythical bosses chase faster.
					mob.getNavigation().moveTo(target,
							scenario.grade == Grade.MYTHICAL ? 1.45D : 1.25D);
				}

				// Constellation combat may handle the attack itself; otherwise constellation bosses
				// strike in melee range on a cooldown.
				int attackDelay = scenario.grade == Grade.MYTHICAL ? 8 : 14;
				// When ConstellationBossCombat handles the turn it returns true and the scripted
				// strike below is skipped; 600 and 260 are passed by grade.
				if (entity instanceof ConstellationManifestationEntity constellationBoss
						&& ConstellationBossCombat.tick(
						constellationBoss, target, now,
						scenario.grade == Grade.MYTHICAL ? 600.0F : 260.0F)) {
					continue;
				}
				// The strike needs the constellation flag and a target within 6 blocks (36
				// squared). actionReady is checked last, so the cooldown is spent only when the
				// other conditions already hold.
				if (!entity.getPersistentData().getBoolean(TAG_CONSTELLATION)
						|| !(entity.distanceToSqr(target) <= 36.0D)
						|| !watch.actionReady(now, attackDelay)) {
					continue;
				}
				// Mythical strikes deal at least 100 or 35 % of max health, e.g. 140 against 400
				// health. Others deal at least 45 or 18 %, e.g. 72 against 400.
				float damage = scenario.grade == Grade.MYTHICAL
						? Math.max(100.0F, target.getMaxHealth() * 0.35F)
						: Math.max(45.0F, target.getMaxHealth() * 0.18F);
				// The Secretive Plotter hits five times as hard.
				if (entity instanceof ConstellationManifestationEntity plotterBoss
						&& NpcConstellation
						.byIdOrName(plotterBoss.getConstellationId())
						.filter(value -> value
								== NpcConstellation.SECRETIVE_PLOTTER)
						.isPresent()) {
					// Five times the strike damage, e.g. the minimum of 100 becomes 500.
					damage *= 5.0F;
				}
				ConstellationDamageHelper
						.deal(mob, target, damage, true);
				continue;
			}
			// A boss that cannot be found only counts as missing while its last known area is loaded.
			LivingEntity replacement = watch == null ? null : findReplacementBoss(server, scenario, id, watch);
			if (replacement != null) {
				replaceTrackedBoss(server, scenario, id, replacement);
				continue;
			}
			// Misses are counted only while the boss's last known chunk is loaded. A boss in an
			// unloaded area has its count reset, so unloading never turns into a defeat.
			if (watch != null && bossAreaIsLoaded(server, watch)) {
				watch.missingTicks++;
				if (watch.missingTicks >= MISSING_BOSS_GRACE_TICKS) {
					defeated.add(id);
				}
			} else if (watch != null) {
				watch.missingTicks = 0;
			}
		}
		for (UUID id : defeated) {
			if (recordBossDefeat(server, scenario, id)) {
				return;
			}
		}
		// Covers the case where every tracked boss is gone and progress already reached the target
		// without this run recording a defeat.
		if (!scenario.ending && scenario.trackedBosses.isEmpty()
				&& scenario.progress >= scenario.challenge.target) {
			complete(server, scenario);
		}
	}

	/**
	 * Searches a box extending 18 blocks in every direction from the last known position, in that
	 * chunk's level only. Candidates must be alive, not the missing boss and not already tracked;
	 * the nearest match wins.
	 */
	private static LivingEntity findReplacementBoss(MinecraftServer server, ActiveScenario scenario,
													UUID missingId, BossWatch watch) {
		if (watch.dimension == null || watch.position == null) {
			return null;
		}
		ServerLevel level = server.getLevel(watch.dimension);
		if (level == null || !level.hasChunkAt(watch.position)) {
			return null;
		}
		Vec3 center = new Vec3(watch.position.getX() + 0.5D,
				watch.position.getY() + 0.5D, watch.position.getZ() + 0.5D);
		AABB search = new AABB(center, center).inflate(18.0D);
		return level.getEntitiesOfClass(LivingEntity.class, search,
						candidate -> candidate.isAlive() && !candidate.isDeadOrDying()
								&& !candidate.getUUID().equals(missingId)
								&& !scenario.trackedBosses.contains(candidate.getUUID())
								&& matchesReplacementCandidate(candidate, scenario, watch)).stream()
				.min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(center)))
				.orElse(null);
	}

	/**
	 * Tiers in order: same scenario id, then same custom name ignoring case, then for entities at
	 * most 100 ticks old an entity type that fits the challenge. An older unnamed entity can never
	 * be adopted by type.
	 */
	private static boolean matchesReplacementCandidate(LivingEntity candidate, ActiveScenario scenario,
													   BossWatch watch) {
		CompoundTag tag = candidate.getPersistentData();
		if (tag.hasUUID(TAG_WORLD_SCENARIO_ID)
				&& scenario.id.equals(tag.getUUID(TAG_WORLD_SCENARIO_ID))) {
			return true;
		}
		// Fall back to the custom name recorded for the missing boss.
		String candidateName = candidate.getCustomName() == null
				? "" : candidate.getCustomName().getString();
		if (!watch.customName.isBlank() && watch.customName.equalsIgnoreCase(candidateName)) {
			return true;
		}
		if (candidate.tickCount > 100) {
			// Only freshly spawned entities can stand in by entity type.
			return false;
		}
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType());
		String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
		return switch (scenario.challenge) {
			case D_ORC_LORD, C_ORC_LORD -> path.contains("orc_lord") || path.contains("orc_disaster");
			case D_ELEMENTAL -> path.contains("elemental_colossus");
			// Otherworlders are matched by full id, unlike the other cases, which test substrings
			// of the path.
			case C_OTHERWORLDERS -> OTHERWORLDER_IDS.contains(id == null ? "" : id.toString());
			case B_RIMURU, A_FIVE_RIMURU -> path.contains("rimuru");
			case B_ORC_DISASTERS -> path.contains("orc_disaster") || path.contains("orc_lord");
			case A_CARRION -> path.contains("carrion");
			case A_HINATA, S_THREE_HINATA -> path.contains("hinata");
			case S_LUMINOUS, HISTORICAL_LUMINOUS -> path.contains("luminous");
			// For other challenges, such as the constellation bosses, only the exact entity type
			// recorded for the missing boss matches.
			default -> watch.typeId != null && watch.typeId.equals(id);
		};
	}

	/**
	 * The old boss is dropped and the replacement tracked in its place without changing progress.
	 * The constellation flag is kept if the replacement is a manifestation, already carries it, or
	 * the old boss had it.
	 */
	private static void replaceTrackedBoss(MinecraftServer server, ActiveScenario scenario,
										   UUID oldId, LivingEntity replacement) {
		BossWatch oldWatch = scenario.bossWatches.get(oldId);
		ManifestationManager.releaseExternalConstellationPresentation(oldId, server);
		scenario.trackedBosses.remove(oldId);
		scenario.bossWatches.remove(oldId);
		CompoundTag tag = replacement.getPersistentData();
		tag.putBoolean(TAG_WORLD_SCENARIO_BOSS, true);
		tag.putUUID(TAG_WORLD_SCENARIO_ID, scenario.id);
		// Carry the constellation flag over from the replaced boss.
		boolean constellation = replacement instanceof ConstellationManifestationEntity
				|| tag.getBoolean(TAG_CONSTELLATION)
				|| oldWatch != null && oldWatch.constellation;
		tag.putBoolean(TAG_CONSTELLATION, constellation);
		// The old name is copied only when the replacement has none, so an existing custom name is
		// kept.
		if (oldWatch != null && !oldWatch.customName.isBlank()
				&& replacement.getCustomName() == null) {
			replacement.setCustomName(Component.literal(oldWatch.customName));
			replacement.setCustomNameVisible(true);
		}
		if (replacement instanceof Mob mob) {
			mob.setPersistenceRequired();
		}
		configureExistence(replacement);
		trackBoss(scenario, replacement);
	}

	/**
	 * Creative, Spectator, dead and dying players are never targets, and the level check is by
	 * identity, so the player must be in the same level object as the boss.
	 */
	private static boolean validScenarioTarget(LivingEntity boss, ServerPlayer player) {
		return player != null && player.isAlive() && !player.isDeadOrDying()
				&& !player.isCreative() && !player.isSpectator()
				&& player.level() == boss.level();
	}

	private static boolean bossAreaIsLoaded(MinecraftServer server, BossWatch watch) {
		if (watch.dimension == null || watch.position == null) {
			return false;
		}
		ServerLevel level = server.getLevel(watch.dimension);
		return level != null && level.hasChunkAt(watch.position);
	}

	/**
	 * Removing the id first makes a second report for the same boss a no-op. Progress is capped at
	 * the target, and true is returned only when this defeat completed the scenario.
	 */
	private static boolean recordBossDefeat(MinecraftServer server, ActiveScenario scenario,
											UUID bossId) {
		if (server == null || scenario == null || scenario.ending
				|| ACTIVE.get(server) != scenario) {
			return false;
		}
		// A boss that was already recorded is ignored.
		if (!scenario.trackedBosses.remove(bossId)) {
			return false;
		}
		scenario.bossWatches.remove(bossId);
		ManifestationManager.releaseExternalConstellationPresentation(bossId, server);
		scenario.progress = Math.min(scenario.challenge.target, scenario.progress + 1);
		broadcast(server, "Challenger defeated: " + scenario.progress + "/"
				+ scenario.challenge.target, ChatFormatting.GREEN);
		if (scenario.trackedBosses.isEmpty()
				&& scenario.progress >= scenario.challenge.target) {
			complete(server, scenario);
			return true;
		}
		return false;
	}

	/**
	 * Every 100 ticks it saves the baseline once, then sets thunderstorm weather and day time
	 * 18,000 and hits every survival player, participant or not, with Darkness, Weakness II and a
	 * lightning bolt within ±6 blocks (nextInt(13) - 6). Every 600 ticks it adds Wither II and
	 * magic damage of at least 4 or 8 % of max health.
	 */
	private static void tickWorldEndingEffects(MinecraftServer server, ActiveScenario scenario, long now) {
		if (now - scenario.lastWorldPulse >= 100L) {
			scenario.lastWorldPulse = now;
			ServerLevel overworld = server.overworld();
			if (!scenario.worldBaselineCaptured) {
				scenario.worldBaselineDayTime = overworld.getDayTime();
				scenario.worldBaselineRaining = overworld.isRaining();
				scenario.worldBaselineThundering = overworld.isThundering();
				scenario.worldBaselineCaptured = true;
			}
			overworld.setWeatherParameters(0, 12_000, true, true);
			overworld.setDayTime(18_000L);
			for (ServerPlayer player : survivalPlayers(server)) {
				player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0));
				player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
				if (player.level() instanceof ServerLevel level) {
					var lightning = net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
					if (lightning != null) {
						double x = player.getX() + player.getRandom().nextInt(13) - 6.0D;
						double z = player.getZ() + player.getRandom().nextInt(13) - 6.0D;
						lightning.setPos(x, player.getY(), z);
						level.addFreshEntity(lightning);
					}
				}
			}
		}
		if (now - scenario.lastCataclysmPulse >= 600L) {
			scenario.lastCataclysmPulse = now;
			for (ServerPlayer player : survivalPlayers(server)) {
				player.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1));
				player.hurt(player.damageSources().magic(),
						Math.max(4.0F, player.getMaxHealth() * 0.08F));
			}
			broadcast(server, "The Mythical Scenario tears at every living story in the world.",
					ChatFormatting.DARK_PURPLE);
		}
	}

	/**
	 * Any second call after the scenario starts ending returns at once because beginEnding fails.
	 */
	private static void complete(MinecraftServer server, ActiveScenario scenario) {
		if (!beginEnding(server, scenario)) {
			return;
		}
		// true means bosses are discarded rather than killed, so no death processing follows.
		cleanupBosses(server, scenario, true);
		restoreParticipants(server, scenario, true, "");
		// The two-argument remove only deletes the mapping if it still points to this scenario.
		ACTIVE.remove(server, scenario);
		NEXT_AUTO.put(server, server.overworld().getGameTime() + AUTO_INTERVAL);
	}

	/**
	 * False once ending has begun, so bosses being cleaned up no longer count as belonging to an
	 * active scenario.
	 */
	public static boolean belongsToActiveScenario(Entity entity) {
		if (!isScenarioBoss(entity) || entity.getServer() == null) {
			return false;
		}
		CompoundTag tag = entity.getPersistentData();
		if (!tag.hasUUID(TAG_WORLD_SCENARIO_ID)) {
			return false;
		}
		ActiveScenario scenario = ACTIVE.get(entity.getServer());
		return scenario != null && !scenario.ending
				&& scenario.id.equals(tag.getUUID(TAG_WORLD_SCENARIO_ID));
	}

	public static boolean isActiveScenario(MinecraftServer server, UUID scenarioId) {
		if (server == null || scenarioId == null) {
			return false;
		}
		ActiveScenario scenario = ACTIVE.get(server);
		return scenario != null && !scenario.ending && scenario.id.equals(scenarioId);
	}

	/**
	 * Accepts only global-scope incarnation entities whose scenario id is the running, non-ending
	 * scenario.
	 */
	public static boolean belongsToActiveGlobalScenario(Entity entity) {
		if (!(entity instanceof NpcIncarnationEntity npc)
				|| npc.scope() != NpcIncarnationData.ScenarioScope.GLOBAL
				|| npc.getServer() == null) {
			return false;
		}
		return npc.scenarioId()
				.filter(id -> isActiveScenario(npc.getServer(), id))
				.isPresent();
	}

	/**
	 * Ends a running scenario through finish with failure recording on, then clears all three maps
	 * so nothing for this server survives the stop.
	 */
	public static void shutdown(MinecraftServer server) {
		if (server == null) {
			return;
		}
		ActiveScenario scenario = ACTIVE.get(server);
		if (scenario != null) {
			finish(server, scenario, false,
					"The World Scenario ended because the server is stopping.");
		}
		ACTIVE.remove(server);
		NEXT_AUTO.remove(server);
		LAST_TICK.remove(server);
	}

	/**
	 * Rebuilds a Scenario probe each tick carrying only an ACTIVE status and the modifier string,
	 * and ticks it for every online participant, dead or disqualified players included.
	 */
	private static void tickHiddenWorldModifiers(MinecraftServer server, ActiveScenario scenario) {
		if (server == null || scenario == null || scenario.modifiers == null || scenario.modifiers.isBlank()) {
			return;
		}
		Scenario probe = new Scenario();
		probe.status = Scenario.Status.ACTIVE;
		probe.modifiers = scenario.modifiers;
		long now = server.overworld().getGameTime();
		for (ServerPlayer player : participants(server, scenario)) {
			ScenarioModifier.tick(player, probe, now);
		}
	}

	/**
	 * Ends without a reward; the reason becomes the failure line on every participant's result
	 * card.
	 */
	private static void failScenario(MinecraftServer server, ActiveScenario scenario, String reason) {
		if (!beginEnding(server, scenario)) {
			return;
		}
		cleanupBosses(server, scenario, false);
		restoreParticipants(server, scenario, false, reason);
		ACTIVE.remove(server, scenario);
		NEXT_AUTO.put(server, server.overworld().getGameTime() + AUTO_INTERVAL);
	}

	private static void finish(MinecraftServer server, ActiveScenario scenario, boolean completed, String message) {
		finish(server, scenario, completed, message, true);
	}

	/**
	 * recordFailure = false skips SCENARIO_FAILED story events, as the disabled-scenarios path in
	 * tick uses.
	 */
	private static void finish(MinecraftServer server, ActiveScenario scenario, boolean completed,
							   String message, boolean recordFailure) {
		if (!beginEnding(server, scenario)) {
			return;
		}
		cleanupBosses(server, scenario, completed);
		restoreParticipants(server, scenario, completed, message, recordFailure);
		ACTIVE.remove(server, scenario);
		NEXT_AUTO.put(server, server.overworld().getGameTime() + AUTO_INTERVAL);
	}

	/**
	 * Sets ending once and fails for a scenario that is already ending or no longer current, which
	 * makes every ending path run only once. The world baseline is restored before bosses and
	 * players are handled.
	 */
	private static boolean beginEnding(MinecraftServer server, ActiveScenario scenario) {
		if (server == null || scenario == null
				|| scenario.ending || ACTIVE.get(server) != scenario) {
			return false;
		}
		scenario.ending = true;
		restoreWorldEndingBaseline(server, scenario);
		return true;
	}

	/**
	 * The original weather durations are not kept. A raining baseline gets rain for 6,000 ticks
	 * with the saved thunder state, and a dry one gets 6,000 ticks of clear weather.
	 */
	private static void restoreWorldEndingBaseline(MinecraftServer server, ActiveScenario scenario) {
		if (server == null || scenario == null || !scenario.worldBaselineCaptured) {
			return;
		}
		ServerLevel overworld = server.overworld();
		overworld.setDayTime(scenario.worldBaselineDayTime);
		if (scenario.worldBaselineRaining) {
			overworld.setWeatherParameters(0, 6_000, true, scenario.worldBaselineThundering);
		} else {
			overworld.setWeatherParameters(6_000, 0, false, false);
		}
		scenario.worldBaselineCaptured = false;
	}

	/**
	 * Cleans up the scenario's incarnations, then each loaded tracked boss is tagged for cleanup
	 * before removal so onEntityDeath ignores it. On failure a boss is killed and discarded if
	 * still alive; on success it is discarded directly. Bosses not currently loaded are only
	 * dropped from the sets.
	 */
	private static void cleanupBosses(MinecraftServer server, ActiveScenario scenario, boolean cleared) {
		NpcIncarnationManager.cleanupScenario(server, scenario.id, false);
		for (UUID id : new HashSet<>(scenario.trackedBosses)) {
			ManifestationManager.releaseExternalConstellationPresentation(id, server);
			Entity entity = findEntity(server, id);
			if (entity == null) {
				continue;
			}
			entity.getPersistentData().putBoolean(TAG_CLEANUP, true);
			if (!cleared && entity instanceof LivingEntity living) {
				living.kill();
				if (living.isAlive()) {
					living.discard();
				}
			} else {
				entity.discard();
			}
		}
		scenario.trackedBosses.clear();
		scenario.bossWatches.clear();
	}

	/**
	 * Online accepted players, including dead and disqualified ones; offline ones are left out.
	 */
	private static List<ServerPlayer> participants(MinecraftServer server, ActiveScenario scenario) {
		List<ServerPlayer> result = new ArrayList<>();
		for (UUID id : scenario.accepted) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player != null) {
				result.add(player);
			}
		}
		return result;
	}

	/**
	 * Excludes dead or disqualified, offline, dying, Creative and Spectator players; this list
	 * decides reward eligibility.
	 */
	private static List<ServerPlayer> survivingParticipants(MinecraftServer server, ActiveScenario scenario) {
		List<ServerPlayer> result = new ArrayList<>();
		for (UUID id : scenario.accepted) {
			if (scenario.deadParticipants.contains(id)) {
				continue;
			}
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player != null && player.isAlive() && !player.isDeadOrDying()
					&& !player.isCreative() && !player.isSpectator()) {
				result.add(player);
			}
		}
		return result;
	}

	/**
	 * Every connected player not in Creative or Spectator, accepted or not.
	 */
	private static List<ServerPlayer> survivalPlayers(MinecraftServer server) {
		return server.getPlayerList().getPlayers().stream()
				.filter(player -> !player.isCreative() && !player.isSpectator())
				.toList();
	}

	/**
	 * Creates the compound on first use, so callers always get a writable compound.
	 */
	private static CompoundTag persisted(ServerPlayer player) {
		CompoundTag root = player.getPersistentData();
		if (!root.contains(PLAYER_PERSISTED, Tag.TAG_COMPOUND)) {
			root.put(PLAYER_PERSISTED, new CompoundTag());
		}
		return root.getCompound(PLAYER_PERSISTED);
	}

	private static void savePendingReturn(ServerPlayer player, ReturnPoint point) {
		CompoundTag data = persisted(player);
		CompoundTag returnTag = new CompoundTag();
		returnTag.putString("Dimension", point.dimension().location().toString());
		returnTag.putDouble("X", point.x());
		returnTag.putDouble("Y", point.y());
		returnTag.putDouble("Z", point.z());
		returnTag.putFloat("Yaw", point.yaw());
		returnTag.putFloat("Pitch", point.pitch());
		data.put(RETURN_TAG, returnTag);
		player.getPersistentData().put(PLAYER_PERSISTED, data);
	}

	private static void clearPendingReturn(ServerPlayer player) {
		CompoundTag data = persisted(player);
		data.remove(RETURN_TAG);
		player.getPersistentData().put(PLAYER_PERSISTED, data);
	}

	/**
	 * Returns without teleporting a player who is still a live participant of a scenario past
	 * OFFERING. An unparseable dimension clears the saved point, while a dimension that is not
	 * loaded keeps it for a later call.
	 */
	public static void restorePendingReturn(ServerPlayer player) {
		ActiveScenario active = ACTIVE.get(player.getServer());
		if (active != null && active.state != State.OFFERING
				&& active.accepted.contains(player.getUUID())
				&& !active.deadParticipants.contains(player.getUUID())) {
			// A pending return must not pull a live participant out of the running scenario.
			return;
		}
		CompoundTag data = persisted(player);
		if (!data.contains(RETURN_TAG, Tag.TAG_COMPOUND)) {
			return;
		}
		CompoundTag returnTag = data.getCompound(RETURN_TAG);
		ResourceLocation dimensionId = ResourceLocation.tryParse(returnTag.getString("Dimension"));
		if (dimensionId == null) {
			clearPendingReturn(player);
			return;
		}
		ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
		ServerLevel level = player.getServer().getLevel(dimension);
		if (level == null) {
			return;
		}
		player.teleportTo(level, returnTag.getDouble("X"), returnTag.getDouble("Y"),
				returnTag.getDouble("Z"), Set.of(), returnTag.getFloat("Yaw"), returnTag.getFloat("Pitch"));
		clearPendingReturn(player);
	}

	/**
	 * Priority: the arena dimension at (0, 0) when the gamerule is on and the challenge is a boss
	 * encounter; then a random point in the custom area for boss encounters; then world spawn for
	 * raid grades; otherwise players are not moved.
	 */
	private static ArenaTarget resolveArenaTarget(MinecraftServer server, ActiveScenario scenario) {
		if (server.getGameRules().getBoolean(ModGameRules.WORLD_SCENARIO_DIMENSION)
				&& scenario.challenge.bossEncounter()) {
			ServerLevel dedicated = server.getLevel(WORLD_SCENARIO_ARENA);
			if (dedicated != null) {
				return new ArenaTarget(dedicated, safeArenaSpawn(dedicated, 0, 0), true);
			}
		}
		WorldScenarioArenaData area = WorldScenarioArenaData.get(server);
		if (scenario.challenge.bossEncounter() && area.hasArea()) {
			ServerLevel overworld = server.overworld();
			return new ArenaTarget(overworld, randomAreaSpawn(overworld, area), true);
		}
		if (scenario.grade.raidGrade()) {
			ServerLevel overworld = server.overworld();
			return new ArenaTarget(overworld, safeWorldSpawn(overworld), true);
		}
		return new ArenaTarget(null, null, false);
	}

	/**
	 * Areas at least 16 blocks across are inset by 8 on each side, e.g. X 0–100 becomes 8–92,
	 * width 85. Up to 32 random points are tried for one with no fluid below; otherwise the centre
	 * of the inset area is used.
	 */
	private static BlockPos randomAreaSpawn(ServerLevel level, WorldScenarioArenaData area) {
		int minX = area.minX();
		int maxX = area.maxX();
		int minZ = area.minZ();
		int maxZ = area.maxZ();
		if (maxX - minX >= 16) {
			minX += 8;
			maxX -= 8;
		}
		if (maxZ - minZ >= 16) {
			minZ += 8;
			maxZ -= 8;
		}
		int width = Math.max(1, maxX - minX + 1);
		int depth = Math.max(1, maxZ - minZ + 1);
		for (int attempt = 0; attempt < 32; attempt++) {
			int x = minX + level.getRandom().nextInt(width);
			int z = minZ + level.getRandom().nextInt(depth);
			BlockPos pos = safeArenaSpawn(level, x, z);
			if (level.getFluidState(pos.below()).isEmpty()) {
				return pos;
			}
		}
		return safeArenaSpawn(level, minX + (maxX - minX) / 2, minZ + (maxZ - minZ) / 2);
	}

	/**
	 * Places the spot 3 blocks above the highest motion-blocking, non-leaf block, but never lower
	 * than 2 above the minimum build height.
	 */
	private static BlockPos safeArenaSpawn(ServerLevel level, int x, int z) {
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 3;
		return new BlockPos(x, Math.max(level.getMinBuildHeight() + 2, y), z);
	}

	private static BlockPos safeWorldSpawn(ServerLevel level) {
		BlockPos spawn = level.getSharedSpawnPos();
		return safeArenaSpawn(level, spawn.getX(), spawn.getZ());
	}

	/**
	 * Searches every loaded level and returns null when the entity is not loaded anywhere, which
	 * the tracker treats as missing.
	 */
	private static Entity findEntity(MinecraftServer server, UUID id) {
		for (ServerLevel level : server.getAllLevels()) {
			Entity entity = level.getEntity(id);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Entities without the attribute are left unchanged. If setBaseValue throws
	 * IllegalArgumentException, it retries with the value clamped to 0–1024, so 50,000 would
	 * become 1024.
	 */
	private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
		AttributeInstance instance = entity.getAttribute(attribute);
		if (instance == null) {
			return;
		}
		try {
			instance.setBaseValue(value);
		} catch (IllegalArgumentException ignored) {
			instance.setBaseValue(Math.max(0.0D, Math.min(1024.0D, value)));
		}
	}

	/**
	 * Sends to every player on the server, not only participants.
	 */
	private static void broadcast(MinecraftServer server, String message, ChatFormatting formatting) {
		if (server == null) {
			return;
		}
		server.getPlayerList().broadcastSystemMessage(Component.literal(message).withStyle(formatting), false);
	}

	/**
	 * Always returns 0 so callers can return its result as a command failure; a null player
	 * receives no message.
	 */
	private static int fail(net.minecraft.server.level.ServerPlayer player, String message) {
		if (player != null) {
			player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
		}
		return 0;
	}
}
