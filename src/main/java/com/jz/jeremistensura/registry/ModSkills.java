/*
 * Registers the mod's skills: each skill id in the "jeremis_tensura" namespace is bound here to a
 * supplier that builds its ManasSkill object. Loading the class runs each static field initializer
 * in textual order, which queues every entry on one shared DeferredRegister and yields a
 * DeferredHolder for each skill. No skill object is built at that point. init hands the register
 * to the mod event bus, and the suppliers run only when that bus fires the registry event. Several
 * ids share one class and are told apart by an enum value passed to the constructor.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.AdvancedDomainSkill;
import com.jz.jeremistensura.skill.ArmedZoneSkill;
import com.jz.jeremistensura.skill.AvatarSkill;
import com.jz.jeremistensura.skill.BeastTamerSkill;
import com.jz.jeremistensura.skill.BreakingTheSkySwordsmanshipSkill;
import com.jz.jeremistensura.skill.ChronosLordOfStoppedTimeSkill;
import com.jz.jeremistensura.skill.CollectorSkill;
import com.jz.jeremistensura.skill.CombatRecordSkill;
import com.jz.jeremistensura.skill.ConstellationStigmaSkill;
import com.jz.jeremistensura.skill.CosmicAuraSkill;
import com.jz.jeremistensura.skill.DawnOfCreationSkill;
import com.jz.jeremistensura.skill.DeadlySentencingSkill;
import com.jz.jeremistensura.skill.DisasterOfFloodsSkill;
import com.jz.jeremistensura.skill.DisasterOfQuestionsSkill;
import com.jz.jeremistensura.skill.DivineBlessingSkill;
import com.jz.jeremistensura.skill.DivineLawSkill;
import com.jz.jeremistensura.skill.DokkaebiIntrinsicSkill;
import com.jz.jeremistensura.skill.ElectrificationSkill;
import com.jz.jeremistensura.skill.EmptyDomainSkill;
import com.jz.jeremistensura.skill.EquivalentExchangeSkill;
import com.jz.jeremistensura.skill.EvilKitchenSkill;
import com.jz.jeremistensura.skill.FalseMirageSkill;
import com.jz.jeremistensura.skill.HadalLordOfTheAbyssSkill;
import com.jz.jeremistensura.skill.HeavenlyAccelerationSkill;
import com.jz.jeremistensura.skill.InsideBarrierSkill;
import com.jz.jeremistensura.skill.JackpotFeverLordOfFortuneSkill;
import com.jz.jeremistensura.skill.JanusLordOfExchangeSkill;
import com.jz.jeremistensura.skill.JudgementSkill;
import com.jz.jeremistensura.skill.LastJudgementSkill;
import com.jz.jeremistensura.skill.MadeInHeavenLordOfAccelerationSkill;
import com.jz.jeremistensura.skill.NewHeavenKingOfUniversalAccelerationSkill;
import com.jz.jeremistensura.skill.OceanMemorySkill;
import com.jz.jeremistensura.skill.OdLagunaLordOfDivineProtectionSkill;
import com.jz.jeremistensura.skill.OneForAllSkill;
import com.jz.jeremistensura.skill.PridefulMirrageSkill;
import com.jz.jeremistensura.skill.ReaderSkill;
import com.jz.jeremistensura.skill.RedFireCannonSkill;
import com.jz.jeremistensura.skill.RegressorSkill;
import com.jz.jeremistensura.skill.RestlessGamblerSkill;
import com.jz.jeremistensura.skill.ReturnByDeathSkill;
import com.jz.jeremistensura.skill.ReturnerSkill;
import com.jz.jeremistensura.skill.RulebookSkill;
import com.jz.jeremistensura.skill.ShrineOfTheFallenSkill;
import com.jz.jeremistensura.skill.SovereignOfTheFalseCrownSkill;
import com.jz.jeremistensura.skill.SpecialConstellationSkill;
import com.jz.jeremistensura.skill.StabSkill;
import com.jz.jeremistensura.skill.StoryCollectionSkill;
import com.jz.jeremistensura.skill.SwordDivergentSilaDivineGeneralOfAdaptionSkill;
import com.jz.jeremistensura.skill.SwordPerfectionSkill;
import com.jz.jeremistensura.skill.SwordRepetitionSkill;
import com.jz.jeremistensura.skill.TheLawLordOfCommandmentsSkill;
import com.jz.jeremistensura.skill.TheOldestDreamSkill;
import com.jz.jeremistensura.skill.TheWorldOverHeavenKingOfTemporalDominionSkill;
import com.jz.jeremistensura.skill.TheWorldSkill;
import com.jz.jeremistensura.skill.ThousandSpiritsPoisonSkill;
import com.jz.jeremistensura.skill.TranscendenceSkill;
import com.jz.jeremistensura.skill.WorldAfterTheFallSkill;
import com.jz.jeremistensura.starstream.CosmicAwakeningManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mod-side registry for {@link ManasSkill} instances. Hooked onto the mod event bus
 * through {@link #init(IEventBus)}.
 */
