/*
 * Runs personal scenarios for players, keeping each player's runs as a list of compound tags in
 * that player's Constellation data. Each public entry point reads that list, changes the matching
 * runs and writes it back. Offers move funds from the sponsor into escrow, acceptance takes a run
 * to ACTIVE, and hooks for ticks, kills, skill use, deaths and boss damage raise progress or end
 * the run. Completion pays the reward, while failure applies the penalty and refunds the escrow. A
 * memory-only per-player record of last position, dimension, health and latest skill lets the tick
 * and kill hooks measure change between calls.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.domain.DomainManager;
import com.jz.jeremistensura.gui.ScenarioTensuraMenus;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.nebula.NebulaManager;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.starstream.ChannelScenarioManager;
import com.jz.jeremistensura.starstream.NpcStarStreamManager;
import com.jz.jeremistensura.starstream.StarStreamManager;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The engine of personal scenarios (player-Constellation quests, Dokkaebi-hosted, channel, custom and admin runs):
 * offer with escrow, accept, progress, completion with reward and failure with penalty. Runs are stored as a list
 * in the incarnation's persisted data.
 */
public final class ScenarioManager {
    /**
     * Tag key under which the scenario list is stored in the player's Constellation data.
     */
    private static final String KEY = "JeremisScenarios";
    /**
     * Persistent-data key stamped on mobs spawned for a boundary, holding the owning scenario's
     * ID.
     */
    private static final String BOUNDARY_MOB = "JeremisScenarioBoundaryMob";
    /**
     * An OFFERED scenario older than this many game ticks is cancelled and refunded by tick; at
     * the standard 20 ticks per second that is five minutes.
     */
    private static final long OFFER_TICKS = 6_000L;
    /**
     * How many finished runs save keeps; older finished runs are dropped unless they still hold
     * escrow to refund.
     */
    private static final int KEPT_TERMINAL = 10;
    /**
     * Per-player tracking that is never persisted, keyed by player UUID, filled lazily by runtime
     * and replaced by resetRuntimeTracking.
     */
    private static final Map<UUID, Runtime> RUNTIME = new HashMap<>();
    /**
     * Guards init so the skill listener is registered only once.
     */
    private static boolean initialized;

    /**
     * Per-player state between calls: the position, dimension and health seen at the end of the
     * last tick, and the last activated skill and whether it was Magic.
     */
    private static final class Runtime {
        Vec3 pos;
        String dimension = "";
        /**
         * Negative means no health has been recorded yet, so advance skips heal detection and
         * damage_taken on the first pass.
         */
        float health = -1.0F;
        ResourceLocation skill;
        boolean magic;
        /**
         * Half of Long.MIN_VALUE lets game time minus skillTime stay positive without overflowing,
         * so a player who has never cast counts as having no recent skill.
         */
        long skillTime = Long.MIN_VALUE / 2;
    }

    private ScenarioManager() {
    }

    /**
     * Idempotent: later calls return at once, so the ACTIVATE_SKILL listener is never registered
     * twice.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(ScenarioManager::onSkill);
    }

    /**
     * Builds fresh Scenario objects from the stored tags on every call, so changes must go through
     * save to last; a missing key gives an empty list.
     */
    public static List<Scenario> scenarios(ServerPlayer player) {
        List<Scenario> result = new ArrayList<>();
        ListTag list = ConstellationData.data(player).getList(KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) result.add(Scenario.load(list.getCompound(i)));
        return result;
    }

    /**
     * Writes the whole list back in place of the stored one. Finished runs are thinned oldest
     * first: the counter starts at the number of finished runs and drops once for each finished
     * run that owes no refund, and such a run is skipped while the counter is still above the
     * limit. With 12 finished runs and none owing, the first two are dropped and the last ten are
     * kept. Finished runs that still owe a refund are always written and do not lower the counter.
     */
    public static void save(ServerPlayer player, List<Scenario> scenarios) {
        ListTag list = new ListTag();
        long terminal = scenarios.stream().filter(Scenario::terminal).count();
        for (Scenario scenario : scenarios) {
            if (scenario.terminal() && !pendingRefund(scenario) && terminal-- > KEPT_TERMINAL) continue;
            list.add(scenario.save());
        }
        CompoundTag data = ConstellationData.data(player);
        data.put(KEY, list);
        ConstellationData.save(player, data);
    }

    public static boolean isScenarioBoss(Entity entity) {
        return ScenarioBossManager.isScenarioBoss(entity);
    }

    /**
     * Counts ACTIVE runs of any kind, including unmanaged ones; offer, accept and startConfigured
     * compare this with activeLimit.
     */
    public static int activeCount(ServerPlayer player) {
        return (int) scenarios(player).stream().filter(s -> s.status == Scenario.Status.ACTIVE).count();
    }

    public static int activeLimit(ServerPlayer player) {
        return DokkaebiRace.maximumActiveScenarios(player);
    }

    public static boolean hasActiveScenario(ServerPlayer player) {
        return player != null && activeCount(player) > 0;
    }

    /**
     * Highest difficulty level among ACTIVE runs, or 0 when there are none.
     */
    public static int activeDifficultyLevel(ServerPlayer player) {
        return scenarios(player).stream().filter(s -> s.status == Scenario.Status.ACTIVE)
                .mapToInt(s -> s.difficulty.level).max().orElse(0);
    }

