/*
 * Walks Disaster of Questions through each refusal, one answered question, its cooldown and a
 * repeat on the same villager.
 */
package com.jz.jeremistensura.skill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class DisasterOfQuestionsSkillTest {
    @Test
    void aQuestionAnsweredByAVillagerBreaksASealOnceAndRefusesWhoCannotAnswer() {
        // Status lines in the other tests show maximum MP at half the EP, so 40000 EP gives 20000,
        // below the 25000 a question costs. The 2400-tick wait outlasts the 120s cooldown, so the
        // last press reaches the already-answered check.
        String out = Host.run("ep 40000", "learn disaster_of_questions", "tick 5", "press disaster_of_questions",
                "spawn iron_golem", "press disaster_of_questions", "kill", "spawn villager", "press disaster_of_questions",
                "ep 1000000", "press disaster_of_questions", "press disaster_of_questions", "tick 2400",
                "press disaster_of_questions");
        assertTrue(out.contains("No one is there to answer."), out);
        assertTrue(out.contains("That entity cannot answer your questions."), out);
        assertTrue(out.contains("Not enough Magicules. A question costs 25,000 MP."), out);
        assertTrue(out.contains("You ask entity.minecraft.villager: "), out);
        assertTrue(out.contains("entity.minecraft.villager answers. A seal breaks (1/20)."), out);
        assertTrue(out.contains("Disaster Of Questions is on cooldown (120s)."), out);
        assertTrue(out.contains("This existence has already answered."), out);
    }
}