public final class ModSkills {
    /**
     * Private so the class cannot be instantiated; it carries only static registry state and init.
     */
    private ModSkills() {}

    /**
     * This field must stay above every holder field. Static fields initialize top to bottom, so a
     * holder declared earlier would call register on a still-null SKILLS and class loading would
     * fail with a NullPointerException. The namespace string is joined with each name below to
     * form the id, so "story_collection" becomes "jeremis_tensura:story_collection". Names must be
     * unique within this register, and a repeated name is rejected when its second register call
     * runs.
     */
    private static final DeferredRegister<ManasSkill> SKILLS =
            DeferredRegister.create(SkillAPI.getSkillRegistryKey(), "jeremis_tensura");

    /**
     * Each entry has the same shape. The string is the registry path, and the constructor
     * reference is the factory the registry calls during registration. The holder's second type
     * argument lets callers get a StoryCollectionSkill without a cast.
     */
    public static final DeferredHolder<ManasSkill, StoryCollectionSkill> STORY_COLLECTION =
            SKILLS.register("story_collection", StoryCollectionSkill::new);

    /**
     * A holder resolves to its skill only after the registry event has run. Calling get on it
     * earlier fails instead of returning a skill, so code that runs during mod construction should
     * keep the holder rather than the instance.
     */
    public static final DeferredHolder<ManasSkill, FalseMirageSkill> FALSE_MIRAGE =
            SKILLS.register("false_mirage", FalseMirageSkill::new);

    public static final DeferredHolder<ManasSkill, CollectorSkill> COLLECTOR =
            SKILLS.register("collector", CollectorSkill::new);

    /**
     * The cast fixes the call to the Supplier overload of register, so StabSkill is built through
     * its no-argument constructor rather than through the overload whose factory receives the id.
     */
    public static final DeferredHolder<ManasSkill, StabSkill> STAB =
            SKILLS.register("stab", (Supplier<StabSkill>) StabSkill::new);

    public static final DeferredHolder<ManasSkill, ElectrificationSkill> ELECTRIFICATION =
            SKILLS.register("electrification", ElectrificationSkill::new);

    public static final DeferredHolder<ManasSkill, JudgementSkill> JUDGEMENT =
            SKILLS.register("judgement", JudgementSkill::new);

    public static final DeferredHolder<ManasSkill, DeadlySentencingSkill> DEADLY_SENTENCING =
            SKILLS.register("deadly_sentencing", DeadlySentencingSkill::new);

    /**
     * The registry stores the string "judgement_lord_of_divine_law", not the field name. Renaming
     * the field is a source-only change, while editing the string gives the skill a different id,
     * and lookups by the old id then stop finding it.
     */
    public static final DeferredHolder<ManasSkill, DivineLawSkill> DIVINE_LAW =
            SKILLS.register("judgement_lord_of_divine_law", DivineLawSkill::new);

    public static final DeferredHolder<ManasSkill, AvatarSkill> AVATAR =
            SKILLS.register("avatar", AvatarSkill::new);

