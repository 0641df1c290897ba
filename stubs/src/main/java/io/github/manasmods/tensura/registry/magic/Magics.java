// Stand-in for Tensura's magic registry, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.magic;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;

import java.util.List;

/** The Tensura magic the mod names (sponsor rewards, Returner instruction books, the water canon), as plain Magic entries. */
public final class Magics {
    private Magics() {
    }

    public static void init() {
        for (String path : List.of("acid_rain", "black_flame", "blizzard", "darkness_cannon", "lightning_magic", "megiddo",
                "spatial_blade", "summon_greater_elemental", "water", "water_cutter")) {
            SkillAPI.getSkillRegistry().tensura(path, new Magic());
        }
    }
}
