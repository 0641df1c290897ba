/*
 * Sums a player's per-objective progress for a story, each capped at its amount, and counts a
 * completed story as full.
 */
package com.jz.jeremistensura.story;

public record StoryProgress(int progress, int requiredProgress) {
    public static StoryProgress from(PlayerStoryData data, StoryDefinition story) {
        int progress = 0;
        int required = 0;
        for (StoryObjective objective : story.objectives()) {
            progress += Math.min(data.objectiveProgress(story.id(), objective.key()), objective.amount());
            required += objective.amount();
        }
        // An empty objective list would need 0, so it is raised to 1: a completed one reads 1/1,
        // an open one 0/1.
        required = Math.max(1, required);
        return new StoryProgress(data.isCompleted(story.id()) ? required : progress, required);
    }
}