    /**
     * This is the same explicit Supplier cast as STAB. The other entries written with a cast below
     * use it for the same purpose: to pick the no-argument constructor through the Supplier
     * overload.
     */
    public static final DeferredHolder<ManasSkill, OceanMemorySkill> OCEAN_MEMORY =
            SKILLS.register("ocean_memory", (Supplier<OceanMemorySkill>) OceanMemorySkill::new);

    public static final DeferredHolder<ManasSkill, HadalLordOfTheAbyssSkill> HADAL_LORD_OF_THE_ABYSS =
            SKILLS.register("hadal_lord_of_the_abyss", HadalLordOfTheAbyssSkill::new);

    public static final DeferredHolder<ManasSkill, InsideBarrierSkill> INSIDE_BARRIER =
            SKILLS.register("inside_barrier", InsideBarrierSkill::new);

    // ===== Cosmic auras =====
    public static final DeferredHolder<ManasSkill, CosmicAuraSkill> CONSTELLATION_AURA =
            SKILLS.register("constellation_aura", () -> new CosmicAuraSkill(CosmicAwakeningManager.Alignment.CONSTELLATION));
    /**
     * This entry shares CosmicAuraSkill with constellation_aura, and the two registered objects
     * differ only by the Alignment passed in. An instanceof CosmicAuraSkill check matches both, so
     * code that needs one of them should compare against that holder's value or its id. The lambda
     * builds a new object when the registry calls it, so each id gets its own instance.
     */
    public static final DeferredHolder<ManasSkill, CosmicAuraSkill> DEMON_KING_AURA =
            SKILLS.register("demon_king_aura", () -> new CosmicAuraSkill(CosmicAwakeningManager.Alignment.DEMON_KING));

    public static final DeferredHolder<ManasSkill, TranscendenceSkill> TRANSCENDENCE =
            SKILLS.register("transcendence", TranscendenceSkill::new);

    // ===== Special constellation skills =====
    // One class, told apart by the Kind handed to each instance.
    public static final DeferredHolder<ManasSkill, SpecialConstellationSkill> ENDLESS_MAELSTROM =
            SKILLS.register("endless_maelstrom", () -> new SpecialConstellationSkill(SpecialConstellationSkill.Kind.ENDLESS_MAELSTROM));
    /**
     * The Kind constant passed here is matched to the id by hand, and nothing in this file checks
     * that "fragmented_megiddo" receives Kind.FRAGMENTED_MEGIDDO. A copy-paste slip would register
     * two ids backed by the same Kind.
     */
    public static final DeferredHolder<ManasSkill, SpecialConstellationSkill> FRAGMENTED_MEGIDDO =
            SKILLS.register("fragmented_megiddo", () -> new SpecialConstellationSkill(SpecialConstellationSkill.Kind.FRAGMENTED_MEGIDDO));
    public static final DeferredHolder<ManasSkill, SpecialConstellationSkill> HEROS_VESSEL =
            SKILLS.register("heros_vessel", () -> new SpecialConstellationSkill(SpecialConstellationSkill.Kind.HEROS_VESSEL));
    public static final DeferredHolder<ManasSkill, SpecialConstellationSkill> DRAGON_HEART_ENGINE =
            SKILLS.register("dragon_heart_engine", () -> new SpecialConstellationSkill(SpecialConstellationSkill.Kind.DRAGON_HEART_ENGINE));
    public static final DeferredHolder<ManasSkill, SpecialConstellationSkill> HEROS_DIVINITY =
            SKILLS.register("heros_divinity", () -> new SpecialConstellationSkill(SpecialConstellationSkill.Kind.HEROS_DIVINITY));

    public static final DeferredHolder<ManasSkill, OneForAllSkill> ONE_FOR_ALL =
            SKILLS.register("one_for_all", OneForAllSkill::new);

    public static final DeferredHolder<ManasSkill, SwordRepetitionSkill> SWORD_REPETITION =
            SKILLS.register("sword_repetition", SwordRepetitionSkill::new);

