// Stand-in for Tensura's IAbility, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage.ability;

import java.util.List;

/** A player's ability presets. */
public interface IAbility {
    int getActivePreset();

    List<AbilitySlot> getAbilitySlots(int preset);
}
