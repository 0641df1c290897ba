/*
 * Edits Tensura's ReincarnationConfig lists in place. The Dokkaebi Egg and Player race ids are
 * added to or removed from four race pools, and each listed starter Unique is added to or removed
 * from the starting skills as FeatureConfig reports it enabled. The no-argument inject replays the
 * last player-race flag it was given. Removal takes out every copy and addition inserts at most
 * one, so repeated runs leave one entry or none.
 */
package com.jz.jeremistensura.race;

import java.util.List;

import com.jz.jeremistensura.config.FeatureConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.config.ReincarnationConfig;

import net.minecraft.resources.ResourceLocation;

/**
 * Keeps Tensura's reincarnation pools in step with the mod's switches: the Dokkaebi Egg and (while the
 * player-race gamerule is on) the Player race are selectable, and the enabled starter Uniques are offered.
 * Idempotent; a no-op while Tensura's config does not exist yet.
 */
public final class ReincarnationPoolInjector {
    /**
     * Paths only; each is combined with the jeremis_tensura namespace before the FeatureConfig
     * lookup and before insertion.
     */
    private static final List<String> STARTER_UNIQUES = List.of("false_mirage", "collector", "equivalent_exchange",
            "adaptor", "reader", "returner", "the_world", "heavenly_acceleration", "divine_blessing", "restless_gambler",
            "evil_kitchen", "rulebook", "judgement", "deadly_sentencing", "avatar");
    /**
     * Starts true, so a no-argument inject before any flag has been passed treats the Player race
     * as enabled.
     */
    private static boolean lastPlayerRaceEnabled = true;

    private ReincarnationPoolInjector() {
    }

    public static void inject() {
        inject(lastPlayerRaceEnabled);
    }

    /**
     * Synchronized on the class so concurrent calls do not edit the same lists at once. The flag
     * is stored before the config check, so a later no-argument call still uses it even when this
     * call returns early.
     */
    public static synchronized void inject(boolean playerRaceEnabled) {
        lastPlayerRaceEnabled = playerRaceEnabled;
        ReincarnationConfig config;
        // Any RuntimeException from the lookup is taken to mean the config is not available, and
        // the call does nothing.
        try {
            config = ConfigRegistry.getConfig(ReincarnationConfig.class);
        } catch (RuntimeException notReady) {
            return;
        }
        if (config == null || config.races == null || config.skills == null) {
            return;
        }
        boolean dokkaebi = FeatureConfig.dokkaebiEnabled();
        // The same two ids are applied to all four race pools; a null pool is skipped inside set.
        for (List<String> pool : List.of(config.races.startingRaces, config.races.randomRaces,
                config.races.reincarnationRaces, config.races.reincarnationRacesMastered)) {
            set(pool, "jeremis_tensura:dokkaebi_egg", dokkaebi);
            set(pool, "jeremis_tensura:player", playerRaceEnabled);
        }
        for (String unique : STARTER_UNIQUES) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", unique);
            set(config.skills.startingSkills, id.toString(), FeatureConfig.skillEnabled(id));
        }
    }

    /**
     * Absent removes every equal entry; present appends once, only if missing. The pool must
     * support add and removeIf.
     */
    private static void set(List<String> pool, String id, boolean present) {
        if (pool == null) {
            return;
        }
        if (!present) {
            pool.removeIf(id::equals);
        } else if (!pool.contains(id)) {
            pool.add(id);
        }
    }
}
