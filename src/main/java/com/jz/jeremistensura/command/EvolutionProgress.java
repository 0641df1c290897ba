/*
 * Builds a chat checklist that tells a player how close they are to each of this mod's skill
 * evolutions. `show` normalizes the typed name and dispatches it to one routine per evolution
 * line. Each routine first asks `alreadyEvolved` whether the player holds the target skill or a
 * later stage. If not, it gathers possession, mastery, EP, awakening status and per-skill counters
 * into `Requirement` records through `req` and `progress`. `report` prints them and returns 1 only
 * when every requirement is complete, and 0 otherwise. All methods are static and keep no state
 * between calls; every figure is read fresh from the player, their skills and their storages.
 */
package com.jz.jeremistensura.command;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.rule.RuleManager;
import com.jz.jeremistensura.skill.BeastTamerSkill;
import com.jz.jeremistensura.skill.CollectorSkill;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.JudgementManager;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.StabSkill;
import com.jz.jeremistensura.skill.SwordRepetitionSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder; the private constructor means it is never instantiated.
 */
public final class EvolutionProgress {
    private EvolutionProgress() {}

    /**
     * Returns 1 when every listed condition is met and 0 when one is not. It returns -1 when the
     * key matches no line and no skill in the mod's registry, in which case nothing is sent. For
     * example, " Made In Heaven " normalizes to "made_in_heaven" and reaches `accelerationLine`.
     * Aliases let the base skill, the target skill or the target's full title all open the same
     * checklist.
     */
    public static int show(ServerPlayer player, String input) {
        String key = normalize(input);
        return switch(key) {
            case "survivor" -> survivorToAdaptor(player);
            case "adaptor", "sword_divergent_sila_divine_general_of_adaption" -> adaptorToDivineGeneral(player);
            case "observer" -> observerToReader(player);
            // These keys send no message at all and return -2, unlike the -1 an unknown name
            // gives.
            case "reader", "oldest", "the_oldest_dream" -> -2;
            case "collector" -> collectorMilestone(player);
            case "avatar" -> nonEvolvingSkill(player, ModSkills.AVATAR.get(), "Avatar");
            case "empty_domain" -> emptyDomainUnlock(player);
            case "sword_repetition", "sword_perfection" -> swordRepetitionToPerfection(player);
            case "false_mirage", "prideful_mirrage" -> falseMirageLine(player, key);
            case "sovereign_of_the_false_crown", "sovereign" -> prideToSovereign(player);
            // The full Chronos title is collapsed to "chronos" so that `worldLine`'s branch test
            // recognizes it; "the_world" passes through unchanged.
            case "the_world", "chronos", "chronos_lord_of_stopped_time" -> worldLine(player, key.equals("chronos_lord_of_stopped_time") ? "chronos" : key);
            case "the_world_over_heaven", "the_world_over_heaven_king_of_temporal_dominion" -> chronosToOverHeaven(player);
            // Same collapsing as the world line, so the full Made in Heaven title takes the
            // "made_in_heaven" branch.
            case "heavenly_acceleration", "made_in_heaven", "made_in_heaven_lord_of_acceleration" -> accelerationLine(player, key.equals("made_in_heaven_lord_of_acceleration") ? "made_in_heaven" : key);
            case "new_heaven", "new_heaven_king_of_universal_acceleration" -> madeInHeavenToNewHeaven(player);
            case "stab", "world_after_the_fall" -> stabToWorldAfterFall(player);
            case "beast_tamer", "disaster_of_floods" -> beastTamerToFloods(player);
            case "returner", "disaster_of_questions" -> returnerToQuestions(player);
            case "evil_kitchen", "shrine_of_the_fallen", "shrine_of_the_fallen_king" -> kitchenToShrine(player);
            case "equivalent_exchange", "janus", "janus_lord_of_exchange" -> exchangeToJanus(player);
            case "divine_blessing", "od_laguna", "od_laguna_lord_of_divine_protection" -> blessingToOdLaguna(player);
            case "deadly_sentencing", "divine_law", "judgement_lord_of_divine_law" -> deadlyToDivine(player);
            case "judgement", "last_judgement", "last_judgement_lord_of_consequence" -> judgementToLast(player);
            case "rulebook", "the_law", "the_law_lord_of_commandments" -> rulebookToLaw(player);
            case "restless_gambler", "jackpot_fever", "jackpot_fever_lord_of_fortune" -> gamblerToJackpot(player);
            // Anything unmatched is looked up as a skill id in the mod's namespace and, if found,
            // given a simple possession check.
            default -> registeredSkillStatus(player, key);
        };
    }