    public static final DeferredHolder<ManasSkill, SwordPerfectionSkill> SWORD_PERFECTION =
            SKILLS.register("sword_perfection", SwordPerfectionSkill::new);

    public static final DeferredHolder<ManasSkill, BeastTamerSkill> BEAST_TAMER =
            SKILLS.register("beast_tamer", BeastTamerSkill::new);

    public static final DeferredHolder<ManasSkill, DisasterOfFloodsSkill> DISASTER_OF_FLOODS =
            SKILLS.register("disaster_of_floods", DisasterOfFloodsSkill::new);

    public static final DeferredHolder<ManasSkill, BreakingTheSkySwordsmanshipSkill> BREAKING_THE_SKY_SWORDSMANSHIP =
            SKILLS.register("breaking_the_sky_swordsmanship", BreakingTheSkySwordsmanshipSkill::new);

    public static final DeferredHolder<ManasSkill, DisasterOfQuestionsSkill> DISASTER_OF_QUESTIONS =
            SKILLS.register("disaster_of_questions", DisasterOfQuestionsSkill::new);

    public static final DeferredHolder<ManasSkill, RedFireCannonSkill> RED_FIRE_CANNON =
            SKILLS.register("red_fire_cannon", RedFireCannonSkill::new);

    // ===== Constellation Stigmas =====
    public static final DeferredHolder<ManasSkill, ThousandSpiritsPoisonSkill> STIGMA_THOUSAND_SPIRITS_POISON =
            SKILLS.register("stigma_thousand_spirits_poison", ThousandSpiritsPoisonSkill::new);

    /**
     * The stigma entries in this group each have their own class, while the later stigma group
     * shares ConstellationStigmaSkill and uses a Kind. Both groups use the "stigma_" prefix, but
     * it is only part of the id string and the register gives it no special handling.
     */
    public static final DeferredHolder<ManasSkill, ArmedZoneSkill> STIGMA_ARMED_ZONE =
            SKILLS.register("stigma_armed_zone", ArmedZoneSkill::new);

    public static final DeferredHolder<ManasSkill, CombatRecordSkill> STIGMA_COMBAT_RECORD =
            SKILLS.register("stigma_combat_record", CombatRecordSkill::new);

    public static final DeferredHolder<ManasSkill, EquivalentExchangeSkill> EQUIVALENT_EXCHANGE =
            SKILLS.register("equivalent_exchange", (Supplier<EquivalentExchangeSkill>) EquivalentExchangeSkill::new);

    public static final DeferredHolder<ManasSkill, JanusLordOfExchangeSkill> JANUS_LORD_OF_EXCHANGE =
            SKILLS.register("janus_lord_of_exchange", JanusLordOfExchangeSkill::new);

    public static final DeferredHolder<ManasSkill, AdaptorSkill> ADAPTOR =
            SKILLS.register("adaptor", (Supplier<AdaptorSkill>) AdaptorSkill::new);

    public static final DeferredHolder<ManasSkill, ReaderSkill> READER =
            SKILLS.register("reader", (Supplier<ReaderSkill>) ReaderSkill::new);

    public static final DeferredHolder<ManasSkill, ReturnByDeathSkill> RETURN_BY_DEATH =
            SKILLS.register("return_by_death", ReturnByDeathSkill::new);

    public static final DeferredHolder<ManasSkill, ReturnerSkill> RETURNER =
            SKILLS.register("returner", ReturnerSkill::new);

    public static final DeferredHolder<ManasSkill, DawnOfCreationSkill> DAWN_OF_CREATION =
            SKILLS.register("dawn_of_creation", DawnOfCreationSkill::new);

    public static final DeferredHolder<ManasSkill, RestlessGamblerSkill> RESTLESS_GAMBLER =
            SKILLS.register("restless_gambler", (Supplier<RestlessGamblerSkill>) RestlessGamblerSkill::new);

