// Stand-in for Minecraft's StructureTemplate, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks of a structure file (palette and positions); placed without rotation or mirroring. */
public class StructureTemplate {
    private final List<BlockPos> positions = new ArrayList<>();
    private final List<BlockState> states = new ArrayList<>();

    public StructureTemplate(CompoundTag tag) {
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(paletteTag.getCompound(i).getString("Name"));
            // Unknown block names are dropped, so their positions are left untouched, where
            // Minecraft reads them as air.
            palette.add(id != null && BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.get(id).defaultBlockState() : null);
        }
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            int state = block.getInt("state");
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            if (state < 0 || state >= palette.size() || palette.get(state) == null || pos.size() < 3) continue;
            positions.add(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)));
            states.add(palette.get(state));
        }
    }

    /**
     * Ignores pivot, settings and random and places no entities or block entity data, where
     * Minecraft applies the settings' processors and block entity tags.
     */
    public boolean placeInWorld(LevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (positions.isEmpty()) return false;
        for (int i = 0; i < positions.size(); i++) {
            BlockPos offset = positions.get(i);
            level.setBlock(origin.offset(offset.getX(), offset.getY(), offset.getZ()), states.get(i), flags);
        }
        return true;
    }
}
