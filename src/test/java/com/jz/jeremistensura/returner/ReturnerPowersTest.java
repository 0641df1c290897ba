/*
 * Tests the Returner's powers: designating and summoning a Holy Weapon, questions that break seals
 * up to the Disaster of Questions, death restoring seals, and instruction books and knowledge
 * fragments. RETURN finishes the campaign and returns, which several powers need, and
 * acceptedUnder supplies config overrides for costs, cooldowns, duration and the magic pool.
 */
package com.jz.jeremistensura.returner;

import static com.jz.jeremistensura.returner.ReturnerHost.ACCEPT;
import static com.jz.jeremistensura.returner.ReturnerHost.ADMIN;
import static com.jz.jeremistensura.returner.ReturnerHost.accepted;
import static com.jz.jeremistensura.returner.ReturnerHost.acceptedUnder;
import static com.jz.jeremistensura.returner.ReturnerHost.sees;
import static com.jz.jeremistensura.returner.ReturnerHost.seesInOrder;

import com.jz.jeremistensura.Host;

import org.junit.jupiter.api.Test;

class ReturnerPowersTest {
    /**
     * The boss objective, the return command and click 0 confirming the menu; tests spread these
     * three lines into their scripts in this order.
     */
    private static final String[] RETURN = {ADMIN + "completeobjective Player boss",
            "/jeremistensura returner return", "click 0"};

    @Test
    void holyWeaponIsDesignatedBoundAndSummoned() throws Exception {
        // Sneak plus mode 2 designates the held sword, and slot 0 still holds it after death.
        // After returning and breaking 5 seals, mode 4 summons it, and with summon_duration = 1 it
        // has gone back by the select 25 ticks later.
        String out = acceptedUnder("[holy_weapon]\nsummon_cost = 0.0\nsummon_duration = 1\n", "give iron_sword", "tick 5",
                "sneak on", "press returner 2", "sneak off", "die", "tick 20", "select 0", RETURN[0], RETURN[1], RETURN[2],
                ADMIN + "breakseal Player 5", "press returner 4", "select 0", "tick 25", "select 0");
        sees(out, "Iron Sword became your Holy Weapon. It is soulbound", "Holding 1 Iron Sword",
                "[action bar] The summoned Holy Weapon returned to the vault.");
        // The sword is also held earlier, so ordering against the press ties this hold to the
        // summon; seesInOrder compares with the last occurrence.
        seesInOrder(out, "press returner 4", "Holding 1 Iron Sword");
        seesInOrder(out, "returned to the vault.", "Holding 0 Air");
    }

    @Test
    void holyWeaponRefusesWrongHandsRepeatsLockedSummonsAndMissingMagicules() {
        // Each press meets one gate in turn: an empty hand, success, a second designation, fewer
        // than 5 seals before and after returning, and with the default cost, 150.0k MP.
        String out = accepted("tick 5", "sneak on", "press returner 2", "give iron_sword", "press returner 2", "press returner 2",
                "sneak off", "press returner 4", RETURN[0], RETURN[1], RETURN[2], "press returner 4",
                ADMIN + "breakseal Player 5", "press returner 4");
        sees(out, "Hold a damageable weapon or tool in your main hand.",
                "Iron Sword became your Holy Weapon.", "This journey already has a designated Holy Weapon.",
                "Summon Holy Weapon unlocks after 5 seals are broken.", "Returner requires 150.0k MP.");
    }

    @Test
    void answeredQuestionsBreakSealsUntilTheDisasterOfQuestions() throws Exception {
        // After returning, the villager answers once and a second press in the same cycle is
        // refused. Admin breaks add 14 for 15 in all, Red Fire Cannon's maximum, then 5 more for
        // 20, which awakens the Disaster.
        String out = acceptedUnder("[questions]\ncost = 0.0\ncooldown = 0\n", RETURN[0], RETURN[1], RETURN[2],
                "spawn villager", "tick 5", "press returner 3", "press returner 3",
                ADMIN + "breakseal Player 14", ADMIN + "breakseal Player 5");
        sees(out, "<entity.minecraft.villager> ", "A Returnee Seal has been released. Broken: 1/20 • Remaining: 19.",
                "This existence has already answered during the current cycle.",
                "Fifteen Returnee Seals have broken. Red Fire Cannon reached maximum mastery.",
                "Twenty Returnee Seals have been broken. The Disaster of Questions has awakened");
    }

    @Test
    void questionsNeedASealedReturnerAnAnsweringTargetAndMagicules() {
        // No offer is accepted, so before setphase there is no seal a question can break; then
        // nothing is in sight, an iron golem cannot answer, and a villager leaves only the 25.0k
        // MP cost.
        String out = Host.run("learn returner", "tick 5", "press returner 3",
                ADMIN + "setphase Player sealed_returner", "press returner 3", "spawn iron_golem",
                "press returner 3", "kill", "spawn villager", "press returner 3");
        sees(out, "There are no remaining seals that a question can break.", "No eligible answering entity is in sight.",
                "That entity cannot answer Returner's questions.", "Returner requires 25.0k MP.");
    }

    @Test
    void deathRestoresSealsUnlessTheDisasterOfQuestionsHasAwakened() {
        // Three broken seals reset to 0/20 on death. Breaking 20 awakens the Disaster, the extra
        // breakseal fails, and the second death leaves 20/20.
        String out = Host.run(ADMIN + "setphase Player sealed_returner",
                ADMIN + "breakseal Player 3", "die", "/jeremistensura returner",
                ADMIN + "breakseal Player 20", ADMIN + "breakseal Player", "die",
                "/jeremistensura returner");
        seesInOrder(out, "Death restored all twenty seals.", "Broken Seals - 0/20");
        seesInOrder(out, "Returner command failed.", "Phase - Disaster of questions");
        seesInOrder(out, "Returner command failed.", "Broken Seals - 20/20");
    }

    @Test
    void instructionBooksTeachAndKnowledgeFragmentsFeedTheReturner() throws Exception {
        // The pool holds one spell, so the book must teach it. Six fragments cover one plain use
        // and the five that a sneak use reforms into a new book.
        String out = acceptedUnder("[instruction_books]\nmagic_pool = [\"tensura:water_manipulation\"]\n",
                "give returner_magic_instruction_book", "use", "give returner_knowledge_fragment 6", "use", "sneak on", "use");
        sees(out, "The manual taught Water Manipulation.", "[action bar] Otherworld knowledge became Returner mastery.",
                "[action bar] Five fragments reformed into a fresh Otherworld instruction book.");
    }

    @Test
    void booksAndFragmentsAnswerOnlyAReturnerAtWork() {
        // Fragments used before the offer fail outright; after leaving the cell the manual is
        // refused, and four fragments are one short of a reroll.
        String out = Host.run("give returner_knowledge_fragment 4", "select 1", "use", ACCEPT[0], ACCEPT[1], ACCEPT[2],
                ADMIN + "leave", "give returner_battlewill_manual", "use",
                "give returner_knowledge_fragment 4", "select 0", "sneak on", "use");
        sees(out, "Used Returner Knowledge Fragment: FAIL",
                "Otherworld instruction books only answer their Returner inside the owner's cell.",
                "Five Otherworld Knowledge Fragments are required to reroll an instruction book.");
    }
}