    public static final DeferredHolder<ManasSkill, JackpotFeverLordOfFortuneSkill> JACKPOT_FEVER_LORD_OF_FORTUNE =
            SKILLS.register("jackpot_fever_lord_of_fortune", JackpotFeverLordOfFortuneSkill::new);

    // ===== Domain skills =====

    public static final DeferredHolder<ManasSkill, EmptyDomainSkill> EMPTY_DOMAIN =
            SKILLS.register("empty_domain", EmptyDomainSkill::new);

    /**
     * The registry builds one object per id through the no-argument constructor, and that one
     * registered object is what this holder returns after registration.
     */
    public static final DeferredHolder<ManasSkill, AdvancedDomainSkill> ADVANCED_DOMAIN =
            SKILLS.register("advanced_domain", AdvancedDomainSkill::new);

    public static final DeferredHolder<ManasSkill, TheOldestDreamSkill> THE_OLDEST_DREAM =
            SKILLS.register("the_oldest_dream", TheOldestDreamSkill::new);

    public static final DeferredHolder<ManasSkill, RegressorSkill> REGRESSOR =
            SKILLS.register("regressor", RegressorSkill::new);

    /**
     * The id "the_world" and the id "the_world_over_heaven_king_of_temporal_dominion" below are
     * separate entries backed by different classes. They share a prefix only, and each must be
     * reached through its own holder.
     */
    public static final DeferredHolder<ManasSkill, TheWorldSkill> THE_WORLD =
            SKILLS.register("the_world", (Supplier<TheWorldSkill>) TheWorldSkill::new);

    public static final DeferredHolder<ManasSkill, ChronosLordOfStoppedTimeSkill> CHRONOS_LORD_OF_STOPPED_TIME =
            SKILLS.register("chronos_lord_of_stopped_time", ChronosLordOfStoppedTimeSkill::new);

    /**
     * The field name is shorter than the id. Any lookup by id has to use the full string
     * "the_world_over_heaven_king_of_temporal_dominion", not the field name.
     */
    public static final DeferredHolder<ManasSkill, TheWorldOverHeavenKingOfTemporalDominionSkill> THE_WORLD_OVER_HEAVEN =
            SKILLS.register("the_world_over_heaven_king_of_temporal_dominion", TheWorldOverHeavenKingOfTemporalDominionSkill::new);

    public static final DeferredHolder<ManasSkill, HeavenlyAccelerationSkill> HEAVENLY_ACCELERATION =
            SKILLS.register("heavenly_acceleration", (Supplier<HeavenlyAccelerationSkill>) HeavenlyAccelerationSkill::new);

    public static final DeferredHolder<ManasSkill, MadeInHeavenLordOfAccelerationSkill> MADE_IN_HEAVEN_LORD_OF_ACCELERATION =
            SKILLS.register("made_in_heaven_lord_of_acceleration", MadeInHeavenLordOfAccelerationSkill::new);

    public static final DeferredHolder<ManasSkill, NewHeavenKingOfUniversalAccelerationSkill> NEW_HEAVEN_KING_OF_UNIVERSAL_ACCELERATION =
            SKILLS.register("new_heaven_king_of_universal_acceleration", NewHeavenKingOfUniversalAccelerationSkill::new);

    public static final DeferredHolder<ManasSkill, DivineBlessingSkill> DIVINE_BLESSING =
            SKILLS.register("divine_blessing", (Supplier<DivineBlessingSkill>) DivineBlessingSkill::new);

    public static final DeferredHolder<ManasSkill, OdLagunaLordOfDivineProtectionSkill> OD_LAGUNA_LORD_OF_DIVINE_PROTECTION =
            SKILLS.register("od_laguna_lord_of_divine_protection", OdLagunaLordOfDivineProtectionSkill::new);

    public static final DeferredHolder<ManasSkill, SwordDivergentSilaDivineGeneralOfAdaptionSkill> SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION =
            SKILLS.register("sword_divergent_sila_divine_general_of_adaption", SwordDivergentSilaDivineGeneralOfAdaptionSkill::new);

