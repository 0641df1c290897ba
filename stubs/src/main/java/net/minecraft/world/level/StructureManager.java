// Stand-in for Minecraft's StructureManager, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** The stand-in world generates no structures. */
public class StructureManager {
    public Map<Object, Set<Long>> getAllStructuresAt(BlockPos pos) {
        return Map.of();
    }
}
