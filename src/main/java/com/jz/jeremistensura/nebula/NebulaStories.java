/*
 * Defines a fixed catalogue of Story templates. Each template unlocks once a Nebula's progress on
 * one trigger reaches its target. `bonus` sums the passive bonuses of the Stories a Nebula has
 * equipped. `record` is the path that advances progress: it updates the per-trigger counter on the
 * Nebula and unlocks every template that is now met. For each unlock it credits online members,
 * logs it and broadcasts it, and then it marks the saved data dirty. Progress is keyed by trigger
 * name and unlocks by story id, both stored on the Nebula object.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.story.StoryGrade;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The twelve collective Nebula Stories, their unlock triggers and equipped passive bonuses. */
public final class NebulaStories {
    /** Triggers whose progress is a current total (recorded as a maximum) rather than a running count. */
    private static final Set<Trigger> TOTALS = Set.of(Trigger.FOUNDING, Trigger.MEMBERS, Trigger.PRESTIGE,
            Trigger.LEVEL_FIVE, Trigger.HQ_UPGRADES);
    /**
     * Each trigger in this list drives exactly one template. `record` walks the list in this
     * order, so simultaneous unlocks are announced in list order.
     */
    private static final List<Template> ALL = List.of(
            new Template("first_light", "First Light", Trigger.FOUNDING, StoryGrade.HISTORICAL, 1, Bonus.EP, 0.02D),
            new Template("gathered_stars", "Gathered Stars", Trigger.MEMBERS, StoryGrade.HISTORICAL, 5, Bonus.COINS, 0.05D),
            new Template("shared_trials", "Shared Trials", Trigger.SCENARIOS, StoryGrade.LEGENDARY, 10, Bonus.PRESTIGE, 0.05D),
            new Template("living_library", "Living Library", Trigger.PLAYER_STORIES, StoryGrade.LEGENDARY, 25, Bonus.EP, 0.05D),
            new Template("giant_fallers", "Giant Fallers", Trigger.BOSSES, StoryGrade.LEGENDARY, 25, Bonus.DAMAGE, 0.05D),
            new Template("open_coffers", "Open Coffers", Trigger.DONATIONS, StoryGrade.HISTORICAL, 100_000, Bonus.COINS, 0.05D),
            new Template("second_home", "A Second Home", Trigger.HQ_UPGRADES, StoryGrade.LEGENDARY, 2, Bonus.DEFENSE, 0.05D),
            new Template("renowned", "Renowned", Trigger.PRESTIGE, StoryGrade.QUASI_MYTHICAL, 150_000, Bonus.PRESTIGE, 0.10D),
            new Template("eternal_rivals", "Eternal Rivals", Trigger.RIVALRIES, StoryGrade.LEGENDARY, 3, Bonus.DAMAGE, 0.05D),
            new Template("banner_of_victory", "Banner of Victory", Trigger.WAR_VICTORIES, StoryGrade.QUASI_MYTHICAL, 3, Bonus.DAMAGE, 0.08D),
            new Template("unbowed", "Unbowed", Trigger.SURVIVED_DEFEATS, StoryGrade.LEGENDARY, 1, Bonus.DEFENSE, 0.08D),
            new Template("zenith", "Zenith of the Stars", Trigger.LEVEL_FIVE, StoryGrade.MYTHICAL, 5, Bonus.EP, 0.10D));

    private NebulaStories() {
    }

    public static List<Template> all() {
        return ALL;
    }

    public static Template byId(String id) {
        // Matches the id ignoring case; returns null when nothing matches.
        return ALL.stream().filter(story -> story.id().equalsIgnoreCase(id)).findFirst().orElse(null);
    }

    /** The summed bonus of the Nebula's equipped Stories of that kind (0.05 = 5%). */
    public static double bonus(Nebula nebula, Bonus kind) {
        if (nebula == null) return 0.0D;
        // Only equipped Stories count; unlocked but unequipped ones add nothing. Example:
        // equipping Giant Fallers and Banner of Victory gives a DAMAGE bonus of 0.05 + 0.08 =
        // 0.13.
        return ALL.stream().filter(story -> story.bonus() == kind && nebula.equippedStories.contains(story.id()))
                .mapToDouble(Template::amount).sum();
    }

    static void record(MinecraftServer server, Nebula nebula, Trigger trigger, int amount) {
        // Zero or negative amounts are ignored and change nothing.
        if (nebula == null || amount <= 0) return;
        int current = nebula.storyProgress.getOrDefault(trigger.name(), 0);
        // For TOTALS the highest value reported is kept, so reporting 4 members after 5 stays at
        // 5. Other triggers add up, using long arithmetic and saturating at Integer.MAX_VALUE
        // instead of wrapping.
        int next = TOTALS.contains(trigger) ? Math.max(current, amount) : (int) Math.min(Integer.MAX_VALUE, (long) current + amount);
        nebula.storyProgress.put(trigger.name(), next);
        for (Template story : ALL) {
            // `add` returns false for an id already unlocked, so each Story unlocks at most once
            // per Nebula.
            if (story.trigger() != trigger || next < story.target() || !nebula.unlockedStories.add(story.id())) continue;
            // Contributors are the Nebula members online at the moment of unlock, merged into any
            // set already stored for that Story.
            Set<UUID> contributors = nebula.storyContributors.computeIfAbsent(story.id(), ignored -> new LinkedHashSet<>());
            if (server != null) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (nebula.member(player.getUUID()) != null) contributors.add(player.getUUID());
                }
            }
            nebula.log(System.currentTimeMillis(), null, "story_unlocked", story.name());
            NebulaManager.broadcast(nebula, server, Component.literal("Nebula Story unlocked: " + story.name() + " ["
                    + story.grade().display() + "] — " + story.effect()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Marked dirty even when nothing unlocked, because the progress counter itself changed.
        if (server != null) NebulaManager.data(server).setDirty();
    }

    public record Template(String id, String name, Trigger trigger, StoryGrade grade, int target, Bonus bonus, double amount) {
        public String effect() {
            // The fraction is shown as a rounded percentage; for example, 0.08 with DAMAGE reads
            // "+8% damage".
            return "+" + Math.round(amount * 100.0D) + "% " + switch (bonus) {
                case EP -> "EP gain";
                case COINS -> "scenario Coins";
                case DAMAGE -> "damage";
                case DEFENSE -> "damage reduction";
                case PRESTIGE -> "Prestige";
            };
        }
    }

    public enum Bonus { EP, COINS, DAMAGE, DEFENSE, PRESTIGE }

    public enum Trigger {
        FOUNDING, MEMBERS, SCENARIOS, PLAYER_STORIES, BOSSES, DONATIONS, HQ_UPGRADES, PRESTIGE, RIVALRIES,
        WAR_VICTORIES, SURVIVED_DEFEATS, LEVEL_FIVE
    }
}
