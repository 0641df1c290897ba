/*
 * Runs scripted sessions through Host.run, which takes commands in order and returns a transcript,
 * then checks fragments of that transcript with the shared has helper. Each test learns and
 * presses skills and grants energy with ep. It then uses tick to advance day time before status or
 * items reports the result. The expected strings pin positions, health, SHP and day time, so
 * changing a mechanic's numbers means updating these fragments.
 */
package com.jz.jeremistensura.event;

import static com.jz.jeremistensura.event.OneForAllLineageTest.has;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

/**
 * Tensura's spiritual damage, forced movement, Instant Transmission and dimension travel, NeoForge's experience drop,
 * mob griefing and crafting, as the host posts their events. Crafting counts toward the test Story "First Craft" (src/test/resources).
 */
class HostEventsTest {
    @Test
    void absoluteStillnessTurnsAsideMercilessSpiritualHitsUntilReleased() {
        // Each press of ocean_memory 3 toggles stillness. Bob's first merciless hold therefore
        // lands while the player is still, and his second lands after release. Day time reads 5 +
        // 20 = 25, then 45. SHP stays 20 while still and reads 15 only after release.
        String out = Host.run("spawn villager", "learn ocean_memory", "ep 100000", "join Bob",
                "as Bob learn tensura:spiritual_attack", "as Bob toggle tensura:spiritual_attack", "as Bob learn tensura:merciless",
                "tick 5", "hurt 19", "press ocean_memory 3", "as Bob hold tensura:merciless", "tick 20", "status",
                "press ocean_memory 3", "as Bob release tensura:merciless", "hurt 8", "as Bob hold tensura:merciless", "tick 20",
                "status");
        has(out, "SHP 20, day time 25\n[Host] Player (id 1): health 9.0/20.0", "SHP 15, day time 45\n[Host] Player (id 1): health 4.0/20.0");
    }

    @Test
    void gravityManipulationPullsAVillagerButNotAnAbsolutelyStillPlayer() {
        // Bob stands at 6.5 64 0.5 and pulls. The still Player must stay at 0.5 64.0 0.5 while the
        // villager ends at 3.3 64.0 1.6.
        String out = Host.run("learn ocean_memory", "ep 100000", "tick 5", "spawn villager", "press ocean_memory 3", "join Bob",
                "as Bob tp 6.5 64 0.5", "as Bob learn tensura:gravity_manipulation", "as Bob press tensura:gravity_manipulation",
                "status");
        has(out, "Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5", "villager (id 2): health 20.0/20.0 at 3.3 64.0 1.6");
    }

    @Test
    void spatialMotionCrossesTheHundredBlockBarrierOnlyForItsOwner() {
        // Bob joins without operator rights and presses first, yet he stays at 0.5 64.0 0.5. Only
        // the owner's later press moves eight blocks along z, to 0.5 64.0 8.5.
        String out = Host.run("learn inside_barrier", "learn tensura:spatial_motion", "ep 400000", "tick 5", "press inside_barrier 2",
                "join Bob deop", "as Bob learn tensura:spatial_motion", "as Bob press tensura:spatial_motion",
                "press tensura:spatial_motion", "status");
        has(out, "Player (id 1): health 20.0/20.0 at 0.5 64.0 8.5", "Bob (id 3): health 20.0/20.0 at 0.5 64.0 0.5");
    }

    @Test
    void anAbsolutelyStillPlayerCannotWarpHomeFromTheNebulaHeadquarters() {
        String out = Host.run("/jeremistensura admin nebula create \"Star Hall\" SH Player", "/nebula home", "learn ocean_memory",
                "learn tensura:spatial_motion", "ep 100000", "tick 5", "press ocean_memory 3", "press tensura:spatial_motion 1",
                "status", "press ocean_memory 3", "press tensura:spatial_motion 1", "status");
        // Each fragment joins a status line to the command that follows it. So the 2.5 position is
        // read while stillness holds, and the 0.5 position only after Stillness released.
        has(out, "> status\n[Host] MP 50000/50000, Aura 50000/50000, SHP 20, day time 5\n[Host] Player (id 1): health 20.0/20.0 at 2.5 64.0 0.5\n> press ocean_memory 3",
                "Stillness released.\n> press tensura:spatial_motion 1\n> status\n[Host] MP 50000/50000, Aura 50000/50000, SHP 20, day time 5\n"
                        + "[Host] Player (id 1): health 20.0/20.0 at 0.5 64.0 0.5");
    }

    @Test
    void aCreatedDaemonDropsNoExperienceWhileASpawnedOneDoes() {
        // The daemon made through dawn_of_creation must drop nothing. The spawned one, given tick
        // 20 first, leaves a 5-point orb.
        String out = Host.run("learn dawn_of_creation", "tick 5", "press dawn_of_creation", "click 2",
                "give ocean_grim_reaper_scythe", "select 1", "attack", "items", "spawn tensura:lesser_daemon", "tick 20", "attack",
                "items");
        has(out, "Attacked entity.tensura.lesser_daemon (dead)\n> items\n[Host] No dropped items nearby",
                "Attacked entity.tensura.lesser_daemon (dead)\n> items\n[Host] Experience orb: 5 at 0.5 64.0 2.5");
    }

    @Test
    void aMobBreaksABlockOutsideTheSubway() {
        String out = Host.run("spawn tensura:army_wasp", "setblock stone 3 64 0", "grief 3 64 0");
        has(out, "[Host] entity.tensura.army_wasp broke stone at 3 64 0");
    }

    @Test
    void craftingAnItemCompletesACraftingStory() {
        // The story messages are checked as one string with the craft line, so they must follow it
        // directly.
        String out = Host.run("/jeremistensura admin startpaidservice", "craft gold_block 2");
        has(out, "[Host] Crafted 2 Gold Block\nA forgotten fragment of your story has begun to take shape.\n[title] STORY ACQUIRED\n"
                + "[subtitle] First Craft");
    }
}