    /**
     * Moves the first ACTIVE managed run one difficulty step up or down and saves. Only that first
     * run is looked at: if the step would leave the enum's range the method returns false without
     * trying later runs.
     */
    public static boolean interveneDifficulty(ServerPlayer player, boolean harder) {
        List<Scenario> list = scenarios(player);
        for (Scenario s : list) {
            if (s.status != Scenario.Status.ACTIVE || !managed(s)) continue;
            int next = s.difficulty.ordinal() + (harder ? 1 : -1);
            if (next < 0 || next >= Scenario.Difficulty.values().length) return false;
            s.difficulty = Scenario.Difficulty.values()[next];
            save(player, list);
            player.sendSystemMessage(Component.literal("A Constellation changed your scenario to " + s.difficulty.display() + ".")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return true;
        }
        return false;
    }

    /**
     * Text shown to a sponsor about what an offer will cost, matching the branches escrow takes
     * for each reward type; reward types with no branch there cost nothing.
     */
    public static String fundingDescription(ServerPlayer sponsor, Scenario s) {
        return switch (s.rewardType) {
            case EP -> "Escrows " + fmt(s.rewardAmount) + " of your EP (you have " + fmt(TensuraStorages.getExistenceFrom(sponsor).getEP()) + ").";
            case MP -> "Escrows " + fmt(s.rewardAmount) + " of your current MP.";
            // The coin figure is the price for the full reward count, rounded up the same way
            // escrow rounds it when it charges coins.
            case ITEM -> "Escrows " + (int) s.rewardAmount + " × " + (s.rewardId.isBlank() ? "the selected item" : s.rewardId)
                    + " from your inventory, or buys it for " + fmt(Math.ceil(itemPrice(sponsor, s))) + " Coins.";
            case TEMP_ABILITY, TEMP_RESISTANCE, PERMANENT_ABILITY -> s.rewardResource() == null ? "Choose an ability to bestow."
                    : "Escrows " + fmt(abilityCost(sponsor, s)) + " EP for the ability.";
            default -> "Free: granted through your own authority.";
        };
    }

    /**
     * Creates an offer: fills identity and snapshot fields, escrows the reward for Constellation
     * offers, and appends the run to the target's list. Returns 1 on success and 0 otherwise, like
     * a command result. Dokkaebi-hosted and custom runs skip both the sponsor check and the
     * escrow.
     */
    public static int offer(ServerPlayer sponsor, ServerPlayer target, Scenario s) {
        if (sponsor == null || target == null || s == null || !ScenarioRules.requireEnabled(sponsor)) return 0;
        if (!FeatureConfig.personalScenariosEnabled()) return fail(sponsor, "Personal scenarios are disabled in features.toml.");
        boolean constellation = !s.hostingDokkaebi && !s.hostingCustom;
        String name = target.getGameProfile().getName();
        if (constellation && !RegressorCommand.isSponsorOf(sponsor, target)) return fail(sponsor, name + " is not your Incarnation.");
        // The slot check counts only ACTIVE runs; pending offers do not take a slot.
        if (activeCount(target) >= activeLimit(target)) return fail(sponsor, name + " has no free scenario slot.");
        ServerPlayer partner = null;
        // A duel needs an online opponent who is not the target, because a mirror copy is placed
        // in the opponent's list.
        if (s.type == Scenario.Type.DUEL) {
            partner = s.duelPartner == null ? null : sponsor.getServer().getPlayerList().getPlayer(s.duelPartner);
            if (partner == null || partner == target) return fail(sponsor, "The duel opponent must be another online player.");
        }
        long now = sponsor.level().getGameTime();
        s.id = UUID.randomUUID();
        s.sponsor = sponsor.getUUID();
        s.incarnation = target.getUUID();
        s.sponsorSnapshot = constellation ? RegressorCommand.sponsorDisplay(sponsor) : sponsor.getGameProfile().getName();
        s.rankSnapshot = constellation ? RegressorCommand.constellationGradeName(sponsor) : s.difficulty.display();
        s.createdGameTime = now;
        s.status = Scenario.Status.OFFERED;
        if (constellation) {
            // The Chosen flag is stored on the run so complete can apply a 1.25 reward multiplier
            // later.
            s.chosenRewardBonus = ConstellationData.isChosen(sponsor, target.getUUID());
            // Escrow runs before add, so a failed payment leaves neither player with the offer.
            if (!escrow(sponsor, s)) return 0;
        }
        add(target, s);
        if (partner != null) {
            // The mirror is a deep copy made by a save and load round trip, so it shares the
            // scenario ID that accept and decline use to find it. Its escrow is zeroed so the
            // sponsor's funds are refunded through the target's copy only.
            Scenario mirror = Scenario.load(s.save());
            mirror.incarnation = partner.getUUID();
            mirror.duelPartner = target.getUUID();
            mirror.target = name;
            mirror.escrowEp = mirror.escrowMp = mirror.escrowAbilityCost = 0;
            mirror.escrowCoins = 0;
            mirror.escrowItemStack = new CompoundTag();
            add(partner, mirror);
        }
        sponsor.sendSystemMessage(Component.literal("Scenario offered to " + name + ".").withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Matches an OFFERED run by ID prefix and starts it. A duel starts only when both copies are
     * accepted: the first to accept just sets duelAccepted on their own copy, and the second to
     * accept activates both copies and saves both lists.
     */
    public static int accept(ServerPlayer player, String idOrPrefix) {
        if (!ScenarioRules.requireEnabled(player)) return 0;
        List<Scenario> list = scenarios(player);
        Scenario s = find(list, idOrPrefix);
        if (s == null || s.status != Scenario.Status.OFFERED) return fail(player, "No offered scenario matched that ID.");
        // Checked before the duel branch, so a player with no free slot cannot even mark a duel as
        // accepted.
        if (activeCount(player) >= activeLimit(player)) return fail(player, "You cannot run more scenarios at once.");
        if (s.type == Scenario.Type.DUEL && s.duelPartner != null) {
            ServerPlayer partner = player.getServer().getPlayerList().getPlayer(s.duelPartner);
            List<Scenario> partnerList = partner == null ? List.of() : scenarios(partner);
            Scenario mirror = find(partnerList, s.id.toString());
            // The opponent's copy is found by the full shared ID; an offline opponent yields an
            // empty list and so no match.
            if (mirror == null || mirror.terminal()) return fail(player, "Your duel opponent is not available.");
            s.duelAccepted = true;
            if (!mirror.duelAccepted) {
                save(player, list);
                player.sendSystemMessage(Component.literal("Duel accepted. It begins when your opponent accepts too.").withStyle(ChatFormatting.GOLD));
                partner.sendSystemMessage(Component.literal(player.getGameProfile().getName() + " accepted the duel scenario.").withStyle(ChatFormatting.GOLD));
                return 1;
            }
            // The opponent's copy is activated and saved before this player's own, and each list
            // is saved on its own owner.
            activate(partner, mirror);
            save(partner, partnerList);
        }
        activate(player, s);
        save(player, list);
        return 1;
    }

    /**
     * Marks the offer DECLINED and refunds the escrow to the sponsor if online; if the sponsor is
     * offline the escrow stays on the record and tick refunds it later. For a duel the opponent's
     * copy, if still open, is declined the same way.
     */
    public static int decline(ServerPlayer player, String idOrPrefix) {
        List<Scenario> list = scenarios(player);
        Scenario s = find(list, idOrPrefix);
        if (s == null || s.status != Scenario.Status.OFFERED) return fail(player, "No offered scenario matched that ID.");
        s.status = Scenario.Status.DECLINED;
        refund(player, s);
        save(player, list);
        if (s.duelPartner != null) {
            ServerPlayer partner = player.getServer().getPlayerList().getPlayer(s.duelPartner);
            if (partner != null) {
                List<Scenario> partnerList = scenarios(partner);
                Scenario mirror = find(partnerList, s.id.toString());
                if (mirror != null && !mirror.terminal()) {
                    mirror.status = Scenario.Status.DECLINED;
                    refund(partner, mirror);
                    save(partner, partnerList);
                }
            }
        }
        player.sendSystemMessage(Component.literal("Scenario declined.").withStyle(ChatFormatting.YELLOW));
        ServerPlayer sponsor = online(player, s.sponsor);
        if (sponsor != null && sponsor != player) sponsor.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                + " declined your scenario.").withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Starts a run straight away with no offer, escrow or sponsor check; callers fill sponsor
     * fields beforehand when there is a host.
     */
    public static int startConfigured(ServerPlayer target, Scenario s) {
        if (target == null || s == null) return 0;
        if (!ScenarioRules.enabled(target)) return fail(target, "Scenarios are disabled by the scenariosEnabled gamerule.");
        if (activeCount(target) >= activeLimit(target)) return fail(target, "You cannot run more scenarios at once.");
        s.id = UUID.randomUUID();
        s.incarnation = target.getUUID();
        s.createdGameTime = target.level().getGameTime();
        // Activation comes before the run joins the list, so the list read next already sees the
        // boss wave or guarded entity that activate may spawn, and the run is stored once as
        // ACTIVE.
        activate(target, s);
        List<Scenario> list = scenarios(target);
        list.add(s);
        save(target, list);
        return 1;
    }

    public static int startDokkaebiConfigured(ServerPlayer host, ServerPlayer member, Scenario s) {
        return startNpcDokkaebiConfigured(host.getUUID(), host.getGameProfile().getName(), member, s);
    }

    /**
     * Marks the run Dokkaebi-hosted so completion and failure go to the host's Dokkaebi record
     * rather than to Constellation quest statistics.
     */
    public static int startNpcDokkaebiConfigured(UUID hostId, String hostName, ServerPlayer member, Scenario s) {
        s.hostingDokkaebi = true;
        s.sponsor = hostId;
        s.sponsorSnapshot = hostName;
        return startConfigured(member, s);
    }

    /**
     * When several channel runs share the run ID, reduce keeps the last one in list order, which
     * is the latest added.
     */
    public static Scenario channelScenario(ServerPlayer player, UUID run) {
        if (player == null || run == null) return null;
        return scenarios(player).stream().filter(s -> s.channelScenario && run.equals(s.channelRun))
                .reduce((first, second) -> second).orElse(null);
    }

    public static double channelBossDamage(ServerPlayer player, UUID run) {
        Scenario s = channelScenario(player, run);
        return s == null ? 0.0 : s.channelBossDamage;
    }

    /**
     * Adds damage dealt to a tracked channel boss, and to the opponent in a duel whose objective
     * is damage. For a damage duel, progress rises by the damage amount, so 30 damage against an
     * amount of 100 leaves 70 still to deal.
     */
    public static void recordChannelBossDamage(ServerPlayer attacker, LivingEntity target, float amount) {
        if (attacker == null || target == null || amount <= 0.0F) return;
        List<Scenario> list = scenarios(attacker);
        boolean changed = false;
        for (Scenario s : list) {
            if (s.status != Scenario.Status.ACTIVE) continue;
            if (s.channelScenario && ScenarioBossManager.contains(s, target.getUUID())) {
                s.channelBossDamage += amount;
                changed = true;
            }
            if (s.type == Scenario.Type.DUEL && s.objective.equals("damage") && target.getUUID().equals(s.duelPartner)) {
                s.progress += amount;
                changed = true;
            }
        }
        // Saves before checkDone so the new totals are stored even if no stage or completion
        // follows.
        if (changed) {
            save(attacker, list);
            checkDone(attacker, list);
        }
    }

    /**
     * Replaces the player's tracking with the current position and dimension and no health or
     * skill yet; activate calls this so movement made before a run started is not counted.
     */
    public static void resetRuntimeTracking(ServerPlayer player) {
        if (player == null) return;
        Runtime runtime = new Runtime();
        runtime.pos = player.position();
        runtime.dimension = dimension(player);
        RUNTIME.put(player.getUUID(), runtime);
    }

    public static void clearRuntimeTracking(UUID playerId) {
        if (playerId != null) RUNTIME.remove(playerId);
    }

    /**
     * Per-player update for every stored run, iterating a snapshot while the live list is passed
     * to save and the outcome methods. Finished runs get pending refunds retried, runs end if
     * scenarios are disabled, offers expire, deadlines are checked, and ACTIVE runs advance only
     * while inside their boundary. The tracking record is updated after the loop so the next call
     * measures change since this one.
     */
    public static void tick(ServerPlayer player) {
        List<Scenario> list = scenarios(player);
        if (list.isEmpty()) return;
        long now = player.level().getGameTime();
        boolean enabled = ScenarioRules.enabled(player);
        Runtime rt = runtime(player);
        for (Scenario s : List.copyOf(list)) {
            if (s.terminal()) {
                // A finished run that still holds escrow is refunded as soon as its sponsor is
                // online; refund does nothing while the sponsor is offline.
                if (pendingRefund(s) && online(player, s.sponsor) != null) {
                    refund(player, s);
                    save(player, list);
                }
                continue;
            }
            if (!enabled) {
                // A managed run, offered or active, is cancelled with a refund and no penalty;
                // unmanaged runs are left alone.
                if (managed(s)) cancel(player, list, s, "Scenarios were disabled; the run ends without reward or penalty.");
                continue;
            }
            if (s.status == Scenario.Status.OFFERED) {
                if (now - s.createdGameTime > OFFER_TICKS) {
                    s.status = Scenario.Status.CANCELLED;
                    refund(player, s);
                    save(player, list);
                    player.sendSystemMessage(Component.literal("A scenario offer expired.").withStyle(ChatFormatting.GRAY));
                }
                continue;
            }
            if (!managed(s)) continue;
            // The grace period is given in seconds and turned into ticks. With a deadline at tick
            // 10,000 and 5 seconds of grace, the run ends on the first call at or after tick
            // 10,100.
            if (s.deadlineGameTime > 0 && now >= s.deadlineGameTime + StoryEffectManager.scenarioFailureGraceSeconds(player) * 20L) {
                // A protection run that outlasts its time limit has succeeded, so a timeout
                // completes it; every other type fails.
                if (s.type == Scenario.Type.PROTECTION) complete(player, list, s);
                else fail(player, list, s, "Time ran out.");
                continue;
            }
            // While the flight category is locked, flying is switched off every pass, and
            // onUpdateAbilities sends the change to the client.
            if (s.lockedCategories.contains("flight") && player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
            // Outside a soft boundary nothing advances this pass; advance returns a failure reason
            // only for a destroyed protected block or healing in a no-heal duel.
            String failure = insideBoundary(player, s) ? advance(player, s, rt, now) : null;
            // Wave progress is added even outside the boundary, after advance has run.
            if (s.type == Scenario.Type.ELIMINATION && !ScenarioBossManager.tracked(s).isEmpty()) {
                s.progress += ScenarioBossManager.tickWave(player, s);
            }
            save(player, list);
            // The save comes before fail so progress made this pass is stored even when the run
            // fails.
            if (failure != null) fail(player, list, s, failure);
        }
        // These become the comparison values for distance, damage_taken and heal detection on the
        // next pass.
        rt.pos = player.position();
        rt.dimension = dimension(player);
        rt.health = player.getHealth();
        checkDone(player, list);
    }

    /**
     * Counts a non-boss kill toward every ACTIVE managed run whose objective the victim fits.
     * Skill-based objectives need a skill cast within the last 100 ticks: a cast at tick 1,000
     * counts for kills up to tick 1,100.
     */
    public static void onKill(ServerPlayer killer, LivingEntity victim) {
        if (killer == null || victim == null || ScenarioBossManager.isScenarioBoss(victim)) return;
        List<Scenario> list = scenarios(killer);
        boolean changed = false;
        Runtime rt = runtime(killer);
        boolean recentSkill = killer.level().getGameTime() - rt.skillTime <= 100L;
        for (Scenario s : list) {
            if (s.status != Scenario.Status.ACTIVE || !managed(s)) continue;
            String id = typeId(victim);
            boolean partner = victim.getUUID().equals(s.duelPartner);
            // A player kill counts only when StarStreamManager allows this killer to attack that
            // player.
            boolean player = victim instanceof ServerPlayer other && StarStreamManager.mayAttackPlayer(killer, other);
            boolean counts = switch (s.objective) {
                case "monsters" -> victim instanceof Enemy;
                case "players" -> player;
                // Humanoids and undead are matched by substrings of the victim's entity type ID,
                // so any ID containing one of the listed words counts.
                case "humanoids" -> player || id.matches(".*(villager|pillager|vindicator|evoker|witch|human|player|npc).*");
                case "undead" -> id.matches(".*(zombie|skeleton|wither|phantom|drowned|husk|stray|zoglin|undead|ghoul|lich).*");
                case "majin" -> id.startsWith("tensura");
                case "demon_lord_seed" -> s.type == Scenario.Type.ELIMINATION && TensuraStorages.getExistenceFrom(victim).isDemonLordSeed();
                // Large mobs, 200 maximum health or more, count only in runs that do not spawn
                // their own boss wave.
                case "bosses" -> !ScenarioBossManager.shouldSpawnWave(s) && victim.getMaxHealth() >= 200.0F;
                case "entity", "target_entity" -> s.target.isBlank() || id.equals(s.target);
                case "named_player", "target_player" -> player && victim.getName().getString().equalsIgnoreCase(s.target);
                case "race" -> RaceAPI.getRaceFrom(victim).getRace().map(r -> r.getRaceId().toString()).orElse("").equals(s.target);
                case "higher_ep_player" -> player && EnergyHelper.getMaxEP(victim) > EnergyHelper.getMaxEP(killer);
                case "kill_with_skill" -> recentSkill && rt.skill != null && rt.skill.toString().equals(s.target);
                case "magic_only" -> recentSkill && rt.magic;
                // Duel objectives count only when the victim is the duel opponent; lower_ep also
                // needs the opponent's maximum EP to be above what this player had at activation.
                case "win", "no_heal", "no_ultimate" -> partner;
                case "lower_ep" -> partner && s.baselineEp < EnergyHelper.getMaxEP(victim);
                default -> false;
            };
            if (!counts) continue;
            // Duels and target_player finish in one kill by jumping progress to the amount; every
            // other objective gains one per kill.
            s.progress = s.type == Scenario.Type.DUEL || s.objective.equals("target_player") ? s.amount : s.progress + 1;
            changed = true;
        }
        if (changed) {
            save(killer, list);
            checkDone(killer, list);
        }
    }

    public static void onPlayerDeath(ServerPlayer player) {
        onPlayerDeath(player, null);
    }

    /**
     * Spends one life when the run allows surviving death and more than one life remains, and
     * fails the run otherwise. With three lives, the first two deaths leave 2 and then 1 lives,
     * and the third death fails the run.
     */
    public static void onPlayerDeath(ServerPlayer player, Entity killer) {
        if (player == null) return;
        List<Scenario> list = scenarios(player);
        for (Scenario s : List.copyOf(list)) {
            if (s.status != Scenario.Status.ACTIVE || !managed(s)) continue;
            if (s.surviveAfterDeath && s.remainingLives > 1) {
                s.remainingLives--;
                save(player, list);
                player.sendSystemMessage(Component.literal("A scenario life was consumed. " + s.remainingLives + " remaining.")
                        .withStyle(ChatFormatting.GOLD));
                continue;
            }
            fail(player, list, s, killer == null ? "You died." : "You were killed by " + killer.getName().getString() + ".");
        }
    }

    /**
     * Fails every online player's ACTIVE protection run whose tracked entity is this one; a
     * player's own death is skipped here because onPlayerDeath handles it.
     */
    public static void onProtectedEntityDeath(LivingEntity entity) {
        if (entity == null || entity.getServer() == null) return;
        for (ServerPlayer player : entity.getServer().getPlayerList().getPlayers()) {
            if (player == entity) continue;
            List<Scenario> list = scenarios(player);
            for (Scenario s : List.copyOf(list)) {
                if (s.status == Scenario.Status.ACTIVE && managed(s) && s.type == Scenario.Type.PROTECTION
                        && entity.getUUID().equals(s.trackedEntity)) {
                    fail(player, list, s, "The protected target died.");
                }
            }
        }
    }

    /**
     * Only passes possible boss deaths to ScenarioBossManager for its own bookkeeping; it neither
     * saves the list nor changes progress here. Deaths that the boss manager marks as cleanup are
     * ignored.
     */
    public static void onScenarioBossDeath(LivingEntity entity) {
        if (entity == null || entity.getServer() == null || ScenarioBossManager.isCleanupDeath(entity)) return;
        for (ServerPlayer player : entity.getServer().getPlayerList().getPlayers()) {
            for (Scenario s : scenarios(player)) {
                if (s.status == Scenario.Status.ACTIVE && ScenarioBossManager.contains(s, entity.getUUID())) {
                    ScenarioBossManager.notePotentialDeath(s, entity);
                }
            }
        }
    }

    public static void recordFatalSurvival(ServerPlayer player) {
        ServerPlayer sponsor = permanentSponsor(player);
        if (sponsor != null) ConstellationData.recordFatalSurvival(sponsor);
    }

    /**
     * Saves a dying player in an active run whose online permanent sponsor has chosen them, if the
     * sponsor still has a free intervention to spend. Health is set to a fifth of the maximum with
     * a floor of 1, so a 20-health player is left at 4.
     */
    public static boolean tryChosenDeathProtection(ServerPlayer player) {
        ServerPlayer sponsor = permanentSponsor(player);
        if (sponsor == null || !hasActiveScenario(player) || !ConstellationData.isChosen(sponsor, player.getUUID())
                || !ConstellationData.consumeFreeChosenIntervention(sponsor)) return false;
        player.setHealth(Math.max(1.0F, player.getMaxHealth() * 0.2F));
        player.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor)
                + " intervened to keep its Chosen alive.").withStyle(ChatFormatting.LIGHT_PURPLE));
        sponsor.sendSystemMessage(Component.literal("Your daily intervention saved " + player.getGameProfile().getName() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Cancels only matching runs that have the global-hosting flag; the admin variant below
     * matches any managed run.
     */
    public static int cancelGlobalConfigured(ServerPlayer player, String grade, String selection) {
        return cancelMatching(player, grade, selection, true);
    }

    public static int cancelByAdmin(ServerPlayer player, String grade, String selection) {
        return cancelMatching(player, grade, selection, false);
    }

    /**
     * Builds the readable goal line. Timed objectives hold their amount in ticks and are shown
     * through ticks, so an amount of 1,200 reads as "1m"; the others are shown as plain numbers.
     */
    public static String objectiveDescription(Scenario s) {
        String target = s.target == null || s.target.isBlank() ? "" : " " + s.target;
        String amount = timed(s) ? ticks((long) s.amount) : fmt(s.amount);
        return switch (s.objective) {
            case "monsters", "players", "humanoids", "undead", "majin", "bosses" -> "Defeat " + amount + " " + pretty(s.objective);
            case "entity", "target_entity" -> "Defeat " + amount + (target.isEmpty() ? " living entities" : target);
            // The target text starts with a space when present, so these branches join it straight
            // onto the verb.
            case "named_player", "target_player" -> "Defeat" + target;
            case "stay_alive" -> "Survive for " + amount;
            case "low_hp" -> "Stay at or below " + Math.round(s.targetPercent() * 100) + "% HP for " + amount;
            case "gain_ep" -> "Gain " + amount + " EP";
            case "distance" -> "Travel " + amount + " blocks";
            case "souls" -> "Collect " + amount + " souls";
            case "magic_only" -> "Defeat " + amount + " enemies using only Magic";
            case "win" -> "Win the duel against" + target;
            case "protect_block", "protect_entity", "protect_player" -> "Protect" + target + " for " + amount + "s";
            default -> pretty(s.type.name()) + ": " + pretty(s.objective) + target + " (" + amount + ")";
        };
    }

    /**
     * Text of the reward. An EP reward of zero or less gives an empty string, which ends up as
     * "Restoration only" unless configured favor or commands add to it.
     */
    public static String rewardDescription(Scenario s) {
        String id = s.rewardId == null || s.rewardId.isBlank() ? "" : " " + s.rewardId;
        String reward = switch (s.rewardType) {
            case EP -> s.rewardAmount <= 0 ? "" : fmt(s.rewardAmount) + " EP";
            case MP -> "+" + fmt(s.rewardAmount) + " maximum MP";
            case ITEM -> (int) s.rewardAmount + " ×" + id;
            case EXPERIENCE -> fmt(s.rewardAmount) + " experience";
            case BUFF -> "Effect" + id + " for " + ticks(s.rewardDurationTicks);
            case COOLDOWN_RESET -> "All cooldowns reset";
            case HEAL -> "Full restoration";
            case BARRIER -> "Barrier for " + ticks(s.rewardDurationTicks);
            case TEMP_ABILITY, TEMP_RESISTANCE -> "Temporary" + id + " for " + ticks(s.rewardDurationTicks);
            case PERMANENT_ABILITY -> "Permanent" + id;
        };
        if (s.customRewardFavor != 0 || !s.customRewardCommands.isBlank()) reward += (reward.isEmpty() ? "" : " + ") + "configured rewards";
        return reward.isEmpty() ? "Restoration only" : reward;
    }

    /**
     * Text of the penalty, with a lives suffix when the run has more than one life. Configured
     * favor or commands with no built-in penalty type are shown as configured penalties alone.
     */
    public static String penaltyDescription(Scenario s) {
        String lives = s.surviveAfterDeath && s.maximumLives > 1 ? " (" + s.remainingLives + "/" + s.maximumLives + " lives)" : "";
        boolean configured = s.customFailureFavor != 0 || !s.customFailureCommands.isBlank();
        if (configured && s.penaltyType == Scenario.PenaltyType.NONE) return "configured penalties" + lives;
        return switch (s.penaltyType) {
            case NONE -> "No penalty";
            case EP_LOSS -> "Lose " + fmt(s.penaltyAmount) + " EP";
            case MP_LOSS -> "Lose " + fmt(s.penaltyAmount) + " MP";
            case COOLDOWN -> "All skills on cooldown for " + ticks((long) s.penaltyAmount);
            // Uses the same 600-tick minimum as penalize, so a penalty amount of 200 is shown as
            // 30s.
            case DEBUFF -> "Effect " + s.penaltyId + " for " + ticks((long) Math.max(600, s.penaltyAmount));
            case DAMAGE -> "Take " + fmt(s.penaltyAmount) + " damage";
            case DISABLE_ABILITY -> s.penaltyId + " disabled for " + ticks((long) Math.max(600, s.penaltyAmount));
        } + (configured ? " + configured penalties" : "") + lives;
    }

    /**
     * Sets a run to ACTIVE: records start and deadline times and the baselines that growth
     * objectives compare against, spawns boss waves, guarded entities and boundary mobs, resets
     * movement tracking and opens the scenario menu. It does not save; every caller saves the list
     * afterwards.
     */
    private static void activate(ServerPlayer player, Scenario s) {
        long now = player.level().getGameTime();
        s.status = Scenario.Status.ACTIVE;
        s.acceptedGameTime = now;
        // A time limit of 0 or less means no deadline, which tick treats as never expiring.
        s.deadlineGameTime = s.timeLimitTicks > 0 ? now + s.timeLimitTicks : 0L;
        s.progress = 0;
        s.baselineEp = EnergyHelper.getMaxEP(player);
        List<ManasSkillInstance> skills = SkillAPI.getSkillsFrom(player).getLearnedSkills();
        s.baselineMastery = skills.stream().mapToDouble(ManasSkillInstance::getMastery).sum();
        s.baselineSkillCount = skills.size();
        s.baselineSouls = TensuraStorages.getExistenceFrom(player).getHumanKill();
        // Stored as "race=<id>;" followed by each learned skill ID joined by semicolons;
        // learn_magic, learn_battlewill and evolve_race read this form back.
        s.baselineSkills = "race=" + race(player) + ";" + String.join(";", skills.stream().map(i -> String.valueOf(i.getSkillId())).toList());
        s.startX = player.getX();
        s.startY = player.getY();
        s.startZ = player.getZ();
        s.startDimension = dimension(player);
        s.startHealth = player.getHealth();
        // Bosses spawn only if the run tracks none yet, so activating a run that already has
        // tracked bosses does not spawn a second set.
        if (s.type == Scenario.Type.ELIMINATION && ScenarioBossManager.tracked(s).isEmpty()) {
            if (ScenarioBossManager.shouldSpawnWave(s)) ScenarioBossManager.spawnWave(player, s);
            else if (s.objective.equals("scenario_boss") && !s.target.isBlank()) ScenarioBossManager.spawnExact(player, s, s.target);
        }
        if (s.type == Scenario.Type.PROTECTION) {
            // For protection the amount is rewritten to seconds because the protection objectives
            // gain 1 per pass; a 1,200-tick limit gives an amount of 60.
            if (s.timeLimitTicks > 0) s.amount = s.timeLimitTicks / 20.0;
            if (s.objective.equals("protect_player")) {
                ServerPlayer guarded = player.getServer().getPlayerList().getPlayerByName(s.target);
                if (guarded != null) s.trackedEntity = guarded.getUUID();
            } else if (s.objective.equals("protect_entity")) {
                // The guarded entity spawns two blocks along X from the player; if it cannot be
                // created nothing is tracked for it.
                Entity guarded = spawn(player, s.target, player.position().add(2, 0, 0));
                if (guarded != null) s.trackedEntity = guarded.getUUID();
            }
        }
        if (!s.boundaryMob.isBlank() && s.boundaryMobCount > 0) {
            // Boundary mobs gather at the centre of the boundary's X and Z at its lowest Y, or at
            // the player when no boundary dimension is set.
            Vec3 center = s.boundaryDimension.isBlank() ? player.position()
                    : new Vec3((s.boundaryMinX + s.boundaryMaxX) / 2, s.boundaryMinY, (s.boundaryMinZ + s.boundaryMaxZ) / 2);
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < s.boundaryMobCount; i++) {
                // Each mob lands at a random whole-block offset of −3 to 3 on X and Z around the
                // centre.
                Entity mob = spawn(player, s.boundaryMob, center.add(player.getRandom().nextInt(7) - 3, 0, player.getRandom().nextInt(7) - 3));
                if (mob == null) continue;
                // The tag links the mob to this run, and the stored UUID list lets endEntities
                // remove the mobs later.
                mob.getPersistentData().putString(BOUNDARY_MOB, s.id.toString());
                if (mob instanceof Mob hostile) hostile.setTarget(player);
                ids.add(mob.getUUID().toString());
            }
            s.boundaryMobEntities = String.join(";", ids);
        }
        resetRuntimeTracking(player);
        player.sendSystemMessage(Component.literal("Scenario started: " + title(s) + (s.deadlineGameTime > 0 ? " • " + ticks(s.timeLimitTicks) : ""))
                .withStyle(ChatFormatting.AQUA));
        ScenarioTensuraMenus.queueScenarioOpen(player, s.shortId());
    }

    /**
     * Updates progress for objectives measured over time or from current state, and returns a
     * reason to fail or null. Some branches add to progress each pass; others replace it with a
     * value measured against the activation baselines.
     */
    private static String advance(ServerPlayer player, Scenario s, Runtime rt, long now) {
        float hp = player.getHealth();
        // Healing is noticed only once a previous health is known, with a 0.01 margin for float
        // noise; the flag stays set for the rest of the run.
        boolean healed = rt.health >= 0 && hp > rt.health + 0.01F;
        if (healed) s.healed = true;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        String target = s.target == null ? "" : s.target;
        switch (s.objective) {
            // Adds 20 per pass, counted in ticks, matching the tick-based display of these timed
            // objectives.
            case "stay_alive", "disabled_skill", "survive" -> s.progress += 20;
            case "low_hp" -> s.progress += hp <= player.getMaxHealth() * s.targetPercent() ? 20 : 0;
            case "nearby_entity" -> s.progress += player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(16), e -> typeId(e).equals(target)).isEmpty() ? 0 : 20;
            // Adds only health lost since the last pass; healing adds nothing because the
            // difference is clamped at zero.
            case "damage_taken" -> s.progress += rt.health >= 0 ? Math.max(0, rt.health - hp) : 0;
            case "gain_ep" -> s.progress = Math.max(0, EnergyHelper.getMaxEP(player) - s.baselineEp);
            case "reach_ep" -> s.progress = EnergyHelper.getMaxEP(player);
            // Mastery is all or nothing: progress jumps to the amount once the named skill is
            // mastered and falls back to 0 if it is not.
            case "master_skill" -> s.progress = skill(player, target) != null && skill(player, target).isMastered(player) ? s.amount : 0;
            case "gain_mastery" -> s.progress = Math.max(0, SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                    .mapToDouble(ManasSkillInstance::getMastery).sum() - s.baselineMastery);
            case "learn_skill" -> s.progress = Math.max(0, SkillAPI.getSkillsFrom(player).getLearnedSkills().size() - s.baselineSkillCount);
            case "learn_magic", "learn_battlewill" -> {
                // Counts Magic or Battlewill skills learned since activation by checking each
                // skill ID against the stored baseline entries.
                Set<String> before = Set.of(s.baselineSkills.split(";"));
                s.progress = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                        .filter(i -> !before.contains(String.valueOf(i.getSkillId())))
                        .filter(i -> s.objective.equals("learn_magic") ? i.getSkill() instanceof Magic : i.getSkill() instanceof Battlewill).count();
            }
            // Progress jumps to the amount once the current race no longer matches the race stored
            // at activation.
            case "evolve_race" -> s.progress = s.baselineSkills.startsWith("race=" + race(player) + ";") ? 0 : s.amount;
            case "true_demon_lord" -> s.progress = existence.isTrueDemonLord() ? s.amount : 0;
            case "hero_egg" -> s.progress = existence.isHeroEgg() ? s.amount : 0;
            case "true_hero" -> s.progress = existence.isTrueHero() ? s.amount : 0;
            // Adds at most 100 blocks per pass and nothing after a change of dimension or before a
            // position is known, so teleports and portal trips do not count as travel.
            case "distance" -> s.progress += rt.pos == null || !rt.dimension.equals(dimension(player)) ? 0
                    : Math.min(100, rt.pos.distanceTo(player.position()));
            // Place objectives stay at the amount once reached; leaving the biome, dimension or
            // block afterwards keeps the earlier progress.
            case "biome" -> s.progress = player.level().getBiome(player.blockPosition()).unwrapKey()
                    .map(k -> k.location().toString()).orElse("").equals(target) ? s.amount : s.progress;
            case "dimension" -> s.progress = dimension(player).equals(target) ? s.amount : s.progress;
            case "location" -> {
                // The target is read as "x,y,z,radius"; 20 ticks are added for each pass spent
                // within the radius, and a malformed target never counts.
                double[] v = numbers(target);
                s.progress += v.length >= 4 && player.position().distanceTo(new Vec3(v[0], v[1], v[2])) <= v[3] ? 20 : 0;
            }
            case "block" -> s.progress = BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(player.blockPosition().below())
                    .getBlock()).toString().equals(target) ? s.amount : s.progress;
            case "item" -> {
                // Collection runs track the live count of matching items, while other item
                // objectives finish once any matching item is held.
                int count = count(player, stack -> itemId(stack).equals(target));
                s.progress = s.type == Scenario.Type.COLLECTION ? count : count > 0 ? s.amount : s.progress;
            }
            case "souls" -> s.progress = Math.max(0, existence.getHumanKill() - s.baselineSouls);
            case "no_skill", "protect_entity", "protect_player" -> s.progress += 1;
            case "protect_block" -> {
                // The target is read as "x,y,z|blockId" in the run's start dimension. A block
                // counts as destroyed only if its chunk is loaded and the block there differs, so
                // an unloaded chunk never fails the run.
                String[] parts = target.split("\\|");
                double[] v = numbers(parts[0]);
                ServerLevel level = level(player, s.startDimension);
                if (v.length >= 3 && parts.length > 1 && level != null) {
                    BlockPos pos = BlockPos.containing(v[0], v[1], v[2]);
                    if (level.hasChunkAt(pos) && !BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString().equals(parts[1])) {
                        return "The protected block was destroyed.";
                    }
                }
                s.progress += 1;
            }
            case "no_heal" -> {
                if (s.healed) return "You healed during the duel.";
            }
            default -> {
            }
        }
        // A Demon Lord seed in a growth run completes on reaching the state; kill-based runs of
        // the same objective are counted in onKill instead.
        if (s.objective.equals("demon_lord_seed") && s.type == Scenario.Type.GROWTH && existence.isDemonLordSeed()) s.progress = s.amount;
        return null;
    }

    /**
     * Returns whether progress may advance this pass. Being inside means the boundary dimension
     * and the X, Y and Z box, with 64 extra blocks allowed above the top. A soft boundary only
     * slows and weakens the player for 60 ticks and pauses progress. A hard boundary teleports the
     * player back and still returns true.
     */
    private static boolean insideBoundary(ServerPlayer player, Scenario s) {
        if (s.boundaryMode == Scenario.BoundaryMode.NONE || s.boundaryDimension.isBlank()) return true;
        boolean sameLevel = dimension(player).equals(s.boundaryDimension);
        if (sameLevel && player.getX() >= s.boundaryMinX && player.getX() <= s.boundaryMaxX && player.getY() >= s.boundaryMinY
                && player.getY() <= s.boundaryMaxY + 64 && player.getZ() >= s.boundaryMinZ && player.getZ() <= s.boundaryMaxZ) return true;
        if (s.boundaryMode == Scenario.BoundaryMode.SOFT) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1));
            player.displayClientMessage(Component.literal("Outside the scenario boundary: progress is paused.").withStyle(ChatFormatting.RED), true);
            return false;
        }
        ServerLevel level = level(player, s.boundaryDimension);
        if (level != null) {
            // In the same dimension the player is clamped to half a block inside the box edges;
            // from another dimension they are sent to the centre of X and Z.
            double x = sameLevel ? Math.max(s.boundaryMinX + 0.5, Math.min(s.boundaryMaxX - 0.5, player.getX())) : (s.boundaryMinX + s.boundaryMaxX) / 2;
            double z = sameLevel ? Math.max(s.boundaryMinZ + 0.5, Math.min(s.boundaryMaxZ - 0.5, player.getZ())) : (s.boundaryMinZ + s.boundaryMaxZ) / 2;
            // Y is clamped into the box without the 64-block allowance used for the inside test.
            // If the boundary dimension does not resolve, no teleport happens and progress still
            // advances.
            player.teleportTo(level, x, Math.max(s.boundaryMinY, Math.min(s.boundaryMaxY, player.getY())), z, Set.of(), player.getYRot(), player.getXRot());
            player.displayClientMessage(Component.literal("The scenario boundary rejects your escape.").withStyle(ChatFormatting.RED), true);
        }
        return true;
    }

    /**
     * Skill activation listener registered by init. It records the cast for kill checks, blocks
     * locked abilities by interrupting the event, counts use_skill objectives and fails runs that
     * forbid this kind of cast.
     */
    private static EventResult onSkill(Changeable<ManasSkillInstance> selected, LivingEntity actor, int held, int mode) {
        if (!(actor instanceof ServerPlayer player) || selected.get() == null) return EventResult.pass();
        ManasSkillInstance instance = selected.get();
        ManasSkill skill = instance.getSkill();
        String id = String.valueOf(instance.getSkillId());
        Runtime rt = runtime(player);
        rt.skill = instance.getSkillId();
        rt.magic = skill instanceof Magic;
        rt.skillTime = player.level().getGameTime();
        List<Scenario> list = scenarios(player);
        boolean changed = false;
        for (Scenario s : List.copyOf(list)) {
            if (s.status != Scenario.Status.ACTIVE || !managed(s)) continue;
            if (locked(s, id, skill)) {
                player.displayClientMessage(Component.literal("This ability is locked by your scenario.").withStyle(ChatFormatting.RED), true);
                // Returning here stops the activation and ends the loop, so runs later in the list
                // are not checked for this cast.
                return EventResult.interruptFalse();
            }
            boolean ultimate = skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.ULTIMATE;
            if (s.objective.equals("use_skill") && id.equals(s.target)) {
                s.progress += 1;
                changed = true;
            } else if (s.objective.equals("no_skill") && (s.target.isBlank() || id.equals(s.target))
                    || s.objective.equals("magic_only") && !rt.magic || s.objective.equals("no_ultimate") && ultimate) {
                s.usedForbiddenSkill = true;
                s.usedUltimate |= ultimate;
                fail(player, list, s, "You used a forbidden ability.");
            }
        }
        if (changed) {
            save(player, list);
            checkDone(player, list);
        }
        return EventResult.pass();
    }

    /**
     * An ability is locked if its ID appears in the list of locked abilities (split on semicolons
     * or commas), if it is the target of disabled_skill, or if its kind falls in a locked
     * category. The skill category excludes resistance-type skills, which fall under resistance.
     */
    private static boolean locked(Scenario s, String id, ManasSkill skill) {
        if (Arrays.asList(s.lockedAbilities.split("[;,]")).contains(id)) return true;
        if (s.objective.equals("disabled_skill") && id.equals(s.target)) return true;
        boolean resistance = skill instanceof Skill tensura && tensura.getType() == Skill.SkillType.RESISTANCE;
        for (String category : s.lockedCategories.split("[;,]")) {
            boolean hit = switch (category.trim()) {
                case "skill" -> skill instanceof Skill && !resistance;
                case "magic" -> skill instanceof Magic;
                case "battlewill" -> skill instanceof Battlewill;
                case "resistance" -> resistance;
                default -> false;
            };
            if (hit) return true;
        }
        return false;
    }

    /**
     * Completes ACTIVE managed runs whose progress has reached the amount. A run with more stages
     * moves to the next stage and restarts progress at zero: with 3 stages, reaching the amount at
     * stage 1 starts stage 2, and only reaching it at stage 3 completes the run.
     */
    private static void checkDone(ServerPlayer player, List<Scenario> list) {
        for (Scenario s : List.copyOf(list)) {
            if (s.status != Scenario.Status.ACTIVE || !managed(s) || s.progress < s.amount) continue;
            if (s.stage < s.totalStages) {
                s.stage++;
                s.progress = 0;
                save(player, list);
                player.sendSystemMessage(Component.literal("Scenario stage " + s.stage + "/" + s.totalStages + " begins.")
                        .withStyle(ChatFormatting.AQUA));
                continue;
            }
            complete(player, list, s);
        }
    }

    /**
     * Ends a run in success: removes its entities, takes collected items when set to do so, pays
     * the reward and restores the player. It then updates sponsor and world records, dispatches
     * the completion story event and shows the result screen. The COMPLETED status is saved before
     * the reward so pendingRefund never treats this run's escrow as owed.
     */
    private static void complete(ServerPlayer player, List<Scenario> list, Scenario s) {
        s.status = Scenario.Status.COMPLETED;
        s.progress = Math.max(s.progress, s.amount);
        endEntities(player, s, false);
        ServerPlayer sponsor = online(player, s.sponsor);
        if (s.type == Scenario.Type.COLLECTION && s.objective.equals("item") && s.collectionDisposition != Scenario.CollectionDisposition.KEEP) {
            List<ItemStack> taken = new ArrayList<>();
            // Only up to the amount is taken. With SPONSOR_STORAGE the items go to an online
            // sponsor, and otherwise they are simply removed.
            take(player, stack -> itemId(stack).equals(s.target), (int) s.amount, taken);
            if (s.collectionDisposition == Scenario.CollectionDisposition.SPONSOR_STORAGE && sponsor != null) taken.forEach(stack -> give(sponsor, stack));
        }
        save(player, list);
        // The story multiplier is raised by a quarter for a Chosen incarnation, so a base of 1.0
        // becomes 1.25.
        String reward = deliver(player, sponsor, s, StoryEffectManager.scenarioRewardMultiplier(player) * (s.chosenRewardBonus ? 1.25 : 1.0));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Health, magicule and aura are refilled to maximum and magicule poison is removed on
        // every completion, whatever the reward type.
        player.setHealth(player.getMaxHealth());
        existence.setMagicule(EnergyHelper.getMaxMagicule(player));
        existence.setAura(EnergyHelper.getMaxAura(player));
        existence.markDirty();
        player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        custom(player, s.customRewardFavor, s.customRewardCommands, s.allowPrivilegedCustomCommands);
        if (s.hostingDokkaebi && sponsor != null) {
            ConstellationData.recordDokkaebiHostedCompletion(sponsor);
            if (s.rewardType == Scenario.RewardType.EP) ConstellationData.recordRewardedEp(sponsor, s.rewardAmount);
        } else if (!s.hostingCustom && sponsor != null) {
            ConstellationData.recordQuestCompletion(sponsor, s.rewardType == Scenario.RewardType.EP ? s.rewardAmount : 0,
                    s.difficulty == Scenario.Difficulty.MYTHICAL);
        }
        DomainManager.recordScenarioCompletion(player, s.difficulty);
        ChannelScenarioManager.onCompleted(player, s);
        NpcStarStreamManager.recordScenarioResult(player, s, true);
        NebulaManager.onScenarioCompleted(player, s.difficulty.name(), true);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_COMPLETED, player)
                .grade(s.difficulty.name()).unique(s.id.toString()).flag("hidden_modifier", !s.modifiers.isBlank()).build());
        if (sponsor != null && sponsor != player) sponsor.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                + " cleared your scenario: " + title(s) + ".").withStyle(ChatFormatting.GOLD));
        ScenarioTensuraMenus.queueResult(player, true, title(s), s.difficulty.display(), objectiveDescription(s),
                fmt(s.progress) + " / " + fmt(s.amount), reward, "");
    }

    /**
     * Ends a run in failure: removes its entities, applies the penalty, refunds escrow to the
     * sponsor if online, runs the configured failure favor and commands, and reports the failure.
     * Saving before the penalty stores FAILED first; saving again after the refund stores the
     * cleared escrow fields.
     */
    private static void fail(ServerPlayer player, List<Scenario> list, Scenario s, String reason) {
        s.status = Scenario.Status.FAILED;
        endEntities(player, s, true);
        save(player, list);
        String penalty = penalize(player, s);
        refund(player, s);
        save(player, list);
        // The failure favor is always negated, so a configured +5 or −5 both take away 5 favor.
        custom(player, -Math.abs(s.customFailureFavor), s.customFailureCommands, s.allowPrivilegedCustomCommands);
        ServerPlayer sponsor = online(player, s.sponsor);
        if (s.hostingDokkaebi && sponsor != null) ConstellationData.recordDokkaebiHostedFailure(sponsor);
        else if (!s.hostingCustom && sponsor != null) ConstellationData.recordQuestFailure(sponsor);
        ChannelScenarioManager.onFailed(player, s);
        NpcStarStreamManager.recordScenarioResult(player, s, false);
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_FAILED, player)
                .grade(s.difficulty.name()).unique(s.id.toString()).build());
        if (sponsor != null && sponsor != player) sponsor.sendSystemMessage(Component.literal(player.getGameProfile().getName()
                + " failed your scenario: " + title(s) + ".").withStyle(ChatFormatting.RED));
        ScenarioTensuraMenus.queueResult(player, false, title(s), s.difficulty.display(), objectiveDescription(s),
                fmt(s.progress) + " / " + fmt(s.amount), "", reason + " " + penalty);
    }

    /**
     * Ends a run with neither reward nor penalty; entities are removed only if it was ACTIVE, and
     * any escrow goes back to the sponsor if online.
     */
    private static void cancel(ServerPlayer player, List<Scenario> list, Scenario s, String reason) {
        boolean active = s.status == Scenario.Status.ACTIVE;
        s.status = Scenario.Status.CANCELLED;
        if (active) endEntities(player, s, false);
        refund(player, s);
        save(player, list);
        player.sendSystemMessage(Component.literal("Scenario cancelled: " + title(s) + ". " + reason).withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Cancels unfinished managed runs whose grade and selection both match; null or "all" matches
     * everything, and a selection may name the type or the custom name, ignoring case. Returns the
     * number cancelled.
     */
    private static int cancelMatching(ServerPlayer player, String grade, String selection, boolean globalOnly) {
        List<Scenario> list = scenarios(player);
        int cancelled = 0;
        for (Scenario s : List.copyOf(list)) {
            if (s.terminal() || !managed(s) || globalOnly && !s.hostingGlobal) continue;
            boolean gradeMatch = grade == null || grade.equalsIgnoreCase("all")
                    || com.jz.jeremistensura.config.HostingConfig.difficulty(grade).map(d -> d == s.difficulty).orElse(false);
            boolean selectionMatch = selection == null || selection.equalsIgnoreCase("all") || selection.equalsIgnoreCase(s.type.name())
                    || selection.equalsIgnoreCase(s.customName);
            if (!gradeMatch || !selectionMatch) continue;
            cancel(player, list, s, "An administrator ended it without reward or penalty.");
            cancelled++;
        }
        return cancelled;
    }

    /**
     * Moves the reward's cost from the sponsor into fields on the run, returning false with a
     * message when the sponsor cannot pay. The message helper always returns 0, so each "> 0"
     * comparison yields false.
     */
    private static boolean escrow(ServerPlayer sponsor, Scenario s) {
        switch (s.rewardType) {
            case EP -> {
                if (!RegressorCommand.deductSponsorEp(sponsor, s.rewardAmount)) return fail(sponsor, "You need " + fmt(s.rewardAmount) + " EP to fund that reward.") > 0;
                s.escrowEp = s.rewardAmount;
            }
            case MP -> {
                IExistence existence = TensuraStorages.getExistenceFrom(sponsor);
                if (existence.getMagicule() < s.rewardAmount) return fail(sponsor, "You need " + fmt(s.rewardAmount) + " current MP to fund that reward.") > 0;
                existence.setMagicule(existence.getMagicule() - s.rewardAmount);
                existence.markDirty();
                s.escrowMp = s.rewardAmount;
            }
            case ITEM -> {
                // The comparison stack is built for a count of 1; the real count is at least 1
                // even when the reward amount is 0 or less.
                ItemStack wanted = rewardStack(sponsor, s.rewardItemStack, s.rewardId, 1);
                int count = Math.max(1, (int) s.rewardAmount);
                if (wanted.isEmpty()) return fail(sponsor, "Choose an item reward first.") > 0;
                // Items already in the inventory are used when enough are held; otherwise the full
                // amount is bought with coins, and the purchase is recorded so a refund returns
                // coins instead of items.
                if (count(sponsor, stack -> ItemStack.isSameItemSameComponents(stack, wanted)) >= count) {
                    take(sponsor, stack -> ItemStack.isSameItemSameComponents(stack, wanted), count, new ArrayList<>());
                } else {
                    long coins = (long) Math.ceil(itemPrice(sponsor, s));
                    if (!CoinManager.take(sponsor, coins)) return fail(sponsor, "You need " + count + " of that item or " + coins + " Coins.") > 0;
                    s.escrowCoins = coins;
                    s.escrowItemPurchased = true;
                }
                s.escrowItem = itemId(wanted);
                s.escrowItemCount = count;
                // The stack is stored with the full count so both deliver and refund rebuild
                // exactly what was escrowed.
                if (wanted.copyWithCount(count).save(sponsor.registryAccess()) instanceof CompoundTag tag) s.escrowItemStack = tag;
            }
            case TEMP_ABILITY, TEMP_RESISTANCE, PERMANENT_ABILITY -> {
                ResourceLocation id = s.rewardResource();
                boolean permanent = s.rewardType == Scenario.RewardType.PERMANENT_ABILITY;
                if (id == null || !(permanent ? RegressorCommand.canBestowPermanentReward(sponsor, id) : RegressorCommand.canGrantTemporary(sponsor, id))) {
                    return fail(sponsor, "You cannot bestow that ability.") > 0;
                }
                double cost = abilityCost(sponsor, s);
                if (!RegressorCommand.deductSponsorEp(sponsor, cost)) return fail(sponsor, "Bestowing that ability costs " + fmt(cost) + " EP.") > 0;
                s.escrowAbilityCost = cost;
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * Returns all escrow to the sponsor and zeroes the fields, but only when the sponsor is
     * online. Otherwise nothing changes, the run still counts as owing a refund, and tick retries
     * it later.
     */
    private static void refund(ServerPlayer incarnation, Scenario s) {
        ServerPlayer sponsor = online(incarnation, s.sponsor);
        if (sponsor == null) return;
        RegressorCommand.addSponsorEp(sponsor, s.escrowEp + s.escrowAbilityCost);
        if (s.escrowMp > 0) {
            IExistence existence = TensuraStorages.getExistenceFrom(sponsor);
            existence.setMagicule(existence.getMagicule() + s.escrowMp);
            existence.markDirty();
        }
        // Purchased items come back as coins and items held in advance come back as items, dropped
        // at the sponsor's feet if the inventory is full.
        if (s.escrowItemPurchased) CoinManager.add(sponsor, s.escrowCoins);
        else if (!s.escrowItemStack.isEmpty()) give(sponsor, rewardStack(sponsor, s.escrowItemStack, "", s.escrowItemCount));
        s.escrowEp = s.escrowMp = s.escrowAbilityCost = 0;
        s.escrowCoins = 0;
        s.escrowItemStack = new CompoundTag();
    }

    /**
     * A finished or offered run owes a refund while any escrow field is non-zero; completed runs
     * never do, because their escrow was paid out as the reward.
     */
    private static boolean pendingRefund(Scenario s) {
        return s.status != Scenario.Status.COMPLETED && (s.escrowEp + s.escrowAbilityCost > 0 || s.escrowMp > 0
                || s.escrowCoins > 0 || !s.escrowItemStack.isEmpty());
    }

    /**
     * Pays the reward once; later calls only return its description. EP, MP and experience scale
     * with the multiplier, while items, effects and abilities do not.
     */
    private static String deliver(ServerPlayer player, ServerPlayer sponsor, Scenario s, double multiplier) {
        if (s.rewardDelivered) return rewardDescription(s);
        s.rewardDelivered = true;
        double amount = s.rewardAmount * multiplier;
        ResourceLocation id = s.rewardResource();
        switch (s.rewardType) {
            case EP -> ScenarioStatRewardHelper.addExistencePoints(player, amount);
            case MP -> ScenarioStatRewardHelper.addToMaximum(player, "magicule", amount);
            case ITEM -> {
                // Escrowed items take priority; otherwise the stack is built from the reward
                // definition.
                ItemStack stack = s.escrowItemStack.isEmpty()
                        ? rewardStack(player, s.rewardItemStack, s.rewardId, Math.max(1, (int) s.rewardAmount))
                        : rewardStack(player, s.escrowItemStack, "", s.escrowItemCount);
                if (!stack.isEmpty()) give(player, stack);
            }
            // Experience is capped at Integer.MAX_VALUE before the cast to int.
            case EXPERIENCE -> player.giveExperiencePoints((int) Math.min(Integer.MAX_VALUE, amount));
            case BUFF -> {
                if (id != null) BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(effect ->
                        player.addEffect(new MobEffectInstance(effect, s.rewardDurationTicks, 0)));
            }
            case COOLDOWN_RESET -> SkillAPI.getSkillsFrom(player).getLearnedSkills().forEach(skill -> {
                skill.setCoolDowns(0);
                skill.markDirty();
            });
            // Absorption at amplifier 4, which is level V.
            case BARRIER -> player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, s.rewardDurationTicks, 4));
            case TEMP_ABILITY, TEMP_RESISTANCE -> {
                // The sponsor's own grant is tried first; if the sponsor is offline or that grant
                // fails, the ability is granted from escrow instead.
                if (sponsor == null || !RegressorCommand.grantTemporaryReward(sponsor, player, id, s.rewardDurationTicks)) {
                    RegressorCommand.grantEscrowedAbility(player, id, s.rewardDurationTicks, false);
                }
            }
            case PERMANENT_ABILITY -> {
                if (sponsor == null || !RegressorCommand.grantPermanentReward(sponsor, player, id)) {
                    RegressorCommand.grantEscrowedAbility(player, id, 0, true);
                }
            }
            default -> {
            }
        }
        s.escrowEp = s.escrowMp = s.escrowAbilityCost = 0;
        s.escrowItemStack = new CompoundTag();
        return rewardDescription(s) + (multiplier > 1.0 ? " (×" + String.format(Locale.ROOT, "%.2f", multiplier) + ")" : "");
    }

    /**
     * Applies the failure penalty and returns its description, or an empty string for NONE. Timed
     * penalties last at least 600 ticks, and EP and MP never go below zero.
     */
    private static String penalize(ServerPlayer player, Scenario s) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        int ticks = (int) Math.max(600, s.penaltyAmount);
        switch (s.penaltyType) {
            case EP_LOSS -> existence.setEP(Math.max(0, existence.getEP() - s.penaltyAmount));
            case MP_LOSS -> existence.setMagicule(Math.max(0, existence.getMagicule() - s.penaltyAmount));
            case COOLDOWN -> SkillAPI.getSkillsFrom(player).getLearnedSkills().forEach(skill -> {
                // The penalty amount is read as ticks and turned into seconds for the cooldown, at
                // least 1: 1,200 gives 60.
                skill.setCoolDowns((int) Math.max(1, s.penaltyAmount / 20));
                skill.markDirty();
            });
            case DEBUFF -> {
                ResourceLocation id = ResourceLocation.tryParse(s.penaltyId);
                if (id != null) BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(effect ->
                        player.addEffect(new MobEffectInstance(effect, ticks, 0)));
            }
            case DAMAGE -> player.hurt(player.damageSources().magic(), (float) s.penaltyAmount);
            case DISABLE_ABILITY -> {
                ManasSkillInstance skill = skill(player, s.penaltyId);
                if (skill != null) {
                    skill.setCoolDowns(ticks / 20);
                    skill.markDirty();
                }
            }
            default -> {
            }
        }
        existence.markDirty();
        return s.penaltyType == Scenario.PenaltyType.NONE ? "" : "Penalty: " + penaltyDescription(s) + ".";
    }

    /**
     * Adds NPC favor and runs each non-blank line of the command text as the player, at permission
     * level 2 when privileged and 0 otherwise.
     */
    private static void custom(ServerPlayer player, int favor, String commands, boolean privileged) {
        if (favor != 0) NpcSponsorManager.addFavor(player, favor, true);
        if (commands == null || commands.isBlank()) return;
        var source = player.createCommandSourceStack().withPermission(privileged ? 2 : 0);
        for (String command : commands.split("\n")) {
            if (!command.isBlank()) player.getServer().getCommands().performPrefixedCommand(source, command.trim());
        }
    }

    /**
     * Hands elimination cleanup to ScenarioBossManager, then removes every boundary mob by UUID
     * across all loaded levels. Blank or malformed entries are skipped and the stored list is
     * cleared.
     */
    private static void endEntities(ServerPlayer player, Scenario s, boolean failed) {
        if (s.type == Scenario.Type.ELIMINATION) ScenarioBossManager.cleanup(player, s, failed);
        for (String raw : s.boundaryMobEntities.split(";")) {
            try {
                for (ServerLevel level : player.getServer().getAllLevels()) {
                    Entity mob = raw.isBlank() ? null : level.getEntity(UUID.fromString(raw));
                    if (mob != null) mob.discard();
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        s.boundaryMobEntities = "";
    }

    /**
     * Spawns an entity by registry ID at a position with a random yaw, returning null for an
     * unknown ID or a failed creation. Mobs are made persistent so they do not despawn during the
     * run.
     */
    private static Entity spawn(ServerPlayer player, String rawId, Vec3 at) {
        ResourceLocation id = ResourceLocation.tryParse(rawId == null ? "" : rawId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(id).create(player.serverLevel());
        if (entity == null) return null;
        entity.moveTo(at.x, at.y, at.z, player.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) mob.setPersistenceRequired();
        player.serverLevel().addFreshEntity(entity);
        return entity;
    }

    /**
     * Builds a stack from the saved tag first and falls back to the item ID's default stack; a tag
     * that fails to parse falls back the same way. The count is forced to at least 1, and an empty
     * result stays empty.
     */
    private static ItemStack rewardStack(ServerPlayer player, CompoundTag tag, String id, int count) {
        ItemStack stack = ItemStack.EMPTY;
        if (tag != null && !tag.isEmpty()) {
            try {
                stack = ItemStack.parseOptional(player.registryAccess(), tag);
            } catch (RuntimeException ignored) {
                stack = ItemStack.EMPTY;
            }
        }
        ResourceLocation item = ResourceLocation.tryParse(id == null ? "" : id);
        if (stack.isEmpty() && item != null && BuiltInRegistries.ITEM.containsKey(item)) stack = BuiltInRegistries.ITEM.get(item).getDefaultInstance();
        return stack.isEmpty() ? stack : stack.copyWithCount(Math.max(1, count));
    }

    /**
     * Star-stream buy price of one unit times the reward count, at least 1; 0 when no item is
     * chosen.
     */
    private static double itemPrice(ServerPlayer sponsor, Scenario s) {
        ItemStack stack = rewardStack(sponsor, s.rewardItemStack, s.rewardId, 1);
        return stack.isEmpty() ? 0 : ScenarioShop.starStreamBuyPrice(stack) * Math.max(1, (int) s.rewardAmount);
    }

    private static double abilityCost(ServerPlayer sponsor, Scenario s) {
        ResourceLocation id = s.rewardResource();
        if (id == null) return 0;
        return s.rewardType == Scenario.RewardType.PERMANENT_ABILITY ? RegressorCommand.permanentRewardCost(sponsor, id)
                : RegressorCommand.temporaryRewardCost(sponsor, id);
    }

    /**
     * Sums item counts over every inventory slot that matches.
     */
    private static int count(ServerPlayer player, Predicate<ItemStack> filter) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && filter.test(stack)) total += stack.getCount();
        }
        return total;
    }

    /**
     * Removes up to count matching items in slot order, adding a copy of each removed part to out.
     */
    private static void take(ServerPlayer player, Predicate<ItemStack> filter, int count, List<ItemStack> out) {
        for (int i = 0; i < player.getInventory().getContainerSize() && count > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty() || !filter.test(stack)) continue;
            int moved = Math.min(count, stack.getCount());
            out.add(stack.copyWithCount(moved));
            stack.shrink(moved);
            count -= moved;
        }
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /**
     * Appends an offer to the target's list, tells them how to accept with the short ID and queues
     * the menu.
     */
    private static void add(ServerPlayer target, Scenario s) {
        List<Scenario> list = scenarios(target);
        list.add(s);
        save(target, list);
        target.sendSystemMessage(Component.literal("A scenario has arrived from " + s.sponsorSnapshot + ": " + title(s)
                + ". /jeremistensura scenario accept " + s.shortId()).withStyle(ChatFormatting.AQUA));
        ScenarioTensuraMenus.queueScenarioOpen(target, s.shortId());
    }

    /**
     * Matches runs whose UUID text starts with the lowercased prefix. An ambiguous or missing
     * match returns null, so a prefix shared by two runs finds neither; duel copies share an ID
     * but live in separate lists.
     */
    private static Scenario find(List<Scenario> list, String prefix) {
        if (prefix == null || prefix.isBlank()) return null;
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<Scenario> matches = list.stream().filter(s -> s.id.toString().startsWith(lower)).toList();
        return matches.size() == 1 ? matches.getFirst() : null;
    }

    /**
     * Runs with the custom name energy_training are skipped by progress, deadlines, outcomes and
     * cancellation here.
     */
    private static boolean managed(Scenario s) {
        return !"energy_training".equals(s.customName);
    }

    /**
     * Objectives whose amount is held in ticks and so shown through ticks.
     */
    private static boolean timed(Scenario s) {
        return List.of("stay_alive", "low_hp", "nearby_entity", "disabled_skill", "survive", "location").contains(s.objective);
    }

    private static Runtime runtime(ServerPlayer player) {
        if (!RUNTIME.containsKey(player.getUUID())) resetRuntimeTracking(player);
        return RUNTIME.get(player.getUUID());
    }

    /**
     * Looks up an online player by UUID through any player's server; null when the ID is null,
     * there is no server, or the player is offline.
     */
    private static ServerPlayer online(ServerPlayer anyone, UUID id) {
        return id == null || anyone.getServer() == null ? null : anyone.getServer().getPlayerList().getPlayer(id);
    }

    private static ServerPlayer permanentSponsor(ServerPlayer player) {
        return player == null ? null : RegressorCommand.permanentSponsorOf(player).map(id -> online(player, id)).orElse(null);
    }

    private static ManasSkillInstance skill(ServerPlayer player, String rawId) {
        ResourceLocation id = ResourceLocation.tryParse(rawId == null ? "" : rawId);
        return id == null ? null : SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
    }

    /**
     * An unparseable dimension ID falls back to the player's own level; a valid ID with no
     * matching level gives null.
     */
    private static ServerLevel level(ServerPlayer player, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension == null ? "" : dimension);
        return id == null ? player.serverLevel() : player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    private static String dimension(ServerPlayer player) {
        return player.level().dimension().location().toString();
    }

    private static String race(ServerPlayer player) {
        return RaceAPI.getRaceFrom(player).getRace().map(r -> r.getRaceId().toString()).orElse("");
    }

    private static String typeId(Entity entity) {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Parses comma-separated numbers; any bad entry gives an empty array, which callers treat as
     * an unusable target.
     */
    private static double[] numbers(String raw) {
        try {
            return Arrays.stream(raw.split(",")).mapToDouble(value -> Double.parseDouble(value.trim())).toArray();
        } catch (RuntimeException ignored) {
            return new double[0];
        }
    }

    private static String title(Scenario s) {
        return s.customTitle != null && !s.customTitle.isBlank() ? s.customTitle : objectiveDescription(s);
    }

    /**
     * Turns an underscore ID into title-case words: "target_entity" becomes "Target Entity".
     */
    static String pretty(String raw) {
        StringBuilder out = new StringBuilder();
        for (String word : raw.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Whole numbers within 0.001 show with no decimals and thousands separators, such as 1234.0000
     * as "1,234"; others show two decimals, such as 2.5 as "2.50".
     */
    private static String fmt(double value) {
        return Math.abs(value - Math.rint(value)) < 0.001 ? String.format(Locale.ROOT, "%,.0f", value) : String.format(Locale.ROOT, "%,.2f", value);
    }

    /**
     * Whole minutes show as minutes, such as 1,200 ticks as "1m"; anything else shows as seconds,
     * such as 1,300 ticks as "65s".
     */
    private static String ticks(long ticks) {
        if (ticks <= 0) return "no limit";
        long seconds = ticks / 20;
        return seconds >= 60 && seconds % 60 == 0 ? seconds / 60 + "m" : seconds + "s";
    }

    /**
     * Sends a red message and returns 0, so command methods can return its result directly.
     */
    private static int fail(ServerPlayer player, String message) {
        if (player != null) player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
