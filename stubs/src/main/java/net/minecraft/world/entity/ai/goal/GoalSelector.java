// Stand-in for Minecraft's GoalSelector, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Holds a mob's goals by priority. */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        this.goals.add(new Entry(priority, goal));
    }

    public void removeGoal(Goal goal) {
        this.goals.removeIf(entry -> entry.goal() == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        this.goals.removeIf(entry -> filter.test(entry.goal()));
    }

    public List<Entry> getAvailableGoals() {
        return List.copyOf(this.goals);
    }

    public record Entry(int priority, Goal goal) {
    }
}
