/*
 * Finds the title a player has chosen to display and, when both title settings allow it, puts it
 * in front of their chat messages.
 */
package com.jz.jeremistensura.story;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.config.StoryConfig;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class StoryTitleManager {
    private StoryTitleManager() {
    }

    public static String displayed(ServerPlayer player) {
        return StoryTitleRegistry.get(PlayerStoryData.get(player).displayedTitle())
                .map(StoryTitleDefinition::name)
                .orElse("");
    }

    public static Component decorateChat(ServerPlayer player, Component message) {
        String title = displayed(player);
        if (!StoryConfig.titlesInChat() || !FeatureConfig.storyTitlesEnabled() || title.isEmpty()) {
            return message;
        }
        // A title named Hero gives the prefix "[Hero] " in light purple ahead of the original
        // message.
        return Component.literal("[" + title + "] ").withStyle(ChatFormatting.LIGHT_PURPLE).append(message);
    }
}