    public static final DeferredHolder<ManasSkill, WorldAfterTheFallSkill> WORLD_AFTER_THE_FALL =
            SKILLS.register("world_after_the_fall", WorldAfterTheFallSkill::new);

    public static final DeferredHolder<ManasSkill, EvilKitchenSkill> EVIL_KITCHEN =
            SKILLS.register("evil_kitchen", EvilKitchenSkill::new);

    public static final DeferredHolder<ManasSkill, PridefulMirrageSkill> PRIDEFUL_MIRRAGE =
            SKILLS.register("prideful_mirrage", PridefulMirrageSkill::new);

    public static final DeferredHolder<ManasSkill, SovereignOfTheFalseCrownSkill> SOVEREIGN_OF_THE_FALSE_CROWN =
            SKILLS.register("sovereign_of_the_false_crown", SovereignOfTheFalseCrownSkill::new);

    public static final DeferredHolder<ManasSkill, ShrineOfTheFallenSkill> SHRINE_OF_THE_FALLEN =
            SKILLS.register("shrine_of_the_fallen", ShrineOfTheFallenSkill::new);

    public static final DeferredHolder<ManasSkill, RulebookSkill> RULEBOOK =
            SKILLS.register("rulebook", RulebookSkill::new);

    public static final DeferredHolder<ManasSkill, TheLawLordOfCommandmentsSkill> THE_LAW_LORD_OF_COMMANDMENTS =
            SKILLS.register("the_law_lord_of_commandments", TheLawLordOfCommandmentsSkill::new);

    /**
     * This field holds LastJudgementSkill under the id "last_judgement_lord_of_consequence". It is
     * a separate entry from "judgement" and "judgement_lord_of_divine_law" above, each backed by
     * its own class.
     */
    public static final DeferredHolder<ManasSkill, LastJudgementSkill> LAST_JUDGEMENT_LORD_OF_CONSEQUENCE =
            SKILLS.register("last_judgement_lord_of_consequence", LastJudgementSkill::new);

    // ===== Dokkaebi intrinsic skills =====
    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_STAR_STREAM_SENSE =
            SKILLS.register("dokkaebi_star_stream_sense", () -> new DokkaebiIntrinsicSkill(DokkaebiIntrinsicSkill.Kind.STAR_STREAM_SENSE));

    /**
     * All Dokkaebi holders share DokkaebiIntrinsicSkill, and each lambda picks the Kind. The ids
     * carry a "dokkaebi_" prefix that most Kind constants drop, but here the Kind is itself
     * DOKKAEBI_CAP, so neither the id nor the Kind can be derived from the other by a fixed rule.
     */
    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_CAP =
            SKILLS.register("dokkaebi_cap", () -> new DokkaebiIntrinsicSkill(DokkaebiIntrinsicSkill.Kind.DOKKAEBI_CAP));

    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_PROBABILITY_ENFORCEMENT =
            SKILLS.register("dokkaebi_probability_enforcement", () -> new DokkaebiIntrinsicSkill(DokkaebiIntrinsicSkill.Kind.PROBABILITY_ENFORCEMENT));

    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_ENFORCERS_PUNISHMENT =
            SKILLS.register("dokkaebi_enforcers_punishment", () -> new DokkaebiIntrinsicSkill(DokkaebiIntrinsicSkill.Kind.ENFORCERS_PUNISHMENT));

    /**
     * The id spells "judgment", while the judgement ids above spell "judgement". Ids are matched
     * as exact strings, so any code or data that names this skill must copy the spelling used
     * here.
     */
    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_PROBABILITY_JUDGMENT =
            SKILLS.register("dokkaebi_probability_judgment", () -> new DokkaebiIntrinsicSkill(DokkaebiIntrinsicSkill.Kind.PROBABILITY_JUDGMENT));

    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_BUREAU_DETENTION =
            SKILLS.register("dokkaebi_bureau_detention", () -> new DokkaebiIntrinsicSkill(DokkaebiIntrinsicSkill.Kind.BUREAU_DETENTION));

    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_ROYAL_ENFORCEMENT =
            SKILLS.register("dokkaebi_royal_enforcement", () -> new DokkaebiIntrinsicSkill(DokkaebiIntrinsicSkill.Kind.ROYAL_ENFORCEMENT));

