// Stand-in for Tensura's battlewill registry, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.registry.battlewill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;

import java.util.List;

/** The Tensura battlewill arts the mod names (sponsor rewards, Returner manuals), as plain Battlewill entries. */
public final class Battlewills {
    private Battlewills() {
    }

    public static void init() {
        for (String path : List.of("aura_slash", "dark_eight_palms", "earthshatter_kick", "heat_wave", "magic_bullet")) {
            SkillAPI.getSkillRegistry().tensura(path, new Battlewill());
        }
    }
}
