/*
 * Catalogue of daily and weekly Nebula tasks, each counting one Event toward a target. `record`
 * applies an event amount to every task that listens for that event. Periods are whole UTC days
 * since the epoch, and a weekly period is that day number divided by seven, so weeks are seven-day
 * blocks from the epoch rather than calendar weeks. Progress resets lazily the first time a task
 * is recorded in a new period. On completion the task pays treasury coins, adds a tenth of its
 * prestige reward as story authority, logs and broadcasts, and grants prestige; the shared data is
 * then marked dirty.
 */
package com.jz.jeremistensura.nebula;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** The fifteen daily and ten weekly cooperative Nebula tasks and their progress bookkeeping. */
public final class NebulaTasks {
    /**
     * Some events feed one daily and one weekly task, so a single `record` call advances both; for
     * example, KILL counts toward daily_kills and weekly_kills. The two coin-donation tasks pay 0
     * treasury coins.
     */
    private static final List<Template> ALL = List.of(
            daily("daily_scenario", "Shared Venture", "Complete 1 scenario as a Nebula member", Event.SCENARIO, 1, 150, 500),
            daily("daily_kills", "Thinning the Horde", "Defeat 50 valid hostile targets", Event.KILL, 50, 120, 400),
            daily("daily_boss", "Giant Slayer", "Defeat 1 boss", Event.BOSS, 1, 200, 800),
            daily("daily_story", "Storytellers", "Complete 1 Story", Event.STORY, 1, 150, 500),
            daily("daily_damage", "Vanguard", "Deal 5,000 damage", Event.DAMAGE, 5_000, 100, 300),
            daily("daily_healing", "Field Medics", "Heal 1,000 health", Event.HEALING, 1_000, 100, 300),
            daily("daily_prevention", "Unbroken", "Survive 3 fatal blows", Event.PREVENTION, 3, 100, 300),
            daily("daily_objectives", "Objective Control", "Score 5 objectives", Event.OBJECTIVE, 5, 120, 400),
            daily("daily_revives", "Second Wind", "Revive 2 allies", Event.REVIVE, 2, 120, 400),
            daily("daily_coins", "Treasury Support", "Donate 5,000 Coins", Event.COINS_DONATED, 5_000, 100, 0),
            daily("daily_items", "Supply Run", "Donate 3 item stacks", Event.ITEMS_DONATED, 3, 80, 200),
            daily("daily_logins", "Roll Call", "Have 3 members log in", Event.MEMBER_LOGIN, 3, 80, 200),
            daily("daily_hq", "Home Guard", "Spend 30 member-minutes in headquarters", Event.HQ_TIME, 1_800, 80, 200),
            daily("daily_travel", "Wayfarers", "Travel through Nebula Portals 5 times", Event.TRAVEL, 5, 80, 200),
            daily("daily_authority", "Collective Will", "Use 1 Nebula Authority", Event.AUTHORITY, 1, 100, 300),
            weekly("weekly_scenarios", "Campaign Season", "Complete 10 scenarios", Event.SCENARIO, 10, 1_000, 5_000),
            weekly("weekly_kills", "Purge", "Defeat 500 valid hostile targets", Event.KILL, 500, 800, 4_000),
            weekly("weekly_bosses", "Hunt of Giants", "Defeat 5 bosses", Event.BOSS, 5, 1_200, 6_000),
            weekly("weekly_stories", "Living Legends", "Complete 5 Stories", Event.STORY, 5, 1_000, 5_000),
            weekly("weekly_damage", "Overwhelming Force", "Deal 50,000 damage", Event.DAMAGE, 50_000, 800, 3_000),
            weekly("weekly_healing", "Sanctuary", "Heal 10,000 health", Event.HEALING, 10_000, 800, 3_000),
            weekly("weekly_coins", "War Chest", "Donate 50,000 Coins", Event.COINS_DONATED, 50_000, 1_000, 0),
            weekly("weekly_fragments", "Archivists", "Deposit 10 Story Fragments", Event.FRAGMENTS, 10, 900, 3_000),
            weekly("weekly_war", "Battle Honors", "Earn 200 war points", Event.WAR_POINTS, 200, 1_500, 8_000),
            weekly("weekly_logins", "United Front", "Have 20 member logins", Event.MEMBER_LOGIN, 20, 700, 2_500));

    private NebulaTasks() {
    }

    public static List<Template> all() {
        return ALL;
    }

    static void record(MinecraftServer server, Nebula nebula, Event event, double amount) {
        // Zero or negative amounts are ignored.
        if (nebula == null || amount <= 0.0D) return;
        // Day number since the epoch in UTC; 86,400,000 ms is one day.
        long day = System.currentTimeMillis() / 86_400_000L;
        boolean changed = false;
        for (Template task : ALL) {
            if (task.event() != event) continue;
            // Example: day 20,000 falls in week 2,857.
            long period = task.period() == Period.DAILY ? day : day / 7L;
            Nebula.TaskProgress progress = nebula.taskProgress.computeIfAbsent(task.id(), ignored -> new Nebula.TaskProgress());
            // A stored period that differs from the current one means a new day or week, so
            // progress and completion are reset before counting.
            if (progress.period != period) {
                progress.period = period;
                progress.progress = 0.0D;
                progress.completed = false;
            }
            // A completed task ignores further events until its period rolls over.
            if (progress.completed) continue;
            // Progress is capped at the target, so any excess in this event is not carried
            // forward.
            progress.progress = Math.min(task.target(), progress.progress + amount);
            changed = true;
            if (progress.progress >= task.target()) {
                progress.completed = true;
                nebula.coins = NebulaManager.safeAdd(nebula.coins, task.coinReward());
                // Integer division: a prestige reward of 150 adds 15 story authority, and 80 adds
                // 8.
                nebula.storyAuthority = NebulaManager.safeAdd(nebula.storyAuthority, task.prestigeReward() / 10L);
                nebula.log(System.currentTimeMillis(), null, "task_completed", task.name());
                NebulaManager.broadcast(nebula, server, Component.literal("Nebula task complete: " + task.name()
                        + " (+" + task.prestigeReward() + " Prestige, +" + task.coinReward() + " treasury Coins)")
                        .withStyle(ChatFormatting.GREEN));
                // Prestige is granted after the coins, authority, log entry and broadcast above.
                NebulaManager.addPrestige(server, nebula, task.prestigeReward(), false, "Task: " + task.name());
            }
        }
        // Only written when some task took progress; events that hit only completed tasks cause no
        // save.
        if (changed) NebulaManager.data(server).setDirty();
    }

    /**
     * Builds a DAILY template; `weekly` below is the same with a WEEKLY period.
     */
    private static Template daily(String id, String name, String description, Event event, double target,
                                  long prestige, long coins) {
        return new Template(id, name, description, Period.DAILY, event, target, prestige, coins);
    }

    private static Template weekly(String id, String name, String description, Event event, double target,
                                   long prestige, long coins) {
        return new Template(id, name, description, Period.WEEKLY, event, target, prestige, coins);
    }

    public record Template(String id, String name, String description, Period period, Event event, double target,
                           long prestigeReward, long coinReward) {
    }

    public enum Period { DAILY, WEEKLY }

    public enum Event {
        SCENARIO, KILL, BOSS, STORY, DAMAGE, HEALING, PREVENTION, OBJECTIVE, REVIVE, COINS_DONATED, ITEMS_DONATED,
        FRAGMENTS, MEMBER_LOGIN, HQ_TIME, TRAVEL, AUTHORITY, WAR_POINTS
    }
}