    /**
     * This entry and dokkaebi_bureau_detention above are two separate registry objects that share
     * only their class. Each one's Kind decides which variant it is.
     */
    public static final DeferredHolder<ManasSkill, DokkaebiIntrinsicSkill> DOKKAEBI_EXECUTIVE_BUREAU_DETENTION =
            SKILLS.register("dokkaebi_executive_bureau_detention", () -> new DokkaebiIntrinsicSkill(DokkaebiIntrinsicSkill.Kind.EXECUTIVE_BUREAU_DETENTION));

    // ===== Constellation Stigmas =====
    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_INDUSTRIAL_REPLICATION =
            SKILLS.register("stigma_industrial_replication", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.INDUSTRIAL_REPLICATION));

    /**
     * The ConstellationStigmaSkill entries follow the special-constellation pattern: a fresh
     * instance per id, told apart only by the Kind handed to its constructor. Adding a stigma here
     * needs both a new id string and the matching Kind constant.
     */
    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_AUTHORITY_OF_THE_UNDERWORLD =
            SKILLS.register("stigma_authority_of_the_underworld", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.AUTHORITY_OF_THE_UNDERWORLD));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_FLAMES_OF_JUDGMENT =
            SKILLS.register("stigma_flames_of_judgment", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.FLAMES_OF_JUDGMENT));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_ABYSSAL_DRAGON_FLAME =
            SKILLS.register("stigma_abyssal_dragon_flame", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.ABYSSAL_DRAGON_FLAME));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_DIVINE_RADIANCE =
            SKILLS.register("stigma_divine_radiance", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.DIVINE_RADIANCE));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_UNRESTRAINED_HEAVEN =
            SKILLS.register("stigma_unrestrained_heaven", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.UNRESTRAINED_HEAVEN));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_SOUL_TITHE =
            SKILLS.register("stigma_soul_tithe", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.SOUL_TITHE));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_TREASURY_BENEATH_THE_NIGHT =
            SKILLS.register("stigma_treasury_beneath_the_night", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.TREASURY_BENEATH_THE_NIGHT));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_CELESTIAL_ANNOTATION =
            SKILLS.register("stigma_celestial_annotation", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.CELESTIAL_ANNOTATION));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_RECORDED_WEAKNESS =
            SKILLS.register("stigma_recorded_weakness", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.RECORDED_WEAKNESS));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_STORM_CROWN =
            SKILLS.register("stigma_storm_crown", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.STORM_CROWN));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_THUNDEROUS_DECREE =
            SKILLS.register("stigma_thunderous_decree", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.THUNDEROUS_DECREE));

    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_BROKEN_SHACKLES =
            SKILLS.register("stigma_broken_shackles", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.BROKEN_SHACKLES));

    /**
     * This is the last queued entry. A new skill must also be a static field of this class placed
     * below SKILLS, so that it is queued during class initialization before init attaches the
     * register to the bus.
     */
    public static final DeferredHolder<ManasSkill, ConstellationStigmaSkill> STIGMA_HEAVEN_DEFYING_BODY =
            SKILLS.register("stigma_heaven_defying_body", () -> new ConstellationStigmaSkill(ConstellationStigmaSkill.Kind.HEAVEN_DEFYING_BODY));

    /**
     * Call this once during mod construction with the mod event bus, because the registry event
     * that runs the suppliers is posted there. Calling this method also forces class
     * initialization, which is what queues every entry above.
     */
    public static void init(IEventBus modEventBus) {
        // This line subscribes the register to the registry event. If it never runs, no skill from
        // this class is registered and every holder stays unbound. Attaching the same
        // DeferredRegister a second time throws an IllegalStateException.
        SKILLS.register(modEventBus);
    }
}
