package com.jz.jeremistensura.registry;

import net.minecraft.world.level.GameRules;

/**
 * Custom game rules for the mod, registered statically when this class is first loaded.
 */
public final class ModGameRules {
    /** Whether the automatic paid service is enabled. Default true. */
    public static final GameRules.Key<GameRules.BooleanValue> AUTO_PAID_SERVICE =
            GameRules.register("autoPaidService", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Selects between this mod's custom dokkaebi path ({@code true}) and the default path ({@code false}).
     */
    public static final GameRules.Key<GameRules.BooleanValue> DOKKAEBI_USE_CUSTOM =
            GameRules.register("dokkaebiUseCustom", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /** Master toggle for the player race. Default true. */
    public static final GameRules.Key<GameRules.BooleanValue> PLAYER_RACE_ENABLED =
            GameRules.register("playerRaceEnabled", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Master kill switch for the Awakening system. Default true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> AWAKENINGS_ENABLED =
            GameRules.register("awakeningsEnabled", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * EP multiplier applied on a cosmic awakening. Default 4.
     */
    public static final GameRules.Key<GameRules.IntegerValue> COSMIC_AWAKENING_EP_MULTIPLIER =
            GameRules.register("cosmicAwakeningEpMultiplier", GameRules.Category.MISC,
                    GameRules.IntegerValue.create(4));

    /** Whether the Sponsor System may hand out item requests. */
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_ITEM_REQUESTS =
            GameRules.register("sponsorItemRequests", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /** Whether the Sponsor System may hand out unique skill requests. */
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_UNIQUE_SKILL_REQUESTS =
            GameRules.register("sponsorUniqueSkillRequests", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /** Whether the Sponsor System may hand out ultimate skill requests. */
    public static final GameRules.Key<GameRules.BooleanValue> SPONSOR_ULTIMATE_SKILL_REQUESTS =
            GameRules.register("sponsorUltimateSkillRequests", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /**
     * Whether permanent Unique+ grants may be copied. Default true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> PERMANENT_UNIQUE_PLUS_COPYING =
            GameRules.register("permanentUniquePlusCopying", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * How many players can hold One For All at the same time. Default 1.
     */
    public static final GameRules.Key<GameRules.IntegerValue> ONE_FOR_ALL_COPY_LIMIT =
            GameRules.register("oneForAllCopyLimit", GameRules.Category.MISC,
                    GameRules.IntegerValue.create(1));

    /**
     * Whether scenarios run in a separate dimension by default. Default false.
     */
    public static final GameRules.Key<GameRules.BooleanValue> WORLD_SCENARIO_DIMENSION =
            GameRules.register("worldScenarioDimension", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /** Whether scenarios run at all. Default true. */
    public static final GameRules.Key<GameRules.BooleanValue> SCENARIOS_ENABLED =
            GameRules.register("scenariosEnabled", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /** Ticks to wait before discarding an abandoned regional scenario. Default 3000. */
    public static final GameRules.Key<GameRules.IntegerValue> REGIONAL_SCENARIO_DISCARD_TICKS =
            GameRules.register("regionalScenarioDiscardTicks", GameRules.Category.MISC,
                    GameRules.IntegerValue.create(3000));

    /** Default size of a regional scenario's area. Default 50. */
    public static final GameRules.Key<GameRules.IntegerValue> REGIONAL_SCENARIO_RADIUS =
            GameRules.register("regionalScenarioRadius", GameRules.Category.MISC,
                    GameRules.IntegerValue.create(50));

    /** Whether the Hakari Song is enabled. Default true. */
    public static final GameRules.Key<GameRules.BooleanValue> HAKARI_SONG =
            GameRules.register("HakariSong", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(true));

    /**
     * Whether the secret Hakari feature is enabled. Default false.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SECRET_HAKARI =
            GameRules.register("secretHakari", GameRules.Category.MISC,
                    GameRules.BooleanValue.create(false));

    /** Whether executions are enabled. Default true. */
    public static final GameRules.Key<GameRules.BooleanValue> EXECUTION =
    GameRules.register("execution", GameRules.Category.MISC,
    GameRules.BooleanValue.create(true));
    /**
     * Every rule above enters the global GameRules table the first time this class loads. init()
     * must therefore run before any world's GameRules instance is built, or that world will lack
     * these rules. Vanilla rejects a second registration under the same name, but static
     * initialisers run only once, so repeated init() calls are harmless. The string names,
     * including the capitalised HakariSong, are the keys stored in level data and used by the
     * gamerule command, so renaming one drops the value players have set. Integer rules accept any
     * int from the command. Code reading the discard ticks, radius, copy limit or EP multiplier
     * must therefore cope with zero or negative values.
     */
    private ModGameRules() {
    }

    /** No-op call to force the static fields above to initialize. */
    public static void init() {
    }
}
