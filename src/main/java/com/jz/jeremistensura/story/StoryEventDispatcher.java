/*
 * Turns one story event into progress on each player's story objectives and giant story
 * conditions. dispatch checks config and paid-service state and loads the player's
 * PlayerStoryData. It then walks every registered story and giant, filters objectives through
 * matches, and computes new progress by a windowed, unique or additive path. Stories that advance
 * are discovered, credited to contributors and possibly completed; any progress triggers a save
 * and a giant availability check. A volatile debug flag adds per-objective and per-event chat
 * messages.
 */
package com.jz.jeremistensura.story;

import com.google.gson.JsonObject;
import com.jz.jeremistensura.config.StoryConfig;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class StoryEventDispatcher {
    /**
     * Volatile so a write from any thread is seen by later dispatch calls without locking.
     */
    private static volatile boolean debugEvents;

    private StoryEventDispatcher() {
    }

    public static void setDebugEvents(boolean enabled) {
        debugEvents = enabled;
    }

    public static boolean debugEvents() {
        return debugEvents;
    }

    /**
     * Returns the count of objective or condition steps that advanced, not of stories. It returns
     * 0 at once when the context or player is null, stories are disabled, or the player's paid
     * service is inactive; in that case nothing is saved or forwarded.
     */
    public static int dispatch(StoryEventContext context) {
        if (context == null || context.player() == null || !StoryConfig.storiesEnabled() || !PaidServiceManager.isActive(context.player())) return 0;
        ServerPlayer player = context.player();
        PlayerStoryData data = PlayerStoryData.get(player);
        int matchedObjectives = 0;
        int totalProgress = 0;
        // Taking damage breaks any consecutive_hits streak, so those counters are reset before
        // this event is matched; the reset itself adds nothing to totalProgress.
        if (context.type() == StoryEventType.PLAYER_DAMAGED) resetConsecutiveHits(data);

        for (StoryDefinition story : StoryRegistry.all()) {
            // While secret stories are disabled, secret stories neither progress nor get
            // discovered.
            if (story.visibility() == StoryDefinition.Visibility.SECRET && !StoryConfig.secretStoriesEnabled()) continue;
            if (data.isCompleted(story.id())) continue;
            boolean changed = false;
            for (StoryObjective objective : story.objectives()) {
                if (!matches(objective, context, player, data)) continue;
                // This counts every match, including ones that then do not advance, so the debug
                // summary can show more matches than progress.
                matchedObjectives++;
                int before = data.objectiveProgress(story.id(), objective.key());
                int after;
                // This branch is checked before the unique one, so a kill_in_time_window objective
                // never uses uniqueKey even when marked unique.
                if (objective.type().equals("kill_in_time_window")) {
                    after = updateWindowedKills(data, story, objective, context);
                } else if (objective.unique() || isImplicitUnique(objective.type())) {
                    String value = context.uniqueKey();
                    // A blank key or a value already recorded adds nothing. Progress is the
                    // distinct count capped at amount: with amount 3 and keys a, b, a, progress
                    // goes 1, 2, then the third event is skipped.
                    if (value.isBlank() || !data.addUnique(story.id(), objective.key(), value)) continue;
                    after = data.setObjectiveProgress(story.id(), objective.key(), Math.min(objective.amount(), data.uniqueCount(story.id(), objective.key())));
                } else {
                    int delta = progressAmount(objective, context);
                    // Threshold types such as reach_sponsor_favor can yield 0 here, which skips
                    // the objective.
                    if (delta <= 0) continue;
                    after = data.addObjectiveProgress(story.id(), objective.key(), delta, objective.amount());
                }
                // An unchanged or lower value, as at a cap or after a restarted time window, is
                // not counted as progress.
                if (after <= before) continue;
                changed = true;
                // One event can add several steps here, one per advanced objective across all
                // stories.
                totalProgress++;
                if (debugEvents) debug(player, story.id(), before, after, objective.amount());
            }
            if (!changed) continue;
            // The steps below run only for stories where at least one objective advanced.
            data.recordProgressContext(story.id(), context);
            discoverIfVisible(player, data, story);
            recordContributors(data, story, context);
            // Completion needs every objective at its amount and data.complete returning true for
            // this story.
            if (isComplete(data, story) && data.complete(story.id(), context.gameTime())) {
                StoryManager.onStoryCompleted(player, data, story);
            }
        }

        // Giant conditions advance like objectives but without windowed kills, match counting,
        // debug lines or completion here; awakened giants are skipped.
        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            if (data.isGiantAwakened(giant.id())) continue;
            for (StoryObjective condition : giant.conditions()) {
                // reach_ep conditions are skipped, so no event advances them through this loop.
                if (condition.type().equals("reach_ep")) continue;
                if (!matches(condition, context, player, data)) continue;
                int before = data.objectiveProgress(giant.id(), condition.key());
                int after;
                if (condition.unique() || isImplicitUnique(condition.type())) {
                    String value = context.uniqueKey();
                    if (value.isBlank() || !data.addUnique(giant.id(), condition.key(), value)) continue;
                    after = data.setObjectiveProgress(giant.id(), condition.key(), Math.min(condition.amount(), data.uniqueCount(giant.id(), condition.key())));
                } else {
                    // Unlike the story loop, a zero amount from progressAmount is not filtered out
                    // before this call.
                    after = data.addObjectiveProgress(giant.id(), condition.key(), progressAmount(condition, context), condition.amount());
                }
                // Each advanced condition counts once and stores the event context for that giant.
                if (after > before) totalProgress++;
                if (after > before) data.recordProgressContext(giant.id(), context);
            }
        }

        // The save and giant availability check run only when something advanced, so events with
        // no effect cause no write.
        if (totalProgress > 0) {
            data.save();
            StoryManager.checkGiantAvailability(player);
        }
        // Every event that passed the opening checks reaches the conflict manager, whether or not
        // it advanced anything.
        StoryConflictManager.onStoryEvent(context);
        if (debugEvents) {
            player.sendSystemMessage(Component.literal("[Story Debug] Event: " + context.type() + " | Matching Fables: " + matchedObjectives + " | Progressed: " + totalProgress).withStyle(ChatFormatting.DARK_GRAY));
        }
        return totalProgress;
    }

    /**
     * Builds a context holding only the type and player and returns dispatch's progress count.
     */
    public static int fire(ServerPlayer player, StoryEventType type) {
        return dispatch(StoryEventContext.builder(type, player).build());
    }

    /**
     * Works in two stages: the switch maps an objective type to the event types it accepts, and
     * unknown types never match. Optional config keys then narrow the match, and each key that is
     * absent imposes no limit.
     */
    private static boolean matches(StoryObjective objective, StoryEventContext context, ServerPlayer player, PlayerStoryData data) {
        String t = objective.type();
        StoryEventType e = context.type();
        // kill_entity_type accepts both ENTITY_KILLED and BOSS_KILLED, while kill_entities accepts
        // only ENTITY_KILLED.
        boolean base = switch (t) {
            case "kill_entities", "kill_unique_entity_types", "kill_while_low_hp", "kill_last_killer", "kill_in_time_window" -> e == StoryEventType.ENTITY_KILLED;
            case "kill_boss", "kill_unique_bosses" -> e == StoryEventType.BOSS_KILLED;
            case "kill_entity_type" -> e == StoryEventType.ENTITY_KILLED || e == StoryEventType.BOSS_KILLED;
            case "kill_without_dying" -> e == StoryEventType.ENTITY_KILLED || e == StoryEventType.BOSS_KILLED || e == StoryEventType.PLAYER_KILLED;
            case "kill_player" -> e == StoryEventType.PLAYER_KILLED;
            case "take_damage" -> e == StoryEventType.PLAYER_DAMAGED;
            case "deal_damage", "consecutive_hits" -> e == StoryEventType.DAMAGE_DEALT;
            case "deal_shp_damage" -> e == StoryEventType.SHP_DAMAGE_DEALT;
            case "survive_fatal_damage" -> e == StoryEventType.FATAL_DAMAGE_SURVIVED;
            case "heal_hp" -> e == StoryEventType.PLAYER_HEALED;
            case "heal_shp" -> e == StoryEventType.SHP_HEALED;
            case "protect_player", "protect_unique_players" -> e == StoryEventType.PLAYER_PROTECTED;
            case "revive_player" -> e == StoryEventType.PLAYER_REVIVED;
            case "complete_scenario" -> e == StoryEventType.SCENARIO_COMPLETED;
            case "complete_scenario_grade" -> e == StoryEventType.SCENARIO_COMPLETED;
            case "complete_scenario_above_grade" -> e == StoryEventType.SCENARIO_COMPLETED && context.flag("above_grade");
            case "complete_scenario_bonus" -> e == StoryEventType.SCENARIO_COMPLETED && context.flag("all_bonus_objectives");
            case "complete_scenario_last_alive" -> e == StoryEventType.SCENARIO_COMPLETED && context.flag("last_alive");
            case "complete_hidden_modifier" -> e == StoryEventType.SCENARIO_COMPLETED && context.flag("hidden_modifier");
            case "fail_scenario" -> e == StoryEventType.SCENARIO_FAILED;
            case "win_domain_clash" -> e == StoryEventType.DOMAIN_CLASH_WON;
            case "lose_domain_clash" -> e == StoryEventType.DOMAIN_CLASH_LOST;
            case "open_domain" -> e == StoryEventType.DOMAIN_OPENED;
            case "break_domain_barrier" -> e == StoryEventType.DOMAIN_BARRIER_BROKEN;
            case "kill_inside_domain" -> e == StoryEventType.ENTITY_KILLED_IN_DOMAIN;
            case "use_skill" -> e == StoryEventType.SKILL_USED;
            case "obtain_skill", "obtain_unique_skills" -> e == StoryEventType.SKILL_OBTAINED;
            case "master_skill", "master_unique_skills" -> e == StoryEventType.SKILL_MASTERED;
            case "appraise_entity" -> e == StoryEventType.APPRAISAL_USED;
            case "appraise_mythical_entity" -> e == StoryEventType.APPRAISAL_USED && context.flag("mythical_entity");
            case "reveal_hidden_stat" -> e == StoryEventType.HIDDEN_STAT_REVEALED;
            case "discover_god_class_skill" -> e == StoryEventType.HIDDEN_STAT_REVEALED && context.flag("god_class_skill");
            case "detect_invisible_entity" -> e == StoryEventType.INVISIBLE_ENTITY_DETECTED;
            case "discover_hidden_story" -> e == StoryEventType.SKILL_USED && context.flag("hidden_story_discovered");
            case "gain_ep" -> e == StoryEventType.EP_GAINED;
            case "reach_ep" -> e == StoryEventType.EP_REACHED;
            case "gain_sponsor_favor", "reach_sponsor_favor" -> e == StoryEventType.SPONSOR_FAVOR_GAINED;
            case "lose_sponsor_favor" -> e == StoryEventType.SPONSOR_FAVOR_LOST;
            case "summon_sponsor" -> e == StoryEventType.SPONSOR_SUMMONED;
            case "reject_sponsor" -> e == StoryEventType.SPONSOR_REJECTED;
            case "host_scenario" -> e == StoryEventType.SCENARIO_HOSTED;
            case "spend_probability" -> e == StoryEventType.PROBABILITY_SPENT;
            case "evolve_race" -> e == StoryEventType.RACE_EVOLVED;
            case "become_true_hero" -> e == StoryEventType.TRUE_HERO_AWAKENED;
            case "become_true_demon_lord" -> e == StoryEventType.TRUE_DEMON_LORD_AWAKENED;
            case "any_awakening" -> e == StoryEventType.TRUE_HERO_AWAKENED || e == StoryEventType.TRUE_DEMON_LORD_AWAKENED;
            case "place_blocks" -> e == StoryEventType.BLOCK_PLACED;
            case "destroy_blocks" -> e == StoryEventType.BLOCK_DESTROYED;
            case "craft_item", "craft_unique_items" -> e == StoryEventType.ITEM_CRAFTED;
            case "travel_distance" -> e == StoryEventType.DISTANCE_TRAVELED;
            case "survive_time" -> e == StoryEventType.TIME_SURVIVED;
            case "regress" -> e == StoryEventType.REGRESSION;
            case "accept_contract" -> e == StoryEventType.CONTRACT_ACCEPTED;
            case "break_contract" -> e == StoryEventType.CONTRACT_BROKEN;
            default -> false;
        };
        if (!base) return false;
        JsonObject c = objective.config();
        // entity and skill filters both compare against the same resourceId, and either one fails
        // when the event carries no resource id.
        if (c.has("entity") && (context.resourceId() == null || !matchesId(context.resourceId(), c.get("entity").getAsString()))) return false;
        if (c.has("skill") && (context.resourceId() == null || !matchesId(context.resourceId(), c.get("skill").getAsString()))) return false;
        if (c.has("scenario") && !context.text("scenario").equalsIgnoreCase(c.get("scenario").getAsString())) return false;
        // Unknown or missing grades map to -1, so an event with no grade fails any real minimum;
        // event grade "B" (3) meets minimum "c" (2) but fails "a" (4).
        if (c.has("minimum_grade") && gradePower(context.grade()) < gradePower(c.get("minimum_grade").getAsString())) return false;
        // Comparing powers rather than strings makes aliases equal, so "myth" matches "mythical"
        // and "F" matches "f".
        if (c.has("grade") && gradePower(context.grade()) != gradePower(c.get("grade").getAsString())) return false;
        // The config key and the context flag differ in name for sponsor_only, global_only and
        // manifestation_only.
        if (requiredFlag(c, "sponsor_only", context, "sponsor_scenario")) return false;
        if (requiredFlag(c, "global_only", context, "global")) return false;
        if (requiredFlag(c, "stayed_behind", context, "stayed_behind")) return false;
        if (requiredFlag(c, "all_three_hands", context, "all_three_hands")) return false;
        if (requiredFlag(c, "skill_bearing", context, "skill_bearing")) return false;
        if (requiredFlag(c, "manifestation_only", context, "manifestation")) return false;
        if (c.has("weaker_only") && c.get("weaker_only").getAsBoolean()) {
            // Needs a living target whose max EP is strictly below the player's, so equal EP
            // fails.
            if (!(context.target() instanceof LivingEntity living) || EnergyHelper.getMaxEP(living) >= EnergyHelper.getMaxEP(player)) return false;
        }
        if (t.equals("kill_while_low_hp")) {
            // The threshold is a fraction of max health. With the default 0.2, 4 of 20 health
            // (0.2) passes and 5 of 20 (0.25) fails; the max with 1 keeps the divisor at least 1.
            double threshold = c.has("below_hp_percent") ? c.get("below_hp_percent").getAsDouble() : 0.2D;
            if (player.getHealth() / Math.max(1F, player.getMaxHealth()) > threshold) return false;
        }
        if (t.equals("kill_last_killer") && !context.flag("last_killer")) return false;
        if (c.has("requires_protecting_ally") && c.get("requires_protecting_ally").getAsBoolean() && !context.flag("protecting_ally")) return false;
        return true;
    }

    /**
     * Returns true when the objective must be rejected: the config enables the key and the context
     * lacks the flag.
     */
    private static boolean requiredFlag(JsonObject c, String key, StoryEventContext context, String flag) {
        return c.has(key) && c.get(key).getAsBoolean() && !context.flag(flag);
    }

    /**
     * Continuous types floor the event value with a minimum of 1, so 12.9 damage gives 12 and 0.4
     * or a negative value gives 1. The default branch gives the same results for other types.
     * Threshold types give the full amount or 0.
     */
    private static int progressAmount(StoryObjective objective, StoryEventContext context) {
        return switch (objective.type()) {
            case "take_damage", "deal_damage", "deal_shp_damage", "heal_hp", "heal_shp", "protect_player", "gain_ep", "gain_sponsor_favor", "lose_sponsor_favor", "spend_probability", "travel_distance", "survive_time" -> Math.max(1, (int) Math.floor(Math.max(0D, context.value())));
            // With amount 1000, a value of 1200 yields 1000 and 900 yields 0; reach_sponsor_favor
            // reads secondaryValue instead.
            case "reach_ep" -> context.value() >= objective.amount() ? objective.amount() : 0;
            case "reach_sponsor_favor" -> context.secondaryValue() >= objective.amount() ? objective.amount() : 0;
            default -> Math.max(1, (int) Math.floor(Math.max(1D, context.value())));
        };
    }

    /**
     * These types always count distinct uniqueKey values rather than events, even without the
     * unique setting.
     */
    private static boolean isImplicitUnique(String type) {
        return type.equals("appraise_entity") || type.equals("protect_unique_players") || type.equals("obtain_unique_skills") || type.equals("master_unique_skills") || type.equals("kill_unique_bosses") || type.equals("kill_unique_entity_types") || type.equals("craft_unique_items");
    }

    /**
     * Only incomplete stories are touched, and only counters above 0 are written.
     */
    private static void resetConsecutiveHits(PlayerStoryData data) {
        for (StoryDefinition story : StoryRegistry.all()) {
            if (data.isCompleted(story.id())) continue;
            for (StoryObjective objective : story.objectives()) {
                if (objective.type().equals("consecutive_hits") && data.objectiveProgress(story.id(), objective.key()) > 0) {
                    data.setObjectiveProgress(story.id(), objective.key(), 0);
                }
            }
        }
    }

    /**
     * Counter names come from the sanitized story path and objective key. A kill within window
     * ticks of the previous kill extends the count, otherwise it restarts at 1. With window 600
     * and a last kill at tick 1000, a kill at 1500 adds one; a kill at 1700 (gap 700) restarts.
     * The stored tick updates on every kill, so the window runs from the last kill. Progress is
     * set to the count capped at amount.
     */
    private static int updateWindowedKills(PlayerStoryData data, StoryDefinition story, StoryObjective objective, StoryEventContext context) {
        String stamp = "Window_" + safe(story.id().getPath() + "_" + objective.key());
        long last = data.longCounter(stamp + "Tick");
        int window = objective.config().has("window_ticks") ? objective.config().get("window_ticks").getAsInt() : 600;
        int count = context.gameTime() - last > window ? 0 : data.counter(stamp + "Count");
        count++;
        data.setCounter(stamp + "Count", count);
        data.setLongCounter(stamp + "Tick", context.gameTime());
        return data.setObjectiveProgress(story.id(), objective.key(), Math.min(objective.amount(), count));
    }

    /**
     * Non-secret stories are discovered on first progress; secret ones only at three quarters. The
     * check progress*4 >= required*3 stays in integers: 6 of 8 reveals (24 >= 24), 5 of 8 does
     * not.
     */
    private static void discoverIfVisible(ServerPlayer player, PlayerStoryData data, StoryDefinition story) {
        if (data.isDiscovered(story.id())) return;
        StoryProgress progress = data.progress(story);
        boolean reveal = story.visibility() != StoryDefinition.Visibility.SECRET || (progress.progress() * 4 >= progress.requiredProgress() * 3);
        // When data.discover returns false, the message and collector credit below are skipped.
        if (!reveal || !data.discover(story.id())) return;
        // Any visibility other than VISIBLE shows the message and adds 1 to discover_hidden_story
        // objectives in each incomplete story. Completions here use the level's current game time
        // rather than the event's.
        if (story.visibility() != StoryDefinition.Visibility.VISIBLE) {
            player.sendSystemMessage(Component.literal("A forgotten fragment of your story has begun to take shape.").withStyle(ChatFormatting.DARK_PURPLE));
            for (StoryDefinition collector : StoryRegistry.all()) {
                if (data.isCompleted(collector.id())) continue;
                for (StoryObjective objective : collector.objectives()) {
                    if (objective.type().equals("discover_hidden_story")) data.addObjectiveProgress(collector.id(), objective.key(), 1, objective.amount());
                }
                if (isComplete(data, collector) && data.complete(collector.id(), player.level().getGameTime())) {
                    StoryManager.onStoryCompleted(player, data, collector);
                }
            }
        }
    }

    /**
     * Falls back to a targeted player's UUID when the context names no contributor. Credit goes to
     * each giant that requires this story or shares a category with it.
     */
    private static void recordContributors(PlayerStoryData data, StoryDefinition story, StoryEventContext context) {
        UUID contributor = context.contributor();
        if (contributor == null && context.target() instanceof ServerPlayer targetPlayer) contributor = targetPlayer.getUUID();
        if (contributor == null) return;
        for (GiantStoryDefinition giant : GiantStoryRegistry.all()) {
            if (giant.requiredStories().contains(story.id()) || !Collections.disjoint(giant.categories(), story.categories())) {
                data.addContributor(giant.id(), contributor);
            }
        }
    }

    /**
     * A story with no objectives counts as complete.
     */
    private static boolean isComplete(PlayerStoryData data, StoryDefinition story) {
        for (StoryObjective objective : story.objectives()) {
            if (data.objectiveProgress(story.id(), objective.key()) < objective.amount()) return false;
        }
        return true;
    }

    /**
     * A string that parses is compared exactly, and a bare path such as "zombie" gets the default
     * namespace, so it matches only there. Only strings that fail parsing compare by path,
     * ignoring case.
     */
    private static boolean matchesId(ResourceLocation actual, String wanted) {
        ResourceLocation parsed = ResourceLocation.tryParse(wanted);
        return parsed != null ? parsed.equals(actual) : actual.getPath().equalsIgnoreCase(wanted);
    }

    /**
     * Ranks grades case-insensitively from 0 to 8, with aliases sharing a rank; null or unknown
     * text gives -1.
     */
    private static int gradePower(String raw) {
        if (raw == null) return -1;
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "f" -> 0;
            case "d" -> 1;
            case "c" -> 2;
            case "b" -> 3;
            case "a" -> 4;
            case "s" -> 5;
            case "history", "historical" -> 6;
            case "legendary", "narrative" -> 7;
            case "mythical", "myth" -> 8;
            default -> -1;
        };
    }

    /**
     * Replaces each character outside letters, digits and underscore, so "trials/first" plus
     * "_kills" becomes "trials_first_kills".
     */
    private static String safe(String value) {
        return value.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * Prints before and after against the required amount, such as "2/5 -> 3/5".
     */
    private static void debug(ServerPlayer player, ResourceLocation story, int before, int after, int required) {
        player.sendSystemMessage(Component.literal("[Story Debug] " + story + ": " + before + "/" + required + " -> " + after + "/" + required).withStyle(ChatFormatting.GRAY));
    }
}
