// Stand-in for Tensura's AbilitySlot, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;

/** One slot of an ability preset. */
public class AbilitySlot {
    private final ManasSkill skill;

    public AbilitySlot(ManasSkill skill) {
        this.skill = skill;
    }

    public ManasSkill getSkill() {
        return skill;
    }

    public boolean isEmpty() {
        return skill == null;
    }
}
