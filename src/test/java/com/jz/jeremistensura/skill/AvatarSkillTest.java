/*
 * Drives the Avatar skill through scripted Host.run command lists and checks the combined
 * transcript with substring assertions, so each expected line only has to appear somewhere in the
 * output. The scripts create unconscious bodies, awaken one with a chosen appearance and a sealed
 * skill, order attacks, and kill or dismiss bodies to show the sealed skill coming back. Commands
 * are echoed as "> command" lines, so several assertions include them to pin which step produced a
 * message.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class AvatarSkillTest {
    @Test
    void avatarBodyTakesAConsciousnessAndASealedSkillThatReturnsWhenDismissed() {
        // The second "press avatar 0" hits the 60s cooldown. Mode 1 then opens the appearance
        // menu, "click 0" picks Player and "click 1" seals False Mirage. After that, "forget"
        // fails until the sneaking mode-1 press dissolves the body.
        String out = Host.run("learn avatar", "learn false_mirage", "learn stigma_armed_zone", "tick 5", "press avatar 0",
                "press avatar 0", "status", "press avatar 1", "click 0", "click 1", "press avatar 1", "forget false_mirage",
                "sneak on", "press avatar 1", "sneak off", "forget false_mirage");
        assertTrue(out.contains("An unconscious Avatar body takes shape."), out);
        assertTrue(out.contains("Avatar is on cooldown (60s)."), out);
        // The body stands two blocks ahead of the owner's 0.5 64 0.5, and its id 2 follows the
        // player's id 1.
        assertTrue(out.contains("entity.jeremis_tensura.avatar (id 2): health 20.0/20.0 at 0.5 64.0 2.5"), out);
        assertTrue(out.contains("  0. Player - Appearance"), out);
        // The trailing ">" pins that the seal menu ends after False Mirage, so the learned Stigma
        // Armed Zone is not offered.
        assertTrue(out.contains("  0. Seal nothing\n  1. False Mirage - jeremis_tensura:false_mirage\n>"), out);
        assertTrue(out.contains("Player awakens as your loyal Avatar, holding False Mirage."), out);
        assertTrue(out.contains("Look at one of your unconscious Avatar bodies."), out);
        assertTrue(out.contains("Could not forget jeremis_tensura:false_mirage."), out);
        assertTrue(out.contains("False Mirage returned from your Avatar.\n[action bar] Your Avatar dissolves."), out);
        assertTrue(out.contains("Forgot jeremis_tensura:false_mirage."), out);
    }

    @Test
    void loyalAvatarsAttackTheCreatureTheirOwnerOrders() {
        String out = Host.run("ep 100000", "learn avatar", "learn judgement", "tick 5", "press avatar 0", "press avatar 2",
                "press avatar 1", "click 0", "click 0", "press judgement 3", "spawn villager", "press avatar 2");
        assertTrue(out.contains("press avatar 2\n[action bar] Look at the creature your Avatars should attack."), out);
        assertTrue(out.contains("Player awakens as your loyal Avatar."), out);
        assertTrue(out.contains("1 Avatar(s) attack entity.minecraft.villager."), out);
    }

    @Test
    void theSealedSkillReturnsWhenTheAvatarOrItsOwnerDies() {
        String out = Host.run("learn avatar", "learn false_mirage", "tick 5", "press avatar 0", "press avatar 1", "click 0",
                "click 1", "kill", "forget false_mirage");
        // The awakened body took the Player appearance, so its death is reported under that name,
        // and the later forget succeeding shows the skill came back.
        assertTrue(out.contains("Player died\n[Host] Killed Player (dead)"), out);
        assertTrue(out.contains("Forgot jeremis_tensura:false_mirage."), out);
        out = Host.run("learn avatar", "learn false_mirage", "tick 5", "press avatar 0", "press avatar 1", "click 0",
                "click 1", "die", "status", "forget false_mirage");
        assertTrue(out.contains("False Mirage returned from your Avatar.\n[Host] Player respawned"), out);
        assertTrue(!out.contains("avatar (id"), out);
        assertTrue(out.contains("Forgot jeremis_tensura:false_mirage."), out);
    }

    @Test
    void haremNeedsMasteryAndThenItsCooldown() {
        String out = Host.run("learn avatar", "tick 5", "press avatar 3", "mastery avatar", "press avatar 3", "press avatar 3",
                "status");
        assertTrue(out.contains("Harem awakens when Avatar is mastered."), out);
        assertTrue(out.contains("Harem: 6 bodies answer your call."), out);
        assertTrue(out.contains("Harem is ready in 120s."), out);
        // The player holds id 1, so the six new bodies take ids 2 through 7.
        assertTrue(out.contains("avatar (id 7)"), out);
    }
}
