/*
 * Declares the mod's 22 races in a deferred register under the jeremis_tensura namespace, keyed by
 * the registry that RaceAPI exposes, and hands that register to the mod event bus in init. Staged
 * families reuse one class per family. The seven dokkaebi grades, seven transcendent stages and
 * four ocean spirit stages each pass a different Stage constant to the same constructor, while the
 * two cosmic tiers pass a Kind constant. Each registration yields its own object under its own id,
 * and the holders resolve only after the register has been attached and the registry populated.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.race.ChickenRace;
import com.jz.jeremistensura.race.CosmicPlayerRace;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.race.OceanSpiritRace;
import com.jz.jeremistensura.race.PlayerRace;
import com.jz.jeremistensura.race.TranscendentRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration for the races the mod adds.
 */
public final class ModRaces {
    /**
     * Private constructor keeps this holder-only class from being instantiated elsewhere.
     */
    private ModRaces() {
    }

    /**
     * Declared before the holders so it is already set when their static initializers call
     * RACES.register; placed below them, class loading would hit a null register. The key comes
     * from RaceAPI, so entries land in the race registry that library owns.
     */
    private static final DeferredRegister<ManasRace> RACES =
            DeferredRegister.create(RaceAPI.getRaceRegistryKey(), "jeremis_tensura");

    /**
     * Each dokkaebi grade is a separate DokkaebiRace instance that differs only in its Stage
     * constant, from EGG up to KING. The supplier runs when the registry fires, not when this
     * field initializes.
     */
    public static final DeferredHolder<ManasRace, DokkaebiRace> DOKKAEBI_EGG =
            RACES.register("dokkaebi_egg", () -> new DokkaebiRace(DokkaebiRace.Stage.EGG));
    public static final DeferredHolder<ManasRace, DokkaebiRace> LOW_GRADE_DOKKAEBI =
            RACES.register("low_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.LOW));
    public static final DeferredHolder<ManasRace, DokkaebiRace> INTERMEDIATE_GRADE_DOKKAEBI =
            RACES.register("intermediate_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.INTERMEDIATE));
    public static final DeferredHolder<ManasRace, DokkaebiRace> SEMI_ADVANCED_GRADE_DOKKAEBI =
            RACES.register("semi_advanced_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.SEMI_ADVANCED));
    public static final DeferredHolder<ManasRace, DokkaebiRace> ADVANCED_GRADE_DOKKAEBI =
            RACES.register("advanced_grade_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.ADVANCED));
    public static final DeferredHolder<ManasRace, DokkaebiRace> GREAT_DOKKAEBI =
            RACES.register("great_dokkaebi", () -> new DokkaebiRace(DokkaebiRace.Stage.GREAT));
    public static final DeferredHolder<ManasRace, DokkaebiRace> DOKKAEBI_KING =
            RACES.register("dokkaebi_king", () -> new DokkaebiRace(DokkaebiRace.Stage.KING));

    /** See {@link com.jz.jeremistensura.race.ChickenRace}. */
    public static final DeferredHolder<ManasRace, ChickenRace> CHICKEN =
            RACES.register("chicken", ChickenRace::new);

    /** See {@link PlayerRace}. */
    public static final DeferredHolder<ManasRace, PlayerRace> PLAYER =
            RACES.register("player", PlayerRace::new);

    /** The Constellation tier; see {@link CosmicPlayerRace}. */
    public static final DeferredHolder<ManasRace, CosmicPlayerRace> CONSTELLATION =
            RACES.register("constellation", () -> new CosmicPlayerRace(CosmicPlayerRace.Kind.CONSTELLATION));

    /** The Demon King tier; see {@link CosmicPlayerRace}. */
    public static final DeferredHolder<ManasRace, CosmicPlayerRace> DEMON_KING =
            RACES.register("demon_king", () -> new CosmicPlayerRace(CosmicPlayerRace.Kind.DEMON_KING));

    /** Transcendent stages; see {@link TranscendentRace}. */
    public static final DeferredHolder<ManasRace, TranscendentRace> FIRST_STAGE_TRANSCENDENT =
            RACES.register("first_stage_transcendent", () -> new TranscendentRace(TranscendentRace.Stage.FIRST));
    /**
     * The second through seventh transcendent stages follow FIRST_STAGE_TRANSCENDENT, each a new
     * TranscendentRace with the matching Stage constant.
     */
    public static final DeferredHolder<ManasRace, TranscendentRace> SECOND_STAGE_TRANSCENDENT =
            RACES.register("second_stage_transcendent", () -> new TranscendentRace(TranscendentRace.Stage.SECOND));
    public static final DeferredHolder<ManasRace, TranscendentRace> THIRD_STAGE_TRANSCENDENT =
            RACES.register("third_stage_transcendent", () -> new TranscendentRace(TranscendentRace.Stage.THIRD));
    public static final DeferredHolder<ManasRace, TranscendentRace> FOURTH_STAGE_TRANSCENDENT =
            RACES.register("fourth_stage_transcendent", () -> new TranscendentRace(TranscendentRace.Stage.FOURTH));
    public static final DeferredHolder<ManasRace, TranscendentRace> FIFTH_STAGE_TRANSCENDENT =
            RACES.register("fifth_stage_transcendent", () -> new TranscendentRace(TranscendentRace.Stage.FIFTH));
    public static final DeferredHolder<ManasRace, TranscendentRace> SIXTH_STAGE_TRANSCENDENT =
            RACES.register("sixth_stage_transcendent", () -> new TranscendentRace(TranscendentRace.Stage.SIXTH));
    public static final DeferredHolder<ManasRace, TranscendentRace> SEVENTH_STAGE_TRANSCENDENT =
            RACES.register("seventh_stage_transcendent", () -> new TranscendentRace(TranscendentRace.Stage.SEVENTH));

    /** Ocean spirit stages; see {@link OceanSpiritRace}. */
    public static final DeferredHolder<ManasRace, OceanSpiritRace> LESSER_OCEAN_SPIRIT =
            RACES.register("lesser_ocean_spirit", () -> new OceanSpiritRace(OceanSpiritRace.Stage.LESSER));
    /**
     * Ocean spirit stages run LESSER, MEDIUM, GREATER, then GOD, each registered as a separate
     * OceanSpiritRace.
     */
    public static final DeferredHolder<ManasRace, OceanSpiritRace> MEDIUM_OCEAN_SPIRIT =
            RACES.register("medium_ocean_spirit", () -> new OceanSpiritRace(OceanSpiritRace.Stage.MEDIUM));
    public static final DeferredHolder<ManasRace, OceanSpiritRace> GREATER_OCEAN_SPIRIT =
            RACES.register("greater_ocean_spirit", () -> new OceanSpiritRace(OceanSpiritRace.Stage.GREATER));
    /**
     * The top ocean spirit stage is registered under the id god_of_the_sea_hadal while passing
     * Stage.GOD, so lookups by id must use that full name.
     */
    public static final DeferredHolder<ManasRace, OceanSpiritRace> GOD_OF_THE_SEA_HADAL =
            RACES.register("god_of_the_sea_hadal", () -> new OceanSpiritRace(OceanSpiritRace.Stage.GOD));

    /** Registers the deferred register with the mod event bus. */
    public static void init(IEventBus modEventBus) {
        // Attaches the register to the mod bus so the suppliers above run during registration.
        // Until this has been called and the registry event has fired, get() on any holder here
        // fails.
        RACES.register(modEventBus);
    }
}
