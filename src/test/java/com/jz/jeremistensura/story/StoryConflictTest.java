/*
 * Runs a real server in this JVM with two players and drives StoryConflictManager directly. A rule
 * pairing two Giant Stories is registered, and mutual combat damage followed by ticks starts a
 * conflict. Story events are scored and deaths end the conflict. The winner's Authority is granted
 * once per rival, while wins, losses and history keep counting.
 */
package com.jz.jeremistensura.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Runs in this JVM: a Story Conflict needs two players, and the console host logs in only one. */
class StoryConflictTest {
    @Test
    void opposedGiantStoriesClashScoreAndRewardTheWinnerOncePerRival() throws Exception {
        // Bootstrap runs before the server is built, as Minecraft registries require.
        Bootstrap.bootStrap();
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("jeremis-conflict"));
        ServerPlayer hunter = server.getPlayerList().login("Hunter");
        ServerPlayer wall = server.getPlayerList().login("Wall");
        ResourceLocation king = ResourceLocation.parse("jeremis_tensura:king_of_the_hunt");
        ResourceLocation unbroken = ResourceLocation.parse("jeremis_tensura:unbroken_wall");
        StoryConflictRule rule = StoryConflictRule.parse(JsonParser.parseString("{\"id\": \"hunt_against_wall\", "
                + "\"giant_stories\": [\"unbroken_wall\", \"king_of_the_hunt\"], \"scores\": {\"DAMAGE_DEALT\": 3}, "
                + "\"winner_authority\": 10}").getAsJsonObject());
        // The registry is replaced with this single rule, keyed by its id.
        StoryConflictRegistry.replace(Map.of(rule.id(), rule));
        // Refused with 0 while neither player has an equipped Giant Story.
        assertEquals(0, StoryConflictManager.adminStart(hunter, wall));
        equip(hunter, king);
        equip(wall, unbroken);

        StoryConflictManager.onCombatDamage(hunter, wall, 2.0F);
        // Damage from the hunter alone, followed by 201 ticks, does not start a conflict.
        closeFor(server, hunter, 201);
        assertFalse(StoryConflictManager.isActive(hunter));
        StoryConflictManager.onCombatDamage(wall, hunter, 2.0F);
        closeFor(server, hunter, 199);
        assertFalse(StoryConflictManager.isActive(hunter));
        // After the wall's return hit, 199 ticks leave the conflict inactive and one more starts
        // it, 200 in all.
        closeFor(server, hunter, 1);
        assertTrue(StoryConflictManager.isActive(wall));
        // A second start while one is running also returns 0.
        assertEquals(0, StoryConflictManager.adminStart(wall, hunter));
        StoryConflictManager.onStoryEvent(StoryEventContext.builder(StoryEventType.DAMAGE_DEALT, wall).build());
        StoryConflictManager.onStoryEvent(StoryEventContext.builder(StoryEventType.PLAYER_HEALED, hunter).build());
        // Only DAMAGE_DEALT scores, at 3, so the wall's event counts and the hunter's heal does
        // not; the hunter's own score is shown first.
        assertEquals("vs Wall • 0 : 3", StoryConflictManager.summary(hunter));
        StoryConflictManager.onDeath(hunter, wall);
        assertFalse(StoryConflictManager.isActive(wall));
        assertEquals("None", StoryConflictManager.summary(hunter));

        // Once the first conflict has ended by death, a new start succeeds with 1.
        assertEquals(1, StoryConflictManager.adminStart(wall, hunter));
        StoryConflictManager.onDeath(hunter, wall);
        // Two wins over the same rival still leave a single award of 10 Authority.
        assertEquals(10, PlayerStoryData.get(wall).authorityPoints(unbroken));
        assertEquals(2, PlayerStoryData.get(wall).counter("ConflictWins"));
        assertEquals(2, PlayerStoryData.get(hunter).counter("ConflictLosses"));
        assertEquals(2, PlayerStoryData.get(hunter).conflictHistory().size());
    }

    /** Ticks the server while the two stay side by side, the conflict check running for the given player. */
    private static void closeFor(MinecraftServer server, ServerPlayer player, int ticks) {
        // The manager's tick runs only at the two ends of the span; in between, only the server
        // ticks.
        StoryConflictManager.tick(player);
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
        StoryConflictManager.tick(player);
    }

    private static void equip(ServerPlayer player, ResourceLocation giant) {
        PlayerStoryData data = PlayerStoryData.get(player);
        data.awakenGiant(giant);
        data.setEquippedGiant(giant);
        data.save();
    }
}