    /**
     * Adaptor's own next stage is passed to `alreadyEvolved` as well, so a player who has already
     * moved past Adaptor is still told this step is done.
     */
    private static int survivorToAdaptor(ServerPlayer p) {
        int done = alreadyEvolved(p, "Survivor → Adaptor", ModSkills.ADAPTOR.get(), ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get());
        // A non-negative result means `alreadyEvolved` has already sent its one-line report, so
        // the checklist below is skipped. Every line method repeats this guard.
        if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, UniqueSkills.SURVIVOR.get());
        return report(p, "Survivor → Adaptor", req("Possess Survivor", s.isPresent(), present(s)), req("Master Survivor", mastered(s, p), mastery(s)));
    }

    /**
     * Requires Adaptor held and mastered, at least 2,000,000 max EP and True Demon Lord status; a
     * True Hero does not satisfy this line.
     */
    private static int adaptorToDivineGeneral(ServerPlayer p) {
        int done = alreadyEvolved(p, "Adaptor → Sword Divergent Sila, Divine General of Adaption", ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get());
        if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.ADAPTOR.get());
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        return report(p, "Adaptor → Sword Divergent Sila, Divine General of Adaption",
                req("Possess Adaptor", s.isPresent(), present(s)), req("Master Adaptor", mastered(s, p), mastery(s)),
                progress("Reach 2,000,000 EP", EnergyHelper.getMaxEP(p), 2_000_000),
                req("Become a True Demon Lord", ex.isTrueDemonLord(), ex.isTrueDemonLord() ? "complete" : "incomplete"));
    }

    /**
     * The swing counter is listed first because it is how Sword Repetition itself is obtained. It
     * still counts toward readiness even after the skill is held.
     */
    private static int swordRepetitionToPerfection(ServerPlayer p) {
        int done = alreadyEvolved(p, "Sword Repetition → Sword Perfection", ModSkills.SWORD_PERFECTION.get());
        if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.SWORD_REPETITION.get());
        return report(p, "Sword Repetition → Sword Perfection",
                progress("Swing a sword 1,000 times to obtain Sword Repetition", SwordRepetitionSkill.swordUses(p), 1_000),
                req("Possess Sword Repetition", s.isPresent(), present(s)), req("Master Sword Repetition", mastered(s, p), mastery(s)));
    }

    /**
     * Has no skill-possession requirement: it checks only the scenario count and 250,000 max EP.
     */
    private static int emptyDomainUnlock(ServerPlayer p) {
        int done = alreadyEvolved(p, "Empty Domain — learning progress", ModSkills.EMPTY_DOMAIN.get());
        if (done >= 0) return done;
        // Reads the scenario count from the "PlayerPersisted" compound in the player's persistent
        // NBT. A missing compound yields 0 here, and a missing key inside it reads as 0 by the
        // usual NBT getter behaviour.
        int scenarios = p.getPersistentData().contains("PlayerPersisted") ? p.getPersistentData().getCompound("PlayerPersisted").getInt("JeremisDomainSPlusScenarioCompletions") : 0;
        return report(p, "Empty Domain — learning progress",
                progress("Complete five S-grade or higher scenarios", scenarios, 5),
                progress("Reach 250,000 EP", EnergyHelper.getMaxEP(p), 250_000));
    }

    /**
     * Holding either Reader or The Oldest Dream counts as already evolved.
     */
    private static int observerToReader(ServerPlayer p) {
        int done = alreadyEvolved(p, "Observer → Reader", ModSkills.READER.get(), ModSkills.THE_OLDEST_DREAM.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> s = SkillAPI.getSkillsFrom(p).getSkill(UniqueSkills.OBSERVER.get());
        // Counts distinct enchanted item kinds across the whole inventory; duplicates of the same
        // item count once, and the condition passes at 5 or more.
        int enchanted = distinctEnchantedTypes(p);
        return report(p, "Observer → Reader", req("Possess Observer", s.isPresent(), present(s)), req("Master Observer", mastered(s, p), mastery(s)),
                req("Carry 5 distinct enchanted item types", enchanted >= 5, enchanted + "/5"));
    }

    /**
     * Collector has no target skill, so there is no `alreadyEvolved` check. The result of `report`
     * is discarded and this always returns 0, even when every listed condition is met.
     */
    private static int collectorMilestone(ServerPlayer p) {
        Optional<ManasSkillInstance> s = skill(p, ModSkills.COLLECTOR.get());
        // Falls back to 0 collected abilities when Collector is not held.
        int obtained = s.map(CollectorSkill::getObtainedCount).orElse(0);
        report(p, "Collector progression (no evolution registered)",
                req("Possess Collector", s.isPresent(), present(s)), req("Master Collector", mastered(s, p), mastery(s)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(p), 1_500_000),
                progress("Collect 25 abilities", obtained, 25));
        p.sendSystemMessage(Component.literal("Collector tracks this groundwork, but it has no registered evolution in this version.").withStyle(ChatFormatting.YELLOW));
        return 0;
    }

    /**
     * With the "prideful_mirrage" key, a holder of Prideful Mirrage is sent to the next stage's
     * checklist. Otherwise both keys end at the False Mirage checklist. With "false_mirage",
     * holding either later stage short-circuits as already evolved.
     */
    private static int falseMirageLine(ServerPlayer p, String key) {
        if (key.equals("prideful_mirrage")) {
            int done = alreadyEvolved(p, "Prideful Mirrage → Sovereign of the False Crown", ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get());
            if (done >= 0) return done;
            // `prideToSovereign` repeats the Sovereign check already made just above, so only its
            // checklist branch can run here.
            if (skill(p, ModSkills.PRIDEFUL_MIRRAGE.get()).isPresent()) return prideToSovereign(p);
        } else {
            int done = alreadyEvolved(p, "False Mirage → Prideful Mirrage", ModSkills.PRIDEFUL_MIRRAGE.get(), ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get());
            if (done >= 0) return done;
        }
        // Reached by "false_mirage", or by "prideful_mirrage" when the player holds neither
        // Prideful Mirrage nor Sovereign.
        Optional<ManasSkillInstance> s = skill(p, ModSkills.FALSE_MIRAGE.get());
        return report(p, "False Mirage → Prideful Mirrage", req("Possess False Mirage", s.isPresent(), present(s)), req("Master False Mirage", mastered(s, p), mastery(s)));
    }

    /**
     * Awakening is satisfied by either True Hero or True Demon Lord. The natural-20 count comes
     * from the Prideful Mirrage instance and is 0 when the skill is absent.
     */
    private static int prideToSovereign(ServerPlayer p) {
        int done = alreadyEvolved(p, "Prideful Mirrage → Sovereign of the False Crown", ModSkills.SOVEREIGN_OF_THE_FALSE_CROWN.get());
        if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.PRIDEFUL_MIRRAGE.get());
        IExistence ex = TensuraStorages.getExistenceFrom(p);
        boolean awakened = ex.isTrueHero() || ex.isTrueDemonLord();
        int nat20 = s.map(PridefulMirrageSkill::getNaturalTwentyCount).orElse(0);
        return report(p, "Prideful Mirrage → Sovereign of the False Crown",
                req("Possess Prideful Mirrage", s.isPresent(), present(s)), req("Master Prideful Mirrage", mastered(s, p), mastery(s)),
                req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"),
                progress("Roll three natural 20s", nat20, 3));
    }

    /**
     * Mirrors `falseMirageLine`: "chronos" jumps to the Over Heaven checklist when Chronos is
     * held. Otherwise the player sees the The World → Chronos checklist.
     */
    private static int worldLine(ServerPlayer p, String key) {
        if (key.equals("chronos")) {
            int done = alreadyEvolved(p, "Chronos → The World Over Heaven, King of Temporal Dominion", ModSkills.THE_WORLD_OVER_HEAVEN.get());
            if (done >= 0) return done;
            if (skill(p, ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get()).isPresent()) return chronosToOverHeaven(p);
        } else { int done = alreadyEvolved(p, "The World → Chronos, Lord of Stopped Time", ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get(), ModSkills.THE_WORLD_OVER_HEAVEN.get()); if (done >= 0) return done; }
        // The true flag makes `basicAwakened` add the True Hero or True Demon Lord requirement on
        // top of possession, mastery and 2,000,000 EP.
        return basicAwakened(p, "The World → Chronos, Lord of Stopped Time", ModSkills.THE_WORLD.get(), 2_000_000, true);
    }

    /**
     * The final stage asks for 8,000,000 EP but passes false, so no awakening requirement is
     * listed.
     */
    private static int chronosToOverHeaven(ServerPlayer p) {
        int done = alreadyEvolved(p, "Chronos → The World Over Heaven, King of Temporal Dominion", ModSkills.THE_WORLD_OVER_HEAVEN.get()); if (done >= 0) return done;
        return basicAwakened(p, "Chronos → The World Over Heaven, King of Temporal Dominion", ModSkills.CHRONOS_LORD_OF_STOPPED_TIME.get(), 8_000_000, false);
    }

    /**
     * Same two-step structure as `worldLine`, for the acceleration skills.
     */
    private static int accelerationLine(ServerPlayer p, String key) {
        if (key.equals("made_in_heaven")) {
            int done = alreadyEvolved(p, "Made in Heaven → New Heaven, King of Universal Acceleration", ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get());
            if (done >= 0) return done;
            if (skill(p, ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get()).isPresent()) return madeInHeavenToNewHeaven(p);
        } else { int done = alreadyEvolved(p, "Heavenly Acceleration → Made in Heaven, Lord of Acceleration", ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get(), ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()); if (done >= 0) return done; }
        return basicAwakened(p, "Heavenly Acceleration → Made in Heaven, Lord of Acceleration", ModSkills.HEAVENLY_ACCELERATION.get(), 2_000_000, true);
    }

    /**
     * Like `chronosToOverHeaven`: 8,000,000 EP, with no awakening condition listed.
     */
    private static int madeInHeavenToNewHeaven(ServerPlayer p) {
        int done = alreadyEvolved(p, "Made in Heaven → New Heaven, King of Universal Acceleration", ModSkills.NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION.get()); if (done >= 0) return done;
        return basicAwakened(p, "Made in Heaven → New Heaven, King of Universal Acceleration", ModSkills.MADE_IN_HEAVEN_LORD_OF_ACCELERATION.get(), 8_000_000, false);
    }

    /**
     * The Stab counters are read from the skill instance itself, so each falls back to 0 when Stab
     * is not held. Finishing a single boss is enough for the last condition.
     */
    private static int stabToWorldAfterFall(ServerPlayer p) {
        int done = alreadyEvolved(p, "Stab → The World After the Fall", ModSkills.WORLD_AFTER_THE_FALL.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> opt = skill(p, ModSkills.STAB.get()); ManasSkillInstance s = opt.orElse(null);
        return report(p, "Stab → The World After the Fall", req("Possess Stab", opt.isPresent(), present(opt)), req("Master Stab", mastered(opt, p), mastery(opt)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(p), 1_500_000),
                progress("Use Weak Stab 50 times", s == null ? 0 : StabSkill.getWeakUses(s), 50),
                progress("Land 25 Weak Stab hits", s == null ? 0 : StabSkill.getWeakHits(s), 25),
                progress("Land 50 normal Stab hits", s == null ? 0 : StabSkill.getNormalHits(s), 50),
                progress("Defeat 100 entities with Stab", s == null ? 0 : StabSkill.getKills(s), 100),
                progress("Reach 20 stacks twenty times", s == null ? 0 : StabSkill.getTwentyStacksReached(s), 20),
                progress("Land 50 glow-state hits", s == null ? 0 : StabSkill.getGlowHits(s), 50),
                progress("Finish a boss", s == null ? 0 : StabSkill.getBossFinisherCount(s), 1));
    }

    /**
     * The MP requirement uses current magicule, not max EP, because the label says the amount is
     * spent on evolution.
     */
    private static int beastTamerToFloods(ServerPlayer p) {
        int done = alreadyEvolved(p, "Beast Tamer → Disaster of Floods", ModSkills.DISASTER_OF_FLOODS.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.BEAST_TAMER.get()); double mp = TensuraStorages.getExistenceFrom(p).getMagicule();
        boolean beast = BeastTamerSkill.hasMillionEpBeast(p);
        return report(p, "Beast Tamer → Disaster of Floods", req("Possess Beast Tamer", s.isPresent(), present(s)), req("Master Beast Tamer", mastered(s, p), mastery(s)),
                req("Tame a beast with at least 1,000,000 EP", beast, beast ? "complete" : "incomplete"),
                progress("Hold 2,000,000 current MP (spent on evolution)", mp, 2_000_000));
    }

    /**
     * Two skills must both be held and mastered. Seals and the holy-weapon flag come from
     * `ReturnerData` attached to the player.
     */
    private static int returnerToQuestions(ServerPlayer p) {
        int done = alreadyEvolved(p, "Returner + Red Fire Cannon → Disaster of Questions", ModSkills.DISASTER_OF_QUESTIONS.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> r = skill(p, ModSkills.RETURNER.get()); Optional<ManasSkillInstance> cannon = skill(p, ModSkills.RED_FIRE_CANNON.get());
        // The Holy Weapon counts as active while the stored "SummonedWeaponUntil" game time is
        // still later than the level's current game time.
        com.jz.jeremistensura.returner.ReturnerData rd = com.jz.jeremistensura.returner.ReturnerData.get(p); int seals = rd.brokenSeals(); boolean holy = rd.tag().getLong("SummonedWeaponUntil") > p.level().getGameTime(); double mp = TensuraStorages.getExistenceFrom(p).getMagicule();
        return report(p, "Returner + Red Fire Cannon → Disaster of Questions",
                req("Possess Returner", r.isPresent(), present(r)), req("Master Returner", mastered(r, p), mastery(r)),
                req("Possess Red Fire Cannon", cannon.isPresent(), present(cannon)), req("Master Red Fire Cannon", mastered(cannon, p), mastery(cannon)),
                progress("Break 20 seals", seals, 20), req("Have an active Holy Weapon", holy, holy ? "active" : "inactive"),
                progress("Hold 1,700,000 current MP (spent on evolution)", mp, 1_700_000));
    }

    /**
     * Requires True Demon Lord specifically, plus the human-kill tally kept in the player's
     * existence storage.
     */
    private static int kitchenToShrine(ServerPlayer p) {
        int done = alreadyEvolved(p, "Evil Kitchen → Shrine of the Fallen King", ModSkills.SHRINE_OF_THE_FALLEN.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.EVIL_KITCHEN.get()); IExistence ex = TensuraStorages.getExistenceFrom(p);
        return report(p, "Evil Kitchen → Shrine of the Fallen King", req("Possess Evil Kitchen", s.isPresent(), present(s)), req("Master Evil Kitchen", mastered(s, p), mastery(s)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(p), 1_500_000), req("Become a True Demon Lord", ex.isTrueDemonLord(), ex.isTrueDemonLord() ? "complete" : "incomplete"),
                progress("Defeat 1,000 humans", ex.getHumanKill(), 1_000));
    }

    /**
     * The distinct-exchange count is held on the skill instance and reads 0 without it.
     */
    private static int exchangeToJanus(ServerPlayer p) {
        int done = alreadyEvolved(p, "Equivalent Exchange → Janus, Lord of Exchange", ModSkills.JANUS_LORD_OF_EXCHANGE.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.EQUIVALENT_EXCHANGE.get()); IExistence ex = TensuraStorages.getExistenceFrom(p);
        boolean awakened = ex.isTrueHero() || ex.isTrueDemonLord(); int count = s.map(EquivalentExchangeSkill::getDistinctExchangeCount).orElse(0);
        return report(p, "Equivalent Exchange → Janus, Lord of Exchange", req("Possess Equivalent Exchange", s.isPresent(), present(s)), req("Master Equivalent Exchange", mastered(s, p), mastery(s)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(p), 1_500_000), req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"),
                progress("Exchange with 20 distinct entities", count, 20));
    }

    /**
     * Requires True Hero specifically. Both counters are read from the Divine Blessing instance
     * and fall back to 0 when it is absent.
     */
    private static int blessingToOdLaguna(ServerPlayer p) {
        int done = alreadyEvolved(p, "Divine Blessing → Od Laguna, Lord of Divine Protection", ModSkills.OD_LAGUNA_LORD_OF_DIVINE_PROTECTION.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.DIVINE_BLESSING.get()); ManasSkillInstance i = s.orElse(null); IExistence ex = TensuraStorages.getExistenceFrom(p);
        return report(p, "Divine Blessing → Od Laguna, Lord of Divine Protection", req("Possess Divine Blessing", s.isPresent(), present(s)), req("Master Divine Blessing", mastered(s, p), mastery(s)),
                progress("Reach 2,000,000 EP", EnergyHelper.getMaxEP(p), 2_000_000), req("Become a True Hero", ex.isTrueHero(), ex.isTrueHero() ? "complete" : "incomplete"),
                progress("Defeat 20 Demon Lord Seeds", i == null ? 0 : DivineBlessingSkill.getDemonLordSeedKillCount(i), 20),
                progress("Survive 50 fatal attacks", i == null ? 0 : DivineBlessingSkill.getFatalSurvivalCount(i), 50));
    }

    /**
     * The trial statistics are queried from `DeadlySentencingManager` by player rather than from
     * the skill instance, so they are shown even without the skill.
     */
    private static int deadlyToDivine(ServerPlayer p) {
        int done = alreadyEvolved(p, "Deadly Sentencing → Judgement, Lord of Divine Law", ModSkills.DIVINE_LAW.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.DEADLY_SENTENCING.get()); double mp = TensuraStorages.getExistenceFrom(p).getMagicule();
        return report(p, "Deadly Sentencing → Judgement, Lord of Divine Law", req("Possess Deadly Sentencing", s.isPresent(), present(s)), req("Master Deadly Sentencing", mastered(s, p), mastery(s)),
                progress("Reach 2,500,000 EP", EnergyHelper.getMaxEP(p), 2_500_000),
                progress("Return 25 guilty verdicts", DeadlySentencingManager.guiltyVerdicts(p), 25),
                progress("Issue Death Penalty in five trials", DeadlySentencingManager.deathPenaltyTrials(p), 5),
                progress("Fulfil three Executioner's Sword sentences", DeadlySentencingManager.fulfilledExecutions(p), 3),
                progress("Win three Deadly Sentencing domain clashes", DeadlySentencingManager.deadlyClashWins(p), 3),
                progress("Hold 2,000,000 current MP (spent on evolution)", mp, 2_000_000));
    }

    /**
     * The dodge count comes from `JudgementManager` per player. MP here is current magicule, as in
     * the other spent-on-evolution lines.
     */
    private static int judgementToLast(ServerPlayer p) {
        int done = alreadyEvolved(p, "Judgement → Last Judgement, Lord of Consequence", ModSkills.LAST_JUDGEMENT_LORD_OF_CONSEQUENCE.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.JUDGEMENT.get()); double mp = TensuraStorages.getExistenceFrom(p).getMagicule();
        int perfectDodges = JudgementManager.lethalPerfectDodges(p);
        return report(p, "Judgement → Last Judgement, Lord of Consequence", req("Possess Judgement", s.isPresent(), present(s)), req("Master Judgement", mastered(s, p), mastery(s)),
                progress("Reach 3,000,000 EP", EnergyHelper.getMaxEP(p), 3_000_000),
                progress("Survive 10 lethal attacks through a perfect Dodge", perfectDodges, 10),
                progress("Hold 2,500,000 current MP (spent on evolution)", mp, 2_500_000));
    }

    /**
     * The instance, or null when Rulebook is absent, is handed to `RuleManager` as is, unlike the
     * Stab and Divine Blessing lines, which substitute 0 themselves.
     */
    private static int rulebookToLaw(ServerPlayer p) {
        int done = alreadyEvolved(p, "Rulebook → The Law, Lord of Commandments", ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.RULEBOOK.get()); ManasSkillInstance i = s.orElse(null); IExistence ex = TensuraStorages.getExistenceFrom(p);
        boolean awakened = ex.isTrueHero() || ex.isTrueDemonLord();
        return report(p, "Rulebook → The Law, Lord of Commandments", req("Possess Rulebook", s.isPresent(), present(s)), req("Master Rulebook", mastered(s, p), mastery(s)),
                progress("Reach 2,000,000 EP", EnergyHelper.getMaxEP(p), 2_000_000), req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"),
                progress("Apply 500 rules", RuleManager.rulesApplied(i), 500), progress("Punish 250 violations", RuleManager.violationsPunished(i), 250),
                progress("Defeat 50 entities through rules", RuleManager.ruleKills(i), 50), progress("Maintain five simultaneous rules", RuleManager.maxSimultaneous(i), 5),
                req("Complete a battle without directly attacking", RuleManager.cleanBattle(i), RuleManager.cleanBattle(i) ? "complete" : "incomplete"));
    }

    /**
     * The instance, or null, goes straight to `RestlessGamblerSkill` for the jackpot count and the
     * two one-time flags.
     */
    private static int gamblerToJackpot(ServerPlayer p) {
        int done = alreadyEvolved(p, "Restless Gambler → Jackpot Fever, Lord of Fortune", ModSkills.JACKPOT_FEVER_LORD_OF_FORTUNE.get()); if (done >= 0) return done;
        Optional<ManasSkillInstance> s = skill(p, ModSkills.RESTLESS_GAMBLER.get()); ManasSkillInstance i = s.orElse(null); IExistence ex = TensuraStorages.getExistenceFrom(p);
        boolean awakened = ex.isTrueHero() || ex.isTrueDemonLord();
        return report(p, "Restless Gambler → Jackpot Fever, Lord of Fortune", req("Possess Restless Gambler", s.isPresent(), present(s)), req("Master Restless Gambler", mastered(s, p), mastery(s)),
                progress("Reach 1,500,000 EP", EnergyHelper.getMaxEP(p), 1_500_000), req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"),
                progress("Hit 10 jackpots", RestlessGamblerSkill.getJackpotCount(i), 10),
                req("Survive fatal damage inside the domain", RestlessGamblerSkill.survivedFatalInDomain(i), RestlessGamblerSkill.survivedFatalInDomain(i) ? "complete" : "incomplete"),
                req("Defeat a boss during Fever", RestlessGamblerSkill.killedBossDuringFever(i), RestlessGamblerSkill.killedBossDuringFever(i) ? "complete" : "incomplete"));
    }

    /**
     * Shared checklist for the time and acceleration lines. The EP label is built from
     * `Math.round(ep)`, so it reads "Reach 2000000 EP" without the digit grouping used in
     * hand-written labels. When `req` is false, the awakening line is omitted altogether.
     */
    private static int basicAwakened(ServerPlayer p, String title, ManasSkill source, double ep, boolean req) {
        Optional<ManasSkillInstance> s = skill(p, source); IExistence ex = TensuraStorages.getExistenceFrom(p);
        boolean awakened = ex.isTrueHero() || ex.isTrueDemonLord();
        if (req) return report(p, title, req("Possess " + pretty(source), s.isPresent(), present(s)), req("Master " + pretty(source), mastered(s, p), mastery(s)), progress("Reach " + Math.round(ep) + " EP", EnergyHelper.getMaxEP(p), ep), req("Become a True Hero or True Demon Lord", awakened, awakened ? "complete" : "neither"));
        return report(p, title, req("Possess " + pretty(source), s.isPresent(), present(s)), req("Master " + pretty(source), mastered(s, p), mastery(s)), progress("Reach " + Math.round(ep) + " EP", EnergyHelper.getMaxEP(p), ep));
    }

    /**
     * Sends a header, then one green or red line per requirement, then a summary line. `ready` is
     * ANDed over all entries, so a single incomplete requirement makes the result 0. With no
     * requirements at all, the result would be 1.
     */
    private static int report(ServerPlayer p, String title, Requirement... requirements) {
        p.sendSystemMessage(Component.literal(title + " — evolution progress").withStyle(ChatFormatting.LIGHT_PURPLE));
        boolean ready = true;
        for (Requirement r : requirements) { ready &= r.complete; p.sendSystemMessage(Component.literal((r.complete ? "[Complete] " : "[Incomplete] ") + r.label + " (" + r.detail + ")").withStyle(r.complete ? ChatFormatting.GREEN : ChatFormatting.RED)); }
        p.sendSystemMessage(Component.literal(ready ? "All conditions are complete. The normal evolution check can now commit the evolution." : "Unfinished conditions are shown in red above.").withStyle(ready ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        return ready ? 1 : 0;
    }

    /**
     * Checks the given skills in order and reports only the first one held, as a single complete
     * requirement; that report returns 1. It returns -1 when none is held, which callers test with
     * `done >= 0`.
     */
    private static int alreadyEvolved(ServerPlayer p, String title, ManasSkill... skills) {
        for (ManasSkill s : skills) if (skill(p, s).isPresent()) return report(p, title, req("Evolution already obtained", true, pretty(s) + " possessed"));
        return -1;
    }

    /**
     * Returns 1 if the skill is held and 0 otherwise. It always adds the yellow note that no
     * evolution checklist exists.
     */
    private static int nonEvolvingSkill(ServerPlayer p, ManasSkill skill, String title) {
        Optional<ManasSkillInstance> s = skill(p, skill);
        int result = report(p, title + " — acquisition status", req("Possess " + title, s.isPresent(), present(s)));
        p.sendSystemMessage(Component.literal(title + " has no additional /jeremistensura obtain evolution checklist; its current possession is shown above.").withStyle(ChatFormatting.YELLOW));
        return result;
    }

    /**
     * Prefixes the mod's namespace onto the already-normalized key. For example, "avatar" would
     * become "jeremis_tensura:avatar", though that key is caught earlier by `show`. A parse
     * failure, a different namespace or a null registry result all give -1 without sending
     * anything.
     */
    private static int registeredSkillStatus(ServerPlayer p, String key) {
        ResourceLocation id = ResourceLocation.tryParse("jeremis_tensura:" + key);
        if (id == null || !"jeremis_tensura".equals(id.getNamespace())) return -1;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id); if (skill == null) return -1;
        return nonEvolvingSkill(p, skill, pretty(skill));
    }

    private static Requirement req(String label, boolean done, String detail) { return new Requirement(label, done, detail); }
    /**
     * Completion allows a 0.001 tolerance against floating-point shortfall. For example, current
     * 1,499,999.9995 against 1,500,000 gives 1,500,000.0005 ≥ 1,500,000, so it is complete and
     * displays "1500000/1500000". Both numbers are rounded for display only.
     */
    private static Requirement progress(String label, double current, double needed) { return req(label, current + 0.001 >= needed, Math.round(current) + "/" + Math.round(needed)); }
    private static Optional<ManasSkillInstance> skill(ServerPlayer p, ManasSkill skill) { return SkillAPI.getSkillsFrom(p).getSkill(skill); }
    /**
     * Absence counts as not mastered, so mastery never has to be checked on a missing instance.
     */
    private static boolean mastered(Optional<ManasSkillInstance> s, ServerPlayer p) { return s.isPresent() && s.get().isMastered(p); }
    private static String present(Optional<ManasSkillInstance> s) { return s.isPresent() ? "possessed" : "not possessed"; }
    /**
     * Rounds the current mastery but prints the maximum as returned, giving text such as "37/100".
     */
    private static String mastery(Optional<ManasSkillInstance> s) { return s.isEmpty() ? "skill not possessed" : Math.round(s.get().getMastery()) + "/" + s.get().getMaxMastery(); }
    /**
     * Walks every slot the inventory container exposes and keys each enchanted stack by its item
     * registry id. For example, two enchanted diamond swords and one enchanted bow give 2.
     */
    private static int distinctEnchantedTypes(ServerPlayer p) { Set<String> ids=new HashSet<>(); for(int i=0;i<p.getInventory().getContainerSize();i++){ItemStack s=p.getInventory().getItem(i); if(s.isEnchanted()) ids.add(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());} return ids.size(); }

    /**
     * Turns the skill's registry path into a title by replacing underscores with spaces and
     * upper-casing the first character and each character after a space. For example,
     * "the_world_over_heaven" becomes "The World Over Heaven"; the namespace is dropped.
     */
    private static String pretty(ManasSkill skill) {
        String raw = skill.getRegistryName().getPath().replace('_', ' ');
        StringBuilder out = new StringBuilder(raw.length()); boolean up = true;
        for (char c : raw.toCharArray()) { out.append(up ? Character.toUpperCase(c) : c); up = c == ' '; }
        return out.toString();
    }
    /**
     * Lowercases, trims, drops everything up to the first colon, then maps hyphens and inner
     * spaces to underscores. For example, "Jeremis_Tensura:Last-Judgement" becomes
     * "last_judgement". Null input is treated as empty text.
     */
    private static String normalize(String s) { String n = s == null ? "" : s.toLowerCase(Locale.ROOT).trim(); int i = n.indexOf(':'); if (i >= 0) n = n.substring(i + 1); return n.replace('-', '_').replace(' ', '_'); }
    /**
     * One checklist line: a label, whether it is met, and a detail printed in parentheses, such as
     * a count like "3/5" or a state like "possessed".
     */
    private record Requirement(String label, boolean complete, String detail) {}
}
