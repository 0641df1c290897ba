// Stand-in for Tensura's ITrulyUnique, written for Jeremi's Tensura's calls; not the real library.
package io.github.manasmods.tensura.storage.unique;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Server-wide owners of the skills that only one player may hold. */
public interface ITrulyUnique {
    boolean hasSkill(ResourceLocation skill);

    UUID getOwner(ResourceLocation skill);

    void addSkill(ResourceLocation skill, UUID owner);

    void removeSkill(ResourceLocation skill);
}
